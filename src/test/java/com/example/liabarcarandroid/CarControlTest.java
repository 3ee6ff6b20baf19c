package com.example.liabarcarandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.jalvarel.common.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My car: its state, the lock over Bluetooth, find through the server, live position, return spots, faults, return. */
public class CarControlTest extends AppTestBase {
	private static final byte[] OK = {0x55, (byte) 0xAA, 0x4F, 0x4B};

	private ActivityController<CarControlActivity> controller;

	@After
	public void closeCarControl() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void drivesTheRentedCarOverBluetooth() throws Exception {
		CarControlActivity control = openRentedCar();
		assertEquals("比亚迪e5 浙A·D1234", text(control, R.id.car_name_tv));
		assertEquals("86.0%", text(control, R.id.car_electricity_tv));
		assertEquals("260", text(control, R.id.car_life_tv));
		assertEquals("温馨提示", dialogText(R.id.tv_title_content));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();

		BluetoothSocket lock = pairedLock();
		control.findViewById(R.id.car_blue_btn).performClick();
		turnOnBluetooth(control);
		settleUntil(() -> "已连接".equals(text(control, R.id.cc_connect_btn)));
		assertEquals("蓝牙连接成功", ShadowToast.getTextOfLatestToast());

		control.findViewById(R.id.car_unlock_btn).performClick();
		assertArrayEquals(Constant.UNLOCK, sent(lock));
		answer(lock, OK, "指令执行成功");
		control.findViewById(R.id.car_lock_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_complete).performClick();
		assertArrayEquals(Constant.LOCK, sent(lock));
		answer(lock, OK, "指令执行成功");
		control.findViewById(R.id.car_find_btn).performClick();
		assertArrayEquals(Constant.SEARCHCAR, sent(lock));
		answer(lock, OK, "指令执行成功");
		assertTrue(server.commands().isEmpty());
	}

	@Test
	public void notConnectedFindsThroughTheServerAndABusyOrRefusingLock() throws Exception {
		CarControlActivity control = openRentedCar();
		BluetoothSocket lock = pairedLock();
		control.findViewById(R.id.car_unlock_btn).performClick();
		assertEquals("请点击右上角按钮连接蓝牙 !", ShadowToast.getTextOfLatestToast());
		control.findViewById(R.id.car_find_btn).performClick();
		settle();
		assertEquals("寻车指令发送成功", ShadowToast.getTextOfLatestToast());
		JSONObject command = server.commands().get(0);
		assertEquals("301", command.getString("carId"));
		assertEquals(0, command.getInt("type"));

		control.findViewById(R.id.car_blue_btn).performClick();
		turnOnBluetooth(control);
		settleUntil(() -> "已连接".equals(text(control, R.id.cc_connect_btn)));
		control.findViewById(R.id.car_unlock_btn).performClick();
		sent(lock);
		control.findViewById(R.id.car_find_btn).performClick();
		assertEquals("正在处理上一条指令，请稍等 !", ShadowToast.getTextOfLatestToast());
		answer(lock, new byte[] {0x55, (byte) 0xAA, 0x4E, 0x4F}, "指令发送失败");
		assertEquals(1, server.commands().size());
	}

	@Test
	public void bluetoothRefusedOrLockOutOfReach() throws Exception {
		CarControlActivity control = openRentedCar();
		BluetoothSocket lock = pairedLock();
		control.findViewById(R.id.car_blue_btn).performClick();
		Intent enable = shadowOf(control).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(control).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("亲，点错了，重连哟", ShadowToast.getTextOfLatestToast());

		lock.close(); // the lock is out of reach: connecting fails
		control.findViewById(R.id.car_blue_btn).performClick();
		turnOnBluetooth(control);
		settleUntil(() -> "亲，多试几次哟".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("亲，多试几次哟", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rentalStates() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		CarControlActivity control = open();
		assertEquals("您当前没有租用中的车辆", ShadowToast.getTextOfLatestToast());
		control.findViewById(R.id.car_return_btn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		closeCarControl();

		call("car/subscribe.do", "{\"carId\":\"301\",\"rentType\":0}");
		control = open();
		assertEquals("上报故障", dialogText(R.id.tv_cancle));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
		Intent fault = shadowOf(control).getNextStartedActivity();
		assertEquals(FaultActivity.class.getName(), fault.getComponent().getClassName());
		assertEquals("301", fault.getStringExtra("carId"));
		closeCarControl();

		server.moveCar("301", 30.2596, 120.1636, 240);
		open();
		assertEquals("低电量提示", dialogText(R.id.tv_title_content));
	}

	@Test
	public void followsTheCarLive() throws Exception {
		CarControlActivity control = openRentedCar();
		control.findViewById(R.id.car_real_btn).performClick();
		RealActivity real = next(control, RealActivity.class);
		assertEquals(30.2596, carMarker(real).getPosition().latitude, 1e-9);
		server.moveCar("301", 30.2705, 120.1545, 2);
		real.findViewById(R.id.real_loc_btn).performClick();
		settle();
		assertEquals(30.2705, carMarker(real).getPosition().latitude, 1e-9);
	}

	@Test
	public void listsTheReturnSpots() throws Exception {
		CarControlActivity control = openRentedCar();
		control.findViewById(R.id.cc_return_btn).performClick();
		ReturnCarListActivity spots = next(control, ReturnCarListActivity.class);
		ListView list = (ListView) spots.findViewById(R.id.returnList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("黄龙停车场", ((TextView) row.findViewById(R.id.list_item_name_tv)).getText().toString());
		assertEquals("1.49km", ((TextView) row.findViewById(R.id.item_orther_tv)).getText().toString());
		row.findViewById(R.id.list_item_img_iv).performClick();
		Intent park = shadowOf(spots).getNextStartedActivity();
		assertEquals(ParkDetailActivity.class.getName(), park.getComponent().getClassName());
		assertEquals("0", new JSONObject(park.getStringExtra("json")).getString("type"));
		row.findViewById(R.id.cc_navigation_tv2).performClick();
		assertEquals(30.2705, shadowOf(spots).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-9);
	}

	@Test
	public void reportsAFaultWithPhotos() throws Exception {
		ActivityController<FaultActivity> controller = openFault();
		FaultActivity fault = controller.get();
		addPhoto(controller);
		GridView grid = (GridView) fault.findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(((ImageView) next(fault, PreviewImgActivity.class).findViewById(R.id.preview_pv)).getDrawable() != null);
		type(fault, R.id.fault_content_et, "右后轮胎气压不足");
		fault.findViewById(R.id.fault_submit_btn).performClick();
		settleUntil(() -> "故障上报成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fault.isFinishing());
		JSONObject report = server.reports().get(0);
		assertEquals("301", report.getString("carId"));
		assertEquals("右后轮胎气压不足", report.getString("shortDesc"));
		assertEquals(1, report.getJSONArray("pics").length());
	}

	@Test
	public void faultNeedsADescriptionAndAtMostFourPhotos() throws Exception {
		ActivityController<FaultActivity> controller = openFault();
		FaultActivity fault = controller.get();
		fault.findViewById(R.id.fault_submit_btn).performClick();
		assertEquals("请输入故障描述", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 4; i++) {
			addPhoto(controller);
		}
		GridView grid = (GridView) fault.findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("对不起，最多上传4张图片", ShadowToast.getTextOfLatestToast());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		next(fault, PreviewImgActivity.class).findViewById(R.id.preview_del_btn).performClick();
		assertEquals(4, grid.getAdapter().getCount());
		assertTrue(server.reports().isEmpty());
	}

	@Test
	public void returnsTheCarAndOpensItsOrder() throws Exception {
		CarControlActivity control = openRentedCar();
		String orderId = server.orders().get(0).getString("orderId");
		server.moveCar("301", 30.2900, 120.1900, 5);
		returnCar(control);
		assertEquals("请将车辆停放到商家的还车点后再还车", ShadowToast.getTextOfLatestToast());

		server.moveCar("301", 30.2596, 120.1636, 0);
		returnCar(control);
		assertEquals("还车成功", ShadowToast.getTextOfLatestToast());
		Intent order = shadowOf(control).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(orderId, order.getStringExtra("orderId"));
		assertTrue(control.isFinishing());
		assertEquals("1", server.orders().get(0).getString("status"));
		assertEquals("", server.car("301").getString("rentedBy"));

		returnCar(control);
		assertEquals("还车失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	/** Logs in, rents car 301 and opens My car. */
	private CarControlActivity openRentedCar() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		call("car/subscribe.do", "{\"carId\":\"301\",\"rentType\":0}");
		return open();
	}

	private ActivityController<FaultActivity> openFault() throws Exception {
		CarControlActivity control = openRentedCar();
		control.findViewById(R.id.cc_fault_btn).performClick();
		return Robolectric.buildActivity(FaultActivity.class, shadowOf(control).getNextStartedActivity()).setup();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		T next = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
		settle();
		return next;
	}

	private CarControlActivity open() {
		controller = Robolectric.buildActivity(CarControlActivity.class).setup();
		settle();
		return controller.get();
	}

	/** The car's lock, paired with the phone; its socket is the one the app connects to. */
	private static BluetoothSocket pairedLock() throws IOException {
		BluetoothDevice lock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
		shadowOf(lock).setBondState(BluetoothDevice.BOND_BONDED);
		return lock.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** The user accepts the system's "turn on Bluetooth" request. */
	private static void turnOnBluetooth(Activity activity) {
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
	}

	private static byte[] sent(BluetoothSocket lock) throws IOException {
		byte[] b = new byte[3];
		assertEquals(3, shadowOf(lock).getOutputStreamSink().read(b));
		return b;
	}

	private static void answer(BluetoothSocket lock, byte[] reply, String toast) throws IOException {
		shadowOf(lock).getInputStreamFeeder().write(reply);
		shadowOf(lock).getInputStreamFeeder().flush();
		settleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	private static void returnCar(CarControlActivity control) {
		control.findViewById(R.id.car_return_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_cancle).performClick();
		settle();
	}

	/** Picks a photo from the gallery through the "+" cell. */
	private static void addPhoto(ActivityController<FaultActivity> controller) throws IOException {
		FaultActivity fault = controller.get();
		GridView grid = (GridView) fault.findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(fault.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.head_native_btn).performClick();
		File photo = File.createTempFile("fault", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(fault).receiveResult(shadowOf(fault).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		controller.pause().resume();
		settle();
	}

	private static Marker carMarker(RealActivity real) {
		for (Overlay overlay : ((MapView) real.findViewById(R.id.realMapView)).getMap().getOverlays()) {
			if (overlay instanceof Marker) {
				return (Marker) overlay;
			}
		}
		throw new AssertionError("no car marker");
	}

}

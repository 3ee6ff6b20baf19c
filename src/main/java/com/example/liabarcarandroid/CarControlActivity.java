/*
 * Runs the control screen for the car currently rented. It loads the rental from car/rent.do and
 * shows the car's name, charge, mileage and a reverse-geocoded address. The user can find, unlock
 * or lock the car over a Bluetooth link; the find button falls back to an HTTP command when no
 * link is up. One Handler built in onCreate receives the Bluetooth service's state and reply
 * messages, the geocoder result and requests from a one-second Timer. That Timer also counts down
 * the connect and send cooldowns and schedules periodic refreshes and automatic reconnects. The
 * isSuccess state gates most buttons, and a local car_info table decides one-time dialogs and is
 * cleared when the rental ends.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.bluetooth.BluetoothService;
import com.jalvarel.common.bluetooth.ComblueService;
import com.jalvarel.common.util.Constant;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.view.ElectricityView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler toasts and dialogs use the static instance as their Context. It is set only at the end
 * of onCreate and nulled in onDestroy, so code that runs outside that window sees null.
 */
@SuppressLint({ "NewApi", "HandlerLeak" }) public class CarControlActivity extends
		BaseActivity implements OnClickListener, OnGetGeoCoderResultListener {
	// Intent请求码
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	static final String ACTION_BLUETOOTHBC = "android.bluetooth.device.action.PAIRING_REQUEST";
	public static final int REQUEST_PASSWORD = 3;
	public static CarControlActivity instance = null;

	// Message 类型
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final String DEVICE_NAME = "device_name";
	// These codes share mHandler's switch with the MESSAGE_* codes and with 0, which carries the
	// geocoded address. They must stay distinct from all of those or one branch would swallow
	// another's messages.
	private static final int REQUEST = 6;
	private static final int AUTOMATIC_CONN = 7;

	private Button car_back_btn, car_blue_btn, car_real_btn, car_unlock_btn,
			car_find_btn, car_lock_btn, car_return_btn, cc_fault_btn, cc_return_btn,cc_cancel_btn,cc_connect_btn;
	// Filled from the "mobile" field on each successful detail response and dialled by the phone
	// button; it stays empty until then.
	private String phone = "";
	private RelativeLayout cc_blue_relative;
	private LinearLayout cc_pb_linear;
	private TextView car_name_tv, car_mileage_tv, car_life_tv,car_electricity_tv,cc_address_tv;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private GeoCoder mSearch = null;
	private Handler mHandler = null;
	private ElectricityView car_ev = null;
	private Button car_phone_btn = null;
	private TextView cc_blueName_tv;

	// Set only on the first successful detail response. The navigation label does nothing while it
	// is null.
	private LatLng cLl = null;
	private String address = null;

	private Timer timer = null;
	
	// Holds the "results" object of the last successful detail response. carId, orderId and imei
	// are later read from it for the return, fault, real-time and command requests.
	private JSONObject results = null;
	// Tracks the detail request: -1 means not loaded yet, so clicks retry the load; 0 means
	// loaded, so controls work and the Timer refreshes; 1 means the server answered flag "1", so
	// controls are ignored and refreshing stops.
	private int isSuccess = -1;
	// Stays true until a detail response with flag "0" arrives. Until then each load shows a
	// blocking progress dialog and reports errors; later silent refreshes only update the figures.
	private boolean isFirst = true;
	// Timer ticks since the last refresh. It is compared against 90 in StartTime.
	private int refreshCount = 0;
	// Guards ShowDialog(int) so the intro and low-battery dialogs never stack; onDismiss clears
	// it.
	private boolean isShowDialog = false;
	
	private BluetoothService mLockService = null;

	// 本地蓝牙适配器
	public BluetoothAdapter mBluetoothAdapter = null;
    // True after connectionBluetooth starts ComblueService. It tells stopSeach and the cancel
    // button to stop that service, and lets connectionBluetooth connect directly on the next
    // attempt.
    private boolean isConnService = false;
    // While true, the Timer posts AUTOMATIC_CONN every fifth tick. STATE_LOST sets it and
    // STATE_CONNECTED clears it.
    private boolean automaticConn = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_control);
		re = getResources();
		car_phone_btn = (Button)this.findViewById(R.id.car_phone_btn);
		car_ev = (ElectricityView)this.findViewById(R.id.car_ev);
		car_back_btn = (Button) this.findViewById(R.id.car_back_btn);
		car_blue_btn = (Button) this.findViewById(R.id.car_blue_btn);
		car_real_btn = (Button) this.findViewById(R.id.car_real_btn);
		car_unlock_btn = (Button) this.findViewById(R.id.car_unlock_btn);
		car_find_btn = (Button) this.findViewById(R.id.car_find_btn);
		car_lock_btn = (Button) this.findViewById(R.id.car_lock_btn);
		car_return_btn = (Button) this.findViewById(R.id.car_return_btn);
		cc_fault_btn = (Button) this.findViewById(R.id.cc_fault_btn);
		cc_return_btn = (Button) this.findViewById(R.id.cc_return_btn);
		cc_cancel_btn = (Button)this.findViewById(R.id.cc_cancel_btn);
		cc_connect_btn = (Button)this.findViewById(R.id.cc_connect_btn);
		cc_blue_relative = (RelativeLayout) this
				.findViewById(R.id.cc_blue_relative);
		cc_pb_linear = (LinearLayout)this.findViewById(R.id.cc_pb_linear);
		car_name_tv = (TextView) this.findViewById(R.id.car_name_tv);
		car_mileage_tv = (TextView) this.findViewById(R.id.car_mileage_tv);
		car_life_tv = (TextView) this.findViewById(R.id.car_life_tv);
		car_electricity_tv = (TextView)this.findViewById(R.id.car_electricity_tv);
		cc_navigation_tv = (TextView)this.findViewById(R.id.cc_navigation_tv);
		cc_address_tv = (TextView)this.findViewById(R.id.cc_address_tv);
		cc_blueName_tv = (TextView)this.findViewById(R.id.cc_blueName_tv);
		cc_toast_relative = (RelativeLayout)this.findViewById(R.id.cc_toast_relative);
		cc_close_iv = (ImageView)this.findViewById(R.id.cc_close_iv);

		car_back_btn.setOnClickListener(this);
		car_real_btn.setOnClickListener(this);
		cc_navigation_tv.setOnClickListener(this);
		car_return_btn.setOnClickListener(this);
		cc_fault_btn.setOnClickListener(this);
		cc_return_btn.setOnClickListener(this);
		cc_cancel_btn.setOnClickListener(this);
		cc_blue_relative.setOnClickListener(this);
		cc_toast_relative.setOnClickListener(this);
		cc_close_iv.setOnClickListener(this);
		car_phone_btn.setOnClickListener(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_window);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// Created on the thread running onCreate, so every branch below runs there. The Timer
		// thread therefore only posts codes and leaves all view work to this Handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Posted by onGetReverseGeoCodeResult after it stores the resolved address or a
				// fallback string in the address field.
				case 0:
					cc_address_tv.setText(address);
					break;
				case MESSAGE_STATE_CHANGE:
					// 连接状态：3 已连接，4 连接失败，5 连接断开
					switch (msg.arg1) {
					case BluetoothService.STATE_CONNECTED:
						if(connDialog!=null&&connDialog.isShowing()){
							connDialog.cancel();
						}
						Tools.showToast(instance, "蓝牙连接成功");
						cc_blue_relative.setVisibility(View.GONE);
						// Clearing the flag stops the Timer's reconnect attempts once the link is
						// back.
						automaticConn = false;
						changeConnBlueStatus(0);
						break;
					case BluetoothService.STATE_FAILED:
						if(connDialog!=null&&connDialog.isShowing()&&instance!=null){
							connDialog.cancel();
							Tools.showToast(instance, "亲，多试几次哟");
						}
						break;
					// Reconnect scheduling starts here only if a connect dialog was ever created,
					// that is, only after stopSeach has run at least once.
					case BluetoothService.STATE_LOST:
						if(connDialog!=null&&instance!=null){
							connDialog.cancel();
							Tools.showToast(instance, "蓝牙连接断开");
							automaticConn = true;
							automaticConnCount = 0;
						}
						break;
					}
					break;
				case MESSAGE_WRITE:
					break;
				case MESSAGE_READ:
					// A reply arrived, so the three-second send cooldown is lifted early and the
					// next command can go at once.
					sendCount = 0;
					byte[] readBuf = (byte[]) msg.obj;
                    if(Tools.ByteToString(readBuf).equals(Constant.OKAY)){
                    	Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_send_success_title));
                    }else{
                    	Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_send_failure_title));
                    }
					break;
				case MESSAGE_DEVICE_NAME:
					break;
				// When the device-name row is showing instead of the progress row, the connect
				// button is returned to its enabled "connect" look.
				case MESSAGE_TOAST:
					if (cc_pb_linear.getVisibility() == View.GONE) {
						changeConnBlueStatus(1);
					}
					break;
				case REQUEST:
					RequestCarDetail();
					break;
				// Fired by the Timer during auto-reconnect. It connects straight to the stored
				// address without the dialog and cooldown that stopSeach applies.
				case AUTOMATIC_CONN:
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(JalvaRelApplication.gAppContext.blueAddress);
					if (device != null) {
						mLockService.connect(device);
					}
					break;
				}
			}
		};

		// The service gets mHandler, so its connection states and received bytes arrive as the
		// MESSAGE_* codes handled above.
		mLockService = new BluetoothService(this, mHandler);

		// This button, like find, connect, unlock and lock, has its own listener, so the isSuccess
		// gate in onClick(View) does not apply to it.
		car_blue_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// blueAddress is filled only by the first successful detail response, so before
				// that this toast is all the button does.
				if(JalvaRelApplication.gAppContext.blueAddress.equals("")){
					Tools.showToast(instance, "暂无蓝牙设备信息");	
				}else{
					if (mBluetoothAdapter.isEnabled()) {
						cc_blue_relative.setVisibility(View.VISIBLE);
						cc_blue_relative.startAnimation(showAnimation);
						// On an existing link the panel just shows the connected state. Otherwise
						// a visible progress row means a connection is attempted, and a hidden one
						// only resets the button to its "connect" look.
						if (isConnectBluetooth()) {
							changeConnBlueStatus(0);
					    } else {
							if (cc_pb_linear.getVisibility() == View.GONE) {
								changeConnBlueStatus(1);
							} else {
								connectionBluetooth();
							}
						}
					} else {
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
					}
				}
			}
		});
		
		car_find_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RequestControlCar(0, 0);
			}
		});

		cc_connect_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBluetoothAdapter.isEnabled()) {
					connectionBluetooth();
				}else{
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				}
			}
		});
		
		car_unlock_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendBlueInstruction(1);
			}
		});

		car_lock_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendBlueInstruction(2);
			}
		});
		// Android keeps one click listener per view, so this listener replaces the activity
		// registered for cc_cancel_btn earlier in onCreate.
		cc_cancel_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				cc_blue_relative.setVisibility(View.GONE);
				if(isConnService){
					stopService(new Intent(CarControlActivity.this,
							ComblueService.class));
					isConnService = false;
				}
			}
		});
		// FirstVisit flips its flag in the database, so the tip overlay appears on only one visit.
		if(FirstVisit()){
			cc_toast_relative.setVisibility(View.VISIBLE);
		}
		// The Timer starts before the first load. Its refresh and reconnect branches stay idle
		// until isSuccess becomes 0 and automaticConn is set.
		StartTime();
		RequestCarDetail();
		instance = this;
	}

	@Override
	public void onClick(View view) {
		// Every view except the close icon and back button is blocked here until the car detail is
		// loaded. With isSuccess -1 the click triggers a retry instead, and with isSuccess 1 it is
		// dropped.
		if(view.getId()!=R.id.cc_close_iv){
			if(view.getId()!=R.id.car_back_btn&&isSuccess==-1){
				RequestCarDetail();
				return;
			}else if(view.getId()!=R.id.car_back_btn&&isSuccess==1){
				return;
			}
		}
		switch (view.getId()) {
		case R.id.car_back_btn:
			ExitActivity();
			break;
		case R.id.car_phone_btn:
			Tools.dial(this, phone);
			break;
		case R.id.car_real_btn:
			Intent rIntent = new Intent(this, RealActivity.class);
			try {
				rIntent.putExtra("imei", results.getString("imei"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.startActivity(rIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.cc_navigation_tv:
			// Navigation also needs the position held by MainActivity.instance.ll. It passes the
			// car's coordinates and the address text shown on screen to the route screen.
			if (cLl!=null&&MainActivity.instance.ll!=null) {
				Intent intent = new Intent(this, RoutePlanDemoActivity.class);
				intent.putExtra("latitude", cLl.latitude);
				intent.putExtra("longitude", cLl.longitude);
				intent.putExtra("address", cc_address_tv.getText().toString());
				this.startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
			break;
		case R.id.car_return_btn:
			showReturnDialog();
			break;
		case R.id.cc_fault_btn:
			Intent fIntent = new Intent(this, FaultActivity.class);
			try {
				fIntent.putExtra("carId",results.getString("carId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.startActivity(fIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.cc_return_btn:
			Intent cIntent = new Intent(this, ReturnCarListActivity.class);
			try {
				cIntent.putExtra("carId", results.getString("carId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.startActivity(cIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.cc_close_iv:
			cc_toast_relative.setVisibility(View.GONE);
			break;
		}
	}
	
	// With a non-blank stored address, a device that is already bonded, or a helper service that
	// is already running, leads to a direct connect through stopSeach. Otherwise ComblueService is
	// started first and the flag is recorded so the next attempt connects directly.
	public void connectionBluetooth(){
		if (JalvaRelApplication.gAppContext.blueAddress != null
				&& JalvaRelApplication.gAppContext.blueAddress.trim()
						.length() != 0) {
			BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(JalvaRelApplication.gAppContext.blueAddress);
			if ((device != null && device.getBondState() == BluetoothDevice.BOND_BONDED)||isConnService) {
				if(mBluetoothAdapter.isEnabled()){
					stopSeach();
				}
			} else {
				startService(new Intent(this, ComblueService.class));
				isConnService = true;
			}
		}
	}
	
	// Reports a link only when the adapter is on and the service state equals STATE_CONNECTED; a
	// missing service also counts as no link.
	public boolean isConnectBluetooth(){
		if(!mBluetoothAdapter.isEnabled()){
			return false;
		}
		// 3：已连接
		if (mLockService == null
				|| mLockService.getState() != BluetoothService.STATE_CONNECTED) {
			return false;
		}
		return true;
	}
	
	// Second-based cooldowns decremented by the Timer. connCount blocks repeat connect attempts,
	// automaticConnCount paces reconnects, and sendCount blocks overlapping commands.
	private int connCount=0,automaticConnCount=0;
	private int sendCount = 0;
	private CustomProgressDialog connDialog = null;
	// Starts one Bluetooth connect attempt and shows a progress dialog. The Handler closes that
	// dialog when STATE_CONNECTED, STATE_FAILED or STATE_LOST arrives.
	public void stopSeach() {
		// Returns immediately within three ticks of the previous attempt, or when no address is
		// stored, so repeated taps do not queue several connects.
		if(connCount>0||JalvaRelApplication.gAppContext.blueAddress.length()==0){
			return;
		}
		connCount = 3;
		sendCount = 0;
		connDialog = Tools.cereateProgressDialog(this, "正在连接蓝牙...", 0);
		connDialog.show();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(JalvaRelApplication.gAppContext.blueAddress);
		// The first attempt swaps the progress row for the device name and connect button; later
		// attempts leave the panel as it is.
		if(cc_pb_linear.getVisibility()==View.VISIBLE){
			cc_blueName_tv.setText(JalvaRelApplication.gAppContext.blueName);
			cc_blueName_tv.setVisibility(View.VISIBLE);
			cc_connect_btn.setVisibility(View.VISIBLE);
			cc_pb_linear.setVisibility(View.GONE);
		}
		// The helper service is stopped before connecting, but isConnService stays true, so
		// connectionBluetooth keeps taking the direct-connect path.
		if(isConnService){
		    stopService(new Intent(this,ComblueService.class));
		}
		mLockService.connect(device);
	}
	// Writes raw command bytes over the link. With no link it only shows a toast, and an empty
	// array writes nothing and starts no cooldown.
	public void sendMessage(byte[] message) {
		if (!isConnectBluetooth()) {
			Tools.showToast(this, "您还没有连接到一个蓝牙设备");
			return;
		} else {
			// Only one command can be in flight. sendCount is 3 after a write and returns to 0
			// after three Timer ticks or when a reply arrives.
			if(sendCount == 0){
				if (message.length > 0) {
					mLockService.write(message);
					sendCount = 3;
				}
			}else{
				Tools.showToast(instance, "正在处理上一条指令，请稍等 !");
			}
		}
	}

	public void sendBlueInstruction(int sendType) {
		if (isConnectBluetooth()) {
			switch (sendType) {
			case 0:
				// 寻车
				sendMessage(Constant.SEARCHCAR);
				break;
			case 1:
				// 开锁
				sendMessage(Constant.UNLOCK);
				break;
			// Locking asks for confirmation first; ShowDialog() sends the lock command only from
			// its confirm button.
			case 2:
				// 落锁
				ShowDialog();
				break;

			}
		}else{
			// After the server has ended the rental (isSuccess 1), the connect prompt is not
			// shown.
			if(isSuccess!=1){
			   Tools.showToast(instance, "请点击右上角按钮连接蓝牙 !");
			}
		}
	}
	
	// Shows the lock confirmation dialog. Confirm sends the lock command through sendMessage, so
	// the link and cooldown checks still apply; cancel only closes the dialog.
	public void ShowDialog(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.exit_sys_layout, null);
		final TextView tv_title_content = (TextView) dialogView.findViewById(R.id.tv_title_content);
		TextView view =(TextView) dialogView.findViewById(R.id.tv_update_content);
		TextView tv_cancle =(TextView) dialogView.findViewById(R.id.tv_cancle);
		TextView tv_complete =(TextView) dialogView.findViewById(R.id.tv_complete);
		
		tv_title_content.setVisibility(View.VISIBLE);
		tv_title_content.setText(re.getString(R.string.car_make_authentication_title2));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		
		final AlertDialog alterDialog = builder.create();
		
		tv_complete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				sendMessage(Constant.LOCK);
				alterDialog.dismiss();
			}
		});
		
		tv_cancle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				alterDialog.dismiss();
			}
		});
		// setContentView is called after show() because an AlertDialog installs its own content
		// while showing; set earlier, the custom layout would be replaced.
		alterDialog.show();
		alterDialog.setContentView(dialogView);
	 
	}

	// Both enable prompts use REQUEST_ENABLE_BT. Once Bluetooth is on, the panel is shown if
	// hidden and connecting continues.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				if(cc_blue_relative.getVisibility()==View.GONE){
					cc_blue_relative.setVisibility(View.VISIBLE);
					cc_blue_relative.startAnimation(showAnimation);
				}
				connectionBluetooth();
			} else {
				Tools.showToast(this, "亲，点错了，重连哟");
			}
			break;
		}
	}
    //更改连接蓝牙状态
	public void changeConnBlueStatus(int status){
		// Status 0 gives the disabled "connected" look; any other value restores the clickable
		// connect button.
		if(status==0){
			cc_connect_btn.setEnabled(false);
			cc_connect_btn.setText("已连接");
			cc_connect_btn.setTextColor(re.getColor(R.color.register_code_text_color));
			cc_connect_btn.setBackgroundResource(R.color.transparent);
		}else{
			cc_connect_btn.setEnabled(true);
			cc_connect_btn.setText("连接蓝牙");
			cc_connect_btn.setTextColor(re.getColor(R.color.white));
			cc_connect_btn.setBackgroundResource(R.drawable.conn_blue_bg);
		}
		
	}
	
	// Each one-second tick drives all the time-based state. Refreshes run only while isSuccess is
	// 0: refreshCount climbs from 0 to 90 over 90 ticks and the 91st tick posts REQUEST, so the
	// detail reloads about every 91 seconds.
	public void StartTime() {
		timer = new Timer();
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if(isSuccess==0){
					if (refreshCount == 90) {
						mHandler.sendEmptyMessage(REQUEST);
						refreshCount = 0;
					} else {
						refreshCount++;
					}
				}
				if(connCount>0){
					connCount--;
				}
				if(sendCount>0){
					sendCount--;
				}
				//自动连接命令计时
				if(automaticConn && automaticConnCount == 4){
					mHandler.sendEmptyMessage(AUTOMATIC_CONN);
					automaticConnCount = 0;
				}else{
					if(automaticConn && automaticConnCount < 4){
						automaticConnCount++;
					}
				}
			}
		};
		// The first tick runs one second after scheduling and then every second, on the Timer's
		// own thread.
		timer.schedule(task, 1000, 1000);
	}

	// Loads the current rental by posting an empty JSON body to car/rent.do. The first call blocks
	// with a progress dialog; later calls come from the Timer or from gated clicks.
	public void RequestCarDetail() {
		if (isFirst) {
			if (!Tools.isNetwork(this)) {
				return;
			}
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.car_control_request_title),1);
			dialog.show();
		}else{
			if (!Tools.isNetwork2(this)) {
				return;
			}
		}
		JSONObject carDetailJson = new JSONObject();
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		// The response's "flag" string picks the outcome: "0" is data, "1" means the rental is
		// over, "100" is ignored, and anything else is an error that is reported only on the first
		// load.
		post.post(Tools.getURL(carDetailJson, "car/rent.do"),new ResponseResultHandler<String>() {
		      @Override
		    public void onSuccess(String t) {
			      super.onSuccess(t);
			      if(dialog != null) {
			    	  dialog.cancel();
			      }
			      try {
			    	JSONObject resultJson = new JSONObject(t);
					String resultCord = resultJson.getString("flag");
					if(resultCord.equals("0")){
							results = resultJson.getJSONObject("results");
							phone = results.getString("mobile");
							// One-time setup: shows the name, starts reverse geocoding of the
							// car's position, stores the Bluetooth name and address for the
							// connect code, and checks whether the intro dialog is due.
							if(isFirst){
								car_name_tv.setText(results.getString("carName"));
								cc_address_tv.setText(re.getString(R.string.car_detail_not_address_title));
								cLl = new LatLng(results.getDouble("lat"),results.getDouble("lng"));
								mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(cLl));
								JalvaRelApplication.gAppContext.blueName = results.getString("bluetoothId");
	    						JalvaRelApplication.gAppContext.blueAddress = results.getString("blueAddress");
	    						isShowDialog();
	    						isFirst = false;
							}
							// The raw charge value is shown with a percent sign and scaled for the
							// gauge. For example, 45.5 reads "45.5%" and sets 0.455. Because
							// ShowDialog(int) allows a new dialog once the previous one is
							// dismissed, each refresh below 10 can raise the low-battery alert
							// again.
							car_electricity_tv.setText(new StringBuilder().append(results.getDouble("electic")).append("%").toString());
							if(results.getDouble("electic")<10){
								ShowDialog(1);
							}
							car_ev.setValue(results.getDouble("electic")/100);
							car_mileage_tv.setText(results.getString("kmTotal"));
							car_life_tv.setText(results.getString("kmKeep"));
							isSuccess = 0;
					}else if(resultCord.equals("1")){
							Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_failure_title));
							Tools.disBlueConnection();
							delCarInfo();
							isSuccess = 1;
					}else if(resultCord.equals("100")){
						
					}else{
						if(isFirst){
							Tools.showToast(CarControlActivity.this,re.getString(R.string.request_error_title));
						}
					}
			      } catch (JSONException e) {
					  e.printStackTrace();
			      }
		   }
			// Failures report only on the first load; silent refreshes fail quietly and retry on
			// the next cycle.
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if(dialog != null) {
					dialog.cancel();
				}
				if(isFirst){
				    Tools.showToast(CarControlActivity.this,re.getString(R.string.request_error_title));
				}
			}
		});}
	
	// The view labelled with the confirm string (tv_cancle) starts the return; the one labelled
	// cancel (tv_complete) only closes the dialog.
	public void showReturnDialog() {
	  View dialogView = LayoutInflater.from(instance).inflate(R.layout.exit_sys_layout, null);
	  TextView tv_exit_content = (TextView) dialogView.findViewById(R.id.tv_update_content);
	  TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
	  TextView tv_complete = (TextView) dialogView.findViewById(R.id.tv_complete);
	  tv_exit_content.setText(re.getString(R.string.car_control_return_dialog_title));
	  tv_cancle.setText(re.getString(R.string.dialog_confirm_title));
	  tv_complete.setText(re.getString(R.string.dialog_cancel_title));
	  AlertDialog.Builder builder = new AlertDialog.Builder(instance);
	  builder.setCancelable(false);
	  final AlertDialog alterDialog = builder.create();
	  tv_cancle.setOnClickListener(new OnClickListener() {
		 @Override
		public void onClick(View v) {
			 alterDialog.dismiss();
			 RequestReturnCar();
		  }
	  });
	  tv_complete.setOnClickListener(new OnClickListener() {
		 @Override
		public void onClick(View v) {
			  alterDialog.dismiss();
		  }
	  });
	  alterDialog.show();
	  alterDialog.setContentView(dialogView);
	}

	// The return button passes the isSuccess gate only once results is set, so carId and orderId
	// are available here. The order is posted to car/backCar with type 0.
	public void RequestReturnCar() {
		if(Tools.isNetwork(this)){
		dialog = Tools.cereateProgressDialog(this, re.getString(R.string.car_control_return_request_title),1);
		dialog.show();
		JSONObject rJson = new JSONObject();
		try {
			rJson.put("carId", results.getString("carId"));
			rJson.put("orderId", results.getString("orderId"));
			rJson.put("type", 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(rJson, "car/backCar"),new ResponseResultHandler<String>() {
			      @Override
			    public void onSuccess(String t) {
				      super.onSuccess(t);
				      if(dialog != null) {
				    	  dialog.cancel();
				      }
				      try {
				    	JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// On success the link is dropped, local rows are cleared, the order detail
						// opens, MainActivity reloads its list and this screen exits, in that
						// order.
						if(resultCord.equals("0")){
								Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_return_success_title));
								Tools.disBlueConnection();
								delCarInfo();
								Intent dIntent = new Intent(CarControlActivity.this, OrderDetailActivity.class);
								dIntent.putExtra("orderId",results.getString("orderId"));
								startActivity(dIntent);
								overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
								MainActivity.instance.RequestDataList(false);
								ExitActivity();
						}else if(resultCord.equals("1")){
								Tools.showToast(CarControlActivity.this,re.getString(R.string.car_control_return_failure_title1));
						}else if(resultCord.equals("2")){
								Tools.showToast(CarControlActivity.this,re.getString(R.string.car_control_return_failure_title3));
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(CarControlActivity.this,re.getString(R.string.car_control_return_failure_title2));
						}
				      } catch (JSONException e) {
						  e.printStackTrace();
				      }
			   }
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null) {
						dialog.cancel();
					}
					Tools.showToast(CarControlActivity.this,re.getString(R.string.car_control_return_failure_title2));
				}
			});
	}}
	
	// Find, unlock or lock, chosen by type and value: 0 means find, 1 with 0 means unlock, and 1
	// with 1 means lock. The command goes over Bluetooth when linked, otherwise to cmd/sent.do
	// once details are loaded. Other combinations write nothing over Bluetooth but are still
	// posted over HTTP.
	public void RequestControlCar(final int type,final int value){
		if(isConnectBluetooth()){
        	if(type==0){
    			// 寻车
    			sendMessage(Constant.SEARCHCAR);
    		}
    		else if(type==1&&value == 0){
    			// 开锁
    			sendMessage(Constant.UNLOCK);
    		}
    		else if(type==1&&value == 1){
    			// 落锁
    			sendMessage(Constant.LOCK);
    		}
		}else{
		if(Tools.isNetwork(this)&&results!=null){
		dialog = Tools.cereateProgressDialog(this, re.getString(R.string.car_control_send_request_title),1);
		dialog.show();
		JSONObject rJson = new JSONObject();
		try {
			rJson.put("carId", results.getString("carId"));
			rJson.put("type", type);
			rJson.put("val", value);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(rJson, "cmd/sent.do"),new ResponseResultHandler<String>() {
			      @Override
			    public void onSuccess(String t) {
				      super.onSuccess(t);
				      if(dialog != null) {
				    	  dialog.cancel();
				      }
				      try {
				    	JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if(resultCord.equals("0")){
							   if(type==0){
									Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_find_success_title));
							   }else if(type==1&&value == 0){
								    Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_unlock_success_title));
							   }else if(type==1&&value == 1){
								    Tools.showToast(CarControlActivity.this, re.getString(R.string.car_control_lock_success_title));
							   }
						}else if(resultCord.equals("100")){
						}else{
							Tools.showToast(CarControlActivity.this,re.getString(R.string.car_control_send_failure_title));
						}
				      } catch (JSONException e) {
						  e.printStackTrace();
				      }
			   }
				@Override
				public void onFailure(Throwable t, String strMsg) {
				  super.onFailure(t, strMsg);
				  if(dialog != null) {
					dialog.cancel();
				  }
				  Tools.showToast(CarControlActivity.this,re.getString(R.string.car_control_send_failure_title));
				}
			});
		}else{
			// With neither a link nor a usable network request, the connect prompt appears only if
			// an address is known.
			if(!"".equals(JalvaRelApplication.gAppContext.blueAddress)){
				Tools.showToast(instance, "请点击右上角按钮连接蓝牙 !");
			}
		}
	}}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so a value stays inside its quoted SQL literal; for example a'b
		// becomes a''b. A null result is concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	// Shows the intro dialog once per order. An existing row whose isFirst is "0" triggers it and
	// is marked "1". With no row, the order is saved already marked "1" and the dialog is shown.
	private void isShowDialog(){
		try {
		    Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper().querySql("select isFirst from car_info where orderId='"+ escapeSql(results.getString("orderId")) + "'");
		    if (cursor != null && cursor.getCount() > 0) {
			      while(cursor.moveToNext()){
					 String isFirst = cursor.getString(cursor.getColumnIndex("isFirst"));
					 if(isFirst.equals("0")){
					   ShowDialog(0);
					   JalvaRelApplication.gAppContext.getmDBHelper().execSql("update car_info set isFirst='1' where orderId='"+ escapeSql(results.getString("orderId")) + "'");
					   break;
					 }
				  }
		    }else{
		       SaveCarInfo(results);
			   ShowDialog(0);
		    }
		    if (!cursor.isClosed()) {
			    cursor.close();
		    }
	    } catch (JSONException e) {
				e.printStackTrace();
		}
	}

	// Stores the rental's Bluetooth details for the current user. A missing JSON key throws before
	// execSql, so in that case no row is inserted.
	public void SaveCarInfo(JSONObject carJson) {
		try {
			JalvaRelApplication.gAppContext.getmDBHelper().execSql("insert into car_info(username,carId,orderId,bluetoothId,blueAddress,bluePwd,isFirst) values('"+ escapeSql(JalvaRelApplication.gAppContext.username)+ "','"+ escapeSql(carJson.getString("carId")) + "','"+ escapeSql(carJson.getString("orderId")) + "','"+ escapeSql(carJson.getString("bluetoothId"))+ "','"+ escapeSql(carJson.getString("blueAddress"))+ "','"+ escapeSql(carJson.getString("bluePwd")) + "','1')");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Deletes every car_info row of the current user, not just the current order.
	public void delCarInfo() {
		JalvaRelApplication.gAppContext.getmDBHelper().execSql("delete from car_info where username='" + escapeSql(JalvaRelApplication.gAppContext.username) + "'");
	}
	
	// Type 0 is the intro dialog, whose left button opens FaultActivity for the car. Any other
	// type is the low-battery alert with one button, plus vibration and a sound.
	public void ShowDialog(int type) {
		if(isShowDialog){
			return;
		}
		isShowDialog = true;
	    View dialogView = LayoutInflater.from(CarControlActivity.this).inflate(R.layout.exit_sys_layout, null);
	    TextView tv_title_content = (TextView) dialogView.findViewById(R.id.tv_title_content);
	    TextView tv_exit_content = (TextView) dialogView.findViewById(R.id.tv_update_content);
	    TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
	    TextView tv_complete = (TextView) dialogView.findViewById(R.id.tv_complete);
	    View v_line = dialogView.findViewById(R.id.v_line);
	    if(type==0){
		  tv_title_content.setVisibility(View.VISIBLE);
		  tv_title_content.setText(re.getString(R.string.car_control_dialog_title));
		  tv_exit_content.setText(re.getString(R.string.car_control_dialog_content_title));
		  tv_cancle.setText(re.getString(R.string.car_control_dialog_write_title));
		  tv_complete.setText(re.getString(R.string.car_control_dialog_cancel_title));
	    }else{
		  tv_cancle.setVisibility(View.GONE);
		  v_line.setVisibility(View.GONE);
		  tv_title_content.setVisibility(View.VISIBLE);
		  tv_title_content.setText("低电量提示");
		  tv_exit_content.setText("电量低于10%，请及时充电 !");
		  tv_complete.setText(re.getString(R.string.dialog_confirm_title));
		  Tools.Vibrate(instance);
		  Tools.SoundRing();
	    }
	    final Dialog dialog = new Dialog(CarControlActivity.this,R.style.loading_dialog);
	    dialog.setContentView(dialogView);
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setCancelable(false);
	    dialog.show();
		tv_cancle.setOnClickListener(new OnClickListener() {
		  @Override
	      public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(CarControlActivity.this,FaultActivity.class);
				try {
					intent.putExtra("carId",results.getString("carId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		tv_complete.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {
					dialog.dismiss();
			}
		});
		// Resetting the flag on dismiss lets a later call show a dialog again.
		dialog.setOnDismissListener(new OnDismissListener() {
		  @Override
		  public void onDismiss(DialogInterface arg0) {
				isShowDialog = false;
		  }
		});
    }
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	// Stores the resolved address, or an error string when there is none, and leaves the label
	// update to mHandler through code 0.
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.getAddress() == null) {
			address = re.getString(R.string.position_gps_error_title);
		} else {
			address = result.getAddress();
		}
		mHandler.sendEmptyMessage(0);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	// Cancels the Timer so no posts reach mHandler afterwards, stops the Bluetooth service and the
	// helper service, and clears instance.
	@Override
	public void onDestroy() {
		super.onDestroy();
		mSearch.destroy();
		if(timer!=null){
			timer.cancel();
		}
		if (mLockService != null) {
			mLockService.stop();
		}
		stopService(new Intent(this,ComblueService.class));
		showAnimation = null;
		instance = null;
	}
    
	// Back first closes the Bluetooth panel if it is open and only exits from the plain screen.
	// Returning false leaves the event unconsumed.
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(cc_blue_relative.getVisibility()==View.VISIBLE){
				cc_blue_relative.setVisibility(View.GONE);
			}else{
			    ExitActivity();
			}
		}
		return false;
	}
    
	// Returns true once: finding a blue_first '0' row, it sets every row's flag to '1' before
	// returning.
	public boolean FirstVisit() {
		Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper()
				.querySql("select * from experience where blue_first ='0'");

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			JalvaRelApplication.gAppContext.getmDBHelper().execSql(
					"update experience set blue_first ='1'");
			return true;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
	}
	
	// These fields are declared last but are assigned in onCreate before any listener can use
	// them.
	private TextView cc_navigation_tv;
    private RelativeLayout cc_toast_relative;
    private ImageView cc_close_iv;
    private Animation showAnimation = null;
}

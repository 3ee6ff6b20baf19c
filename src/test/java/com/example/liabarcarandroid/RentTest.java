package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.jalvarel.mypurse.DepositPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Car detail (prices, deposits, renting and its answers, certification, navigation, rules) and parking-lot detail. */
public class RentTest extends AppTestBase {

	@Test
	public void rentsACarFromItsDetail() throws Exception {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		CarDetailActivity detail = open(main, CarDetailActivity.class, R.id.main_menu_car_rb, "比亚迪e5 浙A·D1234");
		assertEquals("15元/小时", text(detail, R.id.car_xsz_price_tv));
		assertEquals("25000元/年", text(detail, R.id.car_nz_price_tv));
		assertEquals("电量: 86%    续航: 260公里", text(detail, R.id.car_xh_tv));
		assertEquals("500元", text(detail, R.id.car_rzUser_tv));
		assertEquals("1000元", text(detail, R.id.car_wrzUser_tv));
		assertEquals(View.GONE, detail.findViewById(R.id.car_yj_linear).getVisibility());
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.imagePages)).getAdapter().getCount());

		rent(detail, R.id.car_xsz_cb);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals(CarControlActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(detail.isFinishing());
		JSONObject order = server.orders().get(0);
		assertEquals("301", order.getString("carId"));
		assertEquals("0", order.getString("status"));
		assertEquals(server.user(MOBILE).getString("userId"), server.car("301").getString("rentedBy"));
	}

	@Test
	public void rentNeedsLoginAModeAndTheAgreement() {
		MainActivity main = startMain();
		CarDetailActivity detail = open(main, CarDetailActivity.class, R.id.main_menu_car_rb, "比亚迪e5 浙A·D1234");
		detail.findViewById(R.id.car_yy_btn).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("carDetail", next.getStringExtra("loginType"));

		login(MOBILE, PASSWORD);
		detail.findViewById(R.id.car_yy_btn).performClick();
		assertEquals("请选择租车模式", ShadowToast.getTextOfLatestToast());
		((CompoundButton) detail.findViewById(R.id.car_rz_cb)).setChecked(true);
		detail.findViewById(R.id.car_yy_btn).performClick();
		assertEquals("请阅读并同意《猎吧出行租车协议》", ShadowToast.getTextOfLatestToast());
		assertTrue(server.orders().isEmpty());
	}

	@Test
	public void rentAnswersEachRefusal() throws Exception {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		CarDetailActivity detail = open(main, CarDetailActivity.class, R.id.main_menu_car_rb, "比亚迪e5 浙A·D1234");

		server.car("301").put("rentedBy", "9999");
		rent(detail, R.id.car_xsz_cb);
		assertEquals("该车辆已被租用，请选择其他车辆", ShadowToast.getTextOfLatestToast());
		server.car("301").put("rentedBy", "");

		rent(detail, R.id.car_nz_cb);
		assertEquals("当前租车模式您还需充值24900.0元车费", dialogText(R.id.tv_update_content));
		Intent next = confirm(detail);
		assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("11", next.getStringExtra("userId"));
		assertEquals("24900.0", next.getStringExtra("needCash"));

		server.user(MOBILE).put("deposit", 0.0);
		rent(detail, R.id.car_xsz_cb);
		assertEquals("当前租车您还需充值押金500.0元", dialogText(R.id.tv_update_content));
		next = confirm(detail);
		assertEquals(DepositPayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("500.0", next.getStringExtra("need"));
		server.user(MOBILE).put("deposit", 500.0);

		call("car/subscribe.do", "{\"carId\":\"302\",\"rentType\":0}");
		rent(detail, R.id.car_xsz_cb);
		assertEquals("您已有正在使用中的车辆", ShadowToast.getTextOfLatestToast());

		String orderId = call("car/backCar", "{\"type\":0}").getString("orderId");
		rent(detail, R.id.car_xsz_cb);
		assertEquals("您有未支付的订单，请先完成支付", dialogText(R.id.tv_update_content));
		next = confirm(detail);
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(orderId, next.getStringExtra("orderId"));
	}

	@Test
	public void appliesForTheSellersCertificationFromTheCar() throws Exception {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		CarDetailActivity detail = open(main, CarDetailActivity.class, R.id.main_menu_car_rb, "北汽EU260 浙A·D5678");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.car_yj_linear).getVisibility());
		assertEquals("300元", text(detail, R.id.car_rzUser_tv));

		server.user(MOBILE).put("realName", "");
		detail.findViewById(R.id.car_authentication_tv).performClick();
		settle();
		assertEquals("您的资料尚未完善，请先填写个人资料", dialogText(R.id.tv_update_content));
		assertEquals(PersonalActivity.class.getName(), confirm(detail).getComponent().getClassName());

		server.user(MOBILE).put("realName", "张三");
		detail.findViewById(R.id.car_authentication_tv).performClick();
		settle();
		assertEquals("认证申请已提交，请联系商家审核", dialogText(R.id.tv_update_content));
		assertEquals(View.GONE, detail.findViewById(R.id.car_authentication_tv).getVisibility());
		assertEquals(1, call("search/inf.do", "{\"id\":\"303\",\"type\":\"2\"}").getJSONObject("results").getInt("authentication"));
	}

	@Test
	public void navigatesToTheCarAndShowsTheRules() {
		MainActivity main = startMain();
		CarDetailActivity detail = open(main, CarDetailActivity.class, R.id.main_menu_car_rb, "比亚迪e5 浙A·D1234");
		detail.findViewById(R.id.car_address_tv).performClick();
		RoutePlanDemoActivity route = Robolectric.buildActivity(RoutePlanDemoActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		settle();
		assertTrue(text(route, R.id.route_address_tv), text(route, R.id.route_address_tv).endsWith("km"));

		detail.findViewById(R.id.car_agreement_tv).performClick();
		PlatformActivity rules = Robolectric.buildActivity(PlatformActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals("用户协议", text(rules, R.id.platform_top_tv));
		assertEquals(server.baseUrl() + "platform/agreement.html",
				shadowOf((WebView) rules.findViewById(R.id.about_webView)).getLastLoadedUrl());
	}

	@Test
	public void showsAParkingLotAndAChargingStation() {
		MainActivity main = startMain();
		ParkDetailActivity park = open(main, ParkDetailActivity.class, R.id.main_menu_tcc_rb, "湖滨停车场");
		assertEquals("营业时间   07:00-22:00", text(park, R.id.park_time_tv));
		assertEquals("浙江省杭州市上城区湖滨路18号", text(park, R.id.park_address_tv));
		assertEquals("地面停车场，猎吧车辆专用车位20个", text(park, R.id.park_remark_tv));
		assertEquals(1, ((ViewPager) park.findViewById(R.id.imagePages)).getAdapter().getCount());
		park.findViewById(R.id.park_length_tv2).performClick();
		Intent route = shadowOf(park).getNextStartedActivity();
		assertEquals(RoutePlanDemoActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(30.2595, route.getDoubleExtra("latitude", 0), 1e-9);

		ParkDetailActivity station = open(main, ParkDetailActivity.class, R.id.main_menu_cdz_rb, "湖滨充电站");
		assertEquals("充电桩详情", text(station, R.id.park_title_tv));
		assertEquals("快充桩4个，慢充桩8个", text(station, R.id.park_remark_tv));
	}

	/** Opens a row of the main screen's list in the tab of its type, as the user taps it. */
	private static <T extends Activity> T open(MainActivity main, Class<T> type, int tab, String name) {
		if (main.findViewById(R.id.mainListLinear).getVisibility() != View.VISIBLE) {
			main.findViewById(R.id.main_change_btn).performClick();
		}
		((CompoundButton) main.findViewById(tab)).setChecked(true);
		ListView list = (ListView) main.findViewById(R.id.mainList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((JSONObject) list.getAdapter().getItem(i)).optString("name").equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		settle();
		T detail = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		return detail;
	}

	private static void rent(CarDetailActivity detail, int mode) {
		((CompoundButton) detail.findViewById(mode)).setChecked(true);
		((CheckBox) detail.findViewById(R.id.car_agreement_cb)).setChecked(true);
		detail.findViewById(R.id.car_yy_btn).performClick();
		settle();
	}

	private static Intent confirm(Activity activity) {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

}

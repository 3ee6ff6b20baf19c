package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvarel.common.base.JalvaRelApplication;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** My orders: the list, an order's detail, paying it from the balance with coupons, and sharing. */
public class OrderTest extends AppTestBase {

	@Test
	public void paysAnOrderWithCouponsAndIsOfferedTheShare() throws Exception {
		String orderId = billedOrder();
		OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		settle();
		ListView list = (ListView) orders.findViewById(R.id.orderList);
		assertEquals("等待支付", text(list.getAdapter().getView(1, null, list), R.id.item_orderStatus_tv));
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(orderId, open.getStringExtra("orderId"));

		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
		settle();
		assertEquals("比亚迪e5 浙A·D1234", text(detail, R.id.detail_carName_tv));
		assertEquals("15.0", text(detail, R.id.detail_sum_tv));
		assertEquals("您有3张优惠劵可供使用", text(detail, R.id.coupone_num));
		assertEquals("12.0元", text(detail, R.id.money_practical));
		detail.findViewById(R.id.coupone_subtract).performClick();
		assertEquals("已优惠：2元", text(detail, R.id.conpones_num));
		assertEquals("13.0元", text(detail, R.id.money_practical));
		type(detail, R.id.detail_remark_et, "车很干净");
		detail.findViewById(R.id.detail_submit_btn).performClick();
		settle();

		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(InviteActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", JalvaRelApplication.gAppContext.shareIn);
		assertTrue(detail.isFinishing());
		assertEquals(87.0, server.user(MOBILE).getDouble("balance"), 0.001);
		JSONObject order = server.orders().get(0);
		assertEquals("2", order.getString("status"));
		assertEquals(2, order.getInt("couponSum"));
		assertEquals("车很干净", order.getString("payDesc"));
		assertEquals("已完成", text(list.getAdapter().getView(1, null, list), R.id.item_orderStatus_tv));
	}

	@Test
	public void payRulesAndOrderStates() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		String orderId = call("car/subscribe.do", "{\"carId\":\"301\",\"rentType\":0}").getString("orderId");
		OrderDetailActivity detail = detail(orderId);
		assertEquals("订单进行中", text(detail, R.id.detail_status_tv));
		assertEquals("未支付", text(detail, R.id.detail_zfSum_tv));
		assertEquals(View.GONE, detail.findViewById(R.id.detail_submit_btn).getVisibility());

		call("car/backCar", "{\"type\":0}");
		detail = detail(orderId);
		detail.findViewById(R.id.coupone_add).performClick();
		assertEquals("3", text(detail, R.id.coupome_number));
		for (int i = 0; i < 4; i++) {
			detail.findViewById(R.id.coupone_subtract).performClick();
		}
		assertEquals("15.0元", text(detail, R.id.money_practical));

		String base = System.getProperty("liabar.base.url");
		System.setProperty("liabar.base.url", "http://127.0.0.1:1/app/");
		pay(detail, "支付失败，请检查网络");
		System.setProperty("liabar.base.url", base);
		server.user(MOBILE).put("balance", 10.0);
		pay(detail, "余额不足，请先充值");
		server.user(MOBILE).put("balance", 100.0);
		call("car/orderPay.do", "{\"orderId\":\"" + orderId + "\",\"couponNum\":\"1\"}");
		pay(detail, "该订单已支付");
		assertTrue(detail.isFinishing());

		detail = detail(orderId);
		assertEquals("已完成", text(detail, R.id.detail_status_tv));
		assertEquals("14.0元", text(detail, R.id.detail_zfSum_tv));
		detail.findViewById(R.id.detail_share_btn).performClick();
		shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_weixin_btn).performClick();
		settle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastShare.getPlatform());
	}

	/** Logs in, rents car 301 for an hour and returns it: an order awaiting payment. */
	private String billedOrder() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		call("car/subscribe.do", "{\"carId\":\"301\",\"rentType\":0}");
		return call("car/backCar", "{\"type\":0}").getString("orderId");
	}

	private static OrderDetailActivity detail(String orderId) {
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("orderId", orderId)).setup().get();
		settle();
		return detail;
	}

	private static void pay(OrderDetailActivity detail, String toast) {
		detail.findViewById(R.id.detail_submit_btn).performClick();
		settle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

}

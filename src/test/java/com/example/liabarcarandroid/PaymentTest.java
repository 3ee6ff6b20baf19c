package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alipay.sdk.app.PayTask;
import com.example.liabarcarandroid.wxapi.WXPayEntryActivity;
import com.jalvarel.mypurse.DepositPayActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Topping up the balance at a store (RechargeActivity, BusiListActivity) and the finance screen. */
public class PaymentTest extends AppTestBase {

	@Before
	public void logIn() {
		PayTask.setPaidForTest(false);
		WXAPIFactory.setInstalledForTest(false);
		startMain();
		login(MOBILE, PASSWORD);
	}

	@After
	public void unpaid() {
		PayTask.setPaidForTest(false);
		WXAPIFactory.setInstalledForTest(false);
	}

	private static void search(BusiListActivity stores, String keyWord) {
		EditText box = (EditText) stores.findViewById(R.id.busi_store_et);
		box.setText(keyWord);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	@Test
	public void topUpAtAChosenStoreWithAlipay() throws Exception {
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		recharge.findViewById(R.id.recharge_store_btn).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(recharge).getNextStartedActivityForResult();
		BusiListActivity stores = Robolectric.buildActivity(BusiListActivity.class, choose.intent).setup().get();
		settle();
		ListView list = (ListView) stores.findViewById(R.id.storeList);
		assertEquals(2, list.getAdapter().getCount());
		search(stores, "西湖");
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("猎吧西湖店", text(row, R.id.list_storeName_tv));
		row.performClick();
		stores.findViewById(R.id.store_confirm_btn).performClick();
		assertTrue(stores.isFinishing());
		shadowOf(recharge).receiveResult(choose.intent, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
		assertEquals("猎吧西湖店", text(recharge.getWindow().getDecorView(), R.id.recharge_store_btn));

		recharge.findViewById(R.id.tv_50).performClick();
		PayTask.setPaidForTest(true);
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		settleUntil(() -> dialogText(R.id.tv_update_content) != null);
		assertEquals("充值成功 !", dialogText(R.id.tv_update_content));
		JSONObject payment = server.payments().get(0);
		assertEquals("balance", payment.getString("purpose"));
		assertEquals("11", payment.getString("sellerId"));
		assertEquals(50.0, payment.getDouble("value"), 0);
		assertTrue(server.confirmPayment(payment.getString("orderNo"))); // the provider tells the server
		assertEquals(150.0, server.user(MOBILE).getDouble("balance"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
		assertTrue(recharge.isFinishing());
	}

	/** WeChat hands its answer to WXPayEntryActivity, which passes it to the screen that paid. */
	@Test
	public void weChatAnswerReachesThePayingScreen() throws Exception {
		WXAPIFactory.setInstalledForTest(true);
		server.user(MOBILE).put("deposit", 0.0);
		DepositPayActivity pay = Robolectric.buildActivity(DepositPayActivity.class).setup().get();
		settle();
		pay.findViewById(R.id.recharge_wx_relative2).performClick();
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		settle();
		weChatAnswers(pay);
		assertEquals("充值成功 !", dialogText(R.id.tv_update_content));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
		assertTrue(pay.isFinishing());
		settle(); // the silent re-login after paying: until its answer is in, the app sends the token the server dropped

		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, new Intent().putExtra("userId", "12")).setup().get();
		type(recharge, R.id.recharge_money_et, "50");
		recharge.findViewById(R.id.recharge_wx_relative).performClick();
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		settle();
		weChatAnswers(recharge);
		assertEquals("充值成功 !", dialogText(R.id.tv_update_content));
		assertEquals(0, server.payments().get(1).getInt("channel"));

		settle(); // the balance refresh after paying
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		settle();
		RechargeActivity.instance = null; // the app was restarted while WeChat paid: no paying screen is open
		weChatAnswers(recharge);
	}

	private static void weChatAnswers(Activity paying) {
		Intent answer = shadowOf(paying).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
	}

	@Test
	public void storeChoiceChecks() {
		BusiListActivity stores = Robolectric.buildActivity(BusiListActivity.class).setup().get();
		settle();
		stores.findViewById(R.id.store_confirm_btn).performClick();
		assertEquals("请选择门店", toast());
		search(stores, "上海");
		assertEquals("抱歉，未查询到结果", toast());
		ListView list = (ListView) stores.findViewById(R.id.storeList);
		assertEquals(0, list.getAdapter().getCount());

		search(stores, "");
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		((RadioButton) second.findViewById(R.id.list_choice_rb)).performClick();
		list.getAdapter().getView(1, first, list); // scrolling: the first row's view now shows the chosen store
		stores.findViewById(R.id.store_confirm_btn).performClick();
		assertEquals(text(second, R.id.list_storeName_tv), shadowOf(stores).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void amountChecksAndPaymentAnswers() throws Exception {
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		assertEquals("请选择充值门店", toast());

		// from a car's page: the store is given and cannot be changed
		Intent fromCar = new Intent().putExtra("userId", "12").putExtra("sellerName", "猎吧武林店").putExtra("foregiftSeller", "300")
				.putExtra("freeCount", "100.0").putExtra("needCash", "24");
		recharge = Robolectric.buildActivity(RechargeActivity.class, fromCar).setup().get();
		View screen = recharge.getWindow().getDecorView();
		assertEquals("猎吧武林店", text(screen, R.id.recharge_store_btn));
		assertFalse(recharge.findViewById(R.id.recharge_store_btn).isEnabled());
		assertEquals("300元", text(screen, R.id.recharge_deposit_tv));
		assertEquals("24", text(screen, R.id.recharge_money_et));

		String[][] checks = {{"", "请输入充值金额"}, {"0", "请输入正确金额"}, {"3", "请至少充值5元！"}, {"4.5", "请至少充值5元！"}};
		for (String[] c : checks) {
			type(recharge, R.id.recharge_money_et, c[0]);
			recharge.findViewById(R.id.recharge_submit_btn).performClick();
			assertEquals(c[1], toast());
		}
		assertEquals(0, server.payments().size());

		type(recharge, R.id.recharge_money_et, "20");
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		settleUntil(() -> dialogMessage() != null);
		assertEquals("您已取消本次充值 !", dialogMessage());

		recharge.findViewById(R.id.recharge_wx_relative).performClick();
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		settle();
		assertEquals("未安装微信", dialogMessage());
		assertEquals(0, server.payments().get(1).getInt("channel"));
		assertEquals(100.0, server.user(MOBILE).getDouble("balance"), 0);

		// a store the server does not know
		recharge = Robolectric.buildActivity(RechargeActivity.class, new Intent().putExtra("userId", "99")).setup().get();
		type(recharge, R.id.recharge_money_et, "20");
		recharge.findViewById(R.id.recharge_submit_btn).performClick();
		settle();
		assertEquals(recharge.getString(R.string.recharge_request_failure_title), dialogMessage());
	}

	@Test
	public void financeStatisticsAndDetails() {
		FinanceListActivity finance = Robolectric.buildActivity(FinanceListActivity.class).setup().get();
		settle();
		ListView stati = (ListView) finance.findViewById(R.id.statiList);
		assertEquals(3, stati.getAdapter().getCount()); // header, one seller, footer
		View row = stati.getAdapter().getView(1, null, stati);
		assertEquals("猎吧西湖店", text(row, R.id.stati_name_tv));
		assertEquals("余额：100.0元", text(row, R.id.stati_balance_tv));

		finance.findViewById(R.id.finance_detail_rb).performClick();
		settle();
		assertEquals(View.GONE, stati.getVisibility());
		ListView details = (ListView) finance.findViewById(R.id.financeList);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(4, details.getAdapter().getCount());
		View deposit = details.getAdapter().getView(1, null, details);
		assertEquals("押金", text(deposit, R.id.item_type_tv));
		assertEquals("+500.0元", text(deposit, R.id.item_cash_tv));
		View topUp = details.getAdapter().getView(2, null, details);
		assertEquals("充值", text(topUp, R.id.item_type_tv));
		assertEquals("+100.0元", text(topUp, R.id.item_cash_tv));
		assertEquals("猎吧西湖店", text(topUp, R.id.item_balance_tv));

		// "load more" at the end of the list: nothing more, nothing twice
		details.getAdapter().getView(3, null, details).performClick();
		settle();
		assertEquals(4, details.getAdapter().getCount());
	}
}

package com.jalvarel.mypurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.example.liabarcarandroid.AppTestBase;
import com.example.liabarcarandroid.R;
import com.example.liabarcarandroid.RechargeActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The wallet: balance and deposit, top up, deposit refund and its records, progress and appeal, paying a deposit. */
public class WalletTest extends AppTestBase {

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
	}

	private MypurseActivity openWallet() {
		MypurseActivity wallet = Robolectric.buildActivity(MypurseActivity.class).setup().get();
		settle();
		return wallet;
	}

	/** Asks for the deposit back through the confirmation dialog. */
	private static void refund(MypurseActivity wallet) {
		wallet.findViewById(R.id.exitmoney).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.exitmoney_affirm).performClick();
		settle();
	}

	/** The message of the latest answer dialog (not a progress dialog), or null. */

	/** The text of the latest dialog's view, when it has one. */

	@Test
	public void walletShowsMoneyAndRefundsTheDeposit() throws Exception {
		MypurseActivity wallet = openWallet();
		assertEquals("100.0", text(wallet, R.id.balance));
		assertEquals("500.0", text(wallet, R.id.deposit));

		refund(wallet);
		assertEquals(wallet.getString(R.string.login_failure_titlet), toast());
		assertEquals("0.0", text(wallet, R.id.deposit));
		assertEquals(0.0, server.user(MOBILE).getDouble("deposit"), 0);
		List<JSONObject> refunds = server.refunds();
		assertEquals(1, refunds.size());
		assertEquals(500.0, refunds.get(0).getDouble("value"), 0);
		assertEquals("1", refunds.get(0).getString("progress"));
	}

	@Test
	public void topUpGoesToTheDepositWhileItIsUnderTheMinimum() throws Exception {
		MypurseActivity wallet = openWallet();
		wallet.findViewById(R.id.recharge).performClick();
		assertEquals(RechargeActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());

		refund(wallet);
		wallet.findViewById(R.id.recharge).performClick();
		assertEquals(DepositPayActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refundAnswers() throws Exception {
		MypurseActivity wallet = openWallet();
		refund(wallet);
		refund(wallet); // nothing left to refund
		assertEquals(wallet.getString(R.string.login_failure_title77), toast());

		server.user(MOBILE).put("deposit", 500.0); // paid again while the first refund is under way
		wallet = openWallet();
		refund(wallet);
		assertEquals(wallet.getString(R.string.login_failure_title7), toast());
		assertEquals(1, server.refunds().size());
	}

	@Test
	public void walletUnreachable() throws Exception {
		System.setProperty("liabar.base.url", "http://127.0.0.1:1/app/");
		MypurseActivity wallet = openWallet();
		assertEquals(wallet.getString(R.string.network_connect_ts), toast());

		DepositPayActivity pay = Robolectric.buildActivity(DepositPayActivity.class).setup().get();
		settle();
		assertEquals(pay.getString(R.string.request_error_title), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		wallet.findViewById(R.id.recharge).performClick(); // no wallet data to choose the screen by
		assertEquals(wallet.getString(R.string.request_error_title), toast());
		assertNull(nextStarted(wallet));
	}

	@Test
	public void payADepositWithAlipay() throws Exception {
		server.user(MOBILE).put("deposit", 0.0);
		DepositPayActivity pay = Robolectric.buildActivity(DepositPayActivity.class).setup().get();
		settle();
		assertEquals("账户押金余额不低于500.0元!", text(pay, R.id.beizhu).trim());
		assertEquals("500", text(pay, R.id.recharge_money_et2));

		PayTask.setPaidForTest(true);
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		settleUntil(() -> dialogText(R.id.tv_update_content) != null);
		assertEquals("充值成功 !", dialogText(R.id.tv_update_content));

		JSONObject payment = server.payments().get(0);
		assertEquals("deposit", payment.getString("purpose"));
		assertEquals(500.0, payment.getDouble("value"), 0);
		assertEquals(1, payment.getInt("channel"));
		assertTrue(server.confirmPayment(payment.getString("orderNo"))); // the provider tells the server
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
		assertTrue(pay.isFinishing());
		assertEquals("500.0", text(openWallet(), R.id.deposit));
	}

	@Test
	public void depositAmountChecksAndPaymentAnswers() throws Exception {
		server.user(MOBILE).put("deposit", 0.0);
		Intent need = new Intent().putExtra("need", "300");
		DepositPayActivity pay = Robolectric.buildActivity(DepositPayActivity.class, need).setup().get();
		settle();
		assertEquals("300", text(pay, R.id.recharge_money_et2));

		type(pay, R.id.recharge_money_et2, "");
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		assertEquals("请输入充值金额", toast());
		type(pay, R.id.recharge_money_et2, ".");
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		assertEquals("请输入正确金额", toast());
		type(pay, R.id.recharge_money_et2, "0");
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		assertEquals("请输入正确金额", toast());
		type(pay, R.id.recharge_money_et2, "100");
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		settle();
		assertEquals("账户押金余额不低于500.0元", toast());

		type(pay, R.id.recharge_money_et2, "500");
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		settleUntil(() -> dialogMessage() != null);
		assertEquals("您已取消本次充值 !", dialogMessage());

		pay.findViewById(R.id.recharge_wx_relative2).performClick();
		pay.findViewById(R.id.recharge_submit_btn2).performClick();
		settle();
		assertEquals("未安装微信", dialogMessage());
		assertEquals(0, server.payments().get(1).getInt("channel"));
		assertEquals(0.0, server.user(MOBILE).getDouble("deposit"), 0);
	}

	@Test
	public void refundRecordsProgressAndAppeal() throws Exception {
		refund(openWallet());
		String progressId = server.refunds().get(0).getString("progressId");
		RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
		settle();
		ListView list = (ListView) records.findViewById(R.id.couponexList2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("500.0元", ((TextView) row.findViewById(R.id.value)).getText().toString());
		assertEquals("商家处理中", ((TextView) row.findViewById(R.id.progress)).getText().toString());

		server.advanceRefund(progressId, "4"); // rejected
		list.performItemClick(row, 1, 1);
		Intent next = shadowOf(records).getNextStartedActivity();
		WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class, next).setup().get();
		settle();
		assertEquals("拒绝", text(withdraw, R.id.withdraw_progress));
		assertEquals("500.0", text(withdraw, R.id.withdraw_value));
		assertEquals(View.VISIBLE, withdraw.findViewById(R.id.image_update).getVisibility());

		// a photo: camera, then crop, then upload
		Intent crop = photo(withdraw, R.id.positive_btn2, null);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(withdraw).receiveResult(crop, Activity.RESULT_OK, null);
		settleUntil(() -> "上传成功".equals(toast()));
		assertEquals("上传成功", toast());
		assertEquals(1, server.refunds().get(0).getJSONArray("pics").length());
		crop = photo(withdraw, R.id.opposite_btn2, new Intent()); // a camera that answers with an empty intent
		shadowOf(withdraw).receiveResult(crop, Activity.RESULT_OK, null);
		settleUntil(() -> server.refunds().get(0).optJSONArray("pics").length() == 2);
		assertEquals(2, server.refunds().get(0).getJSONArray("pics").length());
		crop = photo(withdraw, R.id.student_btn2, null);
		new File(crop.getData().getPath()).delete(); // the cropped photo cannot be read
		shadowOf(withdraw).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(withdraw.getString(R.string.personal_upload_failure_title), toast());

		type(withdraw, R.id.userFeedback, "押金未退还，请核实");
		withdraw.findViewById(R.id.tijiao).performClick();
		settle();
		assertEquals(withdraw.getString(R.string.login_failure_titlet3), toast());
		assertEquals(View.GONE, withdraw.findViewById(R.id.image_update).getVisibility());
		JSONObject ref = server.refunds().get(0);
		assertEquals("2", ref.getString("progress"));
		assertEquals("押金未退还，请核实", ref.getString("userFeedback"));
	}

	/** Takes a photo for an appeal button; the camera answers with the given intent. Returns the crop request. */
	private static Intent photo(WithdrawActivity withdraw, int button, Intent answer) throws Exception {
		withdraw.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
		Intent camera = shadowOf(withdraw).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		shadowOf(withdraw).receiveResult(camera, Activity.RESULT_OK, answer);
		return shadowOf(withdraw).getNextStartedActivityForResult().intent;
	}

	@Test
	public void refundProgressAndPaging() throws Exception {
		refund(openWallet());
		String progressId = server.refunds().get(0).getString("progressId");
		RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
		settle();
		ListView list = (ListView) records.findViewById(R.id.couponexList2);
		list.getAdapter().getView(2, null, list).performClick(); // "load more": nothing more, nothing twice
		settle();
		assertEquals(3, list.getAdapter().getCount());
		System.setProperty("liabar.base.url", "http://127.0.0.1:1/app/"); // "load more" fails: the footer stops loading
		View footer = list.getAdapter().getView(2, null, list);
		footer.performClick();
		settle();
		assertEquals(records.getString(R.string.login_failure_title), toast());
		assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_hint_textview).getVisibility());
		System.setProperty("liabar.base.url", server.baseUrl());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		String[][] steps = {{"1", "商家处理中"}, {"2", "平台处理中"}, {"3", "支付中"}, {"9", "完成"}};
		for (String[] step : steps) {
			server.advanceRefund(progressId, step[0]);
			WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
			settle();
			assertEquals(step[1], text(withdraw, R.id.withdraw_progress));
			assertEquals(View.GONE, withdraw.findViewById(R.id.image_update).getVisibility());
		}
	}
}

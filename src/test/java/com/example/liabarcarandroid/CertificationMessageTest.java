package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Seller certification (my list, apply, apply again, find a seller) and messages (list, paging, reading one). */
public class CertificationMessageTest extends AppTestBase {

	@Test
	public void appliesToASellerAndAgainAfterARefusal() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		AuthenListActivity authen = Robolectric.buildActivity(AuthenListActivity.class).setup().get();
		settle();
		ListView list = (ListView) authen.findViewById(R.id.authenList);
		assertEquals("猎吧西湖店 已认证", row(list, 0));
		authen.findViewById(R.id.authen_add_btn).performClick();
		AuthenAddActivity add = Robolectric.buildActivity(AuthenAddActivity.class, shadowOf(authen).getNextStartedActivity()).setup().get();
		settle();
		ListView sellers = (ListView) add.findViewById(R.id.addList);
		assertEquals("猎吧武林店", text(sellers.getAdapter().getView(1, null, sellers), R.id.item_name_tv));
		sellers.getAdapter().getView(1, null, sellers).findViewById(R.id.item_authen_btn).performClick();
		settle();
		assertEquals("认证申请已提交，请联系商家审核", dialogText(R.id.tv_update_content));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();
		assertEquals("tel:057188880002", shadowOf(add).getNextStartedActivity().getDataString());
		assertEquals("猎吧武林店 正在审核中", row(list, 1));

		server.approveCertification(MOBILE, "12", false);
		authen = Robolectric.buildActivity(AuthenListActivity.class).setup().get();
		settle();
		list = (ListView) authen.findViewById(R.id.authenList);
		assertEquals("猎吧武林店 认证失败", row(list, 1));
		View failed = list.getAdapter().getView(1, null, list);
		assertEquals("重新认证", text(failed, R.id.item_authen_btn));
		failed.findViewById(R.id.item_authen_btn).performClick();
		settle();
		assertEquals("猎吧武林店 正在审核中", row(list, 1));
		JSONArray memberships = call("user/freeList.do", "{}").getJSONArray("results");
		assertEquals("1", memberships.getJSONObject(1).getString("status"));
	}

	@Test
	public void newUserFindsSellersAndMustCompleteTheProfile() throws Exception {
		startMain();
		register("13900000001", "123456");
		login("13900000001", "123456");
		AuthenListActivity authen = Robolectric.buildActivity(AuthenListActivity.class).setup().get();
		settle();
		assertEquals("您还未参与过商家验证", ShadowToast.getTextOfLatestToast());

		authen.findViewById(R.id.authen_add_btn).performClick();
		AuthenAddActivity add = Robolectric.buildActivity(AuthenAddActivity.class, shadowOf(authen).getNextStartedActivity()).setup().get();
		settle();
		search(add, "不存在的店");
		assertEquals("抱歉，未查询到结果", ShadowToast.getTextOfLatestToast());
		search(add, "武林");
		ListView sellers = (ListView) add.findViewById(R.id.addList);
		assertEquals(3, sellers.getAdapter().getCount());
		sellers.getAdapter().getView(1, null, sellers).findViewById(R.id.item_authen_btn).performClick();
		settle();
		assertEquals("您的资料尚未完善，请先填写个人资料", dialogText(R.id.tv_update_content));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();
		assertEquals(PersonalActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		sellers.measure(0, 0);
		System.setProperty("liabar.base.url", "http://127.0.0.1:1/app/");
		search(add, "武林"); // the search fails: the emptied list lays out again
		assertEquals(add.getString(R.string.request_error_title), ShadowToast.getTextOfLatestToast());
		sellers.layout(0, 0, 480, 800);
	}

	@Test
	public void readsAMessageWhichIsThenMarkedRead() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		MsgListActivity msgs = Robolectric.buildActivity(MsgListActivity.class).setup().get();
		settle();
		ListView list = (ListView) msgs.findViewById(R.id.msgList);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("欢迎使用猎吧出行", text(row, R.id.item_msgTitle_tv));
		assertTrue(text(row, R.id.item_msgTime_tv).startsWith("来自:系统系统消息 "));
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_msgStatus_tv).getVisibility());

		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(msgs).getNextStartedActivity();
		MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, open).setup().get();
		settle();
		assertEquals("欢迎使用猎吧出行", text(detail, R.id.detail_title_tv));
		assertEquals("您的账户已开通，押金500元已到账。祝您用车愉快！", text(detail, R.id.detail_content_tv));
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.item_msgStatus_tv).getVisibility());
		assertEquals("1", server.messages().get(0).getString("status"));

		MsgListActivity.instance = null; // the process was killed: only the detail screen comes back
		detail = Robolectric.buildActivity(MsgDetailActivity.class, open).setup().get();
		settle();
		assertEquals("欢迎使用猎吧出行", text(detail, R.id.detail_title_tv));
	}

	@Test
	public void messagesComePagedAndFromSellers() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		for (int i = 1; i <= 10; i++) {
			server.sendMessage(MOBILE, "通知" + i, "内容" + i);
		}
		server.approveCertification(MOBILE, "12", true);
		MsgListActivity msgs = Robolectric.buildActivity(MsgListActivity.class).setup().get();
		settle();
		ListView list = (ListView) msgs.findViewById(R.id.msgList);
		assertEquals(10, msgs.items.size());
		assertTrue(text(list.getAdapter().getView(1, null, list), R.id.item_msgTime_tv).startsWith("来自:猎吧武林店"));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		settle();
		assertEquals(12, msgs.items.size());
		assertEquals("欢迎使用猎吧出行", msgs.items.get(11).getString("title"));
	}

	private static void search(AuthenAddActivity add, String keyword) {
		EditText box = (EditText) add.findViewById(R.id.add_store_et);
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** A certification row as the user reads it: seller and status. */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return text(row, R.id.item_name_tv) + " " + text(row, R.id.item_status_tv);
	}

}

package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import cn.jpush.android.api.JPushInterface;

import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Login, the kept session, logouts (own, forced by a stale token or a push), register and the forgotten password. */
public class AccountTest extends AppTestBase {

	private static JalvaRelApplication app() {
		return JalvaRelApplication.gAppContext;
	}

	/** The token of the one user_info row marked logged in ('0'), or null. */
	private static String loggedInToken() {
		Cursor c = app().getmDBHelper().querySql("select token from user_info where isLogin='0'");
		try {
			return c.moveToFirst() && c.getCount() == 1 ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The same user logs in on another phone: the server drops the app's token. */
	private String loginElsewhere() throws Exception {
		return call("user/login.do", "{\"mobile\":\"" + MOBILE + "\",\"pwd\":\"" + PASSWORD + "\"}").getString("token");
	}

	private static void submit(LoginActivity login, String mobile, String pwd) {
		type(login, R.id.login_username_et, mobile);
		type(login, R.id.login_pwd_et, pwd);
		login.findViewById(R.id.login_submit_btn).performClick();
		settle();
	}

	@Test
	public void login_keepsTheSessionInSqliteAndRestoresItAfterARestart() {
		startMain();
		login(MOBILE, PASSWORD);
		String token = server.user(MOBILE).optString("token");
		assertTrue(app().isLogin);
		assertEquals(token, app().token);
		assertEquals(token, loggedInToken());
		assertEquals(MOBILE, JPushInterface.getAlias());
		Cursor saved = app().getmDBHelper().querySql("select password from user_info");
		assertTrue(saved.moveToFirst() && saved.isNull(0)); // the session is kept by its token, not the password
		saved.close();

		// the process ends; the new one has only what the database kept
		app().isLogin = false;
		app().token = "";
		app().tokenTime = app().username = app().password = app().nick = app().balance = null;
		MainActivity main = startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MOBILE, ((EditText) login.findViewById(R.id.login_username_et)).getText().toString());
		main.findViewById(R.id.left_top_relative).performClick();
		assertEquals(PersonalActivity.class.getName(), nextStarted(main));
		assertTrue(app().isLogin);
		assertEquals(token, app().token);
		assertEquals("小猎", app().nick);
	}

	@Test
	public void login_validatesTheFieldsAndShowsEachFlagOfTheAnswer() throws Exception {
		startMain();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, "1380000", PASSWORD);
		assertEquals(login.getString(R.string.login_mobile_ts), ShadowToast.getTextOfLatestToast());
		submit(login, MOBILE, "12345");
		assertEquals(login.getString(R.string.login_pass_ts), ShadowToast.getTextOfLatestToast());
		submit(login, MOBILE, "654321");
		assertEquals(login.getString(R.string.login_request_ts1), ShadowToast.getTextOfLatestToast());
		submit(login, "13911112222", PASSWORD);
		assertEquals(login.getString(R.string.login_request_ts2), ShadowToast.getTextOfLatestToast());
		server.user(MOBILE).put("disabled", true);
		submit(login, MOBILE, PASSWORD);
		assertEquals(login.getString(R.string.login_request_ts3), ShadowToast.getTextOfLatestToast());
		System.setProperty("liabar.base.url", "http://127.0.0.1:1/app/");
		submit(login, MOBILE, PASSWORD);
		assertEquals(login.getString(R.string.login_failure_title), ShadowToast.getTextOfLatestToast());
		assertFalse(app().isLogin);
		assertFalse(login.isFinishing());
		assertNull(loggedInToken());
	}

	@Test
	public void oldToken_isRenewedSilentlyWhenTheAppComesBack() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		login(MOBILE, PASSWORD);
		String first = app().token;
		main.pause().resume();
		settle();
		assertEquals(first, app().token);

		app().tokenTime = Tools.sdf.format(new Date(System.currentTimeMillis() - 31 * 60 * 1000L));
		main.pause().resume();
		settle();
		assertNotEquals(first, app().token);
		assertEquals(server.user(MOBILE).getString("token"), app().token);
		assertEquals(app().token, loggedInToken());
	}

	@Test
	public void logout_fromSettings() {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		set.findViewById(R.id.set_exit_btn).performClick();
		settle();
		assertTrue(set.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted(main));
		assertFalse(app().isLogin);
		assertNull(loggedInToken());
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.isPushStopped(main));
	}

	@Test
	public void staleToken_answers100AndLogsTheUserOut() throws Exception {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		loginElsewhere();
		FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(fb, R.id.fb_content_et, "车内有异味，请处理");
		fb.findViewById(R.id.fb_submit_btn).performClick();
		settle();
		assertEquals("长时间未操作导致下线，请重新登录 !", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(main));
		assertTrue(fb.isFinishing());
		assertFalse(app().isLogin);
		assertNull(loggedInToken());
		assertEquals(0, server.feedbacks().size());
	}

	@Test
	public void push_newMessageLightsTheMenuAndAnotherLoginForcesOffline() throws Exception {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		JPushInterface.deliverMessage(main, "{\"type\":\"2\",\"message\":\"您有一条新消息\"}", null);
		settle();
		GridView grid = (GridView) main.findViewById(R.id.leftMenuGv);
		View msgIcon = grid.getChildAt(2).findViewById(R.id.item_icon_iv);
		assertTrue(((AnimationDrawable) msgIcon.getBackground()).isRunning());
		assertEquals(R.drawable.top_menu_msg, shadowOf(main.main_menu_btn.getBackground()).getCreatedFromResId());
		assertEquals(300, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		JPushInterface.deliverMessage(main, "{\"type\":\"0\",\"message\":\"" + app().token + "\"}", null);
		settle();
		assertTrue(app().isLogin);
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

		JPushInterface.deliverMessage(main, "{\"type\":\"0\",\"message\":\"" + loginElsewhere() + "\"}", null);
		settle();
		assertFalse(app().isLogin);
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.offline_dialog_content_title1), shadowOf(offline).getMessage().toString());
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(LoginActivity.class.getName(), nextStarted(main));
		assertNull(loggedInToken());
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
	}

	@Test
	public void register_withTheSmsCode() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.register_username_et, "13900001111");
		reg.findViewById(R.id.register_yzm_btn).performClick();
		settle();
		assertEquals(reg.getString(R.string.register_sendMsg_success_ts), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_yzm_et, smsCode("13900001111"));
		type(reg, R.id.register_pwd_et, "abc123");
		type(reg, R.id.register_yqm_et, "LB1380");
		((CheckBox) reg.findViewById(R.id.register_agreement_cb)).setChecked(true);
		reg.findViewById(R.id.register_submit_btn).performClick();
		settle();
		assertEquals(reg.getString(R.string.register_success_ts), ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
		JSONObject user = server.user("13900001111");
		assertEquals("abc123", user.getString("password"));
		assertEquals(server.user(MOBILE).getString("userId"), user.getString("inviterId"));
	}

	@Test
	public void register_refusesBadInput() throws Exception {
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity reg = c.get();
		type(reg, R.id.register_username_et, "13900002222");
		reg.findViewById(R.id.register_submit_btn).performClick();
		assertEquals(reg.getString(R.string.register_msg_code_ts1), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_username_et, MOBILE);
		reg.findViewById(R.id.register_yzm_btn).performClick();
		settle();
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.register_username_et, "13900002222");
		reg.findViewById(R.id.register_yzm_btn).performClick();
		settle();
		type(reg, R.id.register_pwd_et, "abc123");
		type(reg, R.id.register_yzm_et, smsCode("13900002222"));
		reg.findViewById(R.id.register_submit_btn).performClick();
		assertEquals(reg.getString(R.string.register_read_agree_title) + reg.getString(R.string.register_liabar_agreement_title),
				ShadowToast.getTextOfLatestToast());
		((CheckBox) reg.findViewById(R.id.register_agreement_cb)).setChecked(true);
		type(reg, R.id.register_yzm_et, "000000"); // the server checks the code it sent
		reg.findViewById(R.id.register_submit_btn).performClick();
		settle();
		assertEquals(reg.getString(R.string.register_msg_code_ts3), ShadowToast.getTextOfLatestToast());
		assertEquals("1", call("user/register.do", "{\"mobile\":\"13900002222\",\"password\":\"abc123\"}").getString("flag"));
		type(reg, R.id.register_yzm_et, smsCode("13900002222"));
		type(reg, R.id.register_yqm_et, "NOPE");
		reg.findViewById(R.id.register_submit_btn).performClick();
		settle();
		assertEquals("邀请码不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
		assertNull(server.user("13900002222"));
		c.destroy();
	}

	@Test
	public void forgottenPassword_smsCodeThenNewPassword() throws Exception {
		RetrievePassActivity retrieve = Robolectric.buildActivity(RetrievePassActivity.class).setup().get();
		type(retrieve, R.id.retrieve_mobile_et, MOBILE);
		retrieve.findViewById(R.id.retrieve_yzm_btn).performClick();
		settle();
		type(retrieve, R.id.retrieve_yzm_et, smsCode(MOBILE));
		retrieve.findViewById(R.id.retrieve_next_btn).performClick();
		Intent next = shadowOf(retrieve).getNextStartedActivity();
		assertEquals(MOBILE, next.getStringExtra("mobile"));

		ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class, next).setup().get();
		type(reset, R.id.reset_pwd_et, "654321");
		type(reset, R.id.reset_confirm_pwd_et, "654321");
		reset.findViewById(R.id.reset_submit_btn).performClick();
		settle();
		assertEquals(reset.getString(R.string.setPass_success_ts), ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());
		assertTrue(retrieve.isFinishing());
		assertEquals("654321", server.user(MOBILE).getString("password"));
	}

	@Test
	public void forgottenPassword_refusesBadInput() throws Exception {
		RetrievePassActivity retrieve = Robolectric.buildActivity(RetrievePassActivity.class).setup().get();
		type(retrieve, R.id.retrieve_mobile_et, "13911112222");
		retrieve.findViewById(R.id.retrieve_next_btn).performClick();
		assertEquals(retrieve.getString(R.string.register_msg_code_ts1), ShadowToast.getTextOfLatestToast());
		retrieve.findViewById(R.id.retrieve_yzm_btn).performClick();
		settle();
		assertEquals(retrieve.getString(R.string.login_request_ts2), ShadowToast.getTextOfLatestToast());
		retrieve.findViewById(R.id.retrieve_next_btn).performClick();
		assertEquals(retrieve.getString(R.string.register_msg_code_ts2), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(retrieve).getNextStartedActivity());

		// a wrong code is refused by the server, which alone knows the code it sent
		type(retrieve, R.id.retrieve_mobile_et, MOBILE);
		retrieve.findViewById(R.id.retrieve_yzm_btn).performClick();
		settle();
		type(retrieve, R.id.retrieve_yzm_et, "000000");
		retrieve.findViewById(R.id.retrieve_next_btn).performClick();
		ResetPassActivity wrong = Robolectric.buildActivity(ResetPassActivity.class, shadowOf(retrieve).getNextStartedActivity()).setup().get();
		type(wrong, R.id.reset_pwd_et, "654321");
		type(wrong, R.id.reset_confirm_pwd_et, "654321");
		wrong.findViewById(R.id.reset_submit_btn).performClick();
		settle();
		assertEquals(wrong.getString(R.string.register_msg_code_ts3), ShadowToast.getTextOfLatestToast());
		assertEquals("1", call("user/resetPwd.do", "{\"mobile\":\"" + MOBILE + "\",\"password\":\"654321\"}").getString("flag"));
		assertEquals(PASSWORD, server.user(MOBILE).getString("password"));

		Intent intent = new Intent().putExtra("mobile", "13911112222");
		ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class, intent).setup().get();
		type(reset, R.id.reset_pwd_et, "654321");
		type(reset, R.id.reset_confirm_pwd_et, "654322");
		reset.findViewById(R.id.reset_submit_btn).performClick();
		assertEquals(reset.getString(R.string.reset_confirm_pass_ts2), ShadowToast.getTextOfLatestToast());
		type(reset, R.id.reset_confirm_pwd_et, "654321");
		reset.findViewById(R.id.reset_submit_btn).performClick();
		settle();
		assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
		assertFalse(reset.isFinishing());
	}
}

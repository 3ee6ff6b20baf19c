package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import liabar.server.BackendServer;

/** Starts the server stand-in for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String LOCATION = "30.274100,120.155100,杭州市";
	public static final String MOBILE = "13800000000";
	public static final String PASSWORD = "123456";

	protected BackendServer server;

	@Before
	public void startServer() {
		server = BackendServer.start(0);
		System.setProperty("liabar.base.url", server.baseUrl());
		System.setProperty("liabar.location", LOCATION);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until no request or image load is under way and nothing is left to run. */
	public static void settle() {
		for (int i = 0; i < 500; i++) {
			// a thread seen idle before the looper runs has posted all it will post; one started by the
			// looper is busy after it, or has posted and left the looper not idle
			boolean wasBusy = busy();
			shadowOf(Looper.getMainLooper()).idle();
			if (!wasBusy && !busy() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Settles until the condition holds (for work on threads settle() does not watch: a payment, a photo upload). */
	public static void settleUntil(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			settle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			// threads the app starts belong to the test's group; the JVM's own and native ones, which show no
			// frames either, to others
			if (e.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup() && startedNotRunning(e.getValue())) {
				return true;
			}
			for (StackTraceElement s : e.getValue()) {
				String c = s.getClassName();
				if (c.startsWith("com.jalvarel.http.") || c.startsWith("com.jalvarel.common.widgets.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** A started thread shows no frames, or only Thread's own, until its work begins. */
	private static boolean startedNotRunning(StackTraceElement[] frames) {
		for (StackTraceElement f : frames) {
			if (!f.getClassName().equals("java.lang.Thread")) {
				return false;
			}
		}
		return true;
	}

	/** The launcher screen, as the app starts. */
	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
	}

	/** Logs in through LoginActivity as the user does (MainActivity must be open). */
	protected void login(String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username_et, mobile);
		type(login, R.id.login_pwd_et, password);
		login.findViewById(R.id.login_submit_btn).performClick();
		settle();
	}

	/** Sends a request as the app does, with the logged-in user's token: sets up the state a test starts from. */
	protected static JSONObject call(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Tools.getURL(new JSONObject(json), path)).openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The code of the last SMS the server sent to mobile. */
	protected String smsCode(String mobile) throws Exception {
		List<JSONObject> sent = server.smsSent();
		JSONObject last = sent.get(sent.size() - 1);
		assertEquals(mobile, last.getString("mobile"));
		return last.getString("content");
	}

	/** Registers a user as the register screen does: the server sends a code, the request carries it. */
	protected JSONObject register(String mobile, String password) throws Exception {
		call("user/sms.do", "{\"mobile\":\"" + mobile + "\",\"type\":0}");
		return call("user/register.do", new JSONObject().put("mobile", mobile).put("password", password).put("code", smsCode(mobile)).toString());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The class name of the next activity that this one started, or null. */
	protected static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest alert's message, leaving out the loading dialog; null when there is none. */
	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || d instanceof CustomProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	/** A text of the latest dialog's own layout; null when there is no dialog or no such view. */
	protected static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null ? null : d.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}
}

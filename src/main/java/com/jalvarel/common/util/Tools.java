package com.jalvarel.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.example.liabarcarandroid.R;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.bluetooth.ComblueService;
import com.jalvarel.common.view.CustomProgressDialog;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类
 */
public class Tools {

	/** 服务器地址设置（系统属性），默认本机 */
	public static final String BASE_URL_PROPERTY = "liabar.base.url";
	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/app/";

	/** token 有效时长，超过后静默重新登录（30分钟） */
	private static final long TOKEN_REFRESH_MILLIS = 30 * 60 * 1000L;

	/** token 时间格式 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 距离格式（公里） */
	public static DecimalFormat df = new DecimalFormat("0.00");

	private static String baseUrl() {
		return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * 请求地址：BASE + action + ?json=参数 &token=token
	 */
	public static String getURL(JSONObject params, String action) {
		String json = params == null ? "{}" : params.toString();
		String token = "";
		if (JalvaRelApplication.gAppContext != null && JalvaRelApplication.gAppContext.token != null) {
			token = JalvaRelApplication.gAppContext.token;
		}
		return baseUrl() + action + "?json=" + encode(json) + "&token=" + encode(token);
	}

	/**
	 * 请求地址（无参数）
	 */
	public static String getURLGet(String action) {
		return baseUrl() + action;
	}

	/**
	 * 网络是否可用，不可用时提示
	 */
	public static boolean isNetwork(Context context) {
		if (isNetwork2(context)) {
			return true;
		}
		showToast(context, context.getString(R.string.network_connect_ts));
		return false;
	}

	/**
	 * 网络是否可用（不提示）
	 */
	public static boolean isNetwork2(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 加载对话框，type 1 可取消，0 不可取消
	 */
	public static CustomProgressDialog cereateProgressDialog(Context context, String message, int type) {
		return new CustomProgressDialog(context, message, type);
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 提示框（一个确定按钮）
	 */
	public static void showToastDialog(Context context, String title, String content) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(content)
				.setPositiveButton(R.string.dialog_confirm_title, null).show();
	}

	/**
	 * token是否需要刷新（超时或时间无法解析）
	 */
	public static boolean comparisonDate(Date now, String tokenTime) {
		if (now == null || tokenTime == null) {
			return true;
		}
		try {
			Date time = sdf.parse(tokenTime);
			return now.getTime() - time.getTime() >= TOKEN_REFRESH_MILLIS;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * 本机号码，取不到时返回""
	 */
	public static String getSimNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 是否为手机号
	 */
	public static boolean isMobile(String mobile) {
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 去空格后的长度，空返回0
	 */
	public static int trimmedLength(String s) {
		return s == null ? 0 : s.trim().length();
	}

	/**
	 * 拨打电话
	 */
	public static void dial(Context context, String phone) {
		if (phone == null || phone.trim().length() == 0) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 图库Uri转文件路径
	 */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 震动
	 */
	public static void Vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(300);
		}
	}

	/**
	 * 通知提示音
	 */
	public static void SoundRing() {
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(JalvaRelApplication.gAppContext, uri);
			if (ringtone != null) {
				ringtone.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 断开车辆蓝牙：停止配对服务（未运行时无操作）。车锁连接由CarControlActivity持有，页面关闭时断开。
	 */
	public static void disBlueConnection() {
		if (JalvaRelApplication.gAppContext == null) {
			return;
		}
		JalvaRelApplication.gAppContext.stopService(
				new Intent(JalvaRelApplication.gAppContext, ComblueService.class));
	}

	/**
	 * 字节转大写十六进制字符串
	 */
	public static String ByteToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}
}

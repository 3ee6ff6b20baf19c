package com.jalvarel.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.example.liabarcarandroid.MainActivity;
import com.example.liabarcarandroid.R;

/**
 * 强制下线广播：在当前显示的页面上弹出下线对话框，确认后注销并打开登录页。
 */
public class ForceOfflineReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.example.liabarcarandroid.broadcastpractice.FORCE_OFFLINE";
	/** 签名级权限(清单中声明)：只有本应用发出的广播能送达 */
	public static final String PERMISSION = "com.example.liabarcarandroid.permission.FORCE_OFFLINE";

	private final Activity activity;

	private ForceOfflineReceiver(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 为当前页面注册接收者（应用内广播），页面onPause时注销
	 */
	public static ForceOfflineReceiver register(Activity activity) {
		ForceOfflineReceiver receiver = new ForceOfflineReceiver(activity);
		IntentFilter filter = new IntentFilter(ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(receiver, filter, PERMISSION, null);
		}
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isFinishing()) {
			return;
		}
		String type = intent.getStringExtra("type");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.offline_dialog_title);
		builder.setMessage("0".equals(type) ? R.string.offline_dialog_content_title1
				: R.string.offline_dialog_content_title2);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.offline_dialog_login_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 注销并打开登录页（广播只由MainActivity发出）
						MainActivity.instance.CancelAccount(true);
					}
				});
		builder.create().show();
	}
}

package com.jalvarel.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.example.liabarcarandroid.LoginActivity;
import com.example.liabarcarandroid.MainActivity;
import com.example.liabarcarandroid.R;

/**
 * 强制下线广播：在当前显示的页面上弹出下线对话框，确认后注销并打开登录页。
 */
public class ForceOfflineReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.example.liabarcarandroid.broadcastpractice.FORCE_OFFLINE";

	private final Activity activity;

	public ForceOfflineReceiver(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 注册接收者（应用内广播）
	 */
	public static void register(Context context, ForceOfflineReceiver receiver) {
		IntentFilter filter = new IntentFilter(ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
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
						if (MainActivity.instance != null) {
							// 注销并打开登录页
							MainActivity.instance.CancelAccount(true);
						} else {
							JalvaRelApplication.gAppContext.isLogin = false;
							JalvaRelApplication.gAppContext.token = "";
							JalvaRelApplication.gAppContext.getmDBHelper().execSql(
									"update user_info set isLogin='1'");
							JalvaRelApplication.gAppContext.exit();
							Intent login = new Intent(activity, LoginActivity.class);
							activity.startActivity(login);
						}
					}
				});
		builder.create().show();
	}
}

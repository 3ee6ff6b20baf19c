package com.jalvarel.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.example.liabarcarandroid.MainActivity;

/**
 * 极光推送自定义消息：交给 MainActivity.handlerPush 处理（JSON {type, message}）。
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())
				&& MainActivity.instance != null) {
			MainActivity.instance.handlerPush(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		}
	}
}

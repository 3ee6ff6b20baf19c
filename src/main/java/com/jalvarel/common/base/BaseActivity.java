package com.jalvarel.common.base;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面基类：记录打开的页面（供JalvaRelApplication.exit()关闭），接收强制下线广播。
 */
public class BaseActivity extends Activity {

	/** 当前打开的页面 */
	static final List<Activity> activityList = new ArrayList<Activity>();

	private ForceOfflineReceiver offlineReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityList.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		offlineReceiver = ForceOfflineReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (offlineReceiver != null) {
			unregisterReceiver(offlineReceiver);
			offlineReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityList.remove(this);
	}

	/**
	 * 关闭当前页面
	 */
	public void ExitActivity() {
		finish();
	}
}

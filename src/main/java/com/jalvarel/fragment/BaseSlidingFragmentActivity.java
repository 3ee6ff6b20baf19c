package com.jalvarel.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvarel.common.base.ForceOfflineReceiver;

/**
 * 带侧滑菜单的FragmentActivity：setBehindContentView设置菜单，setContentView设置内容。
 */
public class BaseSlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu = null;

	private ForceOfflineReceiver offlineReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	/** 设置菜单(下层)布局 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	/** 设置内容(上层)布局，整个侧滑菜单作为页面内容 */
	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(LayoutInflater.from(this).inflate(layoutResID, null));
		super.setContentView(mSlidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** 也在菜单视图中查找(菜单可能早于内容设置，Fragment容器在菜单中) */
	@Override
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		if (v == null && mSlidingMenu != null) {
			v = mSlidingMenu.getMenu().findViewById(id);
		}
		return v;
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
}

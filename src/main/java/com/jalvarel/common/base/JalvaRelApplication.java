package com.jalvarel.common.base;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.jalvarel.common.db.DBHelper;

import java.util.ArrayList;

/**
 * 全局Application：保存登录会话、数据库和图片缓存。
 */
public class JalvaRelApplication extends Application {

	public static JalvaRelApplication gAppContext = null;

	/** 会话信息 */
	public String token = "";
	public String tokenTime = null;
	public String username = null;
	public String password = null;
	public boolean isLogin = false;
	public String nick = null;
	public String balance = null;
	public String imgUrl = null;
	public int status = 0;
	/** 押金 */
	public String deposit = null;
	/** 最低押金 */
	public int low = 0;
	/** 车辆蓝牙名称、地址 */
	public String blueName = "";
	public String blueAddress = "";
	public String isShowShare = null;
	public String userId = null;
	public String inviteCode = null;
	public String shareUrl = null;
	public String isUseInviteCode = null;
	public String shareIn = null;
	/** 提现进度 */
	public String progressId = null;
	public String value = null;
	public String progress = null;

	private DBHelper mDBHelper = null;

	/** 图片缓存（URL -> Bitmap） */
	private LruCache<String, Bitmap> imageCache = null;

	@Override
	public void onCreate() {
		super.onCreate();
		gAppContext = this;
		mDBHelper = new DBHelper(this);
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		imageCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public DBHelper getmDBHelper() {
		return mDBHelper;
	}

	public LruCache<String, Bitmap> getImageCache() {
		return imageCache;
	}

	/**
	 * 关闭所有打开的BaseActivity页面
	 */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(BaseActivity.activityList)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		BaseActivity.activityList.clear();
	}
}

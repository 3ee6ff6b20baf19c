package com.jalvarel.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.liabarcarandroid.ImagePreviewActivity;
import com.example.liabarcarandroid.MainActivity;
import com.jalvarel.common.base.JalvaRelApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载网络图片的ImageView，加载完成的图片放入全局缓存。
 */
public class AsyncImageView extends ImageView {

	/** 默认图(加载中、加载失败、没有图片时显示) */
	public int picId = 0;

	/** 加载完成后的处理：0 地图弹窗刷新，1 图片预览刷新，其它 不处理 */
	public int imgType = -1;

	private String mUrl = null;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUrl(final String url) {
		mUrl = url;
		if (url == null || url.length() == 0 || url.equals("-1")
				|| url.equals("null")) {
			showDefault();
			return;
		}
		Bitmap cached = JalvaRelApplication.gAppContext.getImageCache().get(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		showDefault();
		new Thread() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					public void run() {
						JalvaRelApplication.gAppContext.getImageCache().put(url, bitmap);
						if (!url.equals(mUrl)) {
							return;
						}
						setImageBitmap(bitmap);
						afterLoad(bitmap);
					}
				});
			}
		}.start();
	}

	private void showDefault() {
		if (picId != 0) {
			setImageResource(picId);
		} else {
			setImageDrawable(null);
		}
	}

	private void afterLoad(Bitmap bitmap) {
		if (imgType == 0) {
			MainActivity main = MainActivity.instance;
			if (main != null && main.mHandler != null) {
				main.picBitmap = bitmap;
				main.mHandler.sendEmptyMessage(0);
			}
		} else if (imgType == 1) {
			if (ImagePreviewActivity.instance != null) {
				ImagePreviewActivity.instance.refreshImg();
			}
		}
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

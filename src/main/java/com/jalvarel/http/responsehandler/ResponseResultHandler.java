/*
 * Base callback for the HTTP request helpers: callers subclass it and override the hooks they
 * need. The default onSuccess checks each non-null response body for a forced-logout flag.
 * progress(...) sets the per-request progress options and returns this, so it can be chained.
 */
package com.jalvarel.http.responsehandler;

import com.example.liabarcarandroid.MainActivity;
import com.jalvarel.common.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseResultHandler<T> {
	// 是否显示单独下载进度
	private boolean progress = true;
	// 下载速率
	private int rate = 1000;

	public boolean isProgress() {
		return progress;
	}

	public int getRate() {
		return rate;
	}

	/**
	 * Returns this so the call can be chained right where the handler is created.
	 */
	public ResponseResultHandler<T> progress(boolean progress, int rate) {
		this.progress = progress;
		this.rate = rate;
		return this;
	}

	public void onStart() {
	}

	public void onUpdateLoadProgress(long count, long current) {
	}

	public void onSuccess(T t) {
		if (t != null) {
			try {
				@SuppressWarnings("static-access")
				JSONObject jb = new JSONObject(t.toString());

				// A body whose "flag" is "100" logs the account out through MainActivity and shows
				// a toast. Subclasses that override onSuccess must call super to keep this check.
				// A body without "flag" makes getString throw, which is caught below.
				if (jb != null && jb.getString("flag") != null
						&& jb.getString("flag").equals("100")) {

					if (MainActivity.instance != null) {

						MainActivity.instance.CancelAccount(true);
						Tools.showToast(MainActivity.instance, "长时间未操作导致下线，请重新登录 !");

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onFailure(Throwable t, String strMsg) {
	}

}

// Stand-in for the Umeng share SDK (com.umeng.socialize), which cannot be had here.
// share() reports the share as done: the callback's onResult(platform) on the main thread.
// Test hook: ShareAction.lastShare, the last ShareAction shared (getPlatform, getText,
// getTargetUrl).
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

	/** The last share made (for tests). */
	public static volatile ShareAction lastShare = null;

	private SHARE_MEDIA platform;
	private UMShareListener callback;
	private String text;
	private UMImage media;
	private String targetUrl;
	private String title;

	public ShareAction(Activity activity) {
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener callback) {
		this.callback = callback;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public void share() {
		lastShare = this;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.onResult(platform);
				}
			});
		}
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public String getText() {
		return text;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}

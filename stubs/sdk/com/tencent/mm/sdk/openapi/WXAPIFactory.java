// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which cannot be had here:
// a billing stand-in. WeChat is not installed (isWXAppInstalled answers false), so the app shows
// its own "未安装微信" answer and sendReq does nothing. Only a test's own call,
// setInstalledForTest(true), makes it installed and paying: sendReq then answers it as paid (errCode 0, type = the request's type) on the main
// thread through onResp of the Context given to createWXAPI, when that is an IWXAPIEventHandler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	private static volatile boolean installed = false;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return installed;
			}

			public boolean sendReq(final BaseReq req) {
				if (!installed || req == null) {
					return false;
				}
				if (context instanceof IWXAPIEventHandler) {
					final IWXAPIEventHandler handler = (IWXAPIEventHandler) context;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							BaseResp resp = new BaseResp() {
								public int getType() {
									return req.getType();
								}
							};
							resp.errCode = 0;
							handler.onResp(resp);
						}
					});
				}
				return true;
			}

			public boolean isWXAppInstalled() {
				return installed;
			}

			public boolean isWXAppSupportAPI() {
				return installed;
			}
		};
	}

	// ---- for tests ----

	/** Makes WeChat installed and paying (true) or not installed (false, the default). */
	public static void setInstalledForTest(boolean isInstalled) {
		installed = isInstalled;
	}
}

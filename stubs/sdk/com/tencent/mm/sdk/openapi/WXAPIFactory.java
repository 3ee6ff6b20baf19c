// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which cannot be had here:
// a billing stand-in. WeChat is not installed (isWXAppInstalled answers false), so the app shows
// its own "未安装微信" answer and sendReq does nothing. Only a test's own call, setInstalledForTest(true),
// makes it installed and paying: sendReq then answers as WeChat does, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the answer (errCode 0, type = the request's type), which
// handleIntent gives back to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	private static final String ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String TYPE = "_wxapi_command_type";

	private static volatile boolean installed = false;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return installed;
			}

			public boolean sendReq(BaseReq req) {
				if (!installed || req == null) {
					return false;
				}
				String pkg = context.getPackageName();
				Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
						.putExtra(ERR_CODE, 0).putExtra(TYPE, req.getType());
				context.startActivity(answer);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(TYPE)) {
					return false;
				}
				final int type = intent.getIntExtra(TYPE, 0);
				BaseResp resp = new BaseResp() {
					public int getType() {
						return type;
					}
				};
				resp.errCode = intent.getIntExtra(ERR_CODE, -1);
				handler.onResp(resp);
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

package com.example.liabarcarandroid.wxapi;

import android.os.Bundle;

import com.example.liabarcarandroid.RechargeActivity;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.mypurse.DepositPayActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调页面：微信把支付结果交给本页面，本页面转给发起支付且仍打开的页面
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 支付结果 0-成功 -2-用户取消 其他-失败
		int code = resp.getType() == 5 ? resp.errCode : -1;
		if (DepositPayActivity.instance != null && !DepositPayActivity.instance.isFinishing()) {
			DepositPayActivity.instance.onWXPayResp(code);
		} else if (RechargeActivity.instance != null && !RechargeActivity.instance.isFinishing()) {
			RechargeActivity.instance.onWXPayResp(code);
		}
		finish();
	}
}

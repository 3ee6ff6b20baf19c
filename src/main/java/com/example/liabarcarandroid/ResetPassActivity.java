package com.example.liabarcarandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码第二步：输入两次新密码，提交 user/resetPwd.do
 */
public class ResetPassActivity extends BaseActivity implements View.OnClickListener{
	private CustomProgressDialog dialog = null;
	private Resources re = null;
	private Button reset_back_btn;
	private Button reset_submit_btn;
	private EditText reset_pwd_et;
	private EditText reset_confirm_pwd_et;
	private String mobile = "";	//RetrievePassActivity中接收验证码的手机号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pass);
		re = getResources();
		mobile = getIntent().getStringExtra("mobile");
		reset_back_btn = (Button) findViewById(R.id.reset_back_btn);
		reset_submit_btn = (Button) findViewById(R.id.reset_submit_btn);
		reset_pwd_et = (EditText) findViewById(R.id.reset_pwd_et);
		reset_confirm_pwd_et = (EditText) findViewById(R.id.reset_confirm_pwd_et);
		reset_back_btn.setOnClickListener(this);
		reset_submit_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_back_btn:
			ExitActivity();
			break;
		case R.id.reset_submit_btn:
			if (VerificationData()) {
				ResetPass();
			}
			break;
		default:
			break;
		}
	}
	
	//两次密码不能为空、长度与登录一致(6-20位)、必须一致
	public boolean VerificationData(){
		String pwd = reset_pwd_et.getText().toString();
		String confirmPwd = reset_confirm_pwd_et.getText().toString();
		if (pwd.length() == 0 || confirmPwd.length() == 0) {
			Tools.showToast(this, re.getString(R.string.reset_confirm_pass_ts1));
			return false;
		}
		if (pwd.length() < 6 || pwd.length() > 20) {
			Tools.showToast(this, re.getString(R.string.login_pass_ts));
			return false;
		}
		if (!pwd.equals(confirmPwd)) {
			Tools.showToast(this, re.getString(R.string.reset_confirm_pass_ts2));
			return false;
		}
		return true;
	}
	
	public void ResetPass(){
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.setPass_request_ts), 1);
			dialog.show();
			JSONObject resetJson = new JSONObject();
			try {
				resetJson.put("mobile", mobile);
				resetJson.put("password", reset_pwd_et.getText().toString());
				resetJson.put("code", getIntent().getStringExtra("code"));	//短信验证码，由服务器校验
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(resetJson, "user/resetPwd.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if (resultCord.equals("0")) {	//user/resetPwd.do: "0"成功，"1"+msg失败
							Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_success_ts));
							if (RetrievePassActivity.instance != null) {
								RetrievePassActivity.instance.finish();
								RetrievePassActivity.instance = null;
							}
							ExitActivity();
						} else if (!resultCord.equals("100")) {
							String msg = resultJson.optString("msg");
							if (msg.length() == 0) {
								msg = re.getString(R.string.setPass_failure_ts);
							}
							Tools.showToast(ResetPassActivity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if (dialog != null) {
						dialog.cancel();
					}
					Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
				}
			});
		}
	}
}

package com.example.liabarcarandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import org.json.JSONException;
import org.json.JSONObject;


public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private CustomProgressDialog dialog = null;
	private Resources re = null;
	private Button register_back_btn;
	private Button register_submit_btn;
	private EditText register_username_et;		//手机号
	private EditText register_pwd_et;			//密码
	private EditText register_yqm_et;			//邀请码
	private EditText register_yzm_et = null;	//验证码
	private Button register_yzm_btn = null;
	private CheckBox register_agreement_cb = null;
	private TextView register_agreement_tv = null;
	private String codeMobile = "";
	private Handler mHandler = null;
	private final int ISCOUNT = 0;
	private final int ISSTOP = 1;
	private int msgCount = 0;
	private int msgTimeCount = 60;
	private boolean isMsg = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		re = getResources();
		register_back_btn = (Button) findViewById(R.id.register_back_btn);
		register_submit_btn = (Button) findViewById(R.id.register_submit_btn);
		register_yzm_btn = (Button) findViewById(R.id.register_yzm_btn);
		register_username_et = (EditText) findViewById(R.id.register_username_et);
		register_pwd_et = (EditText) findViewById(R.id.register_pwd_et);
		register_yqm_et = (EditText) findViewById(R.id.register_yqm_et);
		register_yzm_et = (EditText) findViewById(R.id.register_yzm_et);
		register_agreement_cb = (CheckBox) findViewById(R.id.register_agreement_cb);
		register_agreement_tv = (TextView) findViewById(R.id.register_agreement_tv);
		register_back_btn.setOnClickListener(this);
		register_submit_btn.setOnClickListener(this);
		register_yzm_btn.setOnClickListener(this);
		register_agreement_tv.setOnClickListener(this);
		
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ISCOUNT: {
					register_yzm_btn.setText(msgTimeCount+re.getString(R.string.register_re_time));
					break;
				}
				case ISSTOP: {
					isMsg = false;
					msgTimeCount = 60;
					register_yzm_btn.setBackgroundResource(R.drawable.yzm_request_bg);
					register_yzm_btn.setText(re.getString(R.string.register_re_msg));
					register_yzm_btn.setTextColor(re.getColor(R.color.white));
					break;
				}

				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back_btn:
			ExitActivity();
			break;
		case R.id.register_yzm_btn:
			if (VerificationMobile()) {
				if (register_yzm_btn.getText().toString().equals(re.getString(R.string.register_request_yzm_title))||register_yzm_btn.getText().toString().equals(re.getString(R.string.register_re_msg))) {
					RandomVerificationCode();
				}
			}
			break;
		case R.id.register_agreement_tv:	//用户协议
			Intent intent = new Intent(RegisterActivity.this, PlatformActivity.class);
			intent.putExtra("webType", 1);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.register_submit_btn:
			if (VerificationMobile()&&VerificationCode()&&VerificationData()) {
				if (codeMobile.equals(register_username_et.getText().toString())) {
					toRegister();
				}else{
					Tools.showToast(RegisterActivity.this, re.getString(R.string.register_update_mobile_ts));
				}
			}
			break;
		default:
			break;
		}
	}
	
	public boolean VerificationMobile(){
		String verificationStr = register_username_et.getText().toString();
		if (!Tools.isMobile(verificationStr)) {
			Tools.showToast(RegisterActivity.this, re.getString(R.string.login_mobile_ts));
			return false;
		}
		return true;
	}
	
	public boolean VerificationCode(){
		String verificationStr = register_yzm_et.getText().toString();
		if (msgCount==0) {
			Tools.showToast(RegisterActivity.this, re.getString(R.string.register_msg_code_ts1));
			return false;
		}else{
			if (Tools.trimmedLength(verificationStr)==0) {
				Tools.showToast(RegisterActivity.this, re.getString(R.string.register_msg_code_ts2));
				return false;
			}
		}
		return true;
	}
	
	//密码长度与登录一致(6-20位)，并须同意用户协议
	public boolean VerificationData(){
		String pwd = register_pwd_et.getText().toString();
		if (pwd.length() < 6 || pwd.length() > 20) {
			Tools.showToast(RegisterActivity.this, re.getString(R.string.login_pass_ts));
			return false;
		}
		if (!register_agreement_cb.isChecked()) {
			Tools.showToast(RegisterActivity.this, re.getString(R.string.register_read_agree_title) + re.getString(R.string.register_liabar_agreement_title));
			return false;
		}
		return true;
	}
	
	public void RandomVerificationCode(){
	    // 验证码由服务器生成并发送，提交时由服务器校验
	    msgCount++;
	    sendMsg();
	}
	
	public void sendMsg(){
		if (Tools.isNetwork(RegisterActivity.this)) {
    		dialog = Tools.cereateProgressDialog(RegisterActivity.this,re.getString(R.string.register_msg_request_ts), 1);
    		dialog.show();
        	JSONObject codeJson=new JSONObject();
        	try {
        		codeJson.put("mobile",register_username_et.getText().toString());
            	codeJson.put("type",0);		//0:注册
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
            post.post(Tools.getURL(codeJson, "user/sms.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
        				dialog.cancel();
                    }
					JSONObject resultJson = null;
					try {
						resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						 if (resultCord.equals("0")) {
		                	codeMobile = register_username_et.getText().toString();
		                	isMsg = true;
			                MsgTime();
			                Tools.showToast(RegisterActivity.this, re.getString(R.string.register_sendMsg_success_ts));
						}else if (resultCord.equals("100")) {
		                }else{
		                	String msg = resultJson.optString("msg");
		                	if (msg.length() == 0) {
		                		msg = re.getString(R.string.register_sendMsg_failure_ts);
		                	}
		                	Tools.showToast(RegisterActivity.this, msg);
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
					 Tools.showToast(RegisterActivity.this, re.getString(R.string.register_sendMsg_failure_ts));
				}
            });
		}
	}
	
	/**
	 * 提交注册
	 */
	public void toRegister(){
		if (Tools.isNetwork(RegisterActivity.this)) {
			dialog = Tools.cereateProgressDialog(RegisterActivity.this,re.getString(R.string.register_request_title), 1);
			dialog.show();
			JSONObject registerJson=new JSONObject();
			try {
				registerJson.put("mobile",register_username_et.getText().toString());
				registerJson.put("password",register_pwd_et.getText().toString());
				registerJson.put("inviteCode",register_yqm_et.getText().toString().trim());
				registerJson.put("code",register_yzm_et.getText().toString());	//短信验证码，由服务器校验
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(registerJson, "user/register.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if (resultCord.equals("0")) {	//user/register.do: "0"成功，"1"+msg失败
							isMsg = false;
							Tools.showToast(RegisterActivity.this, re.getString(R.string.register_success_ts));
							ExitActivity();	//返回登录界面
						}else if (resultCord.equals("100")) {
						}else{
							String msg = resultJson.optString("msg");
							if (msg.length() == 0) {
								msg = re.getString(R.string.register_failure_result_ts);
							}
							Tools.showToast(RegisterActivity.this, msg);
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
					Tools.showToast(RegisterActivity.this, re.getString(R.string.register_failure_ts));
				}
			});
		}
	}
	
	public void MsgTime(){
		register_yzm_btn.setBackgroundResource(R.drawable.yzm_not_bg);
		register_yzm_btn.setTextColor(re.getColor(R.color.register_code_text_color));
		new Thread(){
			public void run(){
				while (isMsg) {
					msgTimeCount--;
					if (msgTimeCount!=60) {
						mHandler.sendEmptyMessage(ISCOUNT);
					}
					if (msgTimeCount==0) {
						mHandler.sendEmptyMessage(ISSTOP);
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		isMsg = false;	//停止倒计时
		super.onDestroy();
	}
}

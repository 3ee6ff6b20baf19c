/*
 * Lets a user request an SMS code for a mobile number, then opens ResetPassActivity with that
 * number and the typed code. onClick checks the number with VerificationMobile, then
 * RandomVerificationCode counts the attempt and sendMsg posts the request. A reply with flag "0"
 * records codeMobile and starts MsgTime. MsgTime's background thread ticks once a second and posts
 * ISCOUNT or ISSTOP to mHandler, which updates the code button on the main thread, so isMsg and
 * msgTimeCount are shared between the two threads.
 */
package com.example.liabarcarandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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


public class RetrievePassActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Static reference to the activity, assigned at the end of onCreate.
	 */
	public static RetrievePassActivity instance = null;
	private CustomProgressDialog dialog = null;
    private Resources re = null;
	private Button retrieve_back_btn;
	private Button retrieve_next_btn;
	private EditText retrieve_mobile_et;
	private EditText retrieve_yzm_et = null;
	private Button retrieve_yzm_btn = null;
	/**
	 * Number that the last successful send went to; it stays empty until a reply with flag "0", so
	 * Next refuses every number until then.
	 */
	private String codeMobile = "";
	private Handler mHandler = null;
	private final int ISCOUNT = 0;
	private final int ISSTOP = 1;
	/**
	 * Counts calls to RandomVerificationCode, whether or not the send later succeeded;
	 * VerificationCode only checks that it is nonzero.
	 */
	private int msgCount = 0;
	/**
	 * Seconds left in the countdown; ISSTOP puts it back to 60 so the next countdown starts full.
	 */
	private int msgTimeCount = 60;
	/**
	 * Keeps the countdown thread looping; it is set on a successful send and cleared by ISSTOP.
	 */
	private boolean isMsg = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_pass);
		re = getResources();
		retrieve_back_btn = (Button) findViewById(R.id.retrieve_back_btn);
		retrieve_next_btn = (Button) findViewById(R.id.retrieve_next_btn);
		retrieve_yzm_btn = (Button) findViewById(R.id.retrieve_yzm_btn);
		retrieve_mobile_et = (EditText) findViewById(R.id.retrieve_mobile_et);
		retrieve_yzm_et = (EditText) findViewById(R.id.retrieve_yzm_et);
		retrieve_back_btn.setOnClickListener(this);
		retrieve_next_btn.setOnClickListener(this);
		retrieve_yzm_btn.setOnClickListener(this);
		
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ISCOUNT: {
					// Shows the remaining seconds followed by the suffix string, e.g. "59" plus
					// register_re_time on the first tick.
					retrieve_yzm_btn.setText(msgTimeCount+re.getString(R.string.register_re_time));
					break;
				}
				case ISSTOP: {
					// Clearing isMsg ends the countdown thread the next time it checks the loop
					// condition after its sleep.
					isMsg = false;
					msgTimeCount = 60;
					retrieve_yzm_btn.setBackgroundResource(R.drawable.yzm_request_bg);
					retrieve_yzm_btn.setText(re.getString(R.string.register_re_msg));
					retrieve_yzm_btn.setTextColor(re.getColor(R.color.white));
					break;
				}

				default:
					break;
				}
			}
		};
		instance = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retrieve_back_btn:
			ExitActivity();
			break;
		case R.id.retrieve_yzm_btn:
			if (VerificationMobile()) {
				// While the countdown runs, the button text is a number plus suffix and matches
				// neither string, so taps are ignored until ISSTOP restores register_re_msg.
				if (retrieve_yzm_btn.getText().toString().equals(re.getString(R.string.register_request_yzm_title))||retrieve_yzm_btn.getText().toString().equals(re.getString(R.string.register_re_msg))) {
					RandomVerificationCode();
				}
			}
			break;
		case R.id.retrieve_next_btn:
			if (VerificationMobile()&&VerificationCode()) {
				// Blocks going on if the number was edited after the code was sent to codeMobile.
				if (codeMobile.equals(retrieve_mobile_et.getText().toString())) {
					Intent intent = new Intent(RetrievePassActivity.this, ResetPassActivity.class);
					intent.putExtra("mobile", retrieve_mobile_et.getText().toString());
					intent.putExtra("code", retrieve_yzm_et.getText().toString());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}else{
					Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_update_mobile_ts));
				}
			}
			break;
		default:
			break;
		}
	}
	
	public boolean VerificationMobile(){
		String verificationStr = retrieve_mobile_et.getText().toString();
		if (!Tools.isMobile(verificationStr)) {
			Tools.showToast(RetrievePassActivity.this, re.getString(R.string.login_mobile_ts));
			return false;
		}
		return true;
	}
	
	public boolean VerificationCode(){
		String verificationStr = retrieve_yzm_et.getText().toString();
		// A code request must have been attempted before the typed code is checked for being
		// non-blank.
		if (msgCount==0) {
			Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_msg_code_ts1));
			return false;
		}else{
			if (Tools.trimmedLength(verificationStr)==0) {
				Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_msg_code_ts2));
				return false;
			}
		}
		return true;
	}
	
	public void RandomVerificationCode(){
	    // 验证码由服务器生成并发送，提交时由服务器校验
	    msgCount++;
	    sendMsg();
	}
	
	public void sendMsg(){
		// With no network nothing is sent or shown, though msgCount has already been incremented
		// by the caller.
		if (Tools.isNetwork(RetrievePassActivity.this)) {
    		dialog = Tools.cereateProgressDialog(RetrievePassActivity.this,re.getString(R.string.register_msg_request_ts), 1);
    		dialog.show();
        	JSONObject codeJson=new JSONObject();
        	try {
        		codeJson.put("mobile",retrieve_mobile_et.getText().toString());
            	codeJson.put("type",1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
            post.post(Tools.getURL(codeJson, "user/sms.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					// The progress dialog is cancelled in both the success and the failure
					// callback.
					if (dialog != null) {
        				dialog.cancel();
                    }
					JSONObject resultJson = null;
					try {
						resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						 // Flag "0" starts the countdown, "1" shows login_request_ts2, "100" is
						 // ignored silently, and any other value shows the send-failure message.
						 if (resultCord.equals("0")) {
		                	codeMobile = retrieve_mobile_et.getText().toString();
		                	isMsg = true;
			                MsgTime();
			                Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_success_ts));
						}else if (resultCord.equals("1")) {
		                	Tools.showToast(RetrievePassActivity.this, re.getString(R.string.login_request_ts2));
		                }else if (resultCord.equals("100")) {
		                }else{
		                	Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_failure_ts));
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
					 Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_failure_ts));
				}
            });
		}
	}
	
	public void MsgTime(){
		retrieve_yzm_btn.setBackgroundResource(R.drawable.yzm_not_bg);
		retrieve_yzm_btn.setTextColor(re.getColor(R.color.register_code_text_color));
		new Thread(){
			public void run(){
				// Trace: the first pass takes 60 to 59 and posts ISCOUNT. After 60 passes the
				// count reaches 0, so it posts ISCOUNT (showing 0) and then ISSTOP.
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
}

/*
 * Collects free-text feedback and posts it to the server. The submit listener checks the typed
 * text, and SaveFeedback builds a JSON body and sends it. The response callbacks close the shared
 * progress dialog, then read the reply's "flag" field to choose between a success toast plus exit,
 * no action, or a failure toast.
 */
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

public class FeedbackActivity extends BaseActivity {
	private Button fb_back_btn;
	private Resources re=null;
	/**
	 * Created by each submission in SaveFeedback and cancelled by whichever callback runs; null
	 * until the first submission.
	 */
	private CustomProgressDialog  dialog=null;
	private Button fb_submit_btn=null;
	private EditText fb_content_et=null;
 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		re=getResources();
		fb_back_btn=(Button) findViewById(R.id.fb_back_btn);
		fb_submit_btn=(Button) findViewById(R.id.fb_submit_btn);
		fb_content_et=(EditText) findViewById(R.id.fb_content_et);
		/*返回*/
		fb_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
				ExitActivity();
			}
		});
		/*意见提交*/
		fb_submit_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
				 // Length is measured after trimming, so "  abc  " counts as 3 characters and only
				 // shows the toast; at least 5 characters between the first and last non-space are
				 // needed to send.
				 if(fb_content_et.getText().toString().trim().length()<5){
					 Tools.showToast(FeedbackActivity.this,re.getString(R.string.fb_input_null_toast_title));
				 }else{
					 SaveFeedback();
				 }						
			}
		});
 
	}
 
	/**意见保存*/
	public void SaveFeedback(){
		// With no network nothing happens: no dialog, no request, no toast.
		if(Tools.isNetwork(this)){
			dialog=Tools.cereateProgressDialog(this, re.getString(R.string.fb_request_title), 1);
			dialog.show();
			JSONObject fbJson=new JSONObject();
			try {
				// The untrimmed text is what gets sent. If put fails, the exception is only
				// printed and the request still goes out with an empty body object.
				fbJson.put("content", fb_content_et.getText().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			 
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
	        post.post(Tools.getURL(fbJson, "sms/add.do"), new ResponseResultHandler<String>() {
		        @Override
		        public void onSuccess(String t) {
		            super.onSuccess(t);
		            if(dialog!= null){
		            	dialog.cancel();
		            }  
		            try {
		            	JSONObject jsonObject=new JSONObject(t);
		            	String resultCord=jsonObject.getString("flag");
		            	// "0" is the only success code. On "100" the dialog is already closed and
		            	// nothing else happens. Any other flag, or a reply that is not JSON or
		            	// lacks "flag", shows the failure toast.
		            	if(resultCord.equals("0")){
		            		Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_success_title));
		            		ExitActivity();
		            	}else if(resultCord.equals("100")){
		            		
		            	}else{
		            		Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
		            	}
		            } catch (JSONException e) {
		            	Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
		                e.printStackTrace();
		            }  
		        }
		        @Override
		        public void onFailure(Throwable t, String strMsg) {
		                super.onFailure(t, strMsg);
		                if(dialog!= null){
			            	dialog.cancel();
			            }   
		                Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
		        }
		});
		}
	}
 
}

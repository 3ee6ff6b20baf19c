/*
 * Shows one message: the list entry passed in by MsgListActivity supplies the id and timestamp,
 * and the title and body are fetched from sms/inf.do. When the fetch succeeds it asks the list
 * screen to set that entry's status to 1, using the position it was given.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MsgDetailActivity extends BaseActivity{

	private TextView detail_title_tv;
	private TextView detail_time_tv;
	
	private Resources re = null;
	
	/**
	 * Formats the epoch-millisecond addTime as year/month/day followed by hour:minute:second in
	 * 24-hour form.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	private CustomProgressDialog dialog = null;
	
	private Button detail_back_btn = null;
	
	private TextView detail_content_tv = null;
	
	/**
	 * The list entry as parsed from the "json" extra; it supplies the id for the request and the
	 * addTime shown on screen.
	 */
	private JSONObject json = null;
	
	/**
	 * Position of this message in MsgListActivity.items, defaulting to 0 when the extra is
	 * missing.
	 */
	private int index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail);
		
		
		re = getResources();
		
		index = getIntent().getIntExtra("index", 0);
		
		try {
			json = new JSONObject(getIntent().getStringExtra("json"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		detail_back_btn = (Button) findViewById(R.id.detail_back_btn);
		detail_title_tv = (TextView) findViewById(R.id.detail_title_tv);
		detail_time_tv = (TextView) findViewById(R.id.detail_time_tv);
		detail_content_tv =  (TextView) findViewById(R.id.detail_content_tv);
		
		detail_back_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
			
		});
		
		RequestMsgDetail();
	}
	
	
	public void RequestMsgDetail(){
		if(Tools.isNetwork(this)){
			
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.msg_request_detail_title), 1);
			dialog.show();
			
			JSONObject msgDetailJson = new JSONObject();
			
			try {
				// Only the id goes to the server; a missing id is printed and the request is still
				// sent without it.
				msgDetailJson.put("id", json.getString("id"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(msgDetailJson,"sms/inf.do"), new ResponseResultHandler<String>(){

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					
					// Closed before parsing so the dialog goes away whatever flag comes back.
					if(dialog != null){
						dialog.cancel();
					}
					
					try {
						JSONObject resultJson = new JSONObject(t);
						
						String resultCord = resultJson.getString("flag");
						
						if(resultCord.equals("0")){
							
							JSONObject results = resultJson.getJSONObject("results");
							
							detail_title_tv.setText(results.getString("title"));
							detail_content_tv.setText(results.getString("message"));
							
							// The time comes from the list entry rather than the reply; addTime
							// must be a numeric millisecond string for Long.parseLong.
							detail_time_tv.setText(sdf.format(new Date(Long.parseLong(json.getString("addTime")))));
							
							// The list screen may already be gone, so its static instance is
							// checked before the status update.
							if (MsgListActivity.instance != null) {
								MsgListActivity.instance.RefreshListData(index);
							}
							
						} else if(resultCord.equals("100")){
							
						}else {
							
							// Flag "100" is handled above with no action beyond closing the
							// dialog; every other non-zero flag shows the general request error.
							Tools.showToast(MsgDetailActivity.this, re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Tools.showToast(MsgDetailActivity.this, re.getString(R.string.request_error_title));
					}
				
					
				}
				
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					
					
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(MsgDetailActivity.this, re.getString(R.string.request_error_title));
				}
				
			});
			
		}
	}
}

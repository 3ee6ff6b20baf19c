package com.example.liabarcarandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.jalvarel.update.UpdateManager;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
	
	private Button about_back_btn,about_score_btn,about_platform_btn,about_agreement_btn;
	private UpdateManager update = null;
	private CustomProgressDialog dialog = null;
	private JSONObject resultJson = null;
	private int serviceCode = 0;
	private Button about_version_btn = null;
	private TextView about_name_tv = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		update = new UpdateManager(this);
		about_back_btn = (Button) findViewById(R.id.about_back_btn);
		about_score_btn = (Button) findViewById(R.id.about_score_btn);
		about_platform_btn = (Button) findViewById(R.id.about_platform_btn);
		about_agreement_btn = (Button) findViewById(R.id.about_agreement_btn);
		about_version_btn = (Button) findViewById(R.id.about_version_btn);
		about_name_tv = (TextView) findViewById(R.id.about_name_tv);
		about_back_btn.setOnClickListener(this);
		about_score_btn.setOnClickListener(this);
		about_platform_btn.setOnClickListener(this);
		about_agreement_btn.setOnClickListener(this);
		about_version_btn.setOnClickListener(this);
		try {
			about_name_tv.setText(getString(R.string.app_name)+ " " + getPackageManager().getPackageInfo("com.example.liabarcarandroid",Context.MODE_PRIVATE).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.about_back_btn:
			ExitActivity();
			break;
		case R.id.about_score_btn:
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			  startActivity(intent);
			break;

		case R.id.about_platform_btn:
			Intent pfIntent = new Intent(this, PlatformActivity.class);
			pfIntent.putExtra("webType", 0);
			startActivity(pfIntent);
			this.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
			
		case R.id.about_agreement_btn:
			Intent xyIntent = new Intent(this, PlatformActivity.class);
			xyIntent.putExtra("webType", 1);
			startActivity(xyIntent);
			this.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
		case R.id.about_version_btn:
			CheckVersion();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 检测版本是否有更新
	 */
	public void CheckVersion(){
		
		if(!Tools.isNetwork(this)){
			return;
		}
		
		dialog = Tools.cereateProgressDialog(this,  getString(R.string.about_request_version_title), 1);
		dialog.show();
		
		JSONObject updateJson = new JSONObject();
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(updateJson, "platform/checkVersion.do"), new ResponseResultHandler<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if (dialog != null) {
					dialog.cancel();
				}
				try {
					JSONObject json = new JSONObject(t);
					String resultCord = json.getString("flag");
					
					resultJson = json.getJSONObject("results");
					if (resultCord.equals("0")) {
						serviceCode = Integer.parseInt(resultJson.getString("version"));
						Log.e("dev", "serviceCode:  "+serviceCode);
						isUpdate();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				
				super.onFailure(t, strMsg);
				
				if(dialog!=null){
					dialog.cancel();
				}
			}
			
		});
	
	}
	
	private void isUpdate() {
		int versionCode = getVersionCode();
		Log.e("dev", "versionCode222222222:  "+versionCode);
		if(serviceCode > versionCode){
			update.mHashMap = new HashMap<String, String>();
			try {
				update.mHashMap.put("version", resultJson.getString("version"));
				update.mHashMap.put("url", resultJson.getString("url"));
				update.mHashMap.put("name", resultJson.getString("name"));
				update.showNoticeDialog();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			Tools.showToast(this, getString(R.string.about_not_update_title));
		}
	}
	/**
	 * 获取当前客户端版本信息
	 */
	private int getVersionCode() {
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo("com.example.liabarcarandroid", Context.MODE_PRIVATE).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}

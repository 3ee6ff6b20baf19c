/*
 * Shows the signed-in user's invite code and lets them share an invite link to QQ, QZone, Sina or
 * WeChat through the UMShareAPI library. onCreate wires the buttons and calls userId(), which
 * loads userId2, inviteCode and shareUrl from the newest local user_info row. Each share button
 * sets a platform code in type, posts a statistics record through tongji(), then opens a
 * ShareAction targeting shareUrl. umShareListener reports the share outcome with a toast, and
 * onActivityResult hands platform results back to UMShareAPI.
 */
package com.example.liabarcarandroid;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Thumbnail attached to every share action; it is built during field initialization with the
	 * activity as context.
	 */
	private UMImage image = new UMImage(this, "http://5.pic.pc6.com/up/2015-11/20151124112237.png");
	private TextView Invitation;
	private ImageView share_qqfriend_btn;
	private ImageView share_qqzone_btn;
	private ImageView share_sina_btnn;
	private ImageView share_wxfriend_btn;
	private ImageView share_wx_btn;
	private ImageView back;
	private Button invate_back_btn;
	/**
	 * userId2, inviteCode and shareUrl are filled only by userId(); shareUrl stays null until that
	 * runs.
	 */
	private String userId2;
	private String inviteCode;
	private String shareUrl;
	/**
	 * Platform code read by tongji(): QQ 0, QZONE 1, WEIXIN 2, WEIXIN_CIRCLE 3, SINA 4; onClick
	 * sets it just before each tongji() call.
	 */
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_activity);
		Invitation = (TextView) findViewById(R.id.Invitation);
		share_qqfriend_btn = (ImageView) findViewById(R.id.share_qqfriend_btn);
		share_qqzone_btn = (ImageView) findViewById(R.id.share_qqzone_btn);
		share_sina_btnn = (ImageView) findViewById(R.id.share_sina_btn2);
		share_wx_btn = (ImageView) findViewById(R.id.share_wx_btn);
		share_wxfriend_btn = (ImageView) findViewById(R.id.share_wxfriend_btn);
		invate_back_btn = (Button) findViewById(R.id.invate_back_btn);
		// The dialog is stored in the share library's global Config rather than shown here.
		CustomProgressDialog dialog = Tools.cereateProgressDialog(this, "", 1);
		Config.dialog = dialog;
		share_qqfriend_btn.setOnClickListener(this);
		share_qqzone_btn.setOnClickListener(this);
		share_sina_btnn.setOnClickListener(this);
		share_wx_btn.setOnClickListener(this);
		share_wxfriend_btn.setOnClickListener(this);
		invate_back_btn.setOnClickListener(this);
		// Has to run before setText below, because inviteCode is only filled by this query; it
		// also loads shareUrl before any share button can be pressed.
		userId();
		Log.e("wrh", "inviteCode:  "+inviteCode);
		Invitation.setText(inviteCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Every share branch posts the statistics record first, so one record is sent per tap
		// whether the share later succeeds, fails or is cancelled.
		case R.id.share_qqfriend_btn:
			type = 0;
			tongji();
			new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.QQ).setCallback(umShareListener).withText("一元租车，就这么便宜！").withMedia(image).withTargetUrl(shareUrl).withTitle("猎吧租车").share();
			break;
		case R.id.share_qqzone_btn:
			type = 1;
			tongji();
			new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.QZONE).setCallback(umShareListener).withText("一元租车，就这么便宜！").withMedia(image).withTargetUrl(shareUrl).share();
			break;
		case R.id.share_sina_btn2:
			type = 4;
			tongji();
			new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener).withText("一元租车，就这么便宜！").withMedia(image).withTargetUrl(shareUrl).share();
			break;
		case R.id.share_wx_btn:
			type = 3;
			tongji();
			new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).withText("一元租车，就这么便宜！").withTitle("猎吧租车").withMedia(image).withTargetUrl(shareUrl).share();
			break;
		case R.id.share_wxfriend_btn:
			type = 2;
			tongji();
			new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).withText("一元租车，就这么便宜！").withTitle("猎吧租车").withMedia(image).withTargetUrl(shareUrl).share();
			break;
		case R.id.invate_back_btn:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Shared by all five share actions; each callback only shows a toast naming the platform.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override  
		public void onResult(SHARE_MEDIA platform) {
			// A WEIXIN_FAVORITE result gets a "saved" message instead of the "shared" one.
			if (platform.name().equals("WEIXIN_FAVORITE")) {
				Toast.makeText(InviteActivity.this,platform + " 收藏成功啦", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(InviteActivity.this,platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
			}
		}
		@Override  
		public void onError(SHARE_MEDIA platform, Throwable t) {  
			Toast.makeText(InviteActivity.this,platform + " ", Toast.LENGTH_SHORT).show();  
		}
		@Override  
		public void onCancel(SHARE_MEDIA platform) {  
			Toast.makeText(InviteActivity.this,platform + " 分享取消", Toast.LENGTH_SHORT).show();  
		}  
	};

	/**
	 * Posts one share statistics record to share/statics.do with the user id, the current type
	 * code and the global shareIn value.
	 */
	private void tongji() {
		JSONObject joJsonObject = new JSONObject();
		String userId;
		// With no id in the global context, it reloads the newest user_info row; this also
		// refreshes inviteCode and shareUrl as a side effect.
		if (JalvaRelApplication.gAppContext.userId == null) {
			userId();
			userId = userId2;
			Log.e("wrh", "本地数据id"+userId);
		}else {
			userId = JalvaRelApplication.gAppContext.userId;
			Log.e("wrh", "全局id"+userId);
		}
		String shareIn = JalvaRelApplication.gAppContext.shareIn;
		try {
			joJsonObject.put("userId", userId);
			joJsonObject.put("type", type);
			joJsonObject.put("shareIn", shareIn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		// The response is passed to the base handler and nothing else is done with it.
		post.post(Tools.getURL(joJsonObject, "share/statics.do") , new ResponseResultHandler<String>(){
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
			}
		});
	}

	/** 
	 * 获取用户信息
	 */
	public void userId() {
		// Ordering by _id descending with limit 1 picks the newest row, so the loop body runs at
		// most once.
		String sql = "select * from user_info order by _id desc limit 1";
		Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper().querySql(sql);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				try {
					userId2 = cursor.getString(cursor.getColumnIndex("userId"));
					inviteCode = cursor.getString(cursor.getColumnIndex("inviteCode"));
					shareUrl = cursor.getString(cursor.getColumnIndex("shareUrl"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Passes results returned from platform apps on to UMShareAPI so the share callbacks above can
	 * fire.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
}

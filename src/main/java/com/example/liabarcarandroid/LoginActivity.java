/*
 * Drives the phone-number login screen: it checks the typed number and password, posts them to
 * user/login.do and shows a progress dialog until a callback closes it. On success it copies the
 * returned account fields into the global JalvaRelApplication.gAppContext, saves a row in the
 * local user_info table, refreshes MainActivity and, when opened from the car-detail screen,
 * CarDetailActivity, then closes itself. On the next launch SelectUserInfo reads that table to
 * prefill the username, so saving and selecting share the same table layout.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.utils.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class LoginActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText login_username_et;	//用户名
	
	private Button login_back_btn;			//返回Button
	private Button login_submit_btn;		//提交Button
	private Button login_register_btn;		//注册Button
	
	
	private Resources re = null;
	
	/**
	 * Created in toLogin and cancelled by both request callbacks, so it is only non-null once a
	 * request has been started.
	 */
	private CustomProgressDialog dialog = null;
	
	private EditText login_pwd_et = null;
	private Button login_forget_btn = null;
	
	public static LoginActivity instances = null;
	
	
	private String loginType = null;//为空时为普通的登录，当为carDetail时为从车辆详情界面过来的登录
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		
		re = getResources();
		
		// Read once here; only the value "carDetail" changes what happens after a successful
		// login, and a missing extra leaves it null.
		loginType = getIntent().getStringExtra("loginType");
		
		login_username_et = (EditText) findViewById(R.id.login_username_et);
		login_pwd_et = (EditText) findViewById(R.id.login_pwd_et);
		login_back_btn =(Button) findViewById(R.id.login_back_btn);
		login_submit_btn = (Button) findViewById(R.id.login_submit_btn);
		login_register_btn = (Button) findViewById(R.id.login_register_btn);
		login_forget_btn = (Button) findViewById(R.id.login_forget_btn);
		
		login_back_btn.setOnClickListener(this);
		login_submit_btn.setOnClickListener(this);
		login_forget_btn.setOnClickListener(this);
		login_register_btn.setOnClickListener(this);
		
		SelectUserInfo();	//填入最近一次登录的账号
	
		

	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_back_btn:
			// ExitActivity comes from BaseActivity and is also how the screen closes after a
			// successful login.
			ExitActivity();
			break;
		case R.id.login_submit_btn:		//登陆事件
			// The request is sent only when both input checks pass; otherwise VerificationData has
			// already shown a toast.
			if(VerificationData()){
				toLogin();	//登录验证
			}
				
			break;
		case R.id.login_register_btn:	//注册
			Intent rIntent = new Intent(LoginActivity.this,RegisterActivity.class);
			startActivity(rIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);  
			break;
		case R.id.login_forget_btn:		//忘记密码
			Intent intent = new Intent(LoginActivity.this,RetrievePassActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);  
			break;
		default:
			break;
		}
	}
	
	//validata mobile and password
		public boolean VerificationData(){
			// Checks run in order and only the first failure shows a toast: a number rejected by
			// Tools.isMobile is reported before the password is looked at. The password must be 6
			// to 20 characters inclusive, so 5 or 21 characters fail and 6 or 20 pass.
			boolean flag = false;
			
			if(!Tools.isMobile(login_username_et.getText().toString())){
				Tools.showToast(this, re.getString(R.string.login_mobile_ts));
			}else if(login_pwd_et.getText().toString().length() < 6 || 
					login_pwd_et.getText().toString().length() > 20){
				Tools.showToast(this, re.getString(R.string.login_pass_ts));
			}  else {
				flag = true;
			}
			
			return flag;
		}

		
		
		/**
		 * Builds the JSON login body, posts it and handles the reply in the callbacks below; when
		 * Tools.isNetwork is false this method sends nothing and shows no dialog.
		 */
		public void toLogin(){
			if(Tools.isNetwork(this)){
				
				dialog = Tools.cereateProgressDialog(this, re.getString(R.string.login_request_title), 1);
				dialog.show();
				
				
				
				// A JSONException while filling the body is only printed, and the request is still
				// sent with whatever fields were added; currentMobile is whatever
				// Tools.getSimNumber returns for this device.
				JSONObject loginJson = new JSONObject();
				try {
					loginJson.put("mobile", login_username_et.getText().toString());
					loginJson.put("pwd", login_pwd_et.getText().toString());
					loginJson.put("currentMobile",Tools.getSimNumber(this) );
					loginJson.put("systemCode", "4");  //系统代号
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				// Tools.getURL combines the JSON body with the endpoint path; the reply arrives as
				// a raw string in onSuccess or as an error in onFailure.
				post.post(Tools.getURL(loginJson, "user/login.do"), new ResponseResultHandler<String>(){

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						
						// The dialog is closed before the reply is parsed, so it goes away for
						// every flag value and also when parsing throws.
						if(dialog != null){
							dialog.cancel();
						}
						
						try {
							JSONObject resultJson = new JSONObject(t);
							
							// A missing "flag" key throws straight to the catch below. "0" is
							// success; "1", "2" and "3" each show their own string resource, and
							// any other value shows the general failure text.
							String resultCord = resultJson.getString("flag");
							
							if(resultCord.equals("0")){
								
								// isLogin is set before the other fields are read; if any later
								// getString or getInt finds its key missing, the catch resets
								// isLogin to false, but fields already assigned above the failing
								// key keep their new values.
								JalvaRelApplication.gAppContext.isLogin = true;
								JalvaRelApplication.gAppContext.username = login_username_et.getText().toString();
								JalvaRelApplication.gAppContext.password = login_pwd_et.getText().toString();
								JalvaRelApplication.gAppContext.deposit = resultJson.getString("deposit");
								Log.e("wrh","登录成功.deposit"+JalvaRelApplication.gAppContext.deposit);
								JalvaRelApplication.gAppContext.userId = resultJson.getString("userId");
								JalvaRelApplication.gAppContext.inviteCode = resultJson.getString("inviteCode");
								JalvaRelApplication.gAppContext.shareUrl = resultJson.getString("shareUrl");
								JalvaRelApplication.gAppContext.isShowShare = resultJson.getString("isShowShare");
								JalvaRelApplication.gAppContext.isUseInviteCode = resultJson.getString("isUseInviteCode");
								JalvaRelApplication.gAppContext.imgUrl = resultJson.getString("imgUrl");
								JalvaRelApplication.gAppContext.token = resultJson.getString("token");
								JalvaRelApplication.gAppContext.balance = resultJson.getString("freeCount");
								JalvaRelApplication.gAppContext.nick = resultJson.getString("name");
								JalvaRelApplication.gAppContext.status = resultJson.getInt("type");
								// tokenTime is the local time at which this reply was handled,
								// formatted with Tools.sdf.
								JalvaRelApplication.gAppContext.tokenTime = Tools.sdf.format(new Date());
								// Saved before MainActivity is touched, so the table already holds
								// this account when the main screen refreshes.
								SaveUserInfo();
								
							
								// Relies on MainActivity.instance being set, and tells it to
								// redraw the user info and reload its data list.
								MainActivity.instance.mFrag.SetUserInfo();
								
								MainActivity.instance.RequestDataList(true);
								
								if(JalvaRelApplication.gAppContext.isLogin){  //登录状态为true时，设置别名并开启推送
									JPushInterface.resumePush(getApplicationContext());
									MainActivity.instance.setTagAlias();
								}
								
								
								// The null check comes first because loginType is null for a
								// normal login; only "carDetail" reloads the car-detail screen.
								if(loginType != null && loginType.equals("carDetail")){
									CarDetailActivity.instance.RequestDetail();
								}
								// Only the success branch closes the screen; error flags and
								// failures leave it open so the user can retry.
								ExitActivity();
								
							} else if(resultCord.equals("1")){
								Tools.showToast(LoginActivity.this, re.getString(R.string.login_request_ts1));
							}else if(resultCord.equals("2")){
								Tools.showToast(LoginActivity.this, re.getString(R.string.login_request_ts2));
							}else if(resultCord.equals("3")) {
								 Tools.showToast(LoginActivity.this, re.getString(R.string.login_request_ts3));
							}else {
								Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Also reached when the reply is not valid JSON.
							JalvaRelApplication.gAppContext.isLogin = false;
							Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						
						if(dialog != null){
							dialog.cancel();
						}
						Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
					}
					
				});
			}
			
		}

		//转义SQL字符串中的单引号
		private static String escapeSql(String value){
			// Doubles each single quote so the value stays inside the SQL string literal it is
			// pasted into, e.g. it's becomes it''s; null is returned unchanged.
			return value == null ? null : value.replace("'", "''");
		}

		public void SaveUserInfo(){
			
			// Three statements in order: every row gets isLogin='1', any earlier row for this
			// username is deleted, and a fresh row for it is inserted with isLogin and isSavePass
			// both '0'. The delete keeps a single row per username, and the insert gives that row
			// a new _id.
			JalvaRelApplication.gAppContext.getmDBHelper()
			.execSql("update user_info set isLogin='1'");
			
			JalvaRelApplication.gAppContext.getmDBHelper()
			.execSql("delete from user_info where username='"+escapeSql(JalvaRelApplication.gAppContext.username)+"'");
			
			// Every text value passes through escapeSql and is quoted; status is an int and is
			// appended without quotes.
			JalvaRelApplication.gAppContext.getmDBHelper()
			.execSql("insert into user_info(userId,shareUrl,isUseInviteCode,isShowShare,inviteCode,username,balance,imgUrl,isLogin,isSavePass,token,tokenTime,nick,status) values('"
			+escapeSql(JalvaRelApplication.gAppContext.userId)+"','"+escapeSql(JalvaRelApplication.gAppContext.shareUrl)+"','"+escapeSql(JalvaRelApplication.gAppContext.isUseInviteCode)+
			"','"+escapeSql(JalvaRelApplication.gAppContext.isShowShare)+"','"+escapeSql(JalvaRelApplication.gAppContext.inviteCode)+"','"
					+escapeSql(JalvaRelApplication.gAppContext.username)+"','"
					+escapeSql(JalvaRelApplication.gAppContext.balance)+"','"
					+escapeSql(JalvaRelApplication.gAppContext.imgUrl)+"','0','0','"
					+escapeSql(JalvaRelApplication.gAppContext.token)+"','"
					+escapeSql(JalvaRelApplication.gAppContext.tokenTime) 
					+"','"+escapeSql(JalvaRelApplication.gAppContext.nick)
					+"',"+JalvaRelApplication.gAppContext.status
					+")");
			
		}
		
		
		public void SelectUserInfo(){
			// Takes only the row with the highest _id, so the loop below runs at most once; an
			// empty table or a null username leaves the field empty.
			Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper()
					.querySql("select * from user_info order by _id desc limit 1");
			if (cursor !=null) {
				if(cursor.getCount() > 0 ){
					while (cursor.moveToNext()) {
						String username = cursor.getString(cursor.getColumnIndex("username"));
						if(username != null){
							login_username_et.setText(username);
						}
					}
				}
			}
			// The cursor is closed on every path, including when the table is empty.
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
	
}

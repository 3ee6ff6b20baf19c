/*
 * Loads one rental order from the server, shows its details and lets the user choose how much
 * coupon credit to apply before paying. onCreate binds the views and wires the coupon plus and
 * minus, back, pay and share buttons, then calls RequestOrderDetail. That response fills the views
 * and stores accountPay and couponNum, which the coupon buttons and the payment error path read
 * later. RequestPay sends the coupon field, order id and remark; on success it opens
 * InviteActivity, refreshes the order list, updates the cached balance in memory and in the local
 * user_info table, and closes. A static instance lets other screens reach the live activity, and
 * share results arrive through the Umeng listener.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class OrderDetailActivity extends BaseActivity{
	/**
	 * Assigned at the end of onCreate. onDestroy clears it only if it still points to this object,
	 * so destroying an older copy never wipes a newer one.
	 */
	public static OrderDetailActivity instance=null;
	private Resources re = null;
	private PopMenuActivity popMenu = null;
	private String orderId;
	/**
	 * Formats the server's startTime and payTime, which are parsed with Long.parseLong into a Date
	 * and so are read as epoch milliseconds.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private Button detail_back_btn,detail_share_btn,detail_submit_btn;
	private TextView detail_orderId_tv, detail_carName_tv, detail_zcTime_tv,
			detail_length_tv, detail_xTime_tv, detail_sum_tv, detail_zfSum_tv,
			detail_zfTime_tv, detail_zfRemark_tv, detail_status_tv,detail_status_tv2,
			detail_oRemark_tv;
	private EditText detail_remark_et;
	private TextView money_practical;
	private TextView money_practical2;
	private ImageView coupone_add;
	private ImageView coupone_subtract;
	private TextView coupone_num;
	private CustomProgressDialog dialog = null;
	private EditText coupone_number=null;
	private TextView conpones_num=null;
	private LinearLayout conpones_layout;
	private LinearLayout youhu;
	private int account2;
	/**
	 * accountPay is the billed amount and couponNum is the coupon ceiling, both kept as server
	 * strings. Both stay null until a detail response with flag "0" arrives.
	 */
	private String accountPay;
	private String couponNum=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		
		re = this.getResources();
		// The order id comes from the launching Intent and is sent unchanged in both the detail
		// request and the pay request.
		orderId = getIntent().getStringExtra("orderId");
		popMenu = new PopMenuActivity();
		
		money_practical=(TextView) findViewById(R.id.money_practical);
		money_practical2=(TextView) findViewById(R.id.money_practical2);
		conpones_num=(TextView) findViewById(R.id.conpones_num);
		conpones_layout=(LinearLayout) findViewById(R.id.conpones_layout);
		youhu=(LinearLayout) findViewById(R.id.youhu);
		coupone_number=(EditText) findViewById(R.id.coupome_number);
		coupone_add=(ImageView) findViewById(R.id.coupone_add);
		coupone_subtract=(ImageView) findViewById(R.id.coupone_subtract);
		coupone_num=(TextView) findViewById(R.id.coupone_num);
		
		detail_back_btn=(Button) findViewById(R.id.detail_back_btn);
		detail_share_btn=(Button) findViewById(R.id.detail_share_btn);
		detail_submit_btn=(Button) findViewById(R.id.detail_submit_btn);
		
		detail_remark_et=(EditText) findViewById(R.id.detail_remark_et);
		
		detail_orderId_tv=(TextView) findViewById(R.id.detail_orderId_tv);
		detail_carName_tv=(TextView) findViewById(R.id.detail_carName_tv);
		detail_zcTime_tv=(TextView) findViewById(R.id.detail_zcTime_tv);
		detail_length_tv=(TextView) findViewById(R.id.detail_length_tv);
		detail_xTime_tv=(TextView) findViewById(R.id.detail_xTime_tv);
		detail_sum_tv=(TextView) findViewById(R.id.detail_sum_tv);
		detail_zfSum_tv=(TextView) findViewById(R.id.detail_zfSum_tv);
		detail_zfTime_tv=(TextView) findViewById(R.id.detail_zfTime_tv);
		detail_zfRemark_tv=(TextView) findViewById(R.id.detail_zfRemark_tv);
		detail_status_tv=(TextView) findViewById(R.id.detail_status_tv);
		detail_status_tv2=(TextView) findViewById(R.id.detail_status_tv2);
		detail_oRemark_tv=(TextView) findViewById(R.id.detail_oRemark_tv);



		// Removing the key listener stops typing in the coupon field. Its value then changes only
		// through the plus and minus buttons and the server responses, which keeps it an integer
		// string for Integer.parseInt.
		coupone_number.setKeyListener(null);
		coupone_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String input=coupone_number.getText().toString();
				if(input != null && input.length() > 0){
					// The ceiling is couponNum parsed as a float and truncated, so "5" gives 5.
					// num is raised only while it is below that, so the field tops out at
					// couponNum.
					int couponNum2=(int)Float.parseFloat(couponNum);
					int num=Integer.parseInt(input);
					// Example: the field shows 3, couponNum is "5" and accountPay is "20.5". Since
					// 3 < 5 the field becomes 4, the label reads 已优惠：4元 and the payable line shows
					// 16.5元.
					if (num >= 0 && num < couponNum2) {
						num++;
						coupone_number.setText(num + "");
						String coupone = coupone_number.getText().toString();
						conpones_num.setText("已优惠：" + coupone + "元");
						float account = Float.parseFloat(accountPay);
						account2 =(int)account;
						int coupone2 = Integer.valueOf(coupone);
						// A float minus an int is a float, so the text always has a decimal part,
						// such as "15.0元" when accountPay is "20".
						money_practical.setText((account - coupone2) + "元");
					}
				}
			}
		});
		coupone_subtract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String input=coupone_number.getText().toString();
				if(input != null && input.length() > 0){
					int num=Integer.parseInt(input);
					// No decrement happens at 0, so the applied coupon never goes negative and the
					// shown payable amount never exceeds accountPay.
					if(num > 0){
						num--;
						coupone_number.setText(""+num);
						String coupone = coupone_number.getText().toString();
						conpones_num.setText("已优惠：" + coupone + "元");
						float account = Float.parseFloat(accountPay);
						int coupone2 = Integer.valueOf(coupone);
						money_practical.setText((account - coupone2)  + "元");
					}
				}
			}
		});
		
		detail_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		
		// The pay button becomes visible only when the loaded order has status "1".
		detail_submit_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
					RequestPay();
			}
		});
		detail_share_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				popMenu.popShare(OrderDetailActivity.this, arg0, 0);				
			}
		});
		
		// The request runs asynchronously, so instance is set before any response arrives.
		RequestOrderDetail();
		instance=this;
	}
	
	@Override
	protected void onDestroy() {
		if(instance==this){
			instance=null;
		}
		super.onDestroy();
	}
	
	//友盟分享***************************************************
		private UMImage image = new UMImage(this, "http://www.umeng.com/images/pic/social/integrated_3.png");
	    private String url = "http://www.baidu.com";
	    /**
	     * shareType 0 shares to WeChat, 1 to WeChat Moments and 2 to QQ (the only branch with a
	     * title); any other value goes to Sina Weibo. Every branch sends the same image and target
	     * url and reports to umShareListener.
	     */
	    public void toShare(int shareType) {
	        if(shareType == 0){
	        	/*weixin*/
	            new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener)
	                    .withText("hello umeng")
	                    .withMedia(image)
	                    .withTargetUrl(url)
	                    .share();
	        }else if(shareType == 1){
	        	/*friends*/
	            new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener)
	                    .withText("this is description")
	                    .withMedia(image)
	                    .withTargetUrl(url)
	                    .share();
	        }else if(shareType == 2){
	        	/*qq*/
	            new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).setCallback(umShareListener)
	                    .withText("hello umeng")
	                    .withMedia(image)
	                    .withTargetUrl(url)
	                    .withTitle("qqshare")
	                    .share();
	        }else{
	        	/*sina*/
	            new ShareAction(this).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener)
	                    .withText("Umeng Share")
	                    .withMedia(image)
	                    .withTargetUrl(url)
	                    .share();
	        }
	    }
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	// Passes results from the share screen the SDK launched back to UMShareAPI, which is
	    	// how umShareListener gets its callbacks.
	    	UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	    }
	    
	    private UMShareListener umShareListener = new UMShareListener() {
	        @Override
	        public void onResult(SHARE_MEDIA platform) {
	            // A save to WeChat favorites toasts "saved"; every other platform toasts "shared".
	            if(platform.name().equals("WEIXIN_FAVORITE")){
	                Tools.showToast(OrderDetailActivity.this,"收藏成功");
	            }else{
	                Tools.showToast(OrderDetailActivity.this,"分享成功");
	            }
	        }
	        @Override
	        public void onError(SHARE_MEDIA platform, Throwable t) {
	            Tools.showToast(OrderDetailActivity.this,"分享失败");
	        }
	        @Override
	        public void onCancel(SHARE_MEDIA platform) {
	        	Tools.showToast(OrderDetailActivity.this,"分享取消");
	        }
	    };
	//***************************************************************
	    
	public void RequestOrderDetail(){
		// When Tools.isNetwork returns false, this method and RequestPay do nothing: no dialog, no
		// request and no message from this code.
		if(Tools.isNetwork(this)){
			// Both requests share the dialog field. Each response and failure handler cancels
			// whichever dialog the field holds at that moment.
			dialog=Tools.cereateProgressDialog(this, re.getString(R.string.order_detail_request_title), 1);
			dialog.show();	
			JSONObject orderDetailJson = new JSONObject();
			try {
				orderDetailJson.put("orderId", orderId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			// The request is built by Tools.getURL from the JSON body and the endpoint path
			// car/orderInf.do.
			post.post(Tools.getURL(orderDetailJson, "car/orderInf.do"),
					new ResponseResultHandler<String>() {
						public void onSuccess(String t) {
							super.onSuccess(t);
							if(dialog!=null){
								dialog.cancel();
							}
							JSONObject resultJson;
							try {
								resultJson = new JSONObject(t);
								String resultCord = resultJson.getString("flag");
								// Flag "0" fills the screen, "100" is ignored silently, and any
								// other flag shows the generic request-error toast. A
								// JSONException is only printed, after the dialog has already been
								// cancelled.
								if(resultCord.equals("0")){
									JSONObject results = resultJson.getJSONObject("results");
									detail_orderId_tv.setText(results.getString("orderIsn"));
									detail_carName_tv.setText(results.getString("carName"));
									detail_zcTime_tv.setText(sdf.format(new Date(Long.parseLong(results.getString("startTime")))));
									detail_length_tv.setText((results.getString("totalKm")) + "km");
									detail_xTime_tv.setText((results.getString("totalTime")) + "分钟");
									detail_sum_tv.setText(results.getString("accountPay"));
									
									accountPay=results.getString("accountPay");//计费额
									couponNum=results.getString("couponNum");//优惠面额
									// The coupon field starts at the full couponNum, so by default
									// all available credit is applied. With accountPay "30" and
									// couponNum "10", the payable line shows 20.0元.
									coupone_number.setText(results.getString("couponNum"));
									float account=Float.parseFloat(accountPay);
									int coupone2=Integer.parseInt(couponNum);
									money_practical.setText((account - coupone2)+"元");
																		
									// The coupon controls appear only when the coupon is still
									// unused (isUseCoupon "0") and the order awaits payment
									// (status "1").
									if (results.getString("isUseCoupon").equals("0") && results.getString("status").equals("1")) {
										conpones_layout.setVisibility(View.VISIBLE);
										youhu.setVisibility(View.VISIBLE);
										coupone_num.setText("您有" + results.getString("couponNum") + "张优惠劵可供使用");
										conpones_num.setText("已优惠：" + results.getString("couponNum") + "元");
									}
									// A payTime of "0" leaves the payment-time view untouched
									// instead of formatting epoch zero.
									if(!results.getString("payTime").equals("0")){
										detail_zfTime_tv.setText(sdf.format(new Date(Long.parseLong(results.getString("payTime")))));
									}
									detail_zfRemark_tv.setText(results.getString("payDesc"));
									detail_oRemark_tv.setText(results.getString("shortDesc"));
									// Status "0" is in progress, "1" awaits payment and shows the
									// pay button and remark box, "2" is completed, "3" is
									// completed offline, and any other value is shown as abnormal.
									// Statuses 0, 2 and 3 hide the live payable lines.
									if (results.getString("status").equals("0")) {
										money_practical.setVisibility(View.GONE);
										money_practical2.setVisibility(View.GONE);
										// couponSum is shown with ".0元" appended as text, so "5"
										// displays as 5.0元.
										detail_status_tv2.setText("优惠劵金额 :"+ results.getString("couponSum") + ".0元");
										detail_status_tv.setText("订单进行中");
										detail_zfSum_tv.setText("未支付");
										detail_status_tv.setTextColor(re.getColor(R.color.login_register_color));
									} else if (results.getString("status").equals("1")) {
										detail_status_tv.setText("等待支付(系统五分钟后自动支付)");
										detail_status_tv.setTextColor(re.getColor(R.color.order_list_wzf_status_font_color));
										detail_zfSum_tv.setText(results.getString("realPay") + "元");
										detail_submit_btn.setVisibility(View.VISIBLE);
										detail_remark_et.setVisibility(View.VISIBLE);
										// For a pending order this clears the payment time,
										// overriding anything written by the payTime check above.
										detail_zfTime_tv.setText("");
									} else if (results.getString("status").equals("2")) {
										money_practical.setVisibility(View.GONE);
										money_practical2.setVisibility(View.GONE);
										youhu.setVisibility(View.VISIBLE);
										detail_status_tv2.setText("优惠金额  : "+ results.getString("couponSum") + ".0元");
										detail_status_tv.setText("已完成");
										detail_zfSum_tv.setText(results.getString("realPay") + "元");
										detail_status_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
									} else if (results.getString("status").equals("3")) {
										money_practical.setVisibility(View.GONE);
										money_practical2.setVisibility(View.GONE);
										youhu.setVisibility(View.VISIBLE);
										detail_status_tv2.setText("优惠金额 : "+ results.getString("couponSum") + ".0元");
										detail_status_tv.setText("已完成(线下)");
										detail_zfSum_tv.setText(results.getString("realPay") + "元");
										detail_status_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
									} else {
										detail_status_tv.setText("订单异常");
										detail_zfSum_tv.setText("未支付");
										detail_status_tv.setTextColor(re.getColor(R.color.finance_cash_title_color));
									}
								}else if(!resultCord.equals("100")){
									Tools.showToast(OrderDetailActivity.this, re.getString(R.string.request_error_title));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if(dialog!=null){
								dialog.cancel();
							}
							Tools.showToast(OrderDetailActivity.this, re.getString(R.string.request_error_title));
						}
					});
		}
	}
	public void RequestPay(){
		if(Tools.isNetwork(this)){
			dialog=Tools.cereateProgressDialog(this, re.getString(R.string.order_detail_request_pay_title), 1);
			dialog.show();	
			JSONObject payJson = new JSONObject();
			try {
				// The coupon amount is read from the field at submit time. Because the field only
				// changes through the buttons, the value lies between 0 and couponNum unless the
				// server response reset it.
				payJson.put("couponNum", coupone_number.getText().toString());
				payJson.put("orderId", orderId);
				payJson.put("payDesc", detail_remark_et.getText().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(payJson, "car/orderPay.do"),
					new ResponseResultHandler<String>() {
						public void onSuccess(String t) {
							super.onSuccess(t);
							if(dialog!=null){
								dialog.cancel();
							}
							JSONObject resultJson;
							try {
								resultJson = new JSONObject(t);
								String resultCord = resultJson.getString("flag");
								// On flag "0" the code starts InviteActivity, shows the success
								// toast and refreshes the order list if it is open. It then stores
								// the new balance before asking the main screen to update its user
								// info, writes the balance to the database and closes this screen.
								if(resultCord.equals("0")){
									Intent intent = new Intent(OrderDetailActivity.this,InviteActivity.class);
									startActivity(intent);
									JalvaRelApplication.gAppContext.shareIn="1";
									Tools.showToast(OrderDetailActivity.this, re.getString(R.string.order_detail_pay_success_title));
									if(OrderListActivity.instance!=null){
										OrderListActivity.instance.refreshList();
									}
									JalvaRelApplication.gAppContext.balance=resultJson.getString("balance");
									MainActivity.instance.mFrag.SetUserInfo();
									// quotes are doubled so the values stay SQL string literals
									JalvaRelApplication.gAppContext.getmDBHelper().execSql("update user_info set balance='"+resultJson.getString("balance").replace("'", "''")+"' where username='"+String.valueOf(JalvaRelApplication.gAppContext.username).replace("'", "''")+"'");
									ExitActivity();
								}else if(resultCord.equals("1")){
									Tools.showToast(OrderDetailActivity.this, re.getString(R.string.order_detail_pay_failure_title1));
								}else if(resultCord.equals("2")){
									Tools.showToast(OrderDetailActivity.this, re.getString(R.string.order_detail_pay_failure_title2));
									if(OrderListActivity.instance!=null){
										OrderListActivity.instance.refreshList();
									}
									ExitActivity();
								}else if(!resultCord.equals("100")){
									Tools.showToast(OrderDetailActivity.this, re.getString(R.string.order_detail_pay_failure_title4));
									coupone_number.setText(couponNum);
									}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// A transport failure only cancels the dialog and shows a toast. The
						// coupon field and the screen stay as they were, so the user can tap pay
						// again.
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if(dialog!=null){
								dialog.cancel();
							}
							Tools.showToast(OrderDetailActivity.this, re.getString(R.string.order_detail_pay_failure_title3));
						}
					});
		}
	}
}

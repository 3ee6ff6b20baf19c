/*
 * Shows one car's details, first from a JSON string passed in the intent and then from a fuller
 * server response (prices per rent mode, owner, deposit, authentication state, picture list), and
 * lets the user pick a rent mode and book the car. onCreate fills the basic fields, starts a
 * reverse geocode whose address reaches the screen through mHandler message 0, and calls
 * RequestDetail. The isSuccess flag gates the radio buttons and most clicks, so each of them
 * retries RequestDetail until one response with flag "0" has been parsed. RequestMakeCar and
 * RequestAuthen post to the server and route their result codes to ShowDialog, whose confirm
 * button opens the next screen. A background thread posts mHandler message 1 every 3 seconds to
 * page the picture ViewPager while isPlay is true.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.jalvarel.mypurse.DepositPayActivity;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CarDetailActivity extends BaseActivity implements OnClickListener,OnGetGeoCoderResultListener,OnCheckedChangeListener{

	/**
	 * Static handle to the running screen, assigned at the end of onCreate so other classes can
	 * reach it.
	 */
	public static CarDetailActivity instance = null;
	
	private Button car_back_btn,car_yy_btn,car_recharge_btn;
	
	private ImageView car_rzType_iv;
	
	private TextView car_name_tv,car_xh_tv,car_sellerName_tv,car_sellerPhone_tv;
	
	private TextView car_length_tv,car_address_tv,car_remark_tv,car_xz_tv;
	
	private TextView car_agreement_tv,car_rzUser_tv,car_wrzUser_tv;
	
	private TextView car_blance_tv,car_blance_tv2;
	
	private TextView car_xsz_price_tv,car_xsz_yyPrice_tv,car_rz_price_tv,car_rz_yyPrice_tv;
	
	private TextView car_zz_price_tv,car_zz_yyPrice_tv,car_yz_price_tv,car_yz_yyPrice_tv;
	
	private TextView car_jz_price_tv,car_jz_yyPrice_tv,car_nz_price_tv,car_nz_yyPrice_tv;
	
	/**
	 * Cached Resources; every string lookup in this class goes through it.
	 */
	private Resources re = null;
	
	/**
	 * Progress dialog shared by all three requests: each request replaces it before sending, and
	 * its callbacks cancel whichever one is current.
	 */
	private CustomProgressDialog dialog = null;
	
	/**
	 * Geocoder created in onCreate; its reverse lookup answers in onGetReverseGeoCodeResult, and
	 * onDestroy destroys it.
	 */
	private GeoCoder mSearch = null;
	
	/**
	 * Created in onCreate; message 0 writes address into car_address_tv, message 1 moves the
	 * picture pager one step.
	 */
	private Handler mHandler = null;
	
	private Button car_recharge_btn2=null;//押金充值按钮
	
	private AsyncImageView car_img_iv = null;

	/**
	 * The six rent-mode buttons; only one stays checked because RadioButtonChange unchecks the
	 * previous one through up_check_rb.
	 */
	private RadioButton car_xsz_cb,car_rz_cb,car_zz_cb,car_yz_cb,car_jz_cb,car_nz_cb;
	
	private ImageView car_rzType_iv2=null;//控制优惠券标签
	
	private TextView car_authentication_tv=null;//控制认证按钮
	
	private LinearLayout car_yj_linear=null;//控制押金余额
	
	private CheckBox car_agreement_cb = null;
	
	/**
	 * Rent-mode button checked last, null until the first pick.
	 */
	private RadioButton up_check_rb = null;
	
	private ViewPager imagePages = null;
	
	private FrameLayout imagesFrame = null;
	
    private LinearLayout pointGroup = null;
    
    /**
     * One indicator dot per picture. Being non-null also marks that the gallery is built, so a
     * second successful RequestDetail adds no pages or dots twice.
     */
    private ImageView[] pointViews = null;
    
    /**
     * Pages of the ViewPager in order; the adapter's count and positions come straight from this
     * list.
     */
    private ArrayList<AsyncImageView> imgViews = new ArrayList<AsyncImageView>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.car_detail);
		
		re = getResources();
		
		car_back_btn = (Button)findViewById(R.id.car_back_btn);
		car_yy_btn = (Button)findViewById(R.id.car_yy_btn);
		car_recharge_btn = (Button)findViewById(R.id.car_recharge_btn);
		car_recharge_btn2=(Button)findViewById(R.id.car_recharge_btn2);
		car_rzType_iv = (ImageView)findViewById(R.id.car_rzType_iv);
		car_rzType_iv2=(ImageView)findViewById(R.id.car_rzType_iv2);
		car_name_tv = (TextView)findViewById(R.id.car_name_tv);
		car_img_iv = (AsyncImageView)findViewById(R.id.car_img_iv);
		car_xh_tv = (TextView)findViewById(R.id.car_xh_tv);
		car_sellerName_tv = (TextView)findViewById(R.id.car_sellerName_tv);
		car_sellerPhone_tv = (TextView)findViewById(R.id.car_sellerPhone_tv);
		car_length_tv = (TextView)findViewById(R.id.car_length_tv);
		car_address_tv = (TextView)findViewById(R.id.car_address_tv);
		car_remark_tv = (TextView)findViewById(R.id.car_remark_tv);
		car_xz_tv = (TextView)findViewById(R.id.car_xz_tv);
		car_agreement_tv = (TextView)findViewById(R.id.car_agreement_tv);
		car_rzUser_tv = (TextView)findViewById(R.id.car_rzUser_tv);
		car_wrzUser_tv = (TextView)findViewById(R.id.car_wrzUser_tv);
		car_blance_tv = (TextView)findViewById(R.id.car_blance_tv);
		car_blance_tv2 = (TextView)findViewById(R.id.car_blance_tv2);
		car_xsz_price_tv = (TextView)findViewById(R.id.car_xsz_price_tv);
		car_xsz_yyPrice_tv = (TextView)findViewById(R.id.car_xsz_yyPrice_tv);
		car_rz_price_tv = (TextView)findViewById(R.id.car_rz_price_tv);
		car_rz_yyPrice_tv = (TextView)findViewById(R.id.car_rz_yyPrice_tv);
		car_zz_price_tv = (TextView)findViewById(R.id.car_zz_price_tv);
		car_zz_yyPrice_tv = (TextView)findViewById(R.id.car_zz_yyPrice_tv);
		car_yz_price_tv = (TextView)findViewById(R.id.car_yz_price_tv);
		car_yz_yyPrice_tv = (TextView)findViewById(R.id.car_yz_yyPrice_tv);
		car_jz_price_tv = (TextView)findViewById(R.id.car_jz_price_tv);
		car_jz_yyPrice_tv = (TextView)findViewById(R.id.car_jz_yyPrice_tv);
		car_nz_price_tv = (TextView)findViewById(R.id.car_nz_price_tv);
		car_nz_yyPrice_tv = (TextView)findViewById(R.id.car_nz_yyPrice_tv);
		car_authentication_tv=(TextView)findViewById(R.id.car_authentication_tv);//认证按钮
		car_yj_linear=(LinearLayout)findViewById(R.id.car_yj_linear);//押金余额
		car_agreement_cb = (CheckBox)findViewById(R.id.car_agreement_cb);
		imagesFrame = (FrameLayout)findViewById(R.id.imagesFrame);
		imagePages = (ViewPager)findViewById(R.id.imagePages);
	    pointGroup = (LinearLayout)findViewById(R.id.pointGroup);
	    car_xsz_cb = (RadioButton)findViewById(R.id.car_xsz_cb);
	    car_rz_cb = (RadioButton)findViewById(R.id.car_rz_cb);
	    car_zz_cb = (RadioButton)findViewById(R.id.car_zz_cb);
	    car_yz_cb = (RadioButton)findViewById(R.id.car_yz_cb);
	    car_jz_cb = (RadioButton)findViewById(R.id.car_jz_cb);
		car_nz_cb = (RadioButton)findViewById(R.id.car_nz_cb);
		
		// All six buttons share onCheckedChanged, which maps the button id to a rent type.
		car_xsz_cb.setOnCheckedChangeListener(this);
		car_rz_cb.setOnCheckedChangeListener(this);
		car_zz_cb.setOnCheckedChangeListener(this);
		car_yz_cb.setOnCheckedChangeListener(this);
		car_jz_cb.setOnCheckedChangeListener(this);
		car_nz_cb.setOnCheckedChangeListener(this);
		
		// The listener is attached before reverseGeoCode is called below, so the result has
		// somewhere to go.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		try {
			// The intent must carry a "json" extra; if parsing or any key lookup fails, the rest
			// of this block is skipped and dll stays null.
			json = new JSONObject(getIntent().getStringExtra("json"));
			car_img_iv.picId = R.drawable.default_marker;
			car_img_iv.setUrl(json.getString("pic"));
			car_name_tv.setText(json.getString("name"));
			car_sellerName_tv.setText(json.getString("sellerName"));
			car_sellerPhone_tv.setText(json.getString("mobile"));
			// org.json returns the text "null" for a JSON null, so that text is treated like an
			// empty address and the placeholder string is shown.
			if(json.getString("address").equals("null") || json.getString("address").length() == 0){
				car_address_tv.setText(re.getString(R.string.car_detail_not_address_title));
			}else{
				car_address_tv.setText(json.getString("address"));
			}
			dll = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
			
			// The distance is in metres from the location held by MainActivity.instance. For
			// example 2345 gives 2.345, formatted with Tools.df plus "km"; 850 stays "850m". A
			// missing location shows a fixed error text.
			if(MainActivity.instance.ll != null && dll != null){
				int distance = (int)DistanceUtil.getDistance(MainActivity.instance.ll, dll);
				if(distance >= 1000){
					car_length_tv.setText(Tools.df.format(distance/1000.0)+"km");
				}else{
					car_length_tv.setText(distance+"m");
				}
			}else{
				car_length_tv.setText("地图计算错误");
			}
			
			// Asynchronous; the text set above stays until the geocode result replaces it through
			// message 0.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
			.location(dll));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		car_back_btn.setOnClickListener(this);
		car_yy_btn.setOnClickListener(this);
		car_address_tv.setOnClickListener(this);
		car_sellerPhone_tv.setOnClickListener(this);
		car_agreement_tv.setOnClickListener(this);
		car_authentication_tv.setOnClickListener(this);//认证按钮添加事件响应
		car_recharge_btn.setOnClickListener(this);
		car_recharge_btn2.setOnClickListener(this);
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case 0:
						car_address_tv.setText(address);
						break;
					case 1:
						// index is kept by PointChangeListener. With 3 pages, selecting the last
						// page sets index to 3, so this tick finds index >= 3 and wraps to page 0;
						// on page 1 index is 1 and becomes 2.
						if(isPlay){
							if(index >= imagePages.getAdapter().getCount()){
								index = 0;
							}else{
								index++;
							}
							imagePages.setCurrentItem(index);
						}
						break;
				}
			}
		};
		// The detail request runs once on open; later it is retried from clicks and radio buttons
		// while isSuccess is false.
		RequestDetail();
		instance = this;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.car_back_btn:
				ExitActivity();
				break;
			case R.id.car_agreement_tv:
				intent = new Intent(this,PlatformActivity.class);
				intent.putExtra("webType", 1);
				startActivity(intent);
		    	overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
			case R.id.car_yy_btn:
				// Booking needs the server detail, so while it is missing this tap only refetches
				// it and stops.
				if(!isSuccess){
					RequestDetail();
					return;
				}
				if(isLogin()){
					// rentType stays -1 until a rent-mode button is picked.
					if(rentType == -1){
						Tools.showToast(this, "请选择租车模式");
						return;
					}
					
					// The agreement checkbox must be ticked before the booking request is sent;
					// otherwise a toast shows and nothing is sent.
					if(car_agreement_cb.isChecked()){
						RequestMakeCar();
					}else{
						Tools.showToast(this, re.getString(R.string.register_read_agree_title)+re.getString(R.string.register_liabar_agreement_title));
					}
				}
			break;
			case R.id.car_sellerPhone_tv:
				Tools.dial(this,car_sellerPhone_tv.getText().toString());
			break;
			case R.id.car_address_tv:
				if(!isSuccess){
					RequestDetail();
					return;
				}
				// The route screen opens only when MainActivity holds a location; otherwise the
				// tap does nothing.
				if(MainActivity.instance.ll != null){
					intent = new Intent(this,RoutePlanDemoActivity.class);
					intent.putExtra("latitude", dll.latitude);
					intent.putExtra("longitude",dll.longitude);
					intent.putExtra("address", car_address_tv.getText().toString());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			break;
			case R.id.car_recharge_btn:
				if(!isSuccess){
					RequestDetail();
					return;
				}
				if(isLogin()){
					// These extras come from the last detail response; before it they would be
					// null, which the isSuccess check above prevents.
					Intent rIntent = new Intent(this,RechargeActivity.class);
					rIntent.putExtra("userId", sellerId);
					rIntent.putExtra("sellerName", sellerName);
					rIntent.putExtra("foregiftSeller", foregiftSeller);
					rIntent.putExtra("freeCount", freeCount);
					startActivity(rIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			break;
			// Opens deposit payment directly, with neither the detail check nor the login check.
			case R.id.car_recharge_btn2:
				Intent intent3 = new Intent(this,DepositPayActivity.class);
				startActivity(intent3);
				break;
			case R.id.car_authentication_tv:
				if(!isSuccess){
					RequestDetail();
					return;
				}
				// The owner id sent by RequestAuthen comes from the detail response, so this also
				// waits for isSuccess.
				if(isLogin()){
					RequestAuthen();
				}
				break;
		}
	}
	
	/**
	 * Returns true when the app-wide login flag is set; otherwise starts LoginActivity with
	 * loginType "carDetail" and returns false, so callers simply stop.
	 */
	public boolean isLogin() {
		boolean isLogin = false;
		if(JalvaRelApplication.gAppContext.isLogin == true){
			isLogin = true;
		}else{
			Intent lIntent = new Intent(this,LoginActivity.class);
			lIntent.putExtra("loginType", "carDetail");
			startActivity(lIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		
		return isLogin;
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isCheck) {
		// Before the detail arrives a pick is undone: setChecked(false) re-enters this method with
		// isCheck false, and that second call fetches the detail, so one tap sends one request.
		if(!isSuccess){
			if(isCheck){
				cb.setChecked(false);//详情未获取时不记录选择，取消勾选后(回调到此)重新获取详情
			}else{
				RequestDetail();
			}
			return;
		}
		
		// Unchecks made by RadioButtonChange also arrive here with isCheck false and are ignored
		// once isSuccess is true.
		if(isCheck){
			switch(cb.getId()){
				case R.id.car_xsz_cb:
					RadioButtonChange(car_xsz_cb,0);
					break;
				case R.id.car_rz_cb:
					RadioButtonChange(car_rz_cb,1);
					break;
				case R.id.car_zz_cb:
					RadioButtonChange(car_zz_cb,2);
					break;
				case R.id.car_yz_cb:
					RadioButtonChange(car_yz_cb,3);
					break;
				case R.id.car_jz_cb:
					RadioButtonChange(car_jz_cb,4);
					break;
				case R.id.car_nz_cb:
					RadioButtonChange(car_nz_cb,5);
					break;
			}
		}
	}

	/**
	 * Unchecks the previous pick, which calls back into onCheckedChanged with isCheck false and
	 * has no effect, then records the new type and button.
	 */
	public void RadioButtonChange(RadioButton rb, int type){
		if(up_check_rb != null){
			up_check_rb.setChecked(false);
		}
		this.rentType = type;
		up_check_rb = rb;
	}
	
	/**
	 * Sent as rentType to car/subscribe.do; -1 blocks booking in onClick.
	 */
	private int rentType = -1;//租车模式 0小时租 1日租 2周租 3月租 4季租 5年租
	
	/**
	 * Cleared at the start of each RequestDetail and set only at the end of a fully parsed flag
	 * "0" response, so a JSONException part way leaves it false.
	 */
	private boolean isSuccess = false;//记录租车详情是否获取成功
	
	/**
	 * The intent's car JSON; its id and type are reused as request parameters.
	 */
	private JSONObject json = null;
	
	/**
	 * Does nothing without network: no dialog, no request, and isSuccess keeps its value.
	 */
	public void RequestDetail(){
		if(Tools.isNetwork(this)){
			Log.e("wrh", "11111111111111获取详情");
			dialog = Tools.cereateProgressDialog(CarDetailActivity.this, re.getString(R.string.car_park_request_title), 1);
			dialog.show();
			JSONObject dJson = new JSONObject();
			// Cleared before sending so the gated actions stay blocked while the request is in
			// flight.
			isSuccess = false;
			try {
				dJson.put("id", json.getString("id"));
				dJson.put("type",json.getString("type"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			// Tools.getURL combines the parameters with the "search/inf.do" path; the callbacks
			// below update the views directly.
			post.post(Tools.getURL(dJson, "search/inf.do"), new ResponseResultHandler<String>(){
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog != null){
						dialog.cancel();
					}try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" is success, "100" is ignored with no message, and any other
						// flag shows the request error toast.
						if(resultCord.equals("0")){
							JSONObject results = resultJson.getJSONObject("results");
							// Stored app-wide in gAppContext so other screens can read the
							// deposit.
							JalvaRelApplication.gAppContext.deposit=results.getString("deposit");
							Log.e("wrh", "1111111"+results.getString("deposit"));
							Log.e("wrh", "是否参加优惠：   "+results.getString("isJoinShare"));
							// Only the "0" case changes the tag image; other values leave it as
							// the layout set it.
							if(results.getString("isJoinShare").equals("0")){//如果是0就设置成灰色
								car_rzType_iv2.setImageResource(R.drawable.hui);
								
							}
							// Kept for the recharge intents and for RequestAuthen's userId.
							sellerId = results.getString("sellerId");
							sellerName = results.getString("sellerName");
							freeCount = results.getString("freeCount");
							car_rzUser_tv.setText(results.getString("confirmForegift")+re.getString(R.string.main_left_rmb_title));
							car_wrzUser_tv.setText(results.getString("unconfirmForegift")+re.getString(R.string.main_left_rmb_title));
							car_blance_tv.setText(re.getString(R.string.car_detail_balance_title)+" : "+results.getString("freeCount")+re.getString(R.string.main_left_rmb_title));
							car_blance_tv2.setText("押金余额："+results.getString("deposit")+"元");
							car_xsz_price_tv.setText(results.getString("hourType")+"元/小时");
							car_xsz_yyPrice_tv.setText("≥"+results.getString("hourRepay")+"元");
							car_rz_price_tv.setText(results.getString("dayType")+"元/日");
							car_rz_yyPrice_tv.setText("≥"+results.getString("dayRepay")+"元");
							car_zz_price_tv.setText(results.getString("weekType")+"元/周");
							car_zz_yyPrice_tv.setText("≥"+results.getString("weekRepay")+"元");
							car_yz_price_tv.setText(results.getString("mouthType")+"元/月");
							car_yz_yyPrice_tv.setText("≥"+results.getString("mouthRepay")+"元");
							car_jz_price_tv.setText(results.getString("seasonType")+"元/季");
							car_jz_yyPrice_tv.setText("≥"+results.getString("seasonRepay")+"元");
							car_nz_price_tv.setText(results.getString("yearType")+"元/年");
							car_nz_yyPrice_tv.setText("≥"+results.getString("yearRepay")+"元");
							car_xh_tv.setText("电量: "+results.getString("electic")+"%    续航: "+results.getString("kmKeep")+"公里");
							car_remark_tv.setText(results.getString("shortDesc"));
							car_xz_tv.setText(results.getString("customDesc"));
							// 0 hides the deposit row and takes the confirmed deposit; 1 and 2
							// show it and take the unconfirmed one, and 1 also hides the
							// authenticate button. Any other value leaves icons and foregiftSeller
							// unchanged.
							authenticationType = results.getInt("authentication");
							
							if(authenticationType == 0){//图标设置
								car_yj_linear.setVisibility(View.GONE);//车辆已认证，押金余额隐藏
								car_rzType_iv.setImageResource(R.drawable.yrz_icon);
								foregiftSeller = results.getString("confirmForegift");
							}else if(authenticationType == 1){
								car_yj_linear.setVisibility(View.VISIBLE);//车辆未认证
								car_authentication_tv.setVisibility(View.GONE);
								car_rzType_iv.setImageResource(R.drawable.shz_icon);//待审核
								foregiftSeller = results.getString("unconfirmForegift");
							}else if(authenticationType == 2){
								car_yj_linear.setVisibility(View.VISIBLE);//车辆未认证
								car_rzType_iv.setImageResource(R.drawable.wrz_icon);//未认证
								foregiftSeller = results.getString("unconfirmForegift");
							}
							
							JSONArray imgs = results.getJSONArray("picList");
							// With no pictures the single car_img_iv stays on screen and the
							// gallery stays hidden.
							if(imgs.length() > 0){
								if(pointViews == null){
									pointViews = new ImageView[imgs.length()];
									for(int i = 0;i < imgs.length();i++){
										AsyncImageView aiv = new AsyncImageView(CarDetailActivity.this);
									    aiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
									    aiv.picId = R.drawable.default_marker;
									    aiv.setUrl(imgs.getString(i));
									    imgViews.add(aiv);
									    ImageView imageView = new ImageView(CarDetailActivity.this);
									    // Dot size and margin are in pixels: 15 by 15 with 8 to
									    // the right.
									    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
								    	params.setMargins(0, 0, 8, 0);
								    	imageView.setLayoutParams(params);
								    	pointViews[i] = imageView;
								    	// Page 0 is shown first, so its dot starts focused.
								    	if(i == 0){
								    		pointViews[i].setImageResource(R.drawable.page_indicator_focused);
								    	}else{
								    		pointViews[i].setImageResource(R.drawable.page_indicator);
								    	}
								    	pointGroup.addView(pointViews[i]);
									}
									imagePages.setAdapter(new ViewPagerAdapter());
						            imagePages.setOnPageChangeListener(new PointChangeListener());
						            // playImgs reads the adapter's count, so it must run after
						            // setAdapter.
						            playImgs();
								}
						    	// Runs on every success with pictures, even when the gallery was
						    	// built earlier.
						    	imagesFrame.setVisibility(View.VISIBLE);
						    	car_img_iv.setVisibility(View.GONE);
							}
							
							// Set last so any earlier exception keeps the gated actions blocked.
							isSuccess = true;
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(CarDetailActivity.this, re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Tools.showToast(CarDetailActivity.this, re.getString(R.string.request_error_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(CarDetailActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}
	
	/**
	 * Fare top-up amount from a flag "1" booking response, shown by dialog 1 and passed to
	 * RechargeActivity.
	 */
	private String needCash;//需充值的金额
	
	/**
	 * Existing order id from a flag "4" booking response, opened by dialog 0.
	 */
	private String orderId = null;
	
	private String sellerId = null;//车主Id
	
	private String sellerName = null;//车主昵称
	
	private String foregiftSeller = null;//押金余额
	
	private String freeCount = null;//优惠券
	
	/**
	 * Deposit still owed, as text from a flag "1" booking response; it chooses between dialogs 1
	 * and 4.
	 */
	private String needDeposit;
	
	/**
	 * Posts the car id and chosen rentType to car/subscribe.do and maps the flag to a toast, a
	 * dialog or a move to CarControlActivity.
	 */
	public void RequestMakeCar(){
		if(Tools.isNetwork(this)){
			Log.e("wrh", "subscribe.do: "+"预约车辆 ");
			dialog = Tools.cereateProgressDialog(CarDetailActivity.this, re.getString(R.string.car_make_car_request_title), 1);
			dialog.show();
			JSONObject yJson = new JSONObject();
			try {
				yJson.put("carId", json.getString("id"));
				yJson.put("rentType", rentType);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(yJson, "car/subscribe.do"), new ResponseResultHandler<String>(){

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog != null){
						dialog.cancel();
					}
					
					Log.e("wrh", "subscribe.do: "+t);
					
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// On success the main list is refreshed through MainActivity.instance
						// before this screen closes.
						if(resultCord.equals("0")){
							Tools.showToast(CarDetailActivity.this, re.getString(R.string.car_make_car_success_title));
							 Intent dIntent = new Intent(CarDetailActivity.this,CarControlActivity.class);
							 startActivity(dIntent);
							 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
							 MainActivity.instance.RequestDataList(false);
							 ExitActivity();
						}else if(resultCord.equals("1")){
							needCash = resultJson.getString("needCash");
							
							//float类型转换
							needDeposit=resultJson.getString("needDeposit");
							// The amount is truncated to an int, so "0.5" gives 0 and leads to
							// dialog 1, while "200.00" gives 200 and leads to dialog 4.
							// depositType is fixed at 1, so only need decides.
							float needFloat = Float.parseFloat(needDeposit);
							int need = (int)needFloat;
							
							//判断是否需要交纳押金
							int depositType = 1;
							if(need != 0 && depositType == 1){
								ShowDialog(4);
							}else{
								ShowDialog(1);//需要充值
							}
						}else if(resultCord.equals("2")){
							Tools.showToast(CarDetailActivity.this, re.getString(R.string.car_make_car_failure_title2));
						}else if(resultCord.equals("3")){
							Tools.showToast(CarDetailActivity.this, re.getString(R.string.car_make_car_failure_title4));
						}else if(resultCord.equals("4")){
							// Flag "4" carries an order id; dialog 0 offers to open that order.
							orderId = resultJson.getString("orderId");
							ShowDialog(0);
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(CarDetailActivity.this, re.getString(R.string.car_make_car_failure_title3));
						}
					} catch (JSONException e) {
						// The progress dialog is already cancelled above, so a parse error only
						// prints the stack trace.
						e.printStackTrace(); 
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(CarDetailActivity.this, re.getString(R.string.car_make_car_failure_title3));
				}
			});
		}
	}
	
	/**
	 * dialogType picks texts and the confirm action: 0 opens the order, 1 fare recharge, 2 the
	 * personal screen, 3 dials the owner, 4 deposit payment. Types 2 and 3 replace the title.
	 */
	public void ShowDialog(final int dialogType){
		View dialogView = LayoutInflater.from(this)
				.inflate(R.layout.exit_sys_layout, null);
		TextView tv_title_content = (TextView) dialogView.findViewById(R.id.tv_title_content);
		TextView tv_exit_content = (TextView) dialogView.findViewById(R.id.tv_update_content);
		TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
		TextView tv_complete = (TextView) dialogView.findViewById(R.id.tv_complete);
		tv_title_content.setVisibility(View.VISIBLE);
		tv_title_content.setText(re.getString(R.string.car_make_appointment_car_title));
		if(dialogType == 0){
			tv_exit_content.setText(re.getString(R.string.car_make_car_failure_title5));
			tv_complete.setText(re.getString(R.string.car_make_car_pay_title));
		}else if(dialogType == 1){
			// Uses needCash as set by the last flag "1" booking response.
			tv_exit_content.setText("当前租车模式您还需充值"+needCash+"元车费");
			tv_complete.setText(re.getString(R.string.car_make_car_recharge_title));
		}else if(dialogType == 2){
			tv_title_content.setText(re.getString(R.string.car_make_authentication_title));
			tv_exit_content.setText(re.getString(R.string.car_make_car_failure_title6));
			tv_complete.setText(re.getString(R.string.car_make_car_write_title));
		}else if(dialogType == 3){
			tv_title_content.setText(re.getString(R.string.car_make_authentication_title));
			tv_exit_content.setText(re.getString(R.string.authen_add_success_titles));
			tv_complete.setText(re.getString(R.string.car_make_car_dail_title));
		}else if(dialogType == 4){//提示用户缴纳押金
			tv_exit_content.setText("当前租车您还需充值押金"+needDeposit+"元");
			tv_complete.setText(re.getString(R.string.car_make_car_recharge_title));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so it closes only through its two buttons.
		builder.setCancelable(false);
		final AlertDialog alterDialog = builder.create();
		// 确定
		tv_complete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissed first in every case, and dialogType is final so the listener can read
				// it.
				alterDialog.dismiss();
				if(dialogType == 0){
					Intent oIntent = new Intent(CarDetailActivity.this,OrderDetailActivity.class);
					oIntent.putExtra("orderId", orderId);
					startActivity(oIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}else if(dialogType == 1){
					Intent rIntent = new Intent(CarDetailActivity.this,RechargeActivity.class);
					rIntent.putExtra("userId", sellerId);
					rIntent.putExtra("sellerName", sellerName);
					rIntent.putExtra("foregiftSeller", foregiftSeller);
					rIntent.putExtra("freeCount", freeCount);
					rIntent.putExtra("needCash", needCash);
					startActivity(rIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}else if(dialogType == 2){
					Intent pIntent = new Intent(CarDetailActivity.this,PersonalActivity.class);
					startActivity(pIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}else if(dialogType == 3){
					Tools.dial(CarDetailActivity.this, car_sellerPhone_tv.getText().toString());
				}else if(dialogType == 4){//缴纳押金
					Intent pIntent2 = new Intent(CarDetailActivity.this,DepositPayActivity.class);
					// Passes the deposit amount as text, as received from the server.
					pIntent2.putExtra("need", needDeposit);
					startActivity(pIntent2);
				}
			}
		});
		// 取消
		tv_cancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alterDialog.dismiss();
			}
		});
		alterDialog.show();
		// The custom view is set after show, once the dialog's window exists, replacing the
		// builder's default content with dialogView.
		alterDialog.setContentView(dialogView);
	}
	
	/**
	 * Posts the owner id to user/joinSeller.do; flag "0" hides the authenticate button, shows the
	 * pending icon and dialog 3, flag "1" shows dialog 2.
	 */
	public void RequestAuthen(){
		if(Tools.isNetwork(this)){
			dialog = Tools.cereateProgressDialog(CarDetailActivity.this, re.getString(R.string.authen_add_reques_title), 1);
			dialog.show();
			JSONObject aJson = new JSONObject();
			try {
				aJson.put("userId", sellerId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(aJson, "user/joinSeller.do"), new ResponseResultHandler<String>(){
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog != null){
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if(resultCord.equals("0")){
							car_authentication_tv.setVisibility(View.GONE);
							car_rzType_iv.setImageResource(R.drawable.shz_icon);
							ShowDialog(3);
						}else if(resultCord.equals("1")){
							ShowDialog(2);
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(CarDetailActivity.this, re.getString(R.string.authen_add_failure_title2));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(CarDetailActivity.this, re.getString(R.string.authen_add_failure_title2));
				}
			});
		}
	}
	
	/**
	 * Written by the geocode callback and shown through mHandler message 0.
	 */
	private String address = "";
	
	/**
	 * Car position from the intent JSON; used for the distance, the reverse geocode and the route
	 * screen.
	 */
	private LatLng dll = null;

	/**
	 * Authentication state from the detail response: -1 until it arrives, then 0, 1 or 2 as
	 * handled in RequestDetail.
	 */
	private int authenticationType = -1;
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult res) {
		// An empty result falls back to the location error string; either way message 0 puts the
		// text on screen.
		if (res == null || res.getAddress() == null){
			address = re.getString(R.string.position_gps_error_title);
        }else {
        	address = res.getAddress();
        }
		mHandler.sendEmptyMessage(0);
	}
	
	public void playImgs(){
        // With one picture there is nothing to page, so no thread starts and the dots are hidden.
        if(imagePages.getAdapter().getCount() > 1){
        	new Thread(){
                @Override
                public void run() {
                    // isPlay is checked before each 3000 ms sleep, so the loop ends within one
                    // interval after onDestroy clears it.
                    while (isPlay) {
                        try {
                        	sleep(3000);
                            mHandler.sendEmptyMessage(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }.start();                
        }else{
        	pointGroup.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Page the next auto-play tick moves to; written by onPageSelected and by the message 1
	 * handler.
	 */
	private int index = 0;//pager的索引
	
	/**
	 * Keeps the auto-play thread looping; only onDestroy sets it false.
	 */
	private boolean isPlay = true;
	
	@Override
    public void onDestroy() {
		// Cleared before anything else so the auto-play loop stops on its next check.
		isPlay = false;
        super.onDestroy();
        mSearch.destroy();
        imagePages = null;
        pointViews = null;
        imgViews.clear();
    }
	
	/**
	 * Pages are the prebuilt views in imgViews; instantiateItem adds the view and returns it as
	 * its own key, so isViewFromObject compares by identity, and destroyItem removes it from the
	 * pager but keeps it in the list.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(imgViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(imgViews.get(position));
			return imgViews.get(position);
		}
		
		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void finishUpdate(View arg0) {

		}
	}
	
	/**
	 * Keeps the dots and index in step with the page the user or the auto-play lands on.
	 */
	class PointChangeListener implements OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// On the last page index goes one past it, so with 4 pages, selecting page 3 sets
			// index 4 and the next tick wraps to page 0.
			if(position == imagePages.getAdapter().getCount() - 1){
				index = position + 1;
			}else{
				index = position;
			}
			// Focuses the selected dot and resets all others, so exactly one dot shows as current.
			pointViews[position].setImageResource(R.drawable.page_indicator_focused);
	    	for(int i = 0;i < pointViews.length;i++){
	    		if(position != i){
	    			pointViews[i].setImageResource(R.drawable.page_indicator);
	    		}
	    	}
		}
	}
}

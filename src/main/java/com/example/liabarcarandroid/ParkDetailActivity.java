/*
 * Shows one parking or charging spot that arrives as a JSON string extra: it fills the views,
 * shows the distance from MainActivity.instance's location and reverse-geocodes the spot to
 * replace the address. RequestDetail then posts the spot's id and type. On a "0" flag it builds an
 * auto-advancing image pager with dot indicators, shows service time and description, and sets
 * isSuccess so the distance link opens route planning. The slideshow thread and the geocoder
 * callback reach the views only through mHandler. isPlay, shared by the thread and the handler, is
 * cleared in onDestroy to end the slideshow.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 停车位详细页面 */
@SuppressLint("HandlerLeak")
public class ParkDetailActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	private Resources re = null;
	private TextView park_title_tv,park_name_tv,park_mobile_tv,
					 park_length_tv,park_address_tv,park_time_tv,
					 park_sellerName_tv,park_remark_title_tv,park_remark_tv;
	private CustomProgressDialog dialog = null;
	private GeoCoder mSearch = null;
	private Handler mHandler = null;
	private Button park_back_btn = null;
	private AsyncImageView park_img_iv = null;
	private ViewPager imagePages = null;
	private FrameLayout imagesFrame = null;
	private LinearLayout pointGroup = null;
	private ImageView[] pointViews = null;
	/**
	 * Pages of the image pager, filled by the first successful RequestDetail; ViewPagerAdapter
	 * hands out these same view objects as its pages.
	 */
	private ArrayList<AsyncImageView> imgViews = new ArrayList<AsyncImageView>();
	private TextView park_length_tv2 = null;
	/**
	 * Set only after a "0" flag reply; until then a tap on park_length_tv2 retries RequestDetail
	 * instead of opening route planning.
	 */
	private boolean isSuccess = false;
	/**
	 * Spot coordinates from the intent JSON, used for the distance, the reverse geocode and the
	 * route-planning extras.
	 */
	private LatLng dll = null;
	/**
	 * Written by the geocoder callback and read by mHandler message 0.
	 */
	private String address = "";
	private JSONObject json = null;
	/**
	 * Loop condition of the slideshow thread and gate of message 1; cleared in onDestroy.
	 */
	private boolean isPlay=true;
	/**
	 * Page the next slide tick moves to; onPageSelected keeps it in step with the pager.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_detail);
		re = getResources();
		park_back_btn = (Button)findViewById(R.id.park_back_btn);
		park_length_tv2 = (TextView)findViewById(R.id.park_length_tv2);
		park_title_tv = (TextView)findViewById(R.id.park_title_tv);
		park_name_tv = (TextView)findViewById(R.id.park_name_tv);
		park_sellerName_tv = (TextView)findViewById(R.id.park_sellerName_tv);
		park_img_iv = (AsyncImageView)findViewById(R.id.park_img_iv);
		imagesFrame = (FrameLayout)findViewById(R.id.imagesFrame);
		imagePages = (ViewPager)findViewById(R.id.imagePages);
		pointGroup = (LinearLayout)findViewById(R.id.pointGroup);
		park_mobile_tv = (TextView)findViewById(R.id.park_mobile_tv);
		park_length_tv = (TextView)findViewById(R.id.park_length_tv);
		park_address_tv = (TextView)findViewById(R.id.park_address_tv);
		park_time_tv = (TextView)findViewById(R.id.park_time_tv);
		park_remark_title_tv = (TextView)findViewById(R.id.park_remark_title_tv);
		park_remark_tv = (TextView)findViewById(R.id.park_remark_tv);
		
		//地理编码查询
		mSearch = GeoCoder.newInstance();
		// Results arrive in onGetReverseGeoCodeResult below.
		mSearch.setOnGetGeoCodeResultListener(this);
		
		try {
			// A malformed extra throws JSONException, caught below, which skips every remaining
			// field, the distance and the reverse geocode.
			json = new JSONObject(getIntent().getStringExtra("json"));
			park_img_iv.picId=R.drawable.default_marker;
			park_img_iv.setUrl(json.getString("pic"));
			Log.e("wrh", "图片的URL:"+json.getString("pic"));
			park_name_tv.setText(json.getString("name"));
			park_sellerName_tv.setText(json.getString("sellerName"));
			park_mobile_tv.setText(json.getString("mobile"));
			park_address_tv.setText(json.getString("address"));
			// Type 1 switches the title and remark header to the charging-spot strings; other
			// types keep the layout's texts.
			if(json.getInt("type") == 1){
				park_title_tv.setText(re.getString(R.string.charge_detail_title));
				park_remark_title_tv.setText(re.getString(R.string.charge_remark_title));
			}
			dll = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
			if(MainActivity.instance.ll != null && dll != null){
				// Distance in whole metres, truncated; 1534 becomes 1534/1000.0 = 1.534, formatted
				// by Tools.df plus "km", while 850 shows as "850m".
				int length_int = (int)DistanceUtil.getDistance(MainActivity.instance.ll, dll);
				if(length_int >= 1000){
					park_length_tv.setText(Tools.df.format(length_int/1000.0)+"km");
				}else{
					park_length_tv.setText(length_int+"m");
				}
			}else{
				park_length_tv.setText("地图计算错误");
			}
			// Asynchronous; the resolved address later overwrites the one set from the JSON.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(dll));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		park_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		
		park_mobile_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Tools.dial(ParkDetailActivity.this, park_mobile_tv.getText().toString());
			}
		});
		
		park_length_tv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Before details load, a tap retries the request; after, it opens route planning
				// only while MainActivity.instance has a location, otherwise nothing happens.
				if(isSuccess){
					if(MainActivity.instance.ll != null){
						Intent intent = new Intent(ParkDetailActivity.this,RoutePlanDemoActivity.class);
						intent.putExtra("latitude", dll.latitude);
						intent.putExtra("longitude", dll.longitude);
						intent.putExtra("address", park_address_tv.getText().toString());
						startActivity(intent);
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}
				}else{
					RequestDetail();
				}
			}
		});
		
		// 更新地址及图片轮播
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case 0://更新地址
					park_address_tv.setText(address);
					break;
				case 1://切换图片
					if(isPlay){
						// Trace with 3 pages from index 0: ticks show page 1, then page 2, where
						// onPageSelected sets index to 3; the next tick finds index >= 3 and
						// returns to page 0.
						if(index >= imagePages.getAdapter().getCount()){
							index=0;
						}else{
							index++;
						}
						imagePages.setCurrentItem(index);
					}
					break;
				}
			};
		};
		// Called last, after mHandler exists, because a successful reply starts the slideshow that
		// posts to it.
		RequestDetail();
	}
	
	/** 请求数据 */
	public void RequestDetail() {
		// Without network nothing is sent and no message is shown.
		if(Tools.isNetwork(this)){
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.car_park_request_title), 1);
			dialog.show();
			final JSONObject dJson = new JSONObject();
			try {
				// Reuses id and type from the intent JSON; a failure here is only logged and the
				// request still goes out with whatever keys were put.
				dJson.put("id", json.getString("id"));
				dJson.put("type", json.getString("type"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(dJson, "search/inf.do"), new ResponseResultHandler<String>() {
				@Override
				@SuppressLint("NewApi")
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog != null) dialog.cancel();
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" is success, "100" is ignored silently, and any other flag shows
						// the request-error toast.
						if(resultCord.equals("0")){
							JSONObject results = resultJson.getJSONObject("results");
							JSONArray imgs = results.getJSONArray("picList");
							if(imgs.length() > 0){
								// Pager, dots and slideshow thread are built only on the first
								// success, so a retry through park_length_tv2 adds no pages or
								// threads.
								if(pointViews == null){
									pointViews = new ImageView[imgs.length()];
									for (int i=0;i<imgs.length();i++) {// 链接到集合中	
										AsyncImageView aiv = new AsyncImageView(ParkDetailActivity.this);
										aiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
										aiv.picId=R.drawable.default_marker;
										aiv.setUrl(imgs.getString(i));
										imgViews.add(aiv);
										ImageView imageView = new ImageView(ParkDetailActivity.this);	
										// Each dot is 15 by 15 pixels with an 8 pixel right gap;
										// the first starts highlighted.
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
										params.setMargins(0, 0, 8, 0);
										imageView.setLayoutParams(params);
										pointViews[i] = imageView;
									
										if (i == 0) {
											pointViews[i].setImageResource(R.drawable.page_indicator_focused);
										} else {
											pointViews[i].setImageResource(R.drawable.page_indicator);
										}		
										pointGroup.addView(pointViews[i]);
									}
									imagePages.setAdapter(new ViewPagerAdapter());
									imagePages.setOnPageChangeListener(new PointChangeListener());
									
									playImgs();									
								}								
							}
							park_time_tv.setText(re.getString(R.string.car_park_time_title)+"   " + results.getString("serviceTime"));
							park_remark_tv.setText(results.getString("shortDesc"));

							// The pager frame replaces the single intent image even when picList
							// is empty.
							imagesFrame.setVisibility(View.VISIBLE);
							park_img_iv.setVisibility(View.GONE);
							isSuccess = true;
						}else if(!resultCord.equals("100")){
							Tools.showToast(ParkDetailActivity.this, re.getString(R.string.request_error_title));
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null) dialog.cancel();
					Tools.showToast(ParkDetailActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}

	
	/**
	 * Highlights the dot of the selected page, resets every other dot and updates index for the
	 * slideshow.
	 */
	class PointChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			if(position == imagePages.getAdapter().getCount()-1){
				// On the last page index becomes the page count, so the next tick wraps to page 0.
				index = position + 1;
			}else{
				index = position;
			}
			pointViews[position].setImageResource(R.drawable.page_indicator_focused);
			for(int i=0;i<pointViews.length;i++){
				if(position != i){
					pointViews[i].setImageResource(R.drawable.page_indicator);
				}
			}
		}				
	}
	
	/**
	 * Pages are the prebuilt imgViews; each view is also its own page key, hence the identity test
	 * in isViewFromObject.
	 */
	class ViewPagerAdapter extends PagerAdapter{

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
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager)arg0).removeView(imgViews.get(arg1));
		}

		/**
		 * Attaches the stored view for this position and returns that same view as the page key.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(imgViews.get(arg1));
			return imgViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}	
    }
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null result or address falls back to the GPS error string; either way message 0 shows
		// it on the main thread.
		if(result != null && result.getAddress() != null)
			address = result.getAddress();
		else
			address = re.getString(R.string.position_gps_error_title);
		mHandler.sendEmptyMessage(0);
	}
	
	//开始轮播图片
	public void playImgs(){
		// Needs the adapter already set; with one image or none, no thread starts and the dots are
		// hidden.
		if(imagePages.getAdapter().getCount() > 1){
			// Posts message 1 every 3000 ms; isPlay is checked only after each sleep and send, so
			// one tick can follow onDestroy, and handler case 1 ignores it because it checks
			// isPlay too.
			new Thread(){
				@Override
				public void run() {
					while(isPlay){
						try {
							sleep(3000);
							mHandler.sendEmptyMessage(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}else{
			pointGroup.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cleared first so the slideshow thread and message 1 stop acting; the geocoder is
		// released after the superclass call.
		isPlay=false;
		super.onDestroy();
		mSearch.destroy();
		imagePages=null;
		pointViews=null;
		imgViews.clear();
	}
}

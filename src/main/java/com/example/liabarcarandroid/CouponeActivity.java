/*
 * Shows the signed-in user's coupons from the server in a paged pull-to-refresh list and lets
 * users who still qualify redeem an invite code for coupons. The user id and two display flags
 * come from the newest local user_info row in userId(), and every request depends on them, so it
 * runs before the first request. refreshType records what triggered a list request (-1 first load,
 * 0 pull-down refresh, 1 load more); the response callbacks and setListViewAdapter2 read it to
 * pick the loading dialog, which XListView indicator to stop, and whether to clear old rows.
 * Parsed coupon objects go into items, which CouponeListAdapter reads directly.
 */
package com.example.liabarcarandroid;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.view.XListView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponeActivity extends BaseActivity {
	private JSONObject json;
	//定义加载的数据
	public List<JSONObject> items = new ArrayList<JSONObject>();
	private int nowSize = 0;
	private XListView couponexList = null;
	private CouponeListAdapter adapter = null;
	/**
	 * Starts at -1 so the very first request, made from onCreate, shows a blocking progress dialog
	 * instead of a list indicator; the listener sets it to 0 or 1 and it is never reset to -1.
	 */
	private int refreshType = -1;
	private Resources re = null;
	private Button coupones_swapping;//兑换按钮
	private LinearLayout coupeones_input;//邀请码填写区域
	private SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd" );//设置日期格式  
	/**
	 * Loaded as a string from the local user table; "0" hides the redeem area in onCreate.
	 */
	private String isUseInviteCode;//是否仕用邀请码
	/**
	 * Loaded as a string from the local user table; "1" hides the redeem area in onCreate.
	 */
	private String isShowShare;
	/**
	 * Paging offset sent to the server as "nowsize": 0 on first load and refresh, otherwise the
	 * number of rows already held.
	 */
	private int nowsize = 0;
	private EditText coupone_ett;//邀请码输入框
	private CustomProgressDialog dialog = null;
	private String userId;
	private String startTime;
	private String endtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupone);
		
		re = this.getResources();
		couponexList = (XListView) findViewById(R.id.couponexList);
		
		coupones_swapping = (Button) findViewById(R.id.coupones_swapping);
		coupone_ett =(EditText) findViewById(R.id.coupone_ett);
		coupeones_input = (LinearLayout) findViewById(R.id.coupeones_input);
		// Must run before the visibility check below, which reads the two flags this fills in.
		userId();
		//如果有邀請者，隐藏邀请码输入框和兑换按钮
		if(isShowShare.equals("1") || isUseInviteCode.equals("0")){
			coupones_swapping.setVisibility(View.GONE);
			coupeones_input.setVisibility(View.GONE);
		}
		findViewById(R.id.coupone_back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		// The adapter has no list of its own; it reads the activity's items, so items must be
		// changed before notifyDataSetChanged is called.
		adapter = new CouponeListAdapter(this);
		couponexList.setPullLoadEnable(true);
		couponexList.setAdapter(adapter);
		coupones_swapping.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				RequestCoupone();
			}
		});
		
		//添加上拉刷新和下拉加载数据
		couponexList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				Log.e("coupone", "onRefresh下拉刷新的时候执行");
				// Refresh restarts from offset 0; setListViewAdapter2 clears items when the reply
				// arrives, not here, so the old rows stay visible while loading.
				refreshType = 0;
				nowsize = 0;
				RequestCouponeList();
			}

			@Override
			public void onLoadMore() {
				Log.e("coupone", "onLoadMore方法执行");
				refreshType = 1;
				// The offset equals the rows already shown; with 10 coupons loaded the server is
				// asked for rows starting at 10, and the reply is appended to make the list
				// longer.
				nowsize = items.size();
				RequestCouponeList();
			}
		});

		RequestCouponeList();
	}
	/*
	 * 从数据库中读取用户id，判断是否使用邀请码，是否用邀请码兑换默认输入框和兑换按钮
	 */
	public void userId(){
		// Only the most recently inserted user row (highest _id) is used.
		Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper().querySql("select * from user_info order by _id desc limit 1");
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {// 如果有数据
			try {
				userId = cursor.getString(cursor.getColumnIndex("userId"));
				isUseInviteCode = cursor.getString(cursor.getColumnIndex("isUseInviteCode"));
				isShowShare = cursor.getString(cursor.getColumnIndex("isShowShare"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}
	/*
	 * 兑换按钮的逻辑
	 */
	private void RequestCoupone(){
		// Sends the user id and the typed code; flag "0" means redeemed, so the input area is
		// hidden, "2" gets its own message, any other flag or unparsable JSON gets the general
		// failure message, and a transport failure gets the request error message.
		JSONObject json = new JSONObject();
		String inviteCode = coupone_ett.getText().toString();//获取兑换码
		try {
			json.put("userId", userId);
			json.put("inviteCode", inviteCode);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(json, "share/changeCoupon.do"),
				new ResponseResultHandler<String>() {

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						JSONObject result;
						try {
							result = new JSONObject(t);
							String resultCord = result.getString("flag");
							if (resultCord.equals("0")) {//兑换成功
								coupones_swapping.setVisibility(View.GONE);
								coupeones_input.setVisibility(View.GONE);
								Tools.showToast(CouponeActivity.this, re.getString(R.string.coupones_success_ts));

							} else if (resultCord.equals("2")) {//修改失败
								Tools.showToast(CouponeActivity.this, re.getString(R.string.coupones_f_ts));

							} else {//请求失败
								Tools.showToast(CouponeActivity.this, re.getString(R.string.coupones_failure_ts));
								
							
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Tools.showToast(CouponeActivity.this, re.getString(R.string.coupones_failure_ts));
						}

					}
					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						Tools.showToast(CouponeActivity.this, re.getString(R.string.request_error_title));
						
					}

				});
	}
	/*
	 * 获取优惠劵列表的数据
	 */
	private void RequestCouponeList(){
		Log.e("coupone", "进入优惠劵请求页面");
		// With no network no request is sent and no message is shown; only the indicator of the
		// current pull gesture is stopped so the list does not keep spinning.
		if (!Tools.isNetwork(this)) {
			if (refreshType == 0) {
				couponexList.stopRefresh();

			} else if (refreshType == 1) {
				couponexList.stopLoadMore();
			}

			return;

		} else {
			// The modal dialog is only for the first load; pull gestures already show their own
			// indicator.
			if (refreshType == -1) {
				//Loading框
				dialog = Tools.cereateProgressDialog(this, re.getString(R.string.order_request_title), 1);
				dialog.show();
			}
		}
		
		JSONObject couponejson = new JSONObject();
		try {
			couponejson.put("nowsize", nowsize);
			couponejson.put("userId", userId);
			Log.e("coupone", "couponejson:  "+couponejson);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(couponejson, "share/getCouponList.do"),
				new ResponseResultHandler<String>() {

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						// The dialog field keeps the first-load dialog, so later replies cancel
						// that same dialog again.
						if (dialog != null) {
							dialog.cancel();
						}
						if (refreshType == 0) {
							couponexList.stopRefresh();
						} else if (refreshType == 1) {
							couponexList.stopLoadMore();
						}
						JSONObject resultJson;
						try {
							resultJson = new JSONObject(t);
							String resultCord = resultJson.getString("flag");
							// Both "0" and "2" carry a results array and are shown the same way;
							// "100" is left without a toast, and any other flag shows the request
							// error.
							if (resultCord.equals("0")) {//请求成功
								Log.e("coupone", "请求成功,获得优惠劵信息："+resultJson.getJSONArray("results"));
								setListViewAdapter2(resultJson.getJSONArray("results"));

							} else if(resultCord.equals("2")){//新用户一开始就有5张优惠
								Log.e("coupone", "新用户一开始就有5张优惠");
								setListViewAdapter2(resultJson.getJSONArray("results"));
							}else if (!resultCord.equals("100")) {//100已由下线处理
								Log.e("coupone", "请求失败");//请求失败
								Tools.showToast(CouponeActivity.this, re.getString(R.string.request_error_title));
						
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Tools.showToast(CouponeActivity.this, re.getString(R.string.request_error_title));
						}

					}
					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						
						if (dialog != null) {
							dialog.cancel();
						}

						if (refreshType == 0) {
							couponexList.stopRefresh();

						} else if (refreshType == 1) {
							couponexList.stopLoadMore();
						}
						Tools.showToast(CouponeActivity.this, re.getString(R.string.request_error_title));
						
					}

				});
	}
	/*
	 * 保存解析后的数据
	 */
	public void setListViewAdapter2(JSONArray jsonObject) {
		Log.e("coupone", "开始解析数据");
		// A refresh replaces the list, so old rows are dropped only once new data has arrived;
		// load more (1) and the first load (-1) append.
		if (refreshType == 0) {
			couponexList.stopRefresh();
			items.clear();

		} else if (refreshType == 1) {
			couponexList.stopLoadMore();
		}
		for (int i = 0; i < jsonObject.length(); i++) {// 循环解析数据
			try {
				// Each array element is appended in server order; an element that is not an object
				// is logged and skipped, and the rest are still added.
				items.add(items.size(), jsonObject.getJSONObject(i));
				Log.e("coupone","items:   "+items.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("coupone", "开始解析数据错误");
			}
		}
		adapter.notifyDataSetChanged();
		// After a refresh the list is scrolled back to its first row.
		if (refreshType == 0) {
			couponexList.requestFocusFromTouch();
			couponexList.setSelection(0);
		}
	}



	
	//   返回日期
	private String date;//时间：yyyy-MM-dd   
	/**
	 * Formats the current time as yyyy-MM-dd with its own formatter and stores it in date.
	 */
	private void getDate() {  
		//当前时间  
		Date d = new Date();  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式  
		date = sdf.format(d); // 当期日期  
	} 
	
	/**
	 * Renders each coupon row with one of two layouts chosen by the row's "expire" value.
	 */
	class CouponeListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		public CouponeListAdapter(Context context){
			this.mContext = context;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		
		@Override
		public int getCount() {
			// The row count is read live from items, so it changes as soon as items changes.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Stores the current row's object in the activity-level json field, which this method
			// then reads.
			json = items.get(position);
			Log.e("coupone", "items：   "+items.toString());
			
			String expire = null;
			try {
				expire = json.getString("expire");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(expire.equals("0")){
				//复用的行可能是过期的布局，要换成未过期的布局；每次都填入本行的时间
				if (convertView == null || convertView.findViewById(R.id.list_time1) == null) {
					// A recycled view is reused only if it has list_time1, so a row rendered with
					// the expired layout is never refilled as an active coupon.
					convertView = mInflater.inflate(R.layout.coupone_list_item,	null);
				}
				TextView time1 = (TextView) convertView.findViewById(R.id.list_time1);
				TextView time2 = (TextView) convertView.findViewById(R.id.list_time2);
				
				try {
					// startTime and endTime are strings holding epoch milliseconds, parsed to long
					// and printed with the yyyy/MM/dd formatter; the end date gets the "一" prefix
					// so the two views read as a range.
					time1.setText(sdf.format(new Date(Long.parseLong(json.getString("startTime")))));
					time2.setText("一"+sdf.format(new Date(Long.parseLong(json.getString("endTime")))));
					//未过期时间时间转换
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(expire.equals("1")){
				// The same rule for expired coupons: reuse only a view that has time1b, otherwise
				// inflate the expired-row layout.
				if (convertView == null || convertView.findViewById(R.id.time1b) == null) {
					convertView = mInflater.inflate(R.layout.coupone_enditem,	null);
				}
				TextView time1 = (TextView) convertView.findViewById(R.id.time1b);
				TextView time2 = (TextView) convertView.findViewById(R.id.time2b);
				try {
					time1.setText(sdf.format(new Date(Long.parseLong(json.getString("startTime")))));
					time2.setText("一"+sdf.format(new Date(Long.parseLong(json.getString("endTime")))));
					//已过期时间转换
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// For any other expire value no layout is chosen, and convertView is returned as
				// passed in.
				Tools.showToast(CouponeActivity.this, re.getString(R.string.request_error_title));
			}
			
			return convertView;
		}
		
	}

}

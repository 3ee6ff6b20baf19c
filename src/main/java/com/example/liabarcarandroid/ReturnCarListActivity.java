/*
 * Shows the parks returned for the car id in the Intent extra "carId", and lets the user open a
 * park's details or its route planning. onCreate builds the list and the geocoder, then
 * RequestReturnCarList posts the car id. On flag "0" it swaps in the results array and refreshes
 * the adapter. ListAdapter reads rows straight from jsonArray by position, so replacing that field
 * and calling notifyDataSetChanged is how new data reaches the list. Each getView also starts a
 * reverse geocode through mSearch, whose result callbacks are empty, and stores the row's
 * coordinates in cLl.
 */
package com.example.liabarcarandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnCarListActivity extends BaseActivity implements OnGetGeoCoderResultListener{

	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private Button return_back_btn = null;
	private ListView returnList = null;
	private ListAdapter adapter = null;
	/**
	 * Starts empty, so getCount returns 0 until the server replies.
	 */
	private JSONArray jsonArray = new JSONArray();
	private String carId = null;
	/**
	 * Holds the row most recently bound in getView.
	 */
	private JSONObject json = null;
	/**
	 * Coordinates of the row most recently bound by getView; the navigation click only checks that
	 * this is non-null.
	 */
	private LatLng cLl = null;
	private GeoCoder mSearch = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_car_list);
		re = getResources();
		carId = getIntent().getStringExtra("carId");
		return_back_btn = (Button) findViewById(R.id.return_back_btn);
		returnList = (ListView) findViewById(R.id.returnList);
		adapter = new ListAdapter(this);
		returnList.setAdapter(adapter);
		return_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		RequestReturnCarList();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the geocoder created in onCreate.
		mSearch.destroy();
		super.onDestroy();
	}
	
	public void RequestReturnCarList(){
		if (Tools.isNetwork(ReturnCarListActivity.this)) {
			dialog = Tools.cereateProgressDialog(ReturnCarListActivity.this,re.getString(R.string.main_request_title), 1);
    		dialog.show();
    		JSONObject msgJson=new JSONObject();
        	try {
        		msgJson.put("carId",carId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
            post.post(Tools.getURL(msgJson,"search/sellerPark.do"),new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
						dialog.cancel();
					}
					JSONObject resultJson = null;
					try {
						resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" replaces the whole array rather than appending to it; "100" is
						// ignored silently; any other value shows request_error_title.
						if (resultCord.equals("0")) {
							jsonArray = resultJson.getJSONArray("results");
							adapter.notifyDataSetChanged();
						}else if (resultCord.equals("100")) {
						}else{
							Tools.showToast(ReturnCarListActivity.this, re.getString(R.string.request_error_title));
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
					 Tools.showToast(ReturnCarListActivity.this, re.getString(R.string.request_error_title));
				}
            });
		}
	}
	
	class ListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater inflater;
		public ListAdapter(Context context){
			mContext=context;
			inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from jsonArray by position, so nothing uses this item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Recycled row views are reused as they are, and their fields are set again below.
			if (null == view) {
				view = inflater.inflate(R.layout.return_list_item, null);
			}
			AsyncImageView list_item_img_iv = (AsyncImageView) view.findViewById(R.id.list_item_img_iv);
			TextView list_item_name_tv = (TextView) view.findViewById(R.id.list_item_name_tv);
			TextView list_map_mobile_tv = (TextView) view.findViewById(R.id.list_map_mobile_tv);
			TextView list_map_time_tv = (TextView) view.findViewById(R.id.list_map_time_tv);
			TextView list_map_address_tv = (TextView) view.findViewById(R.id.list_map_address_tv);
			TextView item_orther_tv = (TextView) view.findViewById(R.id.item_orther_tv);
			TextView cc_navigation_tv2 = (TextView) view.findViewById(R.id.cc_navigation_tv2);
			try {
				json = jsonArray.getJSONObject(position);
				list_item_img_iv.picId = R.drawable.default_marker;
				list_item_img_iv.setUrl(json.getString("pic"));
				list_item_name_tv.setText(json.getString("name"));
				list_map_mobile_tv.setText(json.getString("mobile"));
				list_map_time_tv.setText(json.getString("serviceTime"));
				list_map_address_tv.setText(json.getString("address"));
				// distanceMi arrives as a string of metres. For example, 1500 becomes 1500/1000 =
				// 1.5, formatted by Tools.df with "km" added, while 850 shows as "850m".
				int distance = Integer.parseInt(json.getString("distanceMi"));
        		if (distance>=1000) {
        			item_orther_tv.setText(Tools.df.format(((double)distance /(double)1000))+"km");
        		}else{
        			item_orther_tv.setText(distance+"m");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list_item_img_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent dIntent = new Intent(ReturnCarListActivity.this, ParkDetailActivity.class);
					try {
						JSONObject detailJson = jsonArray.getJSONObject(position);
						// detailJson is the same object stored in jsonArray, so "type" is added to
						// the stored row and is included in the string passed on the next line.
						detailJson.put("type", "0");
						dIntent.putExtra("json", jsonArray.getJSONObject(position).toString());
						startActivity(dIntent);
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			try {
				// Reads lat and lng from a copy of the row, made by serialising the row and
				// parsing it again.
				JSONObject j = new JSONObject(jsonArray.getJSONObject(position).toString());
				cLl = new LatLng(j.getDouble("lat"), j.getDouble("lng"));
				// A reverse geocode is started every time a row is bound, including when rows are
				// bound again during scrolling.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(cLl));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			cc_navigation_tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("wrh", "开始导航");
					try {
						 // Navigation starts only once some row has been bound and MainActivity
						 // has a location in ll.
						 if (cLl!=null&&MainActivity.instance.ll!=null) {
							 Log.e("wrh", "开始导航2222222222222222222");
							 // navigate to the row that was clicked, not the last one bound
							 JSONObject item = jsonArray.getJSONObject(position);
							 Intent intent = new Intent(ReturnCarListActivity.this, RoutePlanDemoActivity.class);
							 intent.putExtra("latitude", item.getDouble("lat"));
							 intent.putExtra("longitude", item.getDouble("lng"));
							 intent.putExtra("address", item.getString("address"));
							 startActivity(intent);
							 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return view;
		}
		
	}
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
	}
}

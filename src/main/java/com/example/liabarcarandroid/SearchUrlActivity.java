package com.example.liabarcarandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址搜索：输入地点，在当前城市内地理编码，点击结果把经纬度("lat","lng")返回给MainActivity
 */
public class SearchUrlActivity extends BaseActivity implements View.OnClickListener,
		OnGetGeoCoderResultListener {

	private Resources re = null;
	private Button url_back_btn = null;
	private Button url_search_btn = null;
	private EditText url_et = null;
	private ListView urlList = null;

	private GeoCoder mSearch = null;	//地理编码

	private List<String> names = new ArrayList<String>();	//显示的地址
	private List<LatLng> points = new ArrayList<LatLng>();	//对应的坐标
	private ArrayAdapter<String> adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_url);

		re = getResources();

		url_back_btn = (Button) findViewById(R.id.url_back_btn);
		url_search_btn = (Button) findViewById(R.id.url_search_btn);
		url_et = (EditText) findViewById(R.id.url_et);
		urlList = (ListView) findViewById(R.id.urlList);

		adapter = new ArrayAdapter<String>(this, R.layout.search_url_item, R.id.url_item_tv, names);
		urlList.setAdapter(adapter);
		urlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LatLng point = points.get(position);
				Intent intent = new Intent();
				intent.putExtra("lat", point.latitude);
				intent.putExtra("lng", point.longitude);
				setResult(Activity.RESULT_OK, intent);
				ExitActivity();
			}
		});

		url_back_btn.setOnClickListener(this);
		url_search_btn.setOnClickListener(this);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.url_back_btn:
			ExitActivity();
			break;
		case R.id.url_search_btn:
			SearchAddress();
			break;
		default:
			break;
		}
	}

	/**
	 * 在当前定位城市内搜索输入的地点
	 */
	public void SearchAddress() {
		String text = url_et.getText().toString().trim();
		if (text.length() == 0) {
			Tools.showToast(this, re.getString(R.string.search_url_input_hint_title));
			return;
		}
		String city = "";
		if (MainActivity.instance != null && MainActivity.instance.city != null) {
			city = MainActivity.instance.city;
		}
		mSearch.geocode(new GeoCodeOption().city(city).address(text));
	}

	/**
	 * 显示搜索结果，未找到时提示
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		names.clear();
		points.clear();
		if (result == null || result.getLocation() == null) {
			adapter.notifyDataSetChanged();
			Tools.showToast(this, re.getString(R.string.search_null_title));
			return;
		}
		String address = result.getAddress();
		if (address == null || address.length() == 0) {
			address = url_et.getText().toString().trim();
		}
		names.add(address);
		points.add(result.getLocation());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}

	@Override
	protected void onDestroy() {
		mSearch.destroy();
		super.onDestroy();
	}
}

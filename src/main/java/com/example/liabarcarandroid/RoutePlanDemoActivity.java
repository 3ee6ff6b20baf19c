package com.example.liabarcarandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线：我的位置与目的地(latitude,longitude,address)两个标注、之间的连线和距离
 */
public class RoutePlanDemoActivity extends BaseActivity implements View.OnClickListener,
		BDLocationListener {
	private Button route_back_btn = null;
	private TextView route_address_tv = null;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	private LocationClient locClient = null; // 定位SDK的核心类
	private LocationClientOption option = null; // 配置定位SDK参数

	private LatLng ll = null; // 我的位置
	private LatLng endLl = null; // 目的地
	private String address = null;

	private BitmapDescriptor findBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_find_icon);
	private List<LatLng> listLinePts = new ArrayList<LatLng>();
	private PolylineOptions ooPolygonLine = new PolylineOptions().width(5)
			.color(0xAAFF0000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routeplan);
		endLl = new LatLng(getIntent().getDoubleExtra("latitude", 0),
				getIntent().getDoubleExtra("longitude", 0));
		address = getIntent().getStringExtra("address");
		if (address == null) {
			address = "";
		}

		route_back_btn = (Button) findViewById(R.id.route_back_btn);
		route_address_tv = (TextView) findViewById(R.id.route_address_tv);
		route_back_btn.setOnClickListener(this);
		route_address_tv.setText(address);

		mMapView = (MapView) findViewById(R.id.map);
		mBaiduMap = mMapView.getMap();
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15));

		// 调用者已确认主界面有定位，先用它画出路线，再重新定位
		if (MainActivity.instance != null) {
			ll = MainActivity.instance.ll;
		}
		drawRoute();

		locClient = new LocationClient(getApplicationContext());
		locClient.registerLocationListener(this); // 注册监听函数
		option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(5000);
		locClient.setLocOption(option);
		locClient.start();
		locClient.requestLocation();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.route_back_btn:
			ExitActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制我的位置、目的地和连线，显示地址与距离
	 */
	public void drawRoute() {
		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(endLl).icon(findBd)
				.zIndex(10).draggable(false));
		if (ll != null) {
			mBaiduMap.addOverlay(new MarkerOptions().position(ll).icon(findBd)
					.zIndex(10).draggable(false));
			listLinePts.clear();
			listLinePts.add(ll);
			listLinePts.add(endLl);
			ooPolygonLine.points(listLinePts);
			mBaiduMap.addOverlay(ooPolygonLine);
			double distance = DistanceUtil.getDistance(ll, endLl);
			route_address_tv.setText(address + "  "
					+ Tools.df.format(distance / 1000.0) + "km");
		}
		animateMap(endLl, mBaiduMap.getMapStatus().zoom);
	}

	private void animateMap(LatLng mLatlng, float zoom) {
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(mLatlng, zoom);
		mBaiduMap.animateMapStatus(u);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null || location.getLatitude() == 0) {
			return;
		}
		ll = new LatLng(location.getLatitude(), location.getLongitude());
		drawRoute();
		locClient.stop();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		locClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
		findBd.recycle();
	}
}

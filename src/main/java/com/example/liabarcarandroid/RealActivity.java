/*
 * Shows the phone's own position and a car's reported position on a Baidu map, joined by a
 * straight line. onCreate sets up the map and the location client and asks for one fix; each fix
 * arrives in onReceiveLocation, which stores it in ll, draws it, stops the client and posts the
 * imei to "car/realGps.do". A reply with flag "0" fills carLl, and drawMarker then redraws the car
 * marker, the line and the phone dot, and centres on the car. The locate button starts the client
 * again, which repeats the same cycle.
 */
package com.example.liabarcarandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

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
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RealActivity extends BaseActivity implements View.OnClickListener,
		BDLocationListener {
	private Button real_back_btn;
	private CustomProgressDialog dialog = null;

	// 定位相关
	private Button real_loc_btn = null;
	private MapView realMapView = null;
	private BaiduMap realMap = null;
	private LocationClient locClient = null; // 定位SDK的核心类
	private LocationClientOption option = null; // 配置定位SDK参数
	/**
	 * Set only by onReceiveLocation, so drawMyLocation and drawMarker can read it only after at
	 * least one fix.
	 */
	private LatLng ll = null; // 地理位置坐标
	private LatLng carLl = null; // 汽车当前的地理位置坐标

	/**
	 * Built when the activity is created and recycled in onDestroy after the map view is
	 * destroyed.
	 */
	private BitmapDescriptor carBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_car_icon);
	/**
	 * NORMAL mode with no direction arrow and a null icon, so the SDK draws its default location
	 * marker.
	 */
	private MyLocationConfiguration config = new MyLocationConfiguration(
			MyLocationConfiguration.LocationMode.NORMAL, false, null);

	private MyLocationData locData = null;

	/**
	 * Reused on each redraw: cleared, then refilled with exactly two points, the phone first and
	 * then the car.
	 */
	private List<LatLng> listLinePts = new ArrayList<LatLng>();
	/**
	 * A 5 px line whose colour has alpha 0xAA over pure red, so it is partly see-through.
	 */
	private PolylineOptions ooPolygonLine = new PolylineOptions().width(5)
			.color(0xAAFF0000);
	private MarkerOptions soPolygon = null;

	// 获取传递过来的imei号码
	private String imei = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real);
		// If the extra is absent, imei stays null and JSONObject.put with a null value adds no
		// imei key to the request.
		imei = getIntent().getStringExtra("imei");
		real_back_btn = (Button) findViewById(R.id.real_back_btn);
		real_loc_btn = (Button) findViewById(R.id.real_loc_btn);

		realMapView = (MapView) findViewById(R.id.realMapView);
		realMap = realMapView.getMap();
		realMapView.showZoomControls(false);
		realMapView.showScaleControl(false);
		realMap.setMyLocationEnabled(true);
		// 设置定位的配置参数
		realMap.setMyLocationConfigeration(config);
		// Zoom 18 is set once here; later camera moves keep whatever zoom is current.
		realMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
		real_back_btn.setOnClickListener(this);
		real_loc_btn.setOnClickListener(this);
		locClient = new LocationClient(getApplicationContext());
		locClient.registerLocationListener(this); // 注册监听函数
		init_location();
		locClient.start();
		// The first fix comes back asynchronously through onReceiveLocation, which then starts the
		// car request.
		locClient.requestLocation();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.real_back_btn:
			ExitActivity();
			break;
		case R.id.real_loc_btn:
			// onReceiveLocation stops the client after each fix, so starting it here gets a new
			// fix and, through it, a fresh car position; meanwhile the map jumps to the last known
			// car position, if there is one.
			locClient.start();
			if (carLl != null)
				animateMap(carLl, realMap.getMapStatus().zoom);
			break;
		default:
			break;
		}
	}

	/**
	 * 请求数据
	 * 
	 * @param isDialog
	 */
	public void RequestDataList(final boolean isDialog) {
		// With no network, nothing is sent and no message is shown.
		if (Tools.isNetwork(this)) {
			if (isDialog) {
				dialog = Tools.cereateProgressDialog(this, this.getResources()
						.getString(R.string.car_control_request_real_title), 0);
				dialog.show();
			}
			JSONObject rJson = new JSONObject();
			try {
				rJson.put("imei", imei);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(rJson, "car/realGps.do"),
					new ResponseResultHandler<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null)
								dialog.cancel();
							try {
								JSONObject resultJson = new JSONObject(t);
								String resultCord = resultJson
										.getString("flag");
								// Flag "0" carries lat and lng; "100" is ignored without a
								// message; any other flag, such as "1", shows the request error
								// toast.
								if (resultCord.equals("0")) {
									carLl = new LatLng(resultJson
											.getDouble("lat"), resultJson
											.getDouble("lng"));
									drawMarker();
								} else if (!resultCord.equals("100")) {
									Tools.showToast(RealActivity.this,
											RealActivity.this.getResources()
													.getString(
															R.string.request_error_title));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null)
								dialog.cancel();
							Tools.showToast(RealActivity.this, RealActivity.this
									.getResources().getString(
											R.string.request_error_title));
						}
					});
		}
	}

	/**
	 * 绘制Marker
	 */
	public void drawMarker() {
		// Both points are needed for the line; clear() removes every overlay, so the marker and
		// the line are rebuilt from scratch each time rather than piling up.
		if (ll != null && carLl != null) {
			realMap.clear();
			soPolygon = new MarkerOptions();
			soPolygon.position(carLl).icon(carBd).zIndex(10).draggable(false);
			realMap.addOverlay(soPolygon);
			listLinePts.clear();
			listLinePts.add(ll);
			listLinePts.add(carLl);
			ooPolygonLine.points(listLinePts);
			realMap.addOverlay(ooPolygonLine);
			drawMyLocation();
			animateMap(carLl, realMap.getMapStatus().zoom);
		}
	}

	private void init_location() {
		option = new LocationClientOption();// 创建一个LocationClientOption(SDK的定位服务的配置参数)对象。
		option.setOpenGps(true); // 打开GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all"); // 返回的定位结果包含地址信息
		option.setScanSpan(90000); // 设置发起定位请求的间隔时间为90秒
		locClient.setLocOption(option); // 设置定位参数
	}

	/**
	 * 地图平滑移动到指定经纬度
	 * 
	 * @param mLatlng
	 *            目标经纬度
	 * @param zoom
	 *            缩放级别
	 */
	private void animateMap(LatLng mLatlng, float zoom) {
		MapStatusUpdate u = MapStatusUpdateFactory
				.newLatLngZoom(mLatlng, zoom);
		realMap.animateMapStatus(u);
	}

	/**
	 * 绘制当前手机定位图标
	 */
	public void drawMyLocation() {
		// The accuracy circle is fixed at 50 m rather than taken from the fix; ll must already be
		// set.
		locData = new MyLocationData.Builder().accuracy(50.0f)
				.latitude(ll.latitude).longitude(ll.longitude).build();
		realMap.setMyLocationData(locData);
	}

	@Override
	public void onReceiveLocation(BDLocation location) { // 异步返回的定位结果
		// A latitude of exactly 0 is treated as no fix, and the client stays running.
		if (location == null || location.getLatitude() == 0)
			return;
		ll = new LatLng(location.getLatitude(), location.getLongitude());
		drawMyLocation();
		// First fix: centre on the phone and show a progress dialog; later fixes refresh the car
		// without a dialog.
		if (carLl == null) {
			animateMap(ll, realMap.getMapStatus().zoom);
			RequestDataList(true);
		} else {
			RequestDataList(false);
		}
		// One fix per start; a further update needs locClient.start() again from the locate
		// button.
		locClient.stop(); // 关闭定位
	}

	@Override
	public void onDestroy() {
		locClient.stop();
		realMapView.onDestroy();
		super.onDestroy();
		carBd.recycle();
		locClient.stop();
	}
}

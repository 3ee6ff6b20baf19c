/*
 * Main screen: it shows nearby items on a map and in a list filtered by type, with a sliding left
 * menu, a store search and handling for login and push. onCreate wires the views and starts the
 * location client, and the first usable fix in onReceiveLocation calls RequestDataList. Its
 * response goes through HandlerData into items and listItems, then into drawMarker, which keeps
 * mMarkerList index-aligned with items. A marker tap builds a popup with popMapDialog and starts a
 * reverse geocode; the result comes back through mHandler, which rebuilds the popup with the
 * address. The radio buttons set cType, and filterData derives listItems again from the cached
 * items without a new request.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalvarel.common.adapter.ListAdapter;
import com.jalvarel.common.adapter.StoreListAdapter;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.fragment.BaseSlidingFragmentActivity;
import com.jalvarel.fragment.SlidingMenu;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.jalvarel.jpush.ExampleUtil;
import com.jalvarel.update.UpdateManager;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页,展示地图以及列表信息。
 * 
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class MainActivity extends BaseSlidingFragmentActivity implements
		OnClickListener, OnCheckedChangeListener, BDLocationListener,
		OnGetGeoCoderResultListener {

	// Static handle assigned at the end of onCreate and cleared in onDestroy. Toasts, intents and
	// the network checks in RequestLogin use it as their context.
	public static MainActivity instance = null;

	private Resources re = null;

	// Shared by all three request methods. Each response callback cancels whatever dialog is
	// current, so a newer request replaces the reference before an older one finishes.
	private CustomProgressDialog dialog = null;

	// Left menu fragment created in InitSlidingMenu. RequestLogin, handlerPush and CancelAccount
	// call it to show or clear user info and message status.
	public LeftFragment mFrag = null;

	private RelativeLayout mainListLinear = null;

	private ImageView main_close_iv = null;

	private ListView mainList = null;
	private ListView storeList = null;

	private ListAdapter adapter = null;

	private StoreListAdapter storeAdapter = null;

	private SlidingMenu mSlidingMenu = null;

	private FrameLayout main_map_fl = null;

	private LinearLayout main_menu_relative = null;

	/** 地图实例 */
	private MapView mainMapView = null;

	/** 主地图实例 */
	private BaiduMap mainMap = null;

	private EditText main_keyword_et = null;

	private TextView main_toast_tv = null;

	private Button main_search_btn = null;

	public Button main_menu_btn = null;

	private RadioButton main_menu_tcc_rb, main_menu_car_rb, main_menu_cdz_rb;

	// Used only in onResume, and only while isUpdate is true.
	private UpdateManager updateManager = null;

	/** 主页是否需要进行更新 */
	public boolean isUpdate = true;

	// Holds the marker for each entry of items at the same index, with null where drawing failed.
	// The index found here becomes markerIndex, which popMapDialog and the REFRESH handler use to
	// read items.
	private List<Marker> mMarkerList = new ArrayList<Marker>();

	// Both lists are cleared and refilled in place rather than replaced, so the adapters built in
	// onCreate keep pointing at the live data.
	private List<JSONObject> items = new ArrayList<JSONObject>(); // 所有数据
	private List<JSONObject> listItems = new ArrayList<JSONObject>(); // 筛选后的数据
	private List<JSONObject> storeListItems = new ArrayList<JSONObject>(); // 店铺搜索

	/**
	 * 车位类型 —— 所有switch筛选使用该变量
	 */
	private int cType = 2;

	/** 商家id */
	private String busiId = "-1";

	/** 标记数据是否获取成功,如果没有获取成功,切换类型时重新请求 */
	private boolean isSuccess = false;

	private EditText main_store_et;

	// Scratch reference reused by filterData and HandlerData while they loop over the data.
	private JSONObject json = null;

	/** 定位参数 */
	public LocationClient locClient = null;

	/**
	 * 配置定位SDK各配置参数，比如定位模式、定位时间间隔、坐标系类型等
	 * 
	 */
	private LocationClientOption option = null;

	/**
	 * 位置
	 */
	public LatLng ll = null;

	public String city = null;

	private Button main_cancelS_btn, main_change_btn, main_loc_btn,
			main_refresh_btn;

	/** 图标 */
	private BitmapDescriptor tccBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_tcc_icon);
	// drawMarker uses the _un variants for type 0 and type 1 items whose sellerMobile differs from
	// the response's non-empty sellerMobile. onDestroy recycles every descriptor.
	private BitmapDescriptor tccBd_un = BitmapDescriptorFactory
			.fromResource(R.drawable.map_tcc_un_icon);
	private BitmapDescriptor cdzBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_cdz_icon);
	private BitmapDescriptor cdzBd_un = BitmapDescriptorFactory
			.fromResource(R.drawable.map_cdz_un_icon);
	private BitmapDescriptor findBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_find_icon);
	private BitmapDescriptor carBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_car_icon);
	private BitmapDescriptor carBd_un = BitmapDescriptorFactory
			.fromResource(R.drawable.map_car_un_icon);

	// Scratch fields that drawMarker overwrites for each marker it adds.
	private LatLng sLatLng = null;
	private MarkerOptions soPolygon = null;
	private Marker sMarker = null;
	private JSONObject drawJson = null;

	// Set from each successful list response. While it is the empty string, drawMarker gives every
	// type 0 and type 1 item its normal icon.
	private String sellerMobile = "";

	/** 显示当前位置属性 */
	private MyLocationConfiguration config = new MyLocationConfiguration(
			MyLocationConfiguration.LocationMode.NORMAL, false, null);
	// Rebuilt by drawMyLocation on every fix and on every redraw of the markers.
	private MyLocationData locData = null;

	/** 标识搜索回来的位置 */
	private LatLng findLl = null;

	// Request code for SearchUrlActivity. onActivityResult acts only on this code when the result
	// is RESULT_OK.
	private final int FIND_SUCCESS = 10;

	private AsyncImageView map_photo_iv = null;

	// Popup views, bound again by popMapDialog on every inflate. They exist only after the first
	// marker tap.
	private TextView map_name_tv, map_xh_tv, map_time_tv, map_length_tv,
			map_price_tv, map_address_tv = null;

	// Main-thread handler created in onCreate. It dispatches REFRESH, REQUEST and MSG_SET_ALIAS,
	// so these three what codes must stay distinct.
	public Handler mHandler = null;

	/** 获取的车位图片 */
	public Bitmap picBitmap = null;

	private RelativeLayout main_toast_relative;

	// REFRESH rebuilds the marker popup once reverse geocoding has produced an address. REQUEST
	// runs RequestLogin(false) without a dialog.
	private final int REFRESH = 0;
	private final int REQUEST = 6;

	private GeoCoder mSearch = null;// 百度地图解析地址（经纬度转指定地址）
	private InfoWindow mInfoWindow = null;// 用于显示在地图上的覆盖物

	private InfoWindow.OnInfoWindowClickListener listener = null; // 点击事件

	private LayoutInflater inflater = null;

	private View layout = null;

	private boolean isShow = false;// 是否显示点击气泡
	// Position and JSON of the tapped marker. markerJson is what the info-window click passes to
	// toDetail.
	private LatLng markerLl = null;
	private JSONObject markerJson = null;
	// Index shared by mMarkerList and items. It is set by the marker click listener.
	private int markerIndex = 0;

	private String address = ""; // 反向地理编码得到的地址,显示在气泡中

	private Animation showAnimation = null;

	private Animation hideAnimation = null;

	/** 极光推送 */
	private static final int MSG_SET_ALIAS = 1001;
	// Alias callback for the push SDK. On code 6002, and only while the device is connected, it
	// posts MSG_SET_ALIAS again with the same alias after 1000 × 60 = 60 000 ms. All other codes
	// are ignored.
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 6002:
				if (ExampleUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias),
				                1000 * 60);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InitSlidingMenu();

		setContentView(R.layout.activity_main);

		re = getResources();

		updateManager = new UpdateManager(this);

		main_map_fl = (FrameLayout) findViewById(R.id.main_map_fl);
		mainMapView = (MapView) findViewById(R.id.mainMapView);
		main_toast_relative = (RelativeLayout) findViewById(R.id.main_toast_relative);
		main_close_iv = (ImageView) findViewById(R.id.main_close_iv);
		main_store_et = (EditText) findViewById(R.id.main_store_et);
		main_keyword_et = (EditText) findViewById(R.id.main_keyword_et);
		main_toast_tv = (TextView) findViewById(R.id.main_toast_tv);
		main_menu_btn = (Button) findViewById(R.id.main_menu_btn);
		main_cancelS_btn = (Button) findViewById(R.id.main_cancelS_btn);
		main_change_btn = (Button) findViewById(R.id.main_change_btn);
		main_loc_btn = (Button) findViewById(R.id.main_loc_btn);
		main_refresh_btn = (Button) findViewById(R.id.main_refresh_btn);
		main_search_btn = (Button) findViewById(R.id.main_search_btn);
		main_menu_relative = (LinearLayout) findViewById(R.id.main_menu_relative);
		mainListLinear = (RelativeLayout) findViewById(R.id.mainListLinear);
		main_menu_tcc_rb = (RadioButton) findViewById(R.id.main_menu_tcc_rb);
		main_menu_car_rb = (RadioButton) findViewById(R.id.main_menu_car_rb);
		main_menu_cdz_rb = (RadioButton) findViewById(R.id.main_menu_cdz_rb);
		mainList = (ListView) findViewById(R.id.mainList);
		storeList = (ListView) findViewById(R.id.storeList);

		// The adapters receive the same list objects that HandlerData, filterData and
		// RequestStoreList clear and refill, so notifyDataSetChanged is enough to refresh them.
		adapter = new ListAdapter(MainActivity.this, listItems);
		mainList.setAdapter(adapter);

		storeAdapter = new StoreListAdapter(MainActivity.this, storeListItems);
		storeList.setAdapter(storeAdapter);

		// 注册事件
		main_menu_tcc_rb.setOnCheckedChangeListener(this);
		main_menu_car_rb.setOnCheckedChangeListener(this);
		main_menu_cdz_rb.setOnCheckedChangeListener(this);
		main_cancelS_btn.setOnClickListener(this);
		main_toast_tv.setOnClickListener(this);
		main_menu_btn.setOnClickListener(this);
		main_change_btn.setOnClickListener(this);
		main_loc_btn.setOnClickListener(this);
		main_refresh_btn.setOnClickListener(this);
		main_search_btn.setOnClickListener(this);
		mainListLinear.setOnClickListener(this);
		main_toast_relative.setOnClickListener(this);
		main_close_iv.setOnClickListener(this);

		mainMap = mainMapView.getMap();
		// 开启建筑物显示
		mainMap.setBuildingsEnabled(true);
		mainMap.setMyLocationEnabled(true);
		mainMap.setMyLocationConfigeration(config);
		mainMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17.0f)); // 初始化地图View层级

		mainMapView.showZoomControls(false);
		mainMapView.showScaleControl(false);
		// 遍历地图view的子对象，隐藏第一个ImageView。
		for (int i = 0; i < mainMapView.getChildCount(); i++) {
			if (mainMapView.getChildAt(i) instanceof ImageView) {
				mainMapView.getChildAt(i).setVisibility(View.GONE);
				break;
			}
		}

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only markers found in mMarkerList open a popup. The searched-point marker does nothing,
		// but the tap is still consumed because the listener always returns true.
		mainMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				if (mMarkerList.indexOf(marker) != -1) {
					markerIndex = mMarkerList.indexOf(marker);
					markerLl = marker.getPosition();
					// Reverse geocoding is asynchronous. The result arrives in
					// onGetReverseGeoCodeResult and comes back as REFRESH, which redraws this
					// popup with the address.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(markerLl));
					// Clearing picBitmap makes popMapDialog load this marker's pic URL instead of
					// showing a bitmap left from an earlier marker.
					picBitmap = null;
					popMapDialog();
					listener = new InfoWindow.OnInfoWindowClickListener() {
						public void onInfoWindowClick() {
							toDetail(markerJson);
						}
					};
					// The info window is a bitmap made from the freshly inflated layout, offset by
					// -50. Later text changes therefore need a new InfoWindow, which is what the
					// REFRESH case builds.
					mInfoWindow = new InfoWindow(BitmapDescriptorFactory
							.fromView(layout), markerLl, -50, listener);
					mainMap.showInfoWindow(mInfoWindow);
					animateMap(markerLl, mainMap.getMapStatus().zoom);
				}
				return true;
			}
		});

		mainMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				// Clearing isShow stops a pending REFRESH from reopening the popup after the user
				// taps elsewhere on the map.
				isShow = false;
				picBitmap = null;
				mainMap.hideInfoWindow();
			}
		});

		main_store_et.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search IME action is consumed. Empty input shows a toast and sends no
				// request.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (main_store_et.getText().toString().length() > 0) {
						RequestStoreList();
					} else {
						Tools.showToast(instance, "请输入搜索关键字");
					}
					return true;
				}

				return false;
			}
		});

		main_keyword_et.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The keyword search has no emptiness check, so an empty keyword is sent as it
					// is.
					RequestDataList(true);
					return true;
				}
				return false;
			}
		});

		mainList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				toDetail(listItems.get(position));
			}

		});
		
		storeList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Choosing a store clears the keyword, puts the store's name in the store field
				// and its userId in busiId. It then reloads the list for that store, shows the
				// cancel button and hides the suggestions.
				try {
					main_keyword_et.setText("");
					main_store_et.setText(storeListItems.get(position)
							.getString("name"));
					busiId = storeListItems.get(position).getString("userId");
					RequestDataList(true);
					main_cancelS_btn.setVisibility(View.VISIBLE);
					storeList.setVisibility(View.GONE);
					storeList.startAnimation(hideAnimation);
					
					storeListItems.clear();
					storeAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REFRESH:
					// If the popup was closed before the geocode returned, nothing happens.
					// Otherwise the address is written into items[markerIndex] so popMapDialog
					// reads it, and the popup is inflated again and shown.
					if (isShow) {
						try {
							items.get(markerIndex).put("address", address);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mainMap.hideInfoWindow();
						popMapDialog();
						map_address_tv.setText(address);
						mInfoWindow = new InfoWindow(BitmapDescriptorFactory
								.fromView(layout), markerLl, -50, listener);
						mainMap.showInfoWindow(mInfoWindow);
					}
					break;
				case REQUEST:
					RequestLogin(false);
					break;
				case MSG_SET_ALIAS:
					// 调用 Handler 来异步设置别名
					 JPushInterface.setAliasAndTags(getApplicationContext(),
							 (String) msg.obj,
					 			null, mAliasCallback);
					break;
				}
			};
		};

		
		// FirstVisit returns true only once, so the guide overlay appears on the first launch.
		// main_close_iv hides it.
		if (FirstVisit()) {
			main_toast_relative.setVisibility(View.VISIBLE);
		}
		
		// For a user who is already logged in, push is resumed and the alias is set to the
		// username through mHandler.
		if (JalvaRelApplication.gAppContext.isLogin) {
			JPushInterface.resumePush(getApplicationContext());
			setTagAlias();
		}

		showAnimation = AnimationUtils.loadAnimation(MainActivity.this,
				R.anim.list_show_window);

		hideAnimation = AnimationUtils.loadAnimation(MainActivity.this,
				R.anim.list_hide_window);

		// 地理编码
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// 定位初始化
		locClient = new LocationClient(getApplicationContext());
		locClient.registerLocationListener(this);
		option = new LocationClientOption();
		// bd09ll coordinates match the map's LatLng. The scan span is 5000 ms, but
		// onReceiveLocation stops the client after the first usable fix.
		option.setAddrType("all");
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		locClient.setLocOption(option);
		locClient.start();
		locClient.requestLocation();

		instance = this;
	}

	// Sizes come from integer division of the screen width. For example, 1080 px gives a 1080/40 =
	// 27 px shadow and a 1080/7 = 154 px behind offset. Mode and touch mode are passed as the raw
	// value 0.
	private void InitSlidingMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		setBehindContentView(R.layout.main_left_layout);
		FragmentTransaction mFragementTransaction = getSupportFragmentManager()
				.beginTransaction();
		mFrag = new LeftFragment();
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.commit();
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(0);
		mSlidingMenu.setShadowWidth(mScreenWidth / 40);
		mSlidingMenu.setBehindOffset(mScreenWidth / 7);
		mSlidingMenu.setFadeDegree(0.3f);
		mSlidingMenu.setTouchModeAbove(0);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setFadeEnabled(true);
		mSlidingMenu.setBehindScrollScale(0.333f);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_menu_btn:
			mSlidingMenu.showMenu();
			break;
		case R.id.main_change_btn:
			switchMapList();
			break;
		case R.id.main_loc_btn:
			// Recenters on the last fix if there is one, then restarts the client for a new fix,
			// because onReceiveLocation stops it after each fix.
			if (ll != null) {
				animateMap(ll, mainMap.getMapStatus().zoom);
			}
			locClient.stop();
			locClient.start();
			break;
		case R.id.main_refresh_btn:
			// Without a fix no request can be built, so location is restarted instead. The reload
			// then happens from onReceiveLocation, but only while isSuccess is still false.
			if (ll != null) {
				RequestDataList(true);
			} else {
				locClient.stop();
				locClient.start();
			}

			break;
		case R.id.main_search_btn:
			Intent intent = new Intent(instance, SearchUrlActivity.class);
			startActivityForResult(intent, FIND_SUCCESS);
			instance.overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			break;
		// Cancelling the store filter restores busiId to -1, clears both text fields, hides the
		// suggestions if shown and reloads the unfiltered list.
		case R.id.main_cancelS_btn:
			busiId = "-1";
			main_keyword_et.setText("");
			main_store_et.setText("");
			
			if (storeList.getVisibility() == View.VISIBLE) {
				storeList.setVisibility(View.GONE);
				storeList.startAnimation(hideAnimation);
			}
			
			main_cancelS_btn.setVisibility(View.GONE);
			RequestDataList(true);
			break;
		// Closing the first-visit overlay also resets the sliding menu's touch mode to 0.
		case R.id.main_close_iv:
			mSlidingMenu.setTouchModeAbove(0);
			main_toast_relative.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The searched point is kept in findLl. drawMarker marks it and centers on it at every
		// redraw, and the reload triggers that redraw.
		case FIND_SUCCESS:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				findLl = new LatLng(bundle.getDouble("lat"), bundle
						.getDouble("lng"));
				RequestDataList(true);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isCheck) {
		// tcc sets cType to 0, car to 2 and cdz to 1, and each re-filters the cached items
		// locally. changeMenuFont runs for both the button being checked and the one being
		// unchecked, but does nothing when isCheck is false.
		switch (cb.getId()) {
		case R.id.main_menu_tcc_rb:
			if (isCheck) {
				cType = 0;
				filterData();
			}
			changeMenuFont(main_menu_tcc_rb, isCheck);
			break;
		case R.id.main_menu_car_rb:
			if (isCheck) {
				cType = 2;
				filterData();
			}
			changeMenuFont(main_menu_car_rb, isCheck);
			break;
		case R.id.main_menu_cdz_rb:
			if (isCheck) {
				cType = 1;
				filterData();
			}
			changeMenuFont(main_menu_cdz_rb, isCheck);
			break;
		}
	}

	/**
	 * 切换地图/列表
	 */
	public void switchMapList() {
		// Toggles between the list panel with its menu bar and the map frame. The empty check runs
		// before the list is shown, so either the list or the no-data text appears. If neither
		// panel is visible, nothing changes.
		if (mainListLinear.getVisibility() == View.VISIBLE) {
			mainListLinear.setVisibility(View.GONE);
			main_menu_relative.setVisibility(View.GONE);
			main_map_fl.setVisibility(View.VISIBLE);
			main_change_btn.setText(re.getString(R.string.main_top_list_title));
		} else if (main_map_fl.getVisibility() == View.VISIBLE) {
			isNotDataToast();
			mainListLinear.setVisibility(View.VISIBLE);
			main_menu_relative.setVisibility(View.VISIBLE);
			main_map_fl.setVisibility(View.GONE);
			main_change_btn.setText(re.getString(R.string.main_top_map_title));
		}
	}

	// Inflates a new layout on each call and fills it from items[markerIndex], so markerIndex must
	// already be set. isShow becomes true at the end even when a JSON field could not be read.
	public void popMapDialog() {
		layout = inflater.inflate(R.layout.map_pop_detail, null);

		map_photo_iv = (AsyncImageView) layout.findViewById(R.id.map_photo_iv);
		map_name_tv = (TextView) layout.findViewById(R.id.map_name_tv);
		map_xh_tv = (TextView) layout.findViewById(R.id.map_xh_tv);
		map_time_tv = (TextView) layout.findViewById(R.id.map_time_tv);
		map_length_tv = (TextView) layout.findViewById(R.id.map_length_tv);
		map_price_tv = (TextView) layout.findViewById(R.id.map_price_tv);
		map_address_tv = (TextView) layout.findViewById(R.id.map_address_tv);

		try {
			markerJson = items.get(markerIndex);
			Log.e("wrh", "isJoinShare优惠标识：     "
					+ markerJson.getString("isJoinShare"));
			// isJoinShare "0" selects the huihui background; any other value selects map_pop_bg.
			if (markerJson.getString("isJoinShare").equals("0")) {
				layout.setBackgroundResource(R.drawable.huihui);
			}else {
				
				layout.setBackgroundResource(R.drawable.map_pop_bg);
			}

			// Without a cached bitmap the view loads the item's pic URL. Otherwise picBitmap is
			// shown directly.
			if (picBitmap == null) {
				map_photo_iv.imgType = 0;
				map_photo_iv.picId = R.drawable.default_marker;
				map_photo_iv.setUrl(markerJson.getString("pic"));
			} else {
				map_photo_iv.setImageBitmap(picBitmap);
			}

			// Types 0 and 1 hide the price and xh rows; every other type hides the time row. Each
			// popup is freshly inflated, so rows hidden for one marker do not stay hidden for the
			// next.
			if ((markerJson.getString("type").equals("0"))) {
				map_price_tv.setVisibility(View.GONE);
				map_xh_tv.setVisibility(View.GONE);
			} else if (markerJson.getString("type").equals("1")) {
				map_price_tv.setVisibility(View.GONE);
				map_xh_tv.setVisibility(View.GONE);
			} else {
				map_time_tv.setVisibility(View.GONE);
			}

			map_name_tv.setText(markerJson.getString("name"));
			map_time_tv.setText(re.getString(R.string.car_park_time_title)
					+ ": " + markerJson.getString("serviceTime"));
			map_xh_tv.setText(re.getString(R.string.main_item_xh_title)
					+ markerJson.getString("kmKeep") + "公里");

			// A literal "null" string and an empty string both show the no-address text.
			if (markerJson.getString("address").equals("null")
					|| markerJson.getString("address").length() == 0) {
				map_address_tv.setText(re
						.getString(R.string.car_detail_not_address_title));
			} else {
				map_address_tv.setText(markerJson.getString("address"));
			}

			// The distance is truncated to whole meters. 850 m shows as "850m", while 1234 m
			// becomes 1234/1000.0 = 1.234, formatted by Tools.df and followed by "km". Without
			// both points the error text is shown instead.
			if (ll != null && markerLl != null) {
				int distance = (int) DistanceUtil.getDistance(ll, markerLl);
				if (distance >= 1000) {
					map_length_tv.setText(Tools.df.format(((double) distance) / 1000.0) + "km");
				} else {
					map_length_tv.setText(distance + "m");
				}
			} else {
				map_length_tv.setText("地图计算错误");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		isShow = true;
	}

	/**
	 * 搜索店铺
	 */
	public void RequestStoreList() {
		// Runs only with a network and a known position. Otherwise it returns without a dialog or
		// a toast.
		if (Tools.isNetwork(this) && (ll != null)) {

			dialog = Tools.cereateProgressDialog(this,
					re.getString(R.string.main_request_title), 0);
			dialog.show();

			JSONObject sJson = new JSONObject();
			try {
				sJson.put("lng", ll.longitude);
				sJson.put("lat", ll.latitude);
				sJson.put("keyWord", main_store_et.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(sJson, "search/search.do"),
					new ResponseResultHandler<String>() {

						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null) {
								dialog.cancel();
							}

							try {
								JSONObject resultJson = new JSONObject(t);
								String resultCord = resultJson.getString("flag");
								// Flag "0" replaces storeListItems with the results and shows or
								// hides the suggestion list to match. Flag "100" is passed over
								// silently; any other flag shows the error toast.
								if (resultCord.equals("0")) {

									storeListItems.clear();
									JSONArray jsonArray = resultJson
											.getJSONArray("results");

									if (jsonArray != null
											&& jsonArray.length() > 0) {

										for (int j = 0; j < jsonArray.length(); j++) {
											storeListItems.add(jsonArray
													.getJSONObject(j));
										}

										// The show animation runs only on a change from GONE to
										// VISIBLE, so repeated searches do not replay it.
										if(storeList.getVisibility() == View.GONE){
											storeList
													.setVisibility(View.VISIBLE);
											storeList
													.startAnimation(showAnimation);
										}
										
									} else {
										if(storeList.getVisibility() == View.VISIBLE){
											storeList
													.setVisibility(View.GONE);
											storeList
													.startAnimation(hideAnimation);
										}
										
										
										Tools.showToast(
												instance,
												re.getString(R.string.search_null_title));
									}

									storeAdapter.notifyDataSetChanged();

								} else if (!resultCord.equals("100")) {
									Tools.showToast(
											MainActivity.this,
											re.getString(R.string.request_error_title));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(
									MainActivity.this,
									re.getString(R.string.request_error_title));
						}
					});
		}
	}

	/**
	 * 获取列表数据
	 * 
	 * @param isDialog
	 *            是否显示进度条
	 */
	public void RequestDataList(final boolean isDialog) {
		// Without a network nothing happens. Without a position it only restarts location;
		// onReceiveLocation then retries the load while isSuccess is false.
		if (Tools.isNetwork(MainActivity.this)) {

			if (ll == null) {
				locClient.stop();
				locClient.start();
			} else {
				// isDialog also decides whether the map zooms back to 17 after a successful load.
				if (isDialog) {
					dialog = Tools.cereateProgressDialog(MainActivity.this,
							re.getString(R.string.main_request_title), 0);
					dialog.show();
				}

				JSONObject sJson = new JSONObject();
				try {
					sJson.put("lng", ll.longitude);
					sJson.put("lat", ll.latitude);
					// busiId -1 is sent when no store is chosen. type is always -1, and filtering
					// by cType happens on the client in HandlerData and filterData.
					sJson.put("userId", busiId);
					sJson.put("keyword", main_keyword_et.getText().toString());
					sJson.put("type", -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				post.post(Tools.getURL(sJson, "search/list.do"),
						new ResponseResultHandler<String>() {

							public void onSuccess(String t) {
								super.onSuccess(t);
								if (dialog != null) {
									dialog.cancel();
								}

								try {
									JSONObject resultJson = new JSONObject(t);
									String resultCord = resultJson
											.getString("flag");
									if (resultCord.equals("0")) {

										// sellerMobile must be set before HandlerData runs,
										// because drawMarker reads it to choose icons.
										sellerMobile = resultJson
												.getString("sellerMobile");
										HandlerData(resultJson
												.getJSONArray("results"));

										if (isDialog
												&& mainMap.getMapStatus().zoom != 17) {
											animateMap(ll, 17f);
										}

										// isSuccess stays true after the first successful load, so
										// later radio changes filter locally instead of sending a
										// request.
										isSuccess = true;
									} else if (!resultCord.equals("100")) {
										Tools.showToast(
												MainActivity.this,
												re.getString(R.string.request_error_title));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							public void onFailure(Throwable t, String strMsg) {
								super.onFailure(t, strMsg);
								if (dialog != null) {
									dialog.cancel();
								}

								Tools.showToast(
										MainActivity.this,
										re.getString(R.string.request_error_title));
							}
						});
			}
		}
	}

	// Runs after filterData. If no load has succeeded yet, a checked button triggers a full
	// request. Otherwise, when the map frame is hidden, the no-data check runs again for the new
	// subset.
	public void changeMenuFont(RadioButton rb, boolean isCheck) {

		if (!isSuccess && isCheck) {
			RequestDataList(true);
		} else if (isCheck && main_map_fl.getVisibility() == View.GONE) {
			isNotDataToast();
		}
	}

	/**
	 * 根据cType进行筛选
	 */
	public void filterData() {
		// When items is empty, listItems is left as it was. A JSONException on any item ends the
		// loop at that point, and the adapter is still notified.
		if (items != null && items.size() > 0) {
			listItems.clear();

			try {
				for (int i = 0; i < items.size(); i++) {
					json = items.get(i);
					if (json.getInt("type") == cType) {
						listItems.add(json);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter.notifyDataSetChanged();
		}
	}

	// Shows the no-data text in place of the list when listItems is empty, and the list otherwise.
	public void isNotDataToast() {
		if (listItems.size() == 0) {
			main_toast_tv.setVisibility(View.VISIBLE);
			mainList.setVisibility(View.GONE);
		} else {
			main_toast_tv.setVisibility(View.GONE);
			mainList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 跳转详细页
	 */
	public void toDetail(JSONObject json) {
		// Type "2" opens CarDetailActivity and also reloads the list; every other type opens
		// ParkDetailActivity. The item travels as a JSON string extra named json. A null argument
		// does nothing.
		if (json != null) {
			try {
				Intent intent = new Intent(MainActivity.this,
						ParkDetailActivity.class);
				if (json.getString("type").equals("2")) {
					intent = new Intent(MainActivity.this,
							CarDetailActivity.class);
					RequestDataList(true);
				}
				intent.putExtra("json", json.toString());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Builds items from the response and listItems from the current cType in a single pass. An
	// entry whose object or int type cannot be read is left out of both, and the rest keep
	// response order, which marker indexes follow.
	public void HandlerData(JSONArray jsonArray) {
		items.clear();
		listItems.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				json = jsonArray.getJSONObject(i);
				if (json.getInt("type") == cType) {
					listItems.add(json);
				}
				items.add(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The no-data check runs only while the list side is showing, meaning either the list or
		// its no-data text is visible.
		if (mainList.getVisibility() == View.VISIBLE
				|| main_toast_tv.getVisibility() == View.VISIBLE) {
			isNotDataToast();
		}

		adapter.notifyDataSetChanged();
		drawMarker();
	}

	// clear removes every overlay, so mMarkerList is reset with it. The my-location layer is
	// redrawn first when a fix exists.
	public void drawMarker() {
		mainMap.clear();
		mMarkerList.clear();
		if (ll != null) {
			drawMyLocation();
		}
		// 增加所寻找到的点的标识
		if (findLl != null) {
			soPolygon = new MarkerOptions();
			soPolygon.icon(findBd);
			soPolygon.position(findLl).zIndex(10).draggable(false);
			sMarker = (Marker) mainMap.addOverlay(soPolygon);
			sMarker.setDraggable(false);
			// Whenever findLl is set, each redraw recenters the map on it at the current zoom.
			animateMap(findLl, mainMap.getMapStatus().zoom);
		}
		// 增加所有点标识(标记下标与 items 一致，无法标出的点占 null)
		for (int i = 0; i < items.size(); i++) {
			mMarkerList.add(null);
			try {
				soPolygon = new MarkerOptions();
				soPolygon.animateType(MarkerOptions.MarkerAnimateType.drop);

				drawJson = items.get(i);
				Log.e("wrh", "drawJson优惠标识：     "
						+ drawJson.getString("isJoinShare"));
				if (drawJson.getString("type").equals("0")) {
					// 类型0的标记图标，非当前商家时使用 _un 图标
					if (!sellerMobile.equals("")
							&& !sellerMobile.equals(drawJson
									.getString("sellerMobile"))) {
						soPolygon.icon(tccBd_un);
					} else {
						soPolygon.icon(tccBd);
					}
				} else if (drawJson.getString("type").equals("1")) {
					// 类型1的标记图标，非当前商家时使用 _un 图标
					if (!sellerMobile.equals("")
							&& !sellerMobile.equals(drawJson
									.getString("sellerMobile"))) {
						soPolygon.icon(cdzBd_un);
					} else {
						soPolygon.icon(cdzBd);
					}
				} else {
					// 其余类型使用车位图标
					soPolygon.icon(carBd);
				}
				// lat and lng are read as strings and parsed. A non-numeric value throws
				// NumberFormatException and leaves the null slot for this index.
				sLatLng = new LatLng(Double.parseDouble(drawJson
						.getString("lat")), Double.parseDouble(drawJson
						.getString("lng")));
				soPolygon.position(sLatLng).zIndex(10).draggable(false);
				sMarker = (Marker) mainMap.addOverlay(soPolygon);
				sMarker.setDraggable(false);

				mMarkerList.set(i, sMarker);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void drawMyLocation() {
		// Requires ll to be non-null. The accuracy is fixed at 50 rather than taken from the fix.
		locData = new MyLocationData.Builder().accuracy(50)
				.latitude(ll.latitude).longitude(ll.longitude).build();
		mainMap.setMyLocationData(locData);
	}

	/**
	 * 将地图中心移动到指定位置，同时为地图设定新的Zoom级别
	 * 
	 * @param markerLatlng
	 *            要定位的点的经纬度
	 * @param x
	 *            缩放比例
	 * 
	 */
	private void animateMap(LatLng markerLatlng, float x) {
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(markerLatlng,
				x);
		mainMap.animateMapStatus(u);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A zero latitude is treated like no fix and ignored, so the client keeps running until a
		// usable fix arrives.
		if (location == null || location.getLatitude() == 0) {
			return;
		}
		city = location.getCity();
		ll = new LatLng(location.getLatitude(), location.getLongitude());
		drawMyLocation();
		animateMap(ll, mainMap.getMapStatus().zoom);

		// The first usable fix triggers the initial load if no load has succeeded yet.
		if (!isSuccess) {
			RequestDataList(true);
		}

		// Stopping after one fix makes location one-shot. The locate and refresh buttons and
		// RequestDataList restart it when needed.
		locClient.stop();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null result or address falls back to the GPS error text. REFRESH is posted in both
		// cases so mHandler can update the popup.
		if (result != null && result.getAddress() != null) {
			address = result.getAddress();
		} else {
			address = re.getString(R.string.position_gps_error_title);
		}

		mHandler.sendEmptyMessage(REFRESH);
	}

	// With isDialog false the first network check is skipped and isNetwork2 alone decides. That
	// silent path, used by the REQUEST message, never cancels the account on failure.
	public void RequestLogin(final boolean isDialog) {
		if ((isDialog && Tools.isNetwork(instance)) || !isDialog) {
			if (Tools.isNetwork2(instance)) {
				if (isDialog) {
					dialog = Tools
							.cereateProgressDialog(
									this,
									re.getString(R.string.login_request_title),
									1);
					dialog.show();
				}

				JSONObject loginJson = new JSONObject();
				try {
					// Credentials come from the shared application context, and systemCode is
					// always sent as "4".
					loginJson.put("mobile", JalvaRelApplication.gAppContext.username);
					loginJson.put("pwd", JalvaRelApplication.gAppContext.password);
					loginJson.put("currentMobile",
							Tools.getSimNumber(instance));
					loginJson.put("systemCode", "4");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				post.post(Tools.getURL(loginJson, "user/login.do"),
						new ResponseResultHandler<String>() {

							public void onSuccess(String t) {
								super.onSuccess(t);
								if (dialog != null) {
									dialog.cancel();
								}
								try {
									JSONObject resultJson = new JSONObject(t);
									if (resultJson.getString("flag").equals("0")) {

										// On flag "0", the token, its time, balance, image URL and
										// status are stored both in the shared context and in the
										// user_info row, with strings escaped by sqlEscapeString.
										// The menu fragment then redraws the user info.
										JalvaRelApplication.gAppContext.isLogin = true;
										JalvaRelApplication.gAppContext.token = resultJson
												.getString("token");
										JalvaRelApplication.gAppContext.tokenTime = Tools.sdf
												.format(new Date());
										JalvaRelApplication.gAppContext.balance = resultJson
												.getString("freeCount");
										JalvaRelApplication.gAppContext.imgUrl = resultJson
												.getString("imgUrl");
										JalvaRelApplication.gAppContext.status = resultJson
												.getInt("type");

										JalvaRelApplication.gAppContext
												.getmDBHelper()
												.execSql(
														"update user_info set token="
																+ DatabaseUtils.sqlEscapeString(resultJson.getString("token"))
																+ ",balance="
																+ DatabaseUtils.sqlEscapeString(resultJson.getString("freeCount"))
																+ ",tokenTime="
																+ DatabaseUtils.sqlEscapeString(String.valueOf(JalvaRelApplication.gAppContext.tokenTime))
																+ ",status="
																+ JalvaRelApplication.gAppContext.status
																+ " where username="
																+ DatabaseUtils.sqlEscapeString(String.valueOf(JalvaRelApplication.gAppContext.username)));

										MainActivity.instance.mFrag
												.SetUserInfo();

									} else if (isDialog) {
										CancelAccount(true);
										Tools.showToast(
												MainActivity.this,
												re.getString(R.string.login_failure_title));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							public void onFailure(Throwable t, String strMsg) {
								super.onFailure(t, strMsg);
								if (dialog != null) {
									dialog.cancel();
								}
								if (isDialog) {
									CancelAccount(true);
									Tools.showToast(
											MainActivity.this,
											re.getString(R.string.login_failure_title));
								}
							}
						});
			}
		}
	}
	
	// Posts MSG_SET_ALIAS with the current username, so mHandler sets the push alias.
	public void setTagAlias(){
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, JalvaRelApplication.gAppContext.username));
	}

	// Ignores null or empty text. Type "0" forces logout only when its message differs from the
	// stored token; type "2" vibrates, rings and marks a new message in the menu. Any other type
	// forces logout unconditionally, clearing isLogin and sending the FORCE_OFFLINE broadcast with
	// the type.
	public void handlerPush(String jsonStr) {
		
		if (jsonStr != null && jsonStr.length() != 0) {
			try {
				JSONObject pushJson = new JSONObject(jsonStr);
				if (pushJson.getString("type").equals("0")) {
					if (!pushJson.getString("message").equals(
							JalvaRelApplication.gAppContext.token)) {
						//强制下线
						JalvaRelApplication.gAppContext.isLogin = false;
						Intent intent =new Intent("com.example.liabarcarandroid.broadcastpractice.FORCE_OFFLINE");
						intent.putExtra("type",pushJson.getString("type"));
						sendBroadcast(intent);
					}
				} else if (pushJson.getString("type").equals("2")) {
					Tools.Vibrate(instance);

					Tools.SoundRing();

					mFrag.changeMsgStatus(0);
				} else {
					JalvaRelApplication.gAppContext.isLogin = false;
					 Intent intent =new Intent("com.example.liabarcarandroid.broadcastpractice.FORCE_OFFLINE");
					 intent.putExtra("type",pushJson.getString("type"));
					 sendBroadcast(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Logs out locally: exits the context, calls Tools.disBlueConnection, sets isLogin '1' in
	// user_info and clears the menu info. It then queues an empty push alias and stops push.
	// isSetExit also opens LoginActivity.
	public void CancelAccount(boolean isSetExit) {
		JalvaRelApplication.gAppContext.exit();
		Tools.disBlueConnection();
		JalvaRelApplication.gAppContext.getmDBHelper().execSql(
				"update user_info set isLogin='1'");
		mFrag.ClearUserInfo();
		mFrag.changeMsgStatus(1);
		
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, ""));
		JPushInterface.stopPush(getApplicationContext());
		
		if (isSetExit) {
			Intent intent = new Intent(instance, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
	}
	
	// Returns true if any experience row still has menu_first '0', then sets every row to '1', so
	// later calls return false. A non-null cursor is closed in both cases.
	public boolean FirstVisit(){
		boolean isFirst = false;
		Cursor cursor =JalvaRelApplication.gAppContext
				.getmDBHelper()
				.querySql(
						"select * from experience where menu_first ='0'");
		
		if (cursor != null && cursor.getCount() > 0) {
			isFirst = true;
			JalvaRelApplication.gAppContext.getmDBHelper().execSql(
					"update experience set menu_first ='1'");
		}
		if (cursor != null) {
			cursor.close();
		}
		
		
		return isFirst;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back sends the user to the home screen instead of finishing this activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		mainMapView.onPause();
		super.onPause();
		locClient.stop();
	}
	
	@Override
	public void onResume() {
		mainMapView.onResume();
		super.onResume();

		// The update check runs on every resume while isUpdate is true.
		if (isUpdate) {
			updateManager.checkUpdate();
		}

		// When logged in and Tools.comparisonDate returns true for now and tokenTime, a silent
		// re-login is queued as REQUEST.
		if (JalvaRelApplication.gAppContext.isLogin
				&& Tools.comparisonDate(new Date(),
						JalvaRelApplication.gAppContext.tokenTime)) {
			mHandler.sendEmptyMessage(REQUEST);
		}
	}

	@Override
	protected void onDestroy() {
		// SDK objects are released before super.onDestroy. The descriptors are recycled, the lists
		// cleared and the static instance reset afterwards. Finally an empty alias is queued on
		// mHandler and push is stopped.
		locClient.stop();
		mSearch.destroy();
		mainMapView.onDestroy();
		super.onDestroy();

		tccBd.recycle();
		tccBd_un.recycle();
		cdzBd.recycle();
		cdzBd_un.recycle();
		findBd.recycle();
		carBd.recycle();
		carBd_un.recycle();

		listItems.clear();
		items.clear();
		mMarkerList.clear();
		storeListItems.clear();
		
		showAnimation = null;

		hideAnimation = null;
		
		instance = null;
		
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, ""));
		JPushInterface.stopPush(getApplicationContext());
	}
}

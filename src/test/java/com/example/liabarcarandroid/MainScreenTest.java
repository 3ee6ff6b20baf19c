package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.jalvarel.mypurse.MypurseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The main screen (map, list, searches, markers), its side menu, and the About and Feedback screens. */
public class MainScreenTest extends AppTestBase {

	private static BaiduMap map(MainActivity main) {
		return ((MapView) main.findViewById(R.id.mainMapView)).getMap();
	}

	private static List<Marker> markers(MainActivity main) {
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : map(main).getOverlays()) {
			if (o instanceof Marker) {
				list.add((Marker) o);
			}
		}
		return list;
	}

	private static Marker markerAt(MainActivity main, double lat, double lng) {
		for (Marker m : markers(main)) {
			if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) {
				return m;
			}
		}
		throw new AssertionError("no marker at " + lat + "," + lng);
	}

	/** The names the list rows show. */
	private static List<String> rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.mainList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.list_item_name_tv));
		}
		return names;
	}

	private static void search(MainActivity main, int id, String text) {
		type(main, id, text);
		((EditText) main.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	@Test
	public void start_locatesDrawsEveryPointAndShowsTheTipOnce() {
		MainActivity main = startMain();
		assertEquals(30.2741, map(main).getMyLocationData().latitude, 1e-6);
		assertEquals(7, markers(main).size());
		View tip = main.findViewById(R.id.main_toast_relative);
		assertEquals(View.VISIBLE, tip.getVisibility());
		main.findViewById(R.id.main_close_iv).performClick();
		assertEquals(View.GONE, tip.getVisibility());

		MainActivity again = startMain();
		assertEquals(View.GONE, again.findViewById(R.id.main_toast_relative).getVisibility());
	}

	@Test
	public void list_filtersByTypeSearchesByKeywordAndShowsEmptyText() {
		MainActivity main = startMain();
		TextView change = (TextView) main.findViewById(R.id.main_change_btn);
		change.performClick();
		assertEquals(main.getString(R.string.main_top_map_title), change.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.main_map_fl).getVisibility());
		assertEquals("[知豆D2 浙A·D9012, 北汽EU260 浙A·D5678, 比亚迪e5 浙A·D1234]", rows(main).toString());

		main.findViewById(R.id.main_menu_tcc_rb).performClick();
		assertEquals("[黄龙停车场, 武林广场停车场, 湖滨停车场]", rows(main).toString());
		main.findViewById(R.id.main_menu_cdz_rb).performClick();
		assertEquals("[湖滨充电站]", rows(main).toString());
		main.findViewById(R.id.main_menu_car_rb).performClick();

		search(main, R.id.main_keyword_et, "比亚迪");
		assertEquals("[比亚迪e5 浙A·D1234]", rows(main).toString());
		assertEquals(1, markers(main).size());
		assertEquals(View.GONE, main.findViewById(R.id.main_toast_tv).getVisibility());

		search(main, R.id.main_keyword_et, "火星");
		assertEquals(0, markers(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_toast_tv).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.mainList).getVisibility());

		change.performClick();
		assertEquals(main.getString(R.string.main_top_list_title), change.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_map_fl).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.mainListLinear).getVisibility());
	}

	@Test
	public void storeSearch_choosingAStoreFiltersThePointsAndCancelClears() {
		MainActivity main = startMain();
		search(main, R.id.main_store_et, "");
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		search(main, R.id.main_store_et, "火星");
		assertEquals(main.getString(R.string.search_null_title), ShadowToast.getTextOfLatestToast());

		search(main, R.id.main_store_et, "武林");
		ListView stores = (ListView) main.findViewById(R.id.storeList);
		assertEquals(View.VISIBLE, stores.getVisibility());
		assertEquals(1, stores.getAdapter().getCount());
		stores.performItemClick(stores.getAdapter().getView(0, null, stores), 0, 0);
		settle();
		assertEquals("猎吧武林店", ((EditText) main.findViewById(R.id.main_store_et)).getText().toString());
		assertEquals(View.GONE, stores.getVisibility());
		assertEquals(2, markers(main).size());
		markerAt(main, 30.2748, 120.1623);
		markerAt(main, 30.2750, 120.1625);

		View cancel = main.findViewById(R.id.main_cancelS_btn);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		settle();
		assertEquals(View.GONE, cancel.getVisibility());
		assertEquals("", ((EditText) main.findViewById(R.id.main_store_et)).getText().toString());
		assertEquals(7, markers(main).size());
	}

	@Test
	public void addressSearch_movesTheMapToThePlaceAndReloads() {
		MainActivity main = startMain();
		main.findViewById(R.id.main_search_btn).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SearchUrlActivity search = Robolectric.buildActivity(SearchUrlActivity.class, request.intent).setup().get();
		search.findViewById(R.id.url_search_btn).performClick();
		assertEquals(search.getString(R.string.search_url_input_hint_title), ShadowToast.getTextOfLatestToast());
		type(search, R.id.url_et, "火星基地");
		search.findViewById(R.id.url_search_btn).performClick();
		settle();
		assertEquals(search.getString(R.string.search_null_title), ShadowToast.getTextOfLatestToast());

		type(search, R.id.url_et, "武林广场");
		search.findViewById(R.id.url_search_btn).performClick();
		settle();
		ListView places = (ListView) search.findViewById(R.id.urlList);
		assertEquals("浙江省杭州市拱墅区体育场路武林广场", places.getAdapter().getItem(0));
		places.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		assertEquals(30.2744, result.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(120.17, result.getDoubleExtra("lng", 0), 1e-6);

		shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), result);
		settle();
		assertEquals(30.2744, map(main).getMapStatus().target.latitude, 1e-6);
		assertEquals(120.17, map(main).getMapStatus().target.longitude, 1e-6);
		assertEquals(8, markers(main).size());
		markerAt(main, 30.2744, 120.17);
	}

	@Test
	public void tapMarker_showsThePopupAndOpensTheDetailScreen() throws Exception {
		MainActivity main = startMain();
		BaiduMap map = map(main);
		map.tapMarker(markerAt(main, 30.2596, 120.1636));
		settle();
		View pop = map.getInfoWindow().getView();
		assertEquals("比亚迪e5 浙A·D1234", text(pop, R.id.map_name_tv));
		assertEquals("续航:260公里", text(pop, R.id.map_xh_tv));
		assertEquals("1.81km", text(pop, R.id.map_length_tv));
		assertEquals("浙江省杭州市上城区湖滨路18号", text(pop, R.id.map_address_tv));
		map.clickInfoWindow();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CarDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("301", new JSONObject(detail.getStringExtra("json")).getString("id"));
		settle();

		map.tapMarker(markerAt(main, 30.2705, 120.1545));
		settle();
		pop = map.getInfoWindow().getView();
		assertEquals("黄龙停车场", text(pop, R.id.map_name_tv));
		assertEquals("营业时间: 00:00-24:00", text(pop, R.id.map_time_tv));
		assertEquals("404m", text(pop, R.id.map_length_tv));
		map.clickInfoWindow();
		assertEquals(ParkDetailActivity.class.getName(), nextStarted(main));

		map.tapMap(main.ll);
		assertEquals(null, map.getInfoWindow());

		// a point without a usable position gets no marker; the others still show their own popup
		JSONArray points = call("search/list.do", "{\"lat\":30.2741,\"lng\":120.1551,\"userId\":\"-1\",\"keyword\":\"\",\"type\":-1}").getJSONArray("results");
		points.getJSONObject(0).put("lat", "");
		main.HandlerData(points);
		assertEquals(6, markers(main).size());
		map.tapMarker(markerAt(main, 30.2596, 120.1636));
		settle();
		assertEquals("比亚迪e5 浙A·D1234", text(map.getInfoWindow().getView(), R.id.map_name_tv));
	}

	@Test
	public void sideMenu_showsTheUserAndOpensEachScreen() {
		MainActivity main = startMain();
		main.findViewById(R.id.main_close_iv).performClick();
		View menu = main.getSlidingMenu(); // a swipe from the left edge over the map opens the menu
		float y = menu.getHeight() / 2f;
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
			menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], y, 0));
		}
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.getSlidingMenu().showContent();
		main.findViewById(R.id.main_menu_btn).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		GridView grid = (GridView) main.findViewById(R.id.leftMenuGv);
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		grid.performItemClick(null, 0, 0);
		assertEquals(LoginActivity.class.getName(), nextStarted(main));
		main.findViewById(R.id.left_fb_tv).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(main));
		main.findViewById(R.id.left_about_tv).performClick();
		assertEquals(AboutActivity.class.getName(), nextStarted(main));

		login(MOBILE, PASSWORD);
		assertEquals("小猎", text(main, R.id.left_name_tv));
		assertEquals("余额:100.0元", text(main, R.id.left_blance_tv));
		assertEquals("押金 : 500.0元", text(main, R.id.left_blance_tv2));
		assertEquals(View.GONE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		Class<?>[] screens = { MypurseActivity.class, CarControlActivity.class, MsgListActivity.class,
				OrderListActivity.class, FinanceListActivity.class, AuthenListActivity.class, InviteActivity.class,
				CouponeActivity.class };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
			assertEquals(screens[i].getName(), nextStarted(main));
		}
		main.findViewById(R.id.left_top_relative).performClick();
		assertEquals(PersonalActivity.class.getName(), nextStarted(main));
		main.findViewById(R.id.left_set_tv).performClick();
		assertEquals(SetActivity.class.getName(), nextStarted(main));
		main.findViewById(R.id.left_fb_tv).performClick();
		assertEquals(FeedbackActivity.class.getName(), nextStarted(main));
	}

	@Test
	public void about_checksTheVersionOffersTheUpdateAndOpensThePages() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("猎吧出行 1.0", text(about, R.id.about_name_tv));
		about.findViewById(R.id.about_version_btn).performClick();
		settle();
		assertEquals(about.getString(R.string.about_not_update_title), ShadowToast.getTextOfLatestToast());

		server.setVersion(2, "files/liabar-2.apk", "liabar-2.apk");
		about.findViewById(R.id.about_version_btn).performClick();
		settle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.getString(R.string.sys_update_ts), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final android.app.Application app = RuntimeEnvironment.getApplication();
		settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("liabar-2.apk"));

		int[][] pages = { { R.id.about_platform_btn, R.string.about_platform_title },
				{ R.id.about_agreement_btn, R.string.about_agreement_title } };
		String[] says = { "猎吧出行是杭州的新能源汽车分时租赁平台", "猎吧出行用户租车协议" };
		for (int i = 0; i < pages.length; i++) {
			about.findViewById(pages[i][0]).performClick();
			PlatformActivity page = Robolectric.buildActivity(PlatformActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
			assertEquals(about.getString(pages[i][1]), text(page, R.id.platform_top_tv));
			assertTrue(read(shadowOf((WebView) page.findViewById(R.id.about_webView)).getLastLoadedUrl()).contains(says[i]));
		}
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void start_offersTheUpdateTheServerRaised() {
		server.setVersion(3, "files/liabar-3.apk", "liabar-3.apk");
		MainActivity main = startMain();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sys_update_ts), shadowOf(notice).getMessage().toString());
	}

	@Test
	public void feedback_isSentAndTooShortIsRefused() throws Exception {
		startMain();
		login(MOBILE, PASSWORD);
		FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(fb, R.id.fb_content_et, " 太短了 ");
		fb.findViewById(R.id.fb_submit_btn).performClick();
		settle();
		assertEquals(fb.getString(R.string.fb_input_null_toast_title), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.feedbacks().size());

		type(fb, R.id.fb_content_et, "希望湖滨多放几辆车");
		fb.findViewById(R.id.fb_submit_btn).performClick();
		settle();
		assertEquals(fb.getString(R.string.fb_save_success_title), ShadowToast.getTextOfLatestToast());
		assertTrue(fb.isFinishing());
		assertEquals("希望湖滨多放几辆车", server.feedbacks().get(0).getString("content"));
		assertEquals(MOBILE, server.feedbacks().get(0).getString("mobile"));
	}
}

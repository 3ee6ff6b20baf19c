// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.geocode), which cannot be had here:
// receives GeoCoder's answers (on the main thread).
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}

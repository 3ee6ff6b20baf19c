// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.geocode), which cannot be had here.
// Answers from PlaceTable, on the main thread: reverseGeoCode gives the nearest place's address,
// geocode the first place whose name contains the address text (the city is not used: the table
// holds one city). After destroy() nothing more is delivered.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null) {
			return false;
		}
		PlaceTable.Place place = PlaceTable.nearest(option.location);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location,
				place != null ? place.address : null);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public boolean geocode(GeoCodeOption option) {
		if (option == null) {
			return false;
		}
		PlaceTable.Place place = PlaceTable.find(option.address);
		final GeoCodeResult result = place != null
				? new GeoCodeResult(place.location, place.address)
				: new GeoCodeResult(null, null);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}

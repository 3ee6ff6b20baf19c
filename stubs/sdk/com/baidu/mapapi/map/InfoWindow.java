// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// the pop-up shown over a point of the map; it keeps its image (and so the View it was made
// from) and its click listener, called by BaiduMap.clickInfoWindow().
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	private final BitmapDescriptor bitmapDescriptor;
	private final LatLng position;
	private final int yOffset;
	final OnInfoWindowClickListener listener;

	public InfoWindow(BitmapDescriptor bd, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		this.bitmapDescriptor = bd;
		this.position = position;
		this.yOffset = yOffset;
		this.listener = listener;
	}

	/** The View the window's image was made from (BitmapDescriptorFactory.fromView), or null. */
	public View getView() {
		return bitmapDescriptor != null ? bitmapDescriptor.getView() : null;
	}

	public LatLng getPosition() {
		return position;
	}
}

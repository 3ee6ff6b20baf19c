// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// a marker kept by BaiduMap (the same object is returned by addOverlay and given to tapMarker).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private final LatLng position;
	private final BitmapDescriptor icon;
	private final int zIndex;
	private boolean draggable;

	Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		zIndex = options.zIndex;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}
}

// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// the map's zoom level and centre (target; null until the app moves the map).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	public final float zoom;
	public final LatLng target;

	MapStatus(float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}
}

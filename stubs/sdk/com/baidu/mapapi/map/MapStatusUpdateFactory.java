// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// makes MapStatusUpdates.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(Float.valueOf(zoom), null);
	}

	public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
		return new MapStatusUpdate(Float.valueOf(zoom), target);
	}
}

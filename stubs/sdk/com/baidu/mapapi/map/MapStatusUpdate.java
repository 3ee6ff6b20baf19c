// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// a change of the map status (a new zoom and/or a new centre).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	private final Float zoom;
	private final LatLng target;

	MapStatusUpdate(Float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(zoom != null ? zoom.floatValue() : status.zoom,
				target != null ? target : status.target);
	}
}

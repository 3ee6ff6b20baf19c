// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// the description of a Polyline (builder); the points are copied when it is added to the map.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public final class PolylineOptions extends OverlayOptions {

	private int width = 5;
	private int color = 0xFF000000;
	private List<LatLng> points;

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		if (points == null || points.size() < 2 || points.contains(null)) {
			throw new IllegalArgumentException("points count can not less than 2 or contains null");
		}
		this.points = points;
		return this;
	}

	@Override
	Overlay newOverlay() {
		if (points == null) {
			throw new IllegalStateException("when you add polyline, you must set the points");
		}
		return new Polyline(new ArrayList<LatLng>(points), width, color);
	}
}

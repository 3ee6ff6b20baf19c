// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// something drawn on the map (Marker, Polyline).
package com.baidu.mapapi.map;

public abstract class Overlay {

	BaiduMap map;

	/** Takes this overlay off the map it is on. */
	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}
}

// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// a point of interest tapped on the map (only a parameter type of OnMapClickListener).
package com.baidu.mapapi.map;

public final class MapPoi {

	MapPoi() {
	}
}

// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// how the map shows the user's own location.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection,
			BitmapDescriptor customMarker) {
		this.locationMode = mode != null ? mode : LocationMode.NORMAL;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}

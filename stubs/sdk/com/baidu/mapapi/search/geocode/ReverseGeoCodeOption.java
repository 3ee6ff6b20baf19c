// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.geocode), which cannot be had here:
// a point-to-address question (builder).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {

	LatLng location;

	public ReverseGeoCodeOption location(LatLng location) {
		this.location = location;
		return this;
	}
}

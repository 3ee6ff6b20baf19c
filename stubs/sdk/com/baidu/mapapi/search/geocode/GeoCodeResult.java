// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.geocode), which cannot be had here:
// the place found for a name (error RESULT_NOT_FOUND and null location/address when none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	private final LatLng location;
	private final String address;

	GeoCodeResult(LatLng location, String address) {
		this.location = location;
		this.address = address;
		if (location == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		}
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}
}

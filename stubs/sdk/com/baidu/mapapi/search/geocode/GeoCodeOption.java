// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.geocode), which cannot be had here:
// a name-to-point question (builder).
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

	String city;
	String address;

	public GeoCodeOption city(String city) {
		this.city = city;
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}

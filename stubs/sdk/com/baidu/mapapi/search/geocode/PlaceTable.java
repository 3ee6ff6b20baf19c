// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.geocode), which cannot be had here:
// the small table of named places (Hangzhou, BD-09 coordinates) that GeoCoder answers from.
// Not part of the real SDK.
package com.baidu.mapapi.search.geocode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public final class PlaceTable {

	public static final class Place {
		public final String name;
		public final String address;
		public final LatLng location;

		Place(String name, String address, double lat, double lng) {
			this.name = name;
			this.address = address;
			this.location = new LatLng(lat, lng);
		}
	}

	public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
			new Place("武林广场", "浙江省杭州市拱墅区体育场路武林广场", 30.274400, 120.170000),
			new Place("西湖文化广场", "浙江省杭州市拱墅区中山北路西湖文化广场", 30.281000, 120.172000),
			new Place("黄龙体育中心", "浙江省杭州市西湖区黄龙路1号黄龙体育中心", 30.273500, 120.136000),
			new Place("断桥残雪", "浙江省杭州市西湖区北山街断桥残雪", 30.264000, 120.158000),
			new Place("湖滨银泰", "浙江省杭州市上城区延安路258号湖滨银泰", 30.262000, 120.170000),
			new Place("浙江大学玉泉校区", "浙江省杭州市西湖区浙大路38号浙江大学玉泉校区", 30.269000, 120.130000),
			new Place("杭州火车站", "浙江省杭州市上城区环城东路1号杭州火车站", 30.250000, 120.189000),
			new Place("杭州东站", "浙江省杭州市上城区天城路1号杭州东站", 30.297000, 120.219000),
			new Place("湖滨路18号", "浙江省杭州市上城区湖滨路18号", 30.259500, 120.163500),
			new Place("湖滨路22号", "浙江省杭州市上城区湖滨路22号", 30.260000, 120.165000),
			new Place("黄龙路5号", "浙江省杭州市西湖区黄龙路5号", 30.270500, 120.154500),
			new Place("武林广场地下", "浙江省杭州市拱墅区武林广场地下", 30.275000, 120.162500)));

	private PlaceTable() {
	}

	/** The place nearest to a point, or null for no point. */
	public static Place nearest(LatLng point) {
		if (point == null) {
			return null;
		}
		Place best = null;
		double bestDistance = 0;
		for (Place p : PLACES) {
			double d = DistanceUtil.getDistance(point, p.location);
			if (best == null || d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** The first place whose name contains the text, or null (also for empty text). */
	public static Place find(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String t = text.trim();
		for (Place p : PLACES) {
			if (p.name.contains(t)) {
				return p;
			}
		}
		return null;
	}
}

// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// makes BitmapDescriptors; needs no Context (the app calls it in field initializers).
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(0, view);
	}
}

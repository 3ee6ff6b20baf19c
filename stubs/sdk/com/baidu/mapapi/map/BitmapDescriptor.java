// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// a marker or info-window image; it keeps the drawable id (fromResource) or the View (fromView).
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptor {

	private final int resourceId;
	private View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}

	/** The drawable id given to fromResource, 0 for fromView. */
	public int getResourceId() {
		return resourceId;
	}

	/** The View given to fromView (null for fromResource, and after recycle). */
	public View getView() {
		return view;
	}

	public void recycle() {
		view = null;
	}
}

// Stand-in for the Baidu Map SDK (com.baidu.mapapi), which cannot be had here:
// the SDK start-up call; the stand-ins need no initialisation, so it does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}

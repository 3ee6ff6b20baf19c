// Stand-in for the Baidu Location SDK (com.baidu.location), which cannot be had here:
// the listener the app's screens implement to receive a location fix.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}

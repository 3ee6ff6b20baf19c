// Stand-in for the Baidu Location SDK (com.baidu.location), which cannot be had here.
// start() and requestLocation() report the fix given by the system property "liabar.location"
// ("latitude,longitude,city", read at each report) to the registered listeners, posted on the
// main thread; no property (or an unreadable one), no fix. stop() ends the reports.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private boolean started = false;
	private boolean pending = false;

	private final Runnable report = new Runnable() {
		public void run() {
			pending = false;
			if (!started) {
				return;
			}
			BDLocation location = readFix();
			if (location == null) {
				return;
			}
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		post();
	}

	public void stop() {
		started = false;
	}

	/** @return 0 when a fix is on its way, 1 when the client is not started */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		post();
		return 0;
	}

	/** One report at a time: a start() followed by requestLocation() gives one fix. */
	private void post() {
		if (!pending) {
			pending = true;
			handler.post(report);
		}
	}

	private static BDLocation readFix() {
		String value = System.getProperty("liabar.location");
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] parts = value.split(",", 3);
		if (parts.length < 2) {
			return null;
		}
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			String city = parts.length > 2 ? parts[2].trim() : null;
			return new BDLocation(lat, lng, city);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

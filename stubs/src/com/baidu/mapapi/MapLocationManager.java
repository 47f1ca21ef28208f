package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK location service: no device positioning. While its BMapManager
 * is started, each registered listener gets one position on the main looper, taken from the system
 * properties "mbm.lat" and "mbm.lon" (default 39.904200, 116.407400); registering again or
 * starting again gives another.
 */
public class MapLocationManager {

	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean started;
	private boolean pending;

	public void requestLocationUpdates(LocationListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		deliverLater();
	}

	public void removeUpdates(LocationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	void setStarted(boolean started) {
		this.started = started;
		deliverLater();
	}

	void clear() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	private void deliverLater() {
		synchronized (listeners) {
			if (!started || pending || listeners.isEmpty()) {
				return;
			}
			pending = true;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<LocationListener> copy;
				synchronized (listeners) {
					pending = false;
					if (!started) {
						return;
					}
					copy = new ArrayList<LocationListener>(listeners);
				}
				for (LocationListener l : copy) {
					l.onLocationChanged(currentLocation());
				}
			}
		});
	}

	private static Location currentLocation() {
		Location location = new Location("network");
		location.setLatitude(property("mbm.lat", 39.904200));
		location.setLongitude(property("mbm.lon", 116.407400));
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static double property(String name, double def) {
		try {
			return Double.parseDouble(System.getProperty(name, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}

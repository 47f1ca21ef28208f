package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK manager: no network and no key check. init() and start()
 * succeed; while started, the location manager hands its listeners a fixed position (see
 * MapLocationManager).
 */
public class BMapManager {

	private final MapLocationManager locationManager = new MapLocationManager();

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		locationManager.setStarted(true);
		return true;
	}

	public boolean stop() {
		locationManager.setStarted(false);
		return true;
	}

	public void destroy() {
		locationManager.setStarted(false);
		locationManager.clear();
	}

	public MapLocationManager getLocationManager() {
		return locationManager;
	}
}

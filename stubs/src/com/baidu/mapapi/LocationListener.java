package com.baidu.mapapi;

import android.location.Location;

/**
 * Stand-in for the Baidu map SDK: receives the device position from MapLocationManager.
 */
public interface LocationListener {

	public void onLocationChanged(Location location);
}

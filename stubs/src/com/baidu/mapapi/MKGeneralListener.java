package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK: the listener BMapManager.init takes for network and key
 * problems. The stand-in needs neither, so it never calls it.
 */
public interface MKGeneralListener {

	public void onGetNetworkState(int iError);

	public void onGetPermissionState(int iError);
}

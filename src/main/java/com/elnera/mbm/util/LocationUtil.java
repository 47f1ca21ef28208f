/*
 * Gets a one-shot device location through the map SDK and reports success or failure to a
 * LocationCallBack. getLocation resets MbmApplication.lon and lat to 0, stores the callback, makes
 * sure the shared BMapManager is started and registers mLocationListener. The listener rounds the
 * fix to six decimals, stores it in MbmApplication and stops updates after its first call. deInit
 * stops updates and destroys the manager.
 */
package com.elnera.mbm.util;

import android.location.Location;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKSearch;
import com.elnera.mbm.model.MbmApplication;

public class LocationUtil
{
	private static LocationUtil instance = null;
	public static BMapManager mBMapMan = null;
	private MKSearch mMKSearch;
	private LocationCallBack callBack;

	public static interface LocationCallBack
	{
		public void callBackProc(boolean flag);
	}

	private LocationUtil()
	{
	}

	public static LocationUtil getInstance()
	{
		if (instance == null)
		{
			instance = new LocationUtil();
		}

		return instance;
	}

	public void getLocation(LocationCallBack cb)
	{
		LogUtil.log(LogUtil.LOG_ENUM.INFO, "即将获取经纬度。");
		// Zero coordinates mean "no fix yet"; the listener fires the callback only while both are
		// still 0.
		MbmApplication.lon = 0;
		MbmApplication.lat = 0;
		callBack = cb;
		boolean isInited = init();
		// init can return true without creating a manager once MbmApplication.isBaiduMapInit is
		// set, so mBMapMan is checked here as well.
		if (isInited
				&& mBMapMan != null
				&& mBMapMan.getLocationManager() != null)
		{
			mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
			mBMapMan.start();
		}
	}

	public boolean init()
	{
		// Starts true so that an already initialized SDK returns true with no work.
		boolean result = true;
		if (!MbmApplication.isBaiduMapInit)
		{
			mBMapMan = new BMapManager(MbmApplication.getInstance());
			result = mBMapMan.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener());
			if (result)
			{
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "初始化百度地图成功。");
				result = mBMapMan.start();
				if (result)
				{
					mMKSearch = new MKSearch();
					// The flag is set only after both init and start succeed; after a failure the
					// next call builds a new manager.
					MbmApplication.isBaiduMapInit = result;

					LogUtil.log(LogUtil.LOG_ENUM.INFO, "启动百度地图成功。");
				}
				else
				{
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "启动百度地图失败。");
				}
			}
			else
			{
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "初始化百度地图失败。");
			}
		}

		if (!result)
		{
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "初始化并启动百度地图SDK失败。");
		}

		return result;
	}

	public void deInit()
	{
		if (mBMapMan != null)
		{
			stopLocation();
			mBMapMan.destroy();
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "百度地图成功退出。");
			mBMapMan = null;
		}
	}

	public void stopLocation()
	{
		// Requires mBMapMan to be non-null.
		mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mBMapMan.stop();
	}

	// LocationListerner监听函数
	LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				String strLog = String.format("您当前的位置:经度:%f纬度:%f", location.getLongitude(), location.getLatitude());
				LogUtil.log(strLog);
				// Only the first fix after getLocation triggers the callback; later fixes just
				// overwrite the coordinates. Rounding example: 116.3974589 becomes 116397459 /
				// 1000000.0 = 116.397459.
				if (MbmApplication.lon == 0
						&& MbmApplication.lat == 0
						&& callBack != null)
				{
					MbmApplication.lon = Math.round(location.getLongitude() * 1000000) / 1000000.0;
					MbmApplication.lat = Math.round(location.getLatitude() * 1000000) / 1000000.0;
					callBack.callBackProc(true);
				}
				else
				{
					MbmApplication.lon = Math.round(location.getLongitude() * 1000000) / 1000000.0;
					MbmApplication.lat = Math.round(location.getLatitude() * 1000000) / 1000000.0;
				}
			}
			else if (callBack != null)
			{
				// A null location is reported as failure, but only if a callback was given.
				callBack.callBackProc(false);
			}

			// Runs on every call, so each getLocation yields at most one listener call.
			stopLocation();
		}
	};

	public class MyGeneralListener implements MKGeneralListener
	{
		@Override
		public void onGetNetworkState(int iError)
		{
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "onGetNetworkState error is " + iError);
		}

		@Override
		public void onGetPermissionState(int iError)
		{
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "onGetPermissionState error is " + iError);
			if (iError == 300)
			{
				// 授权Key错误：
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "key error");
			}
		}
	}
}

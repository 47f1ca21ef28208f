package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

/**
 * Stand-in for the ShareSDK sign-in and sharing service: no network. initSDK remembers the
 * application Context; getPlatform hands out a Platform for any name (never null).
 */
public class ShareSDK {

	private static Context appContext;

	public static void initSDK(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	/** The application Context of the given one, else the one initSDK was given (may be null). */
	static Context appContext(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
		return appContext;
	}

	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		}
		if (TencentWeibo.NAME.equals(name)) {
			return new TencentWeibo(context);
		}
		return new Platform(context, name) {
		};
	}
}

package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ShareSDK sign-in and sharing service: the account a platform is signed in
 * with (user id and token). It is kept in the app's SharedPreferences file "sharesdk_stub", or in
 * memory while no Context is known.
 */
public class PlatformDb {

	private static final String PREFS = "sharesdk_stub";
	private static final Map<String, String> MEMORY = new HashMap<String, String>();

	private final Context context;
	private final String platformName;

	PlatformDb(Context context, String platformName) {
		this.context = context;
		this.platformName = platformName;
	}

	public String getToken() {
		return get("token");
	}

	public String getUserId() {
		return get("userid");
	}

	void save(String userId, String token) {
		put("userid", userId);
		put("token", token);
	}

	void clear() {
		put("userid", null);
		put("token", null);
	}

	private String get(String key) {
		String k = platformName + "_" + key;
		if (context == null) {
			synchronized (MEMORY) {
				return MEMORY.get(k);
			}
		}
		return prefs().getString(k, null);
	}

	private void put(String key, String value) {
		String k = platformName + "_" + key;
		if (context == null) {
			synchronized (MEMORY) {
				MEMORY.put(k, value);
			}
			return;
		}
		SharedPreferences.Editor editor = prefs().edit();
		if (value == null) {
			editor.remove(k);
		} else {
			editor.putString(k, value);
		}
		editor.commit();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the ShareSDK sign-in and sharing service: no network, no sign-in screen.
 * authorize() signs in at once as the account given by the system properties
 * "mbm.weibo.uid" (default "1000001"), "mbm.weibo.name" (default "微博用户") and "mbm.weibo.gender"
 * (default "m"), with a new token; the account is kept per platform (see PlatformDb) until
 * removeAccount(). showUser() and share() sign in first when needed. "mbm.weibo.result" set to
 * "cancel" or "error" makes these calls answer onCancel / onError instead of onComplete.
 * The listener is answered on the main looper, and the one set at that moment is used.
 */
public abstract class Platform {

	private static final String TAG = "ShareSDK-stub";
	private static final int ACTION_AUTHORIZE = 1;
	private static final int ACTION_USER_INFO = 2;
	private static final int ACTION_SHARE = 3;

	private final String name;
	private final PlatformDb db;
	private volatile PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(ShareSDK.appContext(context), name);
	}

	/** What is shared: text and, if set, the path of a local image. */
	public static class ShareParams {
		public String text;
		public String imagePath;
		public String title;
		public String titleUrl;
		public String url;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		String token = db.getToken();
		return token != null && token.length() > 0;
	}

	public void removeAccount() {
		db.clear();
	}

	/** There is no client app to hand the sign-in to, so this changes nothing. */
	public void SSOSetting(boolean disableSSO) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		answer(ACTION_AUTHORIZE, null);
	}

	/** Only the signed-in user's own profile is given, whatever the account argument. */
	public void showUser(String account) {
		answer(ACTION_USER_INFO, null);
	}

	public void share(ShareParams params) {
		answer(ACTION_SHARE, params);
	}

	private void answer(final int action, final ShareParams params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PlatformActionListener l = listener;
				String result = System.getProperty("mbm.weibo.result", "complete");
				if ("cancel".equals(result)) {
					if (l != null) {
						l.onCancel(Platform.this, action);
					}
					return;
				}
				if ("error".equals(result)) {
					if (l != null) {
						l.onError(Platform.this, action, new Throwable("授权失败"));
					}
					return;
				}
				if (action == ACTION_AUTHORIZE || !isValid()) {
					db.save(System.getProperty("mbm.weibo.uid", "1000001"),
							UUID.randomUUID().toString().replace("-", ""));
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				if (action == ACTION_USER_INFO) {
					res.put("id", db.getUserId());
					res.put("screen_name", System.getProperty("mbm.weibo.name", "微博用户"));
					res.put("gender", System.getProperty("mbm.weibo.gender", "m"));
				} else if (action == ACTION_SHARE) {
					Log.i(TAG, name + " share: " + params.text + " image: " + params.imagePath);
				}
				if (l != null) {
					l.onComplete(Platform.this, action, res);
				}
			}
		});
	}
}

package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

/**
 * Stand-in for the ShareSDK one-step share dialog: no dialog, no notification, no network.
 * show() shares on the main looper to the platform set with setPlatform, else to the first signed-in
 * one (Sina, then Tencent), else to Sina; the platform answers the callback set at that moment.
 */
public class OnekeyShare {

	private String platform;
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String url;
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;

	/** No notification is shown. */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** There is no editing page to skip, so this changes nothing. */
	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String name = platform;
				if (name == null) {
					name = SinaWeibo.NAME;
					if (!ShareSDK.getPlatform(context, SinaWeibo.NAME).isValid()
							&& ShareSDK.getPlatform(context, TencentWeibo.NAME).isValid()) {
						name = TencentWeibo.NAME;
					}
				}
				Platform plat = ShareSDK.getPlatform(context, name);
				Platform.ShareParams params = new Platform.ShareParams();
				params.title = title;
				params.titleUrl = titleUrl;
				params.text = text;
				params.imagePath = imagePath;
				params.url = url;
				if (customizeCallback != null) {
					customizeCallback.onShare(plat, params);
				}
				plat.setPlatformActionListener(callback);
				plat.share(params);
			}
		});
	}
}

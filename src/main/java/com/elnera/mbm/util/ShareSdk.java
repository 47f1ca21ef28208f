/*
 * Configures a ShareSDK one-key share and shows it at once from the given context. The app name
 * serves as both the notification text and the title, and the same url becomes both the title link
 * and the shared link. The OnekeyShare is returned after show has been called.
 */
package com.elnera.mbm.util;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.elnera.mbm.R;

public class ShareSdk {

    public static OnekeyShare showShare(Context context, boolean silent, String platform, String description,
            String img_path, String url) {
        OnekeyShare oks = new OnekeyShare();

        oks.setNotification(R.drawable.icon, context.getString(R.string.app_name));

        // title标题
        oks.setTitle(context.getString(R.string.app_name));
        // titleUrl标题链接
        oks.setTitleUrl(url);
        // text是分享文本

        oks.setText(description);
        // imagePath是图片的本地路径
        oks.setImagePath(img_path);
        // 分享链接
        oks.setUrl(url);
        // 是否直接分享
        oks.setSilent(silent);

        // With a null platform OnekeyShare offers its own platform list; a non-null name picks the
        // target.
        if (platform != null) {
            oks.setPlatform(platform);
        }

        // The callback leaves paramsToShare unchanged for every platform.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
            }
        });
        // 启动分享GUI
        oks.show(context);
        return oks;
    }

}

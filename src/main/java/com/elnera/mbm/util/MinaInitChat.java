/*
 * Builds the two newline-terminated JSON messages LOGIN and LIVE from the saved "account"
 * preferences; both fields stay null until init runs. A saved non-zero user ID gives a password
 * login with msgID 1, or a token login with msgID 11 when isweibologin is set; otherwise a login
 * with userID 0 is built.
 */
package com.elnera.mbm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnera.mbm.model.MbmApplication;

import org.json.JSONObject;

public class MinaInitChat {

    public static SharedPreferences settings = null;
    public static String LOGIN;
    public static String LIVE;

    public static void init() {
        settings = MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
        int userID = settings.getInt("userid", 0);
        String pwd = settings.getString("pwd", null);
        String weiToken = settings.getString("weibopwd", null);
        boolean isWeiboLogin = settings.getBoolean("isweibologin", false);
        try {
            if (userID != 0) {
                if (isWeiboLogin) {
                    // JSONObject.quote escapes the value and adds the surrounding quotes, so the
                    // message stays valid JSON.
                    LOGIN = "{\"msgID\":11,\"userID\":" + userID + ",\"token\":" + JSONObject.quote(weiToken) + ",\"type\":1}\n";
                } else {
                    LOGIN = "{\"msgID\":1,\"userID\":" + userID + ",\"pwd\":" + JSONObject.quote(pwd) + "}\n";
                }
            } else {
                LOGIN = "{\"msgID\":1,\"userID\":0}\n";
            }
            LIVE = "{\"msgID\":0}\n";
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, e.getMessage());
        }
    }

}

/*
 * Starts the app by picking a login route from the saved "account" preferences. A saved weibo flag
 * with a stored user id and token sends a GET to the loginwb endpoint, and its reply comes back
 * through handleNetWorkData with flag 0. Without the flag, normalLogin runs LoginTask when the
 * application already holds a login. Each route ends by opening MainUi, LoginUi or IndexUi and
 * finishing the host activity. The stored version-code check at the end of onCreate runs after the
 * chosen route has already been started.
 */
package com.elnera.mbm.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.mbm.R;
import com.elnera.mbm.http.LoginTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.ui.activity.LoginUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

public class WelcomFragment extends BaseFragment {
    /**
     * Assigned only inside the delayed success runnable in normalLogin.
     */
    private SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view_root = inflater.inflate(R.layout.welcome_ui, container, false);
        return view_root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefrences = getActivity().getSharedPreferences("account", 0);
        boolean isWeiboLogin = prefrences.getBoolean("isweibologin", false);
        // Both parses share one try, so if lon parses and lat fails, lon is updated while lat
        // keeps its earlier value.
        try {
            MbmApplication.lon = Double.parseDouble(prefrences.getString("lon", "0.0"));
            MbmApplication.lat = Double.parseDouble(prefrences.getString("lat", "0.0"));
        } catch (Exception e) {
            LogUtil.log(LogUtil.LOG_ENUM.ERROR, "prefrences读取经纬度出错");
        }
        if (isWeiboLogin) {
            String user_id = prefrences.getString("weiuserid", null);
            String token = prefrences.getString("weibopwd", null);
            // Both values must be non-empty; if either is missing, the user is sent to IndexUi
            // instead.
            if (!StringUtil.isEmptyString(user_id) && !StringUtil.isEmptyString(token)) {
                String versionStr = Utils.getVersionStr();
                String url = Url.getUri("/mbm/user/loginwb/%s/%s/%s/%s");
                // The first placeholder is filled with the constant 1, followed by the user id,
                // the token and the version string, in that order.
                String url2 = String.format(url, 1, user_id, token, versionStr);
                // Flag 0 is what handleNetWorkData checks to recognise this reply.
                addAsyncTack(0, url2, RestfulHelper.RequestMethod.GET);
            } else {
                startActivity(new Intent(getActivity(), IndexUi.class));
                getActivity().finish();
            }
        } else {
            normalLogin();
        }
        // oldVer is the installed app version code and newVer the stored one. For example, stored
        // 0 and installed 12 writes 12 along with the current time, while a later run with 12
        // stored skips the write.
        int oldVer = Utils.getAppVersionCode(getActivity());
        int newVer = prefrences.getInt("currentVersionCode", 0);
        if (oldVer > newVer) {
            SharedPreferences.Editor editor = prefrences.edit();
            editor.putInt("currentVersionCode", oldVer);
            editor.putLong("fristOpenTime", System.currentTimeMillis());
            editor.commit();
        }
    }

    private void normalLogin() {
        if (MbmApplication.getInstance().isHasLogIn()) {
            LoginTask.getInstance().runTask(new LoginTask.LoginCallBack() {
                @Override
                public void execLoginCb(boolean isSuccess, int code) {
                    // The callback can arrive after the fragment has detached, and a null activity
                    // means nothing happens.
                    if (WelcomFragment.this.getActivity() != null) {
                        if (isSuccess) {
                            if (WelcomFragment.this.getView() != null) {
                                // Waits 500 ms before opening MainUi and checks the activity
                                // again, because it may have gone during the delay.
                                WelcomFragment.this.getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (WelcomFragment.this.getActivity() != null) {
                                            WelcomFragment.this.editor = MbmApplication.getInstance().getSettings().edit();
                                            WelcomFragment.this.editor.putBoolean("isCheckVersion", false);
                                            WelcomFragment.this.editor.commit();
                                            WelcomFragment.this.startActivity(new Intent(WelcomFragment.this.getActivity(), MainUi.class));
                                            WelcomFragment.this.getActivity().finish();
                                        }
                                    }
                                }, 500L);
                                return;
                            }
                            return;
                        }
                        // Failure codes 1 and 4, for a user whose getIsChangePwd is 0, offer a
                        // retry dialog. Any other failure opens LoginUi with the error text.
                        if (WelcomFragment.this.getUser().getIsChangePwd() == 0 && (code == 1 || code == 4)) {
                            WelcomFragment.this.retryLoginDialog(JsonUtil.getErrorMsg(code));
                            return;
                        }
                        Intent intent = new Intent(WelcomFragment.this.getActivity(), LoginUi.class);
                        intent.putExtra("error", JsonUtil.getErrorMsg(Integer.valueOf(code)));
                        WelcomFragment.this.getActivity().startActivity(intent);
                        WelcomFragment.this.getActivity().finish();
                    }
                }
            });
            return;
        }
        startActivity(new Intent(getActivity(), IndexUi.class));
        getActivity().finish();
    }

    /**
     * The dialog's button reruns normalLogin, so the user can retry repeatedly until the login
     * succeeds or fails with another code.
     */
    private void retryLoginDialog(String msg) {
        showInfoDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WelcomFragment.this.normalLogin();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void handleNetWorkData(String data, int flag) {
        super.handleNetWorkData(data, flag);
        if (!StringUtil.isEmptyString(data)) {
            getActivity();
        }
        // Code 0 means success. A non-zero code for flag 0 falls back to IndexUi, and other flags
        // are ignored.
        int code = JsonUtil.getCode(data);
        if (code == 0) {
            if (flag == 0) {
                String userStr = JsonUtil.getString(data, "user");
                User user = (User) JsonUtil.json2bean(userStr, User.class);
                // A success reply without a parsable user falls back to IndexUi.
                if (user == null) {
                    startActivity(new Intent(getActivity(), IndexUi.class));
                    getActivity().finish();
                    return;
                }
                // Saves both the raw user JSON and the parsed bean before MainUi opens.
                MbmApplication.getInstance().saveLoginInfo(userStr, user, true);
                Intent intent = new Intent(getActivity(), MainUi.class);
                startActivity(intent);
                getActivity().finish();
                return;
            }
            return;
        }
        if (flag == 0) {
            Intent intent2 = new Intent(getActivity(), IndexUi.class);
            getActivity().startActivity(intent2);
            getActivity().finish();
        }
    }
}

/*
 * Shows other users as swipeable cards in a gallery under three tabs (hot, new, nearby) and
 * fetches each tab's pages from the server, caching page one per user, tab and sex filter. Every
 * request goes out through addAsyncTack with a numeric flag, and handleNetWorkData switches on
 * that same flag to update the shared dataSource list, the title spinner and the error layout.
 * parseData turns the response's "lbs" array into row maps and rebuilds the gallery adapter.
 * Scrolling to the last card loads the next page. Creating the view also starts a location upload,
 * a reply-count fetch, a login-config fetch, an optional update check and a daily sign-in dialog.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.GetS3InfoTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.UpdateAppHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.Encounter;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.EncounterService;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.adapter.MyGalleryAdapter;
import com.elnera.mbm.ui.view.ImageEraser;
import com.elnera.mbm.ui.view.MyGallery;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LocationUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request flags used here: 0 nearby first page, 1 sex filter change, 2 and 10 location upload, 3
 * sign-in status, 4 and 5 sign-in submit, 6 hot first page, 7 new first page, 9 next page of any
 * tab, 11 login config, 12 reply counts. Flags 4 and 5 both come from the sign-in dialog.
 */
@SuppressLint("HandlerLeak")
public class EncountersFragment extends BaseFragment {

    private TextView hotLayout, newUserLayout, nearbyLayout;
    private MyGallery gallery;
    private MyGalleryAdapter adapter;
    private User user;
    /**
     * 1-based page of the current tab. It is raised before a next-page request and stepped back by
     * parseData when that page comes back empty.
     */
    private int pageIndex = 1;
    /**
     * Sex filter sent to the server as 0, 1 or 2. It starts as the user's stored value and is
     * appended to cache file names so each filter gets its own cache.
     */
    private int filterType = 0;// 过滤条件
    private PopupWindow popupWindow;
    private EncounterService encounterService;
    private TextView all, man, woman;
    /**
     * Holds one of the USER_TYPE_* values and decides which URL a refresh, filter change or
     * next-page load uses.
     */
    private int userType;
    /**
     * The tab values double as request flags: nearby lists are fetched with flag 0 (USER_TYPE_HOT)
     * in getCoordinate, and location uploads use flag 2, which handleNetWorkData matches as case
     * USER_TYPE_NEAR.
     */
    private final int USER_TYPE_HOT = 0;
    private final int USER_TYPE_NEW = 1;
    private final int USER_TYPE_NEAR = 2;
    /**
     * Guards next-page loads so one is in flight at a time. It is set in onItemSelected and
     * cleared when any flag 0, 6, 7 or 9 response arrives, success or not.
     */
    private boolean isLoadingData = false;
    /**
     * Last selected gallery position per tab, kept so a reload returns to the same card. parseData
     * clamps it to the list size.
     */
    private int selectNearIndex = 0;
    private int selectHotIndex = 0;
    private int selectNewIndex = 0;

    /**
     * Remembers whether the title spinner should be shown, so it can be restored when the fragment
     * is shown again after being hidden.
     */
    private boolean isTitleLoadViewShowing = false;

    /**
     * Preferences file named after the user ID, so the reply and dynamic counts written in
     * handleNetWorkData are kept separately for each account.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    private ImageView moveImg;
    /**
     * Left x of the tab indicator under the first tab. secondTabLeft and thirdTabLeft are its
     * positions under the other tabs; all three come from initMoveOffset.
     */
    private int offset = 0;// 动画图片偏移量
    private int secondTabLeft = 0;
    private int thirdTabLeft = 0;

    /**
     * Where the indicator currently rests, used as the start point of the next slide animation.
     */
    private int currentIndexLeft;// 当前页卡偏移量
    private MyHandler myHandler;
    private TextView sureSignView;

    /**
     * Sign-in ticket count shown in the dialog. It is reset to 0 whenever the dialog is closed.
     */
    private int currency;

    private View errorLayout;

    /**
     * Static, so the rows outlive this fragment's view and are shared by every instance. Each
     * adapter built here wraps this same list, so clearing or appending to it changes what the
     * gallery shows.
     */
    private static List<Map<String, Object>> dataSource = new ArrayList<Map<String, Object>>();

    private final int TICKET_MODE = 0;
    private final int VIP_MODE = 1;

    /**
     * 100 ms fade-in played on the profile strip of the card that has just settled in the centre.
     */
    private AlphaAnimation alphaAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the view exists so that onCreateView can attach it to the gallery at once.
        adapter = new MyGalleryAdapter(getActivity(), dataSource, 0, null, null);
        user = getUser();
        // Start the filter at the user's saved preference, so the first cache lookup and request
        // match it.
        filterType = user.getSexual();
        settings = getActivity().getSharedPreferences(user.getUserID() + "", Activity.MODE_PRIVATE);
        editor = settings.edit();
        // 显示网络异常提示条
        boolean isNetWorkError = getActivity().getIntent().getBooleanExtra("netError", false);
        // The launching activity sets the "netError" extra to report a failed connection, and the
        // tips bar is shown once at creation.
        if (isNetWorkError)
            showTipsBar(R.string.system_desc7, R.drawable.mbm_net_error);

    }

    @SuppressLint("ParserError")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.encounters_ui, container, false);
        updateTopView();
        encounterService = EncounterService.getInstance();
        // The fragment always opens on the "new" tab, and initData below loads that tab's first
        // page to match.
        userType = USER_TYPE_NEW;
        errorLayout = layout.findViewById(R.id.error_alyout);
        hotLayout = (TextView) layout.findViewById(R.id.menuLayoutLeft);
        newUserLayout = (TextView) layout.findViewById(R.id.menuLayoutMiddle);
        nearbyLayout = (TextView) layout.findViewById(R.id.menuLayoutRight);
        moveImg = (ImageView) layout.findViewById(R.id.moveImg);
        // Must run after moveImg is found and before changTopTabBg, which animates to the offsets
        // computed here.
        initMoveOffset();
        changTopTabBg(userType);
        // A positive registration reward is shown once in the sign-in dialog instead of asking the
        // server. currency is set and the global is zeroed only after the dialog is built, so the
        // dialog's "no tickets" check still sees the reward and keeps the reward text.
        if (Constant.REG_CURRENCY > 0) {
            showSignDialog(Constant.REG_CURRENCY + getString(R.string.system_desc17), TICKET_MODE);
            currency = Constant.REG_CURRENCY;
            Constant.REG_CURRENCY = 0;
        } else {
            // No pending reward: ask the server for today's sign-in state (flag 3). Its handler
            // opens the dialog.
            getSign();
        }
        gallery = (MyGallery) layout.findViewById(R.id.myGallery);
        // Card spacing is one sixteenth of the screen width, e.g. 45 px on a 720 px screen.
        gallery.setSpacing((int) (Constant.screenWidth * 0.0625));
        // With callbacks off during a fling, onItemSelected fires only when the gallery comes to
        // rest, so paging and the profile-strip runner are not triggered for every card flung
        // past.
        gallery.setCallbackDuringFling(false);

        gallery.setAdapter(adapter);
        String tagPath = "";
        if (USER_TYPE_NEAR == userType)
            tagPath = user.getUserID() + "nearfile";
        else if (userType == USER_TYPE_HOT)
            tagPath = user.getUserID() + "hotFile";
        else if (USER_TYPE_NEW == userType)
            tagPath = user.getUserID() + "newFile";
        // Show the cached first page of the opening tab at once, e.g. user 42 with filter 0 reads
        // "42newFile0". initData still fetches fresh data right after.
        showCacheData(tagPath + filterType);

        initData();
        updateCoordinate();
        getNewReplyNum();
        // The update check runs only while the app-wide "isCheckVersion" flag is false, and
        // checkUpdate sets it.
        if (!MbmApplication.getInstance().getSettings().getBoolean("isCheckVersion", false)) {
            checkUpdate();
        }
        getLoginConfig();
        // 用户头像触发事件
        itemClick();
        itemSelectClick();

        hotLayout.setOnClickListener(this);
        newUserLayout.setOnClickListener(this);
        nearbyLayout.setOnClickListener(this);

        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

        alphaAnimation.setDuration(100);

        return layout;
    }

    /**
     * Sets up the shared title bar for this screen: the right button opens the filter popup, and
     * the left button is turned into a refresh button with no text.
     */
    private void updateTopView() {
        initTitleBar(R.string.meet_desc_title, true, R.drawable.filter_btn_selector);
        baseback.setVisibility(View.VISIBLE);
        baseback.setBackgroundResource(R.drawable.refresh_btn_selector);
        baseback.setText("");
        baseBtn.setText("");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateTopView();
            setTitleLoading(isTitleLoadViewShowing);
        } else {
            boolean currentSet = isTitleLoadViewShowing;
            setTitleLoading(false);
            isTitleLoadViewShowing = currentSet;
        }
    }

    /**
     * Keep the flag and the view in step. Use this method instead of setting titleLoadView
     * directly.
     */
    private void setTitleLoading(boolean show) {
        isTitleLoadViewShowing = show;
        titleLoadView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when the cache file exists and holds non-empty text. The list is then
     * replaced by the cached page through parseData. On false the current list is left as it was,
     * and callers fall back to a network load.
     */
    private boolean showCacheData(String tagPath) {
        boolean result = false;
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + tagPath);
        if (data != null) {
            String dataString = StringUtil.newStringUtf8(data);
            if (!StringUtil.isEmptyString(dataString)) {
                dataSource.clear();
                parseData(dataString);
                result = true;
            }
        }
        return result;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The encounter request needs the S3 info first. Without it, GetS3InfoTask fetches the
        // info, and the same page-1 "new" request is sent only if that fetch succeeds. On failure
        // only an error is logged.
        if (Utils.isS3InfoExist()) {
            disposeView();
            pageIndex = 1;
            String url = Url.getUri("/mbm/lbs/new/%d");
            String urlString = String.format(url, pageIndex);
            sendRequestUrl(7, urlString);
        } else {
            new GetS3InfoTask().runTask(new GetS3InfoTask.GetS3CallBack() {

                @Override
                public void handleS3CallBack(boolean result) {
                    if (result) {
                        LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取S3信息成功,即将下载邂逅数据");
                        disposeView();
                        pageIndex = 1;
                        String url = Url.getUri("/mbm/lbs/new/%d");
                        String urlString = String.format(url, pageIndex);
                        sendRequestUrl(7, urlString);
                    } else {
                        LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取S3信息失败,无法下载邂逅数据");
                    }
                }
            });
        }
    }

    /**
     * Fallback used after getEncounters fails to get a location. On success it requests the nearby
     * list as flag 0 (USER_TYPE_HOT) and uploads the location as flag 2, then saves lat/lon to the
     * "account" preferences. On a second failure it shows the error layout, but only while the
     * fragment is visible and the list is empty.
     */
    private void getCoordinate() {
        LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallBack() {

            @Override
            public void callBackProc(boolean result) {
                if (result) {
                    // The callback may arrive after the fragment is detached. Without an activity
                    // nothing is sent or stored.
                    if (getActivity() != null) {
                        String url = Url.getUri("/mbm/lbs/%f/%f/%d");
                        String urlString = String.format(url, MbmApplication.lat, MbmApplication.lon, pageIndex);
                        addAsyncTack(USER_TYPE_HOT, urlString, RestfulHelper.RequestMethod.GET);
                        url = Url.getUri("/mbm/user/local/%f/%f");
                        urlString = String.format(url, MbmApplication.lat, MbmApplication.lon);
                        addAsyncTack(USER_TYPE_NEAR, urlString, RestfulHelper.RequestMethod.GET);
                        // 隐藏提示图片
                        errorLayout.setVisibility(View.GONE);
                        SharedPreferences preferences = MbmApplication.getInstance().getSharedPreferences("account", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("lon", MbmApplication.lon + "");
                        editor.putString("lat", MbmApplication.lat + "");
                        editor.commit();
                    }
                } else {
                    LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取经纬度失败");
                    if (gallery == null)
                        return;
                    if (!isVisible())
                        return;
                    if (dataSource.size() <= 0) {
                        setTitleLoading(false);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Uploads the current location when the view is created (flag 10). It does not touch the list
     * or the error layout, and a failure is only logged.
     */
    private void updateCoordinate() {
        LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallBack() {

            @Override
            public void callBackProc(boolean result) {
                if (result) {
                    if (getActivity() != null) {
                        String url = Url.getUri("/mbm/user/local/%f/%f");
                        String urlString = String.format(url, MbmApplication.lat, MbmApplication.lon);
                        addAsyncTack(10, urlString, RestfulHelper.RequestMethod.GET);
                        SharedPreferences preferences = MbmApplication.getInstance().getSharedPreferences("account", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("lon", MbmApplication.lon + "");
                        editor.putString("lat", MbmApplication.lat + "");
                        editor.commit();
                    }
                } else {
                    LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取经纬度失败");
                }
            }
        });
    }

    /**
     * Loads a nearby page: the list request goes out with the given tag (callers pass 0), plus a
     * location upload as flag 2. The spinner is shown before the location lookup, so it is already
     * visible while waiting for a fix.
     */
    private void getEncounters(final int tag) {
        errorLayout.setVisibility(View.GONE);
        setTitleLoading(true);
        LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallBack() {

            @Override
            public void callBackProc(boolean result) {
                if (result) {
                    if (getActivity() != null) {
                        String url = Url.getUri("/mbm/lbs/%f/%f/%d");
                        String urlString = String.format(url, MbmApplication.lat, MbmApplication.lon, pageIndex);
                        addAsyncTack(tag, urlString, RestfulHelper.RequestMethod.GET);
                        url = Url.getUri("/mbm/user/local/%f/%f");
                        urlString = String.format(url, MbmApplication.lat, MbmApplication.lon);
                        addAsyncTack(2, urlString, RestfulHelper.RequestMethod.GET);
                        // 隐藏提示图片
                        errorLayout.setVisibility(View.GONE);
                        SharedPreferences preferences = MbmApplication.getInstance().getSharedPreferences("account", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("lon", MbmApplication.lon + "");
                        editor.putString("lat", MbmApplication.lat + "");
                        editor.commit();
                    }
                } else {
                    // No location yet: retry once through getCoordinate after 500 ms, using the
                    // gallery's handler. Skip the retry if the view is gone or hidden.
                    if (gallery == null)
                        return;
                    if (!isVisible())
                        return;
                    gallery.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getCoordinate();

                        }
                    }, 500);
                }

            }
        });
    }

    private void getNewReplyNum() {
        // This endpoint uses port 8002 instead of the default passed by the one-argument getUri.
        String urlString = Url.getUri("/mbm/share/newreply", 8002);
        addAsyncTack(12, urlString, RestfulHelper.RequestMethod.GET);
    }

    public void getSign() {
        // The response (flag 3) carries "isvip" and "currency", and handleNetWorkData uses them to
        // pick the dialog mode.
        String url = Url.getUri("/mbm/user/signvip/");
        addAsyncTack(3, url, RestfulHelper.RequestMethod.GET);
    }

    private void getLoginConfig() {
        String url = Url.getUri("/mbm/config/logincfg");
        addAsyncTack(11, url, RestfulHelper.RequestMethod.GET);
    }

    public void checkUpdate() {
        // Records that the check ran, so later view creations in the same install skip it.
        UpdateAppHelper.getInstance(getActivity()).checkUpdate(true);
        MbmApplication.getInstance().getSettings().edit().putBoolean("isCheckVersion", true).commit();
    }

    /**
     * Appends the "lbs" entries to dataSource without clearing it. First-page handlers clear the
     * list first, while flag 9 pages are added to the end. The selection index of the current tab
     * is clamped to the new size, e.g. an index of 30 with 20 rows becomes 19. An empty page after
     * page 1 only steps pageIndex back to the last loaded page, meaning there are no more pages. An empty first page
     * hides the gallery and shows the error layout. An unparsable list also resets pageIndex to 1.
     */
    private void parseData(String result) {
        String dataString = JsonUtil.getString(result, "lbs");
        List<?> resultObject = JsonUtil.json2List(dataString, Encounter.class);
        // The service is given the full response each time, and this happens before the list is
        // checked, so it also receives empty pages.
        encounterService.disposeEncounterJson(result);
        if (resultObject != null) {
            // json2List was asked for Encounter objects, so the unchecked cast holds for what it
            // returns.
            List<Encounter> encounters = (List<Encounter>) resultObject;
            if (encounters.size() > 0) {
                for (Encounter encounter : encounters) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("userID", encounter.getUserID());
                    map.put("uname", encounter.getUname());
                    map.put("img", encounter.getImg());
                    map.put("power", encounter.getPower());
                    map.put("badge", encounter.getMark());
                    // "power" and "attraction" are filled from the same getter.
                    map.put("attraction", encounter.getPower());
                    // Distance is cut to an int before being merged into the profile line with age
                    // and height.
                    map.put("profile", Utils.mergeUserBaseInfo(encounter.getAge(), encounter.getHeight(), (int) encounter.getDis()));
                    dataSource.add(map);
                }
                if (USER_TYPE_NEAR == userType) {
                    // A fresh adapter is set after each parse so the gallery reads the whole list
                    // again, including appended pages.
                    adapter = new MyGalleryAdapter(getActivity(), dataSource, 0, null, null);
                    gallery.setAdapter(adapter);
                    if (selectNearIndex >= dataSource.size())
                        selectNearIndex = dataSource.size() - 1;
                    gallery.setSelection(selectNearIndex);
                } else if (userType == USER_TYPE_HOT) {
                    if (selectHotIndex >= dataSource.size())
                        selectHotIndex = dataSource.size() - 1;
                    adapter = new MyGalleryAdapter(getActivity(), dataSource, 0, null, null);
                    gallery.setAdapter(adapter);
                    gallery.setSelection(selectHotIndex);
                } else if (USER_TYPE_NEW == userType) {
                    if (selectNewIndex >= dataSource.size())
                        selectNewIndex = dataSource.size() - 1;
                    adapter = new MyGalleryAdapter(getActivity(), dataSource, 0, null, null);
                    gallery.setAdapter(adapter);
                    gallery.setSelection(selectNewIndex);
                }
            } else {
                // pageIndex was raised before the request, so stepping back keeps it at the last
                // page that had rows. The next scroll to the end asks for the same page again.
                if (pageIndex != 1) {
                    pageIndex -= 1;
                    return;
                } else if (pageIndex == 1) {
                    setTitleLoading(false);
                    gallery.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            pageIndex = 1;
        }
    }

    /**
     * Opens the detail screen only when the tap falls inside the card's image. The image bounds
     * are taken in screen coordinates and compared with the gallery's last touch point, so taps on
     * the rest of the card do nothing.
     */
    private void itemClick() {
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                View image = v.findViewById(R.id.img);
                int[] location = new int[2];
                image.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + image.getWidth(), location[1] + image.getHeight());
                if (rect.contains(gallery.mLastMotionX, gallery.mLastMotionY)) {
                    Intent intent = new Intent(getActivity(), DetailUi.class);
                    // position indexes dataSource directly, which holds because the adapter wraps
                    // that same list.
                    intent.putExtra("userID", (Integer) dataSource.get(position).get("userID"));
                    intent.putExtra("uname", (String) dataSource.get(position).get("uname"));
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    private void itemSelectClick() {
        // Records the selected card for the current tab, schedules the profile-strip update, and
        // loads the next page when the last card is selected.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parant, View view, int position, long arg3) {
                if (USER_TYPE_NEAR == userType) {
                    selectNearIndex = position;
                } else if (userType == USER_TYPE_HOT) {
                    selectHotIndex = position;
                } else if (USER_TYPE_NEW == userType) {
                    selectNewIndex = position;
                }
                scheduleDismissOnScreenControls();
                // Paging needs more than one row and no load in flight. With 20 rows, selecting
                // position 19 sends page 2, and later pages are appended by flag 9 in parseData.
                if (dataSource.size() == position + 1 && !isLoadingData && dataSource.size() > 1) {
                    isLoadingData = true;
                    // Tells the adapter which card is at the end of the list while the next page
                    // loads.
                    adapter.loadingIndex = position;
                    pageIndex += 1;
                    setTitleLoading(true);
                    // Nearby paging uses the location stored by the last successful lookup. It
                    // does not fetch a new fix.
                    if (USER_TYPE_NEAR == userType) {
                        String url = Url.getUri("/mbm/lbs/%f/%f/%d");
                        url = String.format(url, MbmApplication.lat, MbmApplication.lon, pageIndex);
                        addAsyncTack(9, url, RestfulHelper.RequestMethod.GET);
                    } else if (userType == USER_TYPE_HOT) {
                        String url = Url.getUri("/mbm/lbs/hot/%d");
                        String urlString = String.format(url, pageIndex);
                        sendRequestUrl(9, urlString);
                    } else if (USER_TYPE_NEW == userType) {
                        String url = Url.getUri("/mbm/lbs/new/%d");
                        String urlString = String.format(url, pageIndex);
                        sendRequestUrl(9, urlString);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.menuLayoutLeft:
                // Tab switch: a cached first page is shown without a network request. Only when
                // there is no cache does the first page load (hot flag 6, new flag 7).
                userType = USER_TYPE_HOT;
                changTopTabBg(userType);
                pageIndex = 1;
                if (!showCacheData(user.getUserID() + "hotFile" + filterType)) {
                    disposeView();
                    pageIndex = 1;
                    String url = Url.getUri("/mbm/lbs/hot/%d");
                    String urlString = String.format(url, pageIndex);
                    sendRequestUrl(6, urlString);
                }
                break;
            case R.id.menuLayoutMiddle:
                userType = USER_TYPE_NEW;
                changTopTabBg(userType);
                pageIndex = 1;
                if (!showCacheData(user.getUserID() + "newFile" + filterType)) {
                    disposeView();
                    pageIndex = 1;
                    String url = Url.getUri("/mbm/lbs/new/%d");
                    String urlString = String.format(url, pageIndex);
                    sendRequestUrl(7, urlString);
                }
                break;
            case R.id.menuLayoutRight:
                userType = USER_TYPE_NEAR;
                changTopTabBg(userType);
                pageIndex = 1;
                if (!showCacheData(user.getUserID() + "nearfile" + filterType)) {
                    // Nearby has no cache yet, so the gallery is emptied first and the
                    // location-based load starts through getEncounters.
                    dataSource.clear();
                    adapter = null;
                    adapter = new MyGalleryAdapter(getActivity(), dataSource, 0, null, null);
                    gallery.setAdapter(adapter);
                    getEncounters(0);
                }
                break;
            case R.id.all:
                // A filter choice equal to the user's saved value sends nothing. Otherwise the
                // server is told first (flag 1), and the list reloads only after that succeeds.
                if (user.getSexual() != 0) {
                    filterType = 0;
                    disposeView();
                    String url = Url.getUri("/mbm/user/sexual/%d");
                    String urlString = String.format(url, filterType);
                    sendRequestUrl(1, urlString);
                }
                closePopwin();
                break;
            case R.id.man:
                if (user.getSexual() != 1) {
                    filterType = 1;
                    disposeView();
                    String url = Url.getUri("/mbm/user/sexual/%d");
                    String urlString = String.format(url, filterType);
                    sendRequestUrl(1, urlString);
                }
                closePopwin();
                break;
            case R.id.woman:
                if (user.getSexual() != 2) {
                    filterType = 2;
                    disposeView();
                    String url = Url.getUri("/mbm/user/sexual/%d");
                    String urlString = String.format(url, filterType);
                    sendRequestUrl(1, urlString);
                }
                closePopwin();
                break;
        }
    }

    /**
     * 根据当前列表类型执行网络请求
     */
    private void disposeRequestTypeUrl() {
        if (USER_TYPE_NEAR == userType) {
            getEncounters(0);
        } else if (userType == USER_TYPE_HOT) {
            String url = Url.getUri("/mbm/lbs/hot/%d");
            String urlString = String.format(url, pageIndex);
            sendRequestUrl(6, urlString);
        } else if (USER_TYPE_NEW == userType) {
            String url = Url.getUri("/mbm/lbs/new/%d");
            String urlString = String.format(url, pageIndex);
            sendRequestUrl(7, urlString);
        }
    }

    private void sendRequestUrl(int requestFlag, String url) {
        addAsyncTack(requestFlag, url, RestfulHelper.RequestMethod.GET);
    }

    @Override
    public void onRightButtonClick() {
        super.onRightButtonClick();
        // Any earlier popup is dismissed first, so only one filter popup exists at a time.
        closePopwin();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.filter_popwin, null);
        all = (TextView) v.findViewById(R.id.all);
        all.setOnClickListener(this);
        man = (TextView) v.findViewById(R.id.man);
        man.setOnClickListener(this);
        woman = (TextView) v.findViewById(R.id.woman);
        woman.setOnClickListener(this);
        int sexual = user.getSexual();
        // Highlights the saved preference, not filterType, so a filter change that has not
        // succeeded yet is not shown as chosen.
        changFilterBg(sexual == 0, sexual == 1, sexual == 2);
        popupWindow = new PopupWindow(v, Constant.screenWidth, Utils.dip2px(50));
        // PopupWindow needs a background drawable for focus and back-key dismissal to work.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAsDropDown(titleBar);
    }

    @Override
    public void onLeftButtonClick() {
        // 判断当前列表类型
        if (USER_TYPE_NEAR == userType) {
            pageIndex = 1;
            selectNearIndex = 0;
            getEncounters(0);
        } else if (userType == USER_TYPE_HOT) {
            setTitleLoading(true);
            pageIndex = 1;
            selectHotIndex = 0;
            String url = Url.getUri("/mbm/lbs/hot/%d");
            String urlString = String.format(url, pageIndex);
            sendRequestUrl(6, urlString);
        } else if (USER_TYPE_NEW == userType) {
            pageIndex = 1;
            selectNewIndex = 0;
            setTitleLoading(true);
            String url = Url.getUri("/mbm/lbs/new/%d");
            String urlString = String.format(url, pageIndex);
            sendRequestUrl(7, urlString);
        }
    }

    /**
     * Prepares the view for a fresh load: spinner on, error layout hidden, gallery visible again
     * after an empty-result state.
     */
    private void disposeView() {
        setTitleLoading(true);
        errorLayout.setVisibility(View.GONE);
        gallery.setVisibility(View.VISIBLE);
    }

    private void changFilterBg(boolean allVisiable, boolean manVisiable, boolean womanVisiable) {
        int selectColor = getResources().getColor(R.color.text_light_blue);
        int unselectColor = getResources().getColor(R.color.text_dark_gray);
        all.setTextColor(allVisiable ? selectColor : unselectColor);
        man.setTextColor(manVisiable ? selectColor : unselectColor);
        woman.setTextColor(womanVisiable ? selectColor : unselectColor);
    }

    private void initMoveOffset() {
        // Reads the indicator's width straight from its layout params, so the layout must give it
        // a fixed size, not a wrap or match constant.
        int imgWidth = moveImg.getLayoutParams().width;
        // Centres the indicator under each third of the screen. With a 720 px screen and a 120 px
        // image: offset (240-120)/2 = 60, second 60*3+120 = 300, third 300*2-60 = 540, which are
        // the left edges that centre it at 120, 360 and 600.
        offset = (Constant.screenWidth / 3 - imgWidth) / 2;
        secondTabLeft = offset * 3 + imgWidth;
        thirdTabLeft = secondTabLeft * 2 - offset;

    }

    /**
     * 根据列表切换移动顶部标签指示图并更新标签颜色
     * 
     * @param nextType
     */
    private void changTopTabBg(int nextType) {
        // Slides the indicator from where it last stopped to the chosen tab. fillAfter keeps it
        // there, and currentIndexLeft is updated so the next slide starts from this end point.
        AnimationSet animationSet = new AnimationSet(true);
        Animation moveAnimation;
        switch (nextType) {
            case USER_TYPE_HOT:
                moveAnimation = new TranslateAnimation(currentIndexLeft, offset, 0, 0);
                break;
            case USER_TYPE_NEW:
                moveAnimation = new TranslateAnimation(currentIndexLeft, secondTabLeft, 0, 0);
                break;
            case USER_TYPE_NEAR:
                moveAnimation = new TranslateAnimation(currentIndexLeft, thirdTabLeft, 0, 0);
                break;
            default:
                // An unknown type leaves the indicator in place but still sets currentIndexLeft to
                // 0 below.
                moveAnimation = new TranslateAnimation(0, 0, 0, 0);
                break;
        }
        animationSet.addAnimation(moveAnimation);
        animationSet.setFillAfter(true);
        animationSet.setDuration(100);
        moveImg.startAnimation(animationSet);
        currentIndexLeft = getTabLeftByUserType(nextType);

        int selectColor = getResources().getColor(R.color.text_light_blue);
        int unselectColor = getResources().getColor(R.color.text_dark_gray);
        hotLayout.setTextColor(nextType == USER_TYPE_HOT ? selectColor : unselectColor);
        newUserLayout.setTextColor(nextType == USER_TYPE_NEW ? selectColor : unselectColor);
        nearbyLayout.setTextColor(nextType == USER_TYPE_NEAR ? selectColor : unselectColor);
    }

    /**
     * Maps a tab to the indicator's resting x. It must agree with the targets used in
     * changTopTabBg.
     */
    private int getTabLeftByUserType(int userType) {
        int offset;
        switch (userType) {
            case USER_TYPE_HOT:
                offset = this.offset;
                break;
            case USER_TYPE_NEW:
                offset = secondTabLeft;
                break;
            case USER_TYPE_NEAR:
                offset = thirdTabLeft;
                break;
            default:
                offset = 0;
                break;
        }
        return offset;
    }

    /**
     * Shows the non-cancelable sign-in dialog. The confirm text stays hidden until the ImageEraser
     * view sends message 1 to MyHandler, so the user has to work the eraser before confirming.
     * Closing the dialog or confirming sends a sign-in request, and then currency is reset.
     */
    private void showSignDialog(String ticketNum, final int type) {
        myHandler = new MyHandler(getActivity().getMainLooper());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.mbm_sign_ui, null);
        RelativeLayout layouts = (RelativeLayout) view.findViewById(R.id.layouts);
        ImageButton closeDialog = (ImageButton) view.findViewById(R.id.closeSign);
        TextView tssView = (TextView) view.findViewById(R.id.tss);
        sureSignView = (TextView) view.findViewById(R.id.sureSignUser);
        sureSignView.setVisibility(View.GONE);
        ImageEraser mFloatImage = new ImageEraser(getActivity(), myHandler);
        mFloatImage.prepare();
        layouts.addView(mFloatImage);
        tssView.setText(ticketNum);
        // In ticket mode with no tickets from either source, the confirm label is replaced with
        // the no-ticket string.
        if (type == TICKET_MODE && (currency < 1 && Constant.REG_CURRENCY < 1)) {
            sureSignView.setText(getString(R.string.system_desc18));
        }
        final Dialog signDialog = new Dialog(getActivity(), R.style.MyDialog);
        signDialog.setContentView(view, new RelativeLayout.LayoutParams(ExpressionUtil.dip2px(getActivity(), 260f), ExpressionUtil.dip2px(
                getActivity(), 340f)));
        signDialog.setCancelable(false);
        signDialog.show();
        closeDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing without confirming still signs in, using the "/1" variant (flag 4). Flag
                // 4 has no branch in handleNetWorkData.
                String url = Url.getUri("/mbm/user/signvip/") + 1;
                addAsyncTack(4, url, RestfulHelper.RequestMethod.GET);
                currency = 0;
                signDialog.dismiss();
                signDialog.cancel();
            }
        });

        sureSignView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticket mode with no tickets uses the "/1" variant (flag 4). VIP mode, or ticket
                // mode with tickets, uses "/0" (flag 5), whose response updates the user's
                // currency and shows a confirmation.
                if (currency < 1 && type != VIP_MODE) {
                    String url = Url.getUri("/mbm/user/signvip/") + 1;
                    addAsyncTack(4, url, RestfulHelper.RequestMethod.GET);
                } else {
                    String url = Url.getUri("/mbm/user/signvip/") + 0;
                    addAsyncTack(5, url, RestfulHelper.RequestMethod.GET);
                }
                currency = 0;
                signDialog.dismiss();
                signDialog.cancel();
            }
        });

    }

    /**
     * Safe to call when no popup exists. The field is cleared so a later call does nothing.
     */
    private void closePopwin() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the profile-strip polling so it doesn't keep re-posting once the fragment is no
        // longer visible.
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        super.onStop();
    }

    // 等待画廊停稳后显示当前项的资料栏,并隐藏相邻项的资料栏
    Runnable mDismissOnScreenControlRunner = new Runnable() {
        public void run() {
            // The gallery counts as settled when the selected card's left edge is exactly one
            // eighth of the screen width, e.g. 90 px on a 720 px screen. Until then the runner
            // re-posts itself every 50 ms.
            if (gallery == null || gallery.getSelectedView() == null)
                return;
            if (gallery.getSelectedView().getLeft() == (int) (Constant.screenWidth * 0.125)) {
                int position = gallery.getSelectedItemPosition();
                View view = gallery.getSelectedView();
                View profileView = view.findViewById(R.id.profileLine);
                if (profileView != null && profileView.getVisibility() != View.VISIBLE) {
                    profileView.setVisibility(View.VISIBLE);
                    profileView.startAnimation(alphaAnimation);
                }
                // Child 0 is taken to be the previous card whenever a card exists before the
                // selected one.
                if (position > 0) {
                    View preView = gallery.getChildAt(0);
                    if (preView != null) {
                        View preprofileView = preView.findViewById(R.id.profileLine);
                        if (preprofileView != null) {
                            preprofileView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                if (position < dataSource.size() - 1) {
                    View nextView;
                    // The next card is child 1 at the first position, where no previous card is
                    // laid out, and child 2 otherwise.
                    if (position == 0) {
                        nextView = gallery.getChildAt(1);
                    } else {
                        nextView = gallery.getChildAt(2);
                    }
                    if (nextView != null) {
                        View nextProfileView = nextView.findViewById(R.id.profileLine);
                        if (nextProfileView != null) {
                            nextProfileView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else
                mHandler.postDelayed(mDismissOnScreenControlRunner, 50);
        }
    };

    /**
     * Restarts the 50 ms poll, dropping any pending run, so a burst of selections leaves one
     * runner going.
     */
    private void scheduleDismissOnScreenControls() {
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        mHandler.postDelayed(mDismissOnScreenControlRunner, 50);
    }

    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds the
     * fragment.
     */
    Handler mHandler = new Handler();

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        if (requestFlag == 0 || requestFlag == 9 || requestFlag == 6 || requestFlag == 7)
            isLoadingData = false;

        if (!StringUtil.isEmptyString(result) && getActivity() != null) {
            // The user is read again because other screens may have changed it since onCreate.
            user = getUser();
            int resultCode = JsonUtil.getCode(result);
            if (resultCode == 0) {
                switch (requestFlag) {
                    case 0:
                        setTitleLoading(false);
                        gallery.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        // Only first pages are cached, under the same name showCacheData reads for
                        // the nearby tab and current filter.
                        if (pageIndex == 1)
                            FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + user.getUserID() + "nearfile"
                                    + filterType, StringUtil.getBytesUtf8(result));
                        // The list is cleared before parsing, so flag 0 always replaces the list
                        // and never appends.
                        dataSource.clear();
                        scheduleDismissOnScreenControls();
                        parseData(result);
                        break;
                    case 1:
                        // The server accepted the filter, so it is stored on the user, the list
                        // and adapter are reset, and the current tab reloads from page 1.
                        user.setSexual(filterType);
                        pageIndex = 1;
                        dataSource.clear();
                        adapter = null;
                        adapter = new MyGalleryAdapter(getActivity(), dataSource, 0, null, null);
                        gallery.setAdapter(adapter);
                        gallery.setSelection(0);
                        disposeRequestTypeUrl();
                        break;
                    case 3:
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // "isvip" 1 opens the dialog in VIP mode. Otherwise the ticket count
                            // picks the label: for example, 0 shows the no-ticket string and 3
                            // shows "3" plus the tickets suffix.
                            if (jsonObject.getInt("isvip") == 1) {
                                showSignDialog("超级VIP", VIP_MODE);
                            } else {
                                currency = jsonObject.getInt("currency");
                                String ticketNum = currency < 1 ? getString(R.string.system_desc18) : (currency + getString(R.string.system_desc17));
                                showSignDialog(ticketNum, TICKET_MODE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 5:
                        // The unboxing cast needs "currency" to be present and an integer in the
                        // response.
                        currency = (Integer) JsonUtil.getObject(result, "currency");
                        user.setCurrency(currency);
                        MbmApplication.getInstance().setUser(user);
                        showInfoDialog(getString(R.string.system_desc20));
                        break;
                    case 6:
                        // Cleared before parsing, so a hot response replaces the list. Unlike flag
                        // 9, it does not append.
                        dataSource.clear();
                        // 缓存第一页数据
                        if (pageIndex == 1)
                            FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + user.getUserID() + "hotFile"
                                    + filterType, StringUtil.getBytesUtf8(result));
                        setTitleLoading(false);
                        gallery.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        parseData(result);
                        break;
                    case 7:
                        dataSource.clear();
                        // 缓存第一页数据
                        if (pageIndex == 1)
                            FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator + user.getUserID() + "newFile"
                                    + filterType, StringUtil.getBytesUtf8(result));
                        setTitleLoading(false);
                        gallery.setVisibility(View.VISIBLE);
                        parseData(result);
                        break;
                    // Next-page response: the list is not cleared, so parseData appends the new
                    // rows.
                    case 9: {
                        setTitleLoading(false);
                        gallery.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        encounterService.disposeEncounterJson(result);
                        parseData(result);
                        break;
                    }
                    case 10:
                    // USER_TYPE_NEAR is 2 here, the flag of the location uploads sent with the
                    // nearby requests.
                    case USER_TYPE_NEAR:
                        LogUtil.log(LogUtil.LOG_ENUM.INFO, "成功更新经纬度到服务器。");
                        break;
                    case 12:
                        int replyNum = (Integer) JsonUtil.getObject(result, "newReply");
                        int dynamicCount = (Integer) JsonUtil.getObject(result, "dynamicCount");
                        // "askCount" may be missing and then counts as 0, while "newReply" and
                        // "dynamicCount" are unboxed directly.
                        int askCount = (JsonUtil.getObject(result, "askCount") == null) ? 0 : (Integer) JsonUtil.getObject(result, "askCount");
                        editor.putInt("preferences.reply.num", replyNum);
                        editor.putInt("preferences.dynamic.num", dynamicCount);
                        editor.putInt("preferences.request.num", askCount);
                        editor.commit();
                        Message msg = new Message();
                        msg.what = 4;
                        // Message what 4 is sent to MainUi's static handler after the counts are
                        // saved, so it reads the new values.
                        MainUi.getHandler().sendMessage(msg);
                        break;
                    case 11:
                        LoginConfigUtil.getInstance().saveConfigData(result);
                        break;
                    default:
                        break;
                }
            } else if (requestFlag != 2 && resultCode != 23 && resultCode != 24) {
                if (dataSource.size() <= 0) {
                    setTitleLoading(false);
                    gallery.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                } else if (requestFlag == 9) {
                    setTitleLoading(false);
                }
            }
        } else {
            if (dataSource.size() <= 0 && requestFlag == 0) {
                setTitleLoading(false);
                gallery.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Bound to the main looper so the eraser view can post to it and the confirm view is changed
     * on the UI thread.
     */
    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 from the eraser reveals the confirm action of the sign-in dialog
                    // currently showing.
                    sureSignView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}

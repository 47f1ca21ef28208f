/*
 * Shows one limit show, selected by the key in the host activity's intent extras, to the current
 * user. It covers the publisher, the image or video cover, a remaining-views counter, paged
 * replies and paged users who asked for more, and it lets the viewer reply, ask for more, send
 * gifts, share, report or delete. onCreateView first paints any cached detail JSON for the key,
 * then unconditionally requests fresh detail. Every request goes through addAsyncTack with an
 * integer flag, and handleNetWorkData switches on that same flag to update the shared fields and
 * views. Weibo sharing runs on background threads, and its results come back through the handler
 * so the toasts and the revive request (flag 11) happen on its looper.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.elnera.mbm.R;
import com.elnera.mbm.dao.EncounterDao;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.LimitShowReplyInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.PlayVideoUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.ui.widget.Util;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.ImageUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.TimeUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The fragment is the click listener for every static control set up in initView. onClick
 * dispatches by view ID, and most branches start a request whose answer arrives in
 * handleNetWorkData.
 */
public class LimitShowBrowserFragment extends BaseFragment implements
        OnClickListener {
    /**
     * Set to true only after a successful delete response (flag 10). onBackPressed then hands it
     * back to the calling activity in the result intent.
     */
    private boolean isDelete = false;
    /**
     * Becomes true the first time a share completes on a revivable show. This keeps a second
     * completion, for example when both Weibo platforms share, from sending the revive request
     * again.
     */
    private boolean isForworded = false;
    private ImageView headImage;
    private TextView nameText;
    private TextView remainText;
    private ImageView contentImage;
    private TextView contentText;
    private TextView readNumber;
    private TextView timeText;
    private TextView labelText;
    private ImageView typeImage;
    private View loadingView;
    private View replyBtn;
    private View replyInputLayout;
    private EditText replyEditText;
    private View replySendBtn;
    private TextView giftBtn;
    private TextView praiseBtn;
    private View videoPlayImage;
    private View payCoinBtn;
    private View goVipBtn;
    private View tooLateView;
    private ImageView tooLateImage;
    private View imageLayout;
    private View bottomButtonLayout;
    private SharedPreferences settings;
    private LayoutInflater inflater;
    private TextView praiseTitle;
    private TextView replyTitle;
    private View replyLayout;
    private View praiseLayout;
    private LinearLayout replyContentLayout;
    private LinearLayout praiseContentLayout;
    private View replyLoadMoreBtn;
    private View replyLoadingView;
    private View praiseLoadMoreBtn;
    private View praiseLoadingView;

    /**
     * These fields first hold the intent extras read in onCreateView. setLimitShow then overwrites
     * most of them from the detail JSON, so the extras only matter until a cached or fresh detail
     * has been parsed.
     */
    private String headImg;
    private String userName;
    private String imgUrl;
    private String videoUrl;
    private String content;
    private String key;
    private String url;
    private long time;
    private int remainNum;
    private int userId;
    private int readNum;
    private int reviveState;
    private int publishType;
    private int tagID;
    private int replyCount;
    private int praiseCount;
    /**
     * Next reply page to request, starting at 1. Page 1 clears the reply list view before rows are
     * added, and the index is incremented only after a page has actually been drawn.
     */
    private int replyPageIndex = 1;
    private int praisePageIndex = 1;
    /**
     * True when a detail JSON for this key was found in the local cache, which this code takes as
     * the viewer having read the show before. setContent and the code-30 branch then skip the
     * too-late view.
     */
    private boolean isRead = false;
    /**
     * 0 while the reply list is visible and 1 while the ask-for-more list is visible; the two
     * switchTo methods set it.
     */
    private int bottomViewType = 0;

    /**
     * Computed in setContent by comparing the publisher ID with the logged-in user. It controls
     * the delete menu item, the self-gift toast and the loginUser extra passed to ShowImgUi.
     */
    private boolean isLoginUser = false;
    /**
     * Target of the next reply: 0 means a top-level comment, and any other value is the ID of the
     * user being answered. It is sent as the uid query parameter and reset to 0 after a successful
     * send.
     */
    private int wantToReplyUserId = 0;

    /**
     * Holds only the page most recently received, not all replies shown so far. setLimitShow and
     * flag 3 replace it, and flag 7 fills names into it before it is drawn.
     */
    private List<LimitShowReplyInfo> replyList = new ArrayList<LimitShowReplyInfo>();
    private List<User> praiseUserList = new ArrayList<User>();

    private ProgressDialog progressDialog;
    /**
     * The ask-for-more list is fetched lazily, the first time its tab title is tapped. Later pages
     * come only from the load-more button.
     */
    private boolean isFirstLoadPraiseData = true;
    /**
     * In-memory copy of the show keys this account has asked more for. getLocalPraiseList fills it
     * from the preference string while it is empty.
     */
    private List<String> cachePraiseList = new ArrayList<String>();
    /**
     * Set only when the content image finishes loading. A failed load leaves it false, so a later
     * loadContentImage call retries.
     */
    private boolean isImgLoadFinished = false;
    /**
     * Detail response held while the publisher info (flag 12) is fetched.
     */
    private String pendingDetailJson;

    /*
     * 微博相关
     */
    private final int WEIBO_RESULT_ERROR = 0;
    /**
     * These four constants are the msg.what values the handler switches on. WeiboResultListener
     * posts ERROR, COMPLETE and CANCEL, and shareLimitShow posts CHOOSE_WEIBO when no Weibo
     * account is authorized.
     */
    private final int WEIBO_RESULT_COMPLETE = 1;
    private final int WEIBO_RESULT_CANCEL = 2;
    private final int CHOOSE_WEIBO = 3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The order matters here: fields come from the extras, initView binds the views, then any
     * cached detail is parsed and shown before the refresh request goes out. Without a cache, a
     * waiting dialog covers the screen until flag 0 (or flag 12) answers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The preference file is named after the logged-in user's ID, so the locally stored
        // ask-for-more keys are kept per account.
        settings = getActivity().getSharedPreferences(
                getUser().getUserID() + "", Context.MODE_PRIVATE);
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        // -1 marks a missing extra. The value is replaced once setLimitShow reads userID from the
        // JSON.
        userId = bundle.getInt("userId", -1);
        headImg = bundle.getString("headImg");
        userName = bundle.getString("userName");
        remainNum = bundle.getInt("remainNum");
        imgUrl = bundle.getString("imgUrl");
        content = bundle.getString("content");
        readNum = bundle.getInt("readNum");
        reviveState = bundle.getInt("reviveState");
        time = bundle.getLong("time");
        key = bundle.getString("key");
        url = bundle.getString("url");
        praiseCount = bundle.getInt("praiseCount", 0);
        replyCount = bundle.getInt("replyCount", 0);

        View view = inflater.inflate(R.layout.limit_show_browser_fragment,
                container, false);
        initView(view);

        // A cached detail means this account opened the show before. The show is displayed at once
        // and isRead is set so it is not hidden behind the too-late view. requestLimitShow still
        // runs in both branches to refresh counts and replies.
        String cacheJsonStr = getReadLimitShowCache(key);
        if (!StringUtil.isEmptyString(cacheJsonStr)) {
            isRead = true;
            setLimitShow(cacheJsonStr);
            initInfo();
            setContent();
        } else {
        	showWaitingDialog("加载中，请稍候");
        }
        requestLimitShow();

        return view;
    }

    /**
     * Binds every view and registers the fragment as their click listener. It also sets the
     * initial ask-for-more button state from the local key list.
     */
    private void initView(View view) {
        inflater = LayoutInflater.from(getActivity());
        initTitleBar(0, true, R.drawable.limit_show_browse_right_icon);
        titleView.setText("限量秀浏览");

        headImage = (ImageView) view.findViewById(R.id.headImage);
        nameText = (TextView) view.findViewById(R.id.nameText);
        remainText = (TextView) view.findViewById(R.id.remainText);
        imageLayout = (View) view.findViewById(R.id.imageLayout);
        tooLateView = (View) view.findViewById(R.id.tooLateView);
        tooLateImage = (ImageView) view.findViewById(R.id.tooLateImage);
        goVipBtn = (View) view.findViewById(R.id.goVipBtn);
        payCoinBtn = (View) view.findViewById(R.id.payCoinBtn);
        videoPlayImage = (View) view.findViewById(R.id.videoPlayImage);
        bottomButtonLayout = (View) view.findViewById(R.id.bottomButtonLayout);

        contentImage = (ImageView) view.findViewById(R.id.contentImage);
        contentText = (TextView) view.findViewById(R.id.contentText);
        timeText = (TextView) view.findViewById(R.id.time);
        readNumber = (TextView) view.findViewById(R.id.readNumber);
        labelText = (TextView) view.findViewById(R.id.labelText);
        typeImage = (ImageView) view.findViewById(R.id.typeImage);
        praiseBtn = (TextView) view.findViewById(R.id.praiseBtn);
        giftBtn = (TextView) view.findViewById(R.id.giftBtn);
        loadingView = (View) view.findViewById(R.id.loadingView);
        replyContentLayout = (LinearLayout) view
                .findViewById(R.id.replyContentLayout);
        praiseContentLayout = (LinearLayout) view
                .findViewById(R.id.praiseContentLayout);
        replyLayout = (View) view.findViewById(R.id.replyLayout);
        praiseLayout = (View) view.findViewById(R.id.praiseLayout);
        replyLoadMoreBtn = (View) view.findViewById(R.id.replyLoadMoreBtn);
        replyLoadingView = (View) view.findViewById(R.id.replyLoadingView);
        praiseLoadMoreBtn = (View) view.findViewById(R.id.praiseLoadMoreBtn);
        praiseLoadingView = (View) view.findViewById(R.id.praiseLoadingView);

        replyBtn = (View) view.findViewById(R.id.replyBtn);
        replyInputLayout = (View) view.findViewById(R.id.replyInputLayout);
        replyEditText = (EditText) view.findViewById(R.id.replyEditText);
        replySendBtn = (View) view.findViewById(R.id.replySendBtn);

        praiseTitle = (TextView) view.findViewById(R.id.praiseTitle);
        replyTitle = (TextView) view.findViewById(R.id.replyTitle);

        headImage.setOnClickListener(this);
        giftBtn.setOnClickListener(this);
        praiseBtn.setOnClickListener(this);
        goVipBtn.setOnClickListener(this);
        payCoinBtn.setOnClickListener(this);
        replyLoadMoreBtn.setOnClickListener(this);
        praiseLoadMoreBtn.setOnClickListener(this);
        replyBtn.setOnClickListener(this);
        replySendBtn.setOnClickListener(this);
        praiseTitle.setOnClickListener(this);
        replyTitle.setOnClickListener(this);
        setForwordBtnState(false);
        // With no key there is nothing to look up in the praised list, so the button keeps its
        // layout state.
        if (!StringUtil.isEmptyString(key)) {
            setPraiseBtnState(isPraised(key));
        }
    }

    /**
     * Pushes the parsed fields into the header texts. The type icon reads publishType, which only
     * setLimitShow assigns, so this runs after parsing. publishType 1 selects the video icon and
     * any other value the image icon.
     */
    private void initInfo() {
        nameText.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),
                userName));
        remainText.setText(remainNum + "");
        contentText.setText(content);
        timeText.setText(TimeUtil.convertTimeToStr(time));
        readNumber.setText(String.format(
                getString(R.string.limit_read_number), readNum));
        praiseTitle.setText(praiseCount + "求更多");
        replyTitle.setText(replyCount + "评论");
        typeImage
                .setImageResource(publishType == 1 ? R.drawable.limit_show_video_type_icon
                        : R.drawable.limit_show_img_type_icon);
    }

    /**
     * Decides between content and the too-late view. The view is blocked only when all four hold:
     * not read before, not VIP, not the publisher, and remainNum at or below 0. For example, a
     * non-VIP stranger opening for the first time with remainNum 0 gets the too-late view, while
     * the same stranger with a cached copy sees the content.
     */
    private void setContent() {
        isLoginUser = userId == getUser().getUserID();
        if (!StringUtil.isEmptyString(headImg)) {
            loadImage(userId + File.separator + headImg, headImage);
        }

        if (!isRead && !Utils.isVip(getUser()) && !isLoginUser && remainNum <= 0) {
            showTooLateView();
        } else {
            showContentView();
            loadContentImage();
        }
    }

    /**
     * Fetches the show detail for the key under flag 0. handleNetWorkData caches and displays it,
     * or asks for the publisher first.
     */
    private void requestLimitShow() {
        String url = Url.getUri("/mbm/share/browseshare/%s", 8002);
        String urlString = String.format(url, key);
        addAsyncTack(0, urlString, RestfulHelper.RequestMethod.GET);
    }

    /**
     * Fetches one user's profile under flag 12. It is used when the publisher of a fresh detail is
     * not in the local user store.
     */
    private void getUserInfo(int userID) {
        String url = Url.getUri("/mbm/user/%d");
        url = String.format(url, userID);
        addAsyncTack(12, url, RestfulHelper.RequestMethod.GET);
    }

    /**
     * reviveState 0 offers no way back, so both revive buttons are hidden. Any other value shows
     * the share and VIP buttons.
     */
    private void showTooLateView() {
        imageLayout.setVisibility(View.GONE);
        tooLateView.setVisibility(View.VISIBLE);
        if (reviveState == 0) {
            tooLateImage.setImageResource(R.drawable.too_late_cannot_revive);
            payCoinBtn.setVisibility(View.GONE);
            goVipBtn.setVisibility(View.GONE);
        } else {
            tooLateImage.setImageResource(R.drawable.too_late_can_revive);
            payCoinBtn.setVisibility(View.VISIBLE);
            goVipBtn.setVisibility(View.VISIBLE);
        }
    }

    private void showContentView() {
        imageLayout.setVisibility(View.VISIBLE);
        bottomButtonLayout.setVisibility(View.VISIBLE);
        tooLateView.setVisibility(View.GONE);
    }

    /**
     * Draws the current replyList page once every name is known. fillReplyListOnLocal resolves the
     * current user and locally stored users. Any IDs still missing go in one /ubase/ request (flag
     * 7), whose handler finishes the drawing. A page of more than 10 entries shows the load-more
     * button; 10 or fewer hide it. An empty page ends paging, and the toast appears only beyond
     * page 1.
     */
    private void showReplyContent() {
        if (replyList != null && replyList.size() > 0) {
            String noFillUserIds = fillReplyListOnLocal(replyList);
            if (noFillUserIds.length() > 0) {
                String url = Url.getUri("/mbm/user/ubase/") + noFillUserIds;
                addAsyncTack(7, url, RestfulHelper.RequestMethod.GET);
                showReplyLoadingView();
            } else {
                addReplyContent(replyList);
                if (replyList.size() <= 10) {
                    hideReplyLoadMoreView();
                } else {
                    showReplyLoadMoreBtn();
                }
                replyPageIndex++;
            }
        } else {
            if (getActivity() != null && replyPageIndex != 1) {
                Toast.makeText(getActivity(), "所以评论都已加载完毕~",
                        Toast.LENGTH_SHORT).show();
            }
            hideReplyLoadMoreView();
        }
    }

    private void showReplyLoadingView() {
        replyLoadMoreBtn.setVisibility(View.GONE);
        replyLoadingView.setVisibility(View.VISIBLE);
    }

    private void showReplyLoadMoreBtn() {
        replyLoadMoreBtn.setVisibility(View.VISIBLE);
        replyLoadingView.setVisibility(View.GONE);
    }

    private void hideReplyLoadMoreView() {
        replyLoadMoreBtn.setVisibility(View.GONE);
        replyLoadingView.setVisibility(View.GONE);
    }

    private void showPraiseLoadingView() {
        praiseLoadMoreBtn.setVisibility(View.GONE);
        praiseLoadingView.setVisibility(View.VISIBLE);
    }

    private void showPraiseLoadMoreBtn() {
        praiseLoadMoreBtn.setVisibility(View.VISIBLE);
        praiseLoadingView.setVisibility(View.GONE);
    }

    private void hidePraiseLoadMoreView() {
        praiseLoadMoreBtn.setVisibility(View.GONE);
        praiseLoadingView.setVisibility(View.GONE);
    }

    /**
     * Requests reply page pageIndex for this key under flag 3. The answer replaces replyList and
     * goes through showReplyContent.
     */
    private void getMoreReply(int pageIndex) {
        String url = Url.getUri("/mbm/share/queryreply/%s/%d", 8002);
        String urlString = String.format(url, key, pageIndex);
        addAsyncTack(3, urlString, RestfulHelper.RequestMethod.GET);
    }

    /**
     * Requests one page of ask-for-more user IDs under flag 6. The server sends IDs only, and
     * names are filled in afterwards.
     */
    private void getPraiseUser(int pageIndex) {
        String url = Url.getUri("/mbm/share/querypraise/%s/%d", 8002);
        String urlString = String.format(url, key, pageIndex);
        addAsyncTack(6, urlString, RestfulHelper.RequestMethod.GET);
    }

    /**
     * pUid is the replied-to user, or 0 for a top-level comment. The content travels in the query
     * string, encoded by URLEncoder.encode(String), which uses the platform default charset. The
     * answer arrives under flag 4.
     */
    private void sendReplyContent(int pUid, String content) {
        String url = Url.getUri("/mbm/share/replypost?uid=%d&p=%s&content=%s",
                8002);
        String urlString = String.format(url, pUid, key,
                URLEncoder.encode(content));
        addAsyncTack(4, urlString, RestfulHelper.RequestMethod.POST);
    }

    /**
     * Sends the ask-for-more request under flag 2. onClick has already raised the counter and
     * stored the key, and the failure branch of handleNetWorkData undoes that unless the server
     * reports code 44.
     */
    private void praiseLimitShow() {
        String url = Url.getUri("/mbm/share/praise/%s", 8002);
        String urlString = String.format(url, key);
        addAsyncTack(2, urlString, RestfulHelper.RequestMethod.GET);

    }

    /**
     * Calls the share host under flag 11 after a successful Weibo share. On success the server's
     * addTimes is added to the remaining views.
     */
    private void forwordLimitShow() {
        String url = Url.getShareUri("/app/share/repeatSharePhone?p=%s", 80);
        String urlString = String.format(url, key);
        addAsyncTack(11, urlString, RestfulHelper.RequestMethod.GET);
    }

    /**
     * Shown when flag 5 fails with code 25. The positive button opens BuyServiceUi, and the
     * negative one only closes the dialog.
     */
    private void showBuyCoinDialog() {
        MyDialog.Builder builder = new MyDialog.Builder(getActivity());
        builder.setMessage("美币不足,是否前往充值?");
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.suredesc,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(),
                                BuyServiceUi.class);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.exitdesc,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Skips the load once an image has finished, so the many display paths can call this freely
     * without reloading. The listener ImageCallBack drives the loading spinner and the layout
     * resize.
     */
    private void loadContentImage() {
        if (!isImgLoadFinished) {
            imageLoader.displayImage(imgUrl, contentImage,
                    getDisplayImageOptions(), ImageCallBack);
        }

    }

    /**
     * Runs after a load completes or fails. It hides the spinner, makes the image clickable and
     * shows the play overlay only for publishType 1. The view work is skipped when the fragment is
     * detached, but the progress dialog is still dismissed.
     */
    private void setContentImageLoadFinish() {
        synchronized (LimitShowBrowserFragment.this) {
            if (getActivity() != null) {
                loadingView.setVisibility(View.GONE);
                contentImage.setOnClickListener(this);
                if (publishType == 1) {
                    videoPlayImage.setVisibility(View.VISIBLE);
                    videoPlayImage.setOnClickListener(this);
                } else {
                    videoPlayImage.setVisibility(View.GONE);
                }
                if (!isForworded) {
                    setForwordBtnState(true);
                } else {
                    setForwordBtnState(false);
                }

            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private ImageLoadingListener ImageCallBack = new ImageLoadingListener() {
        public void onLoadingStarted(String imageUri, View view) {
            loadingView.setVisibility(View.VISIBLE);
        }

        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
            setContentImageLoadFinish();
        }

        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            // Scales the view height so the image fills the screen width at its own aspect ratio.
            // For example, with screenWidth 1080 and an 800 by 600 bitmap the height is
            // 1080*600/800 = 810.
            int bW = loadedImage.getWidth();
            int bH = loadedImage.getHeight();
            int imageWidth = Constant.screenWidth;
            int imageHight = (int) ((float) (imageWidth * bH) / (float) bW);
            ViewGroup.LayoutParams params = contentImage.getLayoutParams();
            params.height = imageHight;
            contentImage.setLayoutParams(params);
            setContentImageLoadFinish();
            isImgLoadFinished = true;
        }

        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    private void setForwordBtnState(boolean isEnable) {

    }

    /**
     * bottomViewType becomes 1, the reply list hides, and the titles are resized so the active tab
     * reads at 15 and the other at 12.
     */
    private void switchToPraiseView() {
        bottomViewType = 1;
        replyLayout.setVisibility(View.GONE);
        praiseLayout.setVisibility(View.VISIBLE);
        praiseTitle.setTextSize(15);
        replyTitle.setTextSize(12);
    }

    private void switchToReplyView() {
        bottomViewType = 0;
        replyLayout.setVisibility(View.VISIBLE);
        praiseLayout.setVisibility(View.GONE);
        praiseTitle.setTextSize(12);
        replyTitle.setTextSize(15);

    }

    /**
     * Click dispatch for every control bound in initView, plus the content image and video overlay
     * once setContentImageLoadFinish makes them clickable.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.headImage:
            Intent intent = new Intent(getActivity(), DetailUi.class);
            intent.putExtra("userID", userId);
            intent.putExtra("uname", userName);
            getActivity().startActivity(intent);
            break;
        case R.id.replyTitle:
            switchToReplyView();
            break;
        case R.id.praiseTitle:
            switchToPraiseView();
            // Only the first tap on the ask-for-more title fetches page 1. Later taps just switch
            // tabs, and further pages come from the load-more button.
            if (isFirstLoadPraiseData) {
                getPraiseUser(praisePageIndex);
                showPraiseLoadingView();
                isFirstLoadPraiseData = false;
            }
            break;
        case R.id.replyLoadMoreBtn:
            getMoreReply(replyPageIndex);
            showReplyLoadingView();
            break;
        case R.id.praiseLoadMoreBtn:
            getPraiseUser(praisePageIndex);
            showPraiseLoadingView();
            break;
        case R.id.replyBtn:
            // Tapping reply while the input is open acts like back: it hides the keyboard and
            // input and restores the bottom buttons.
            if (replyInputLayout.getVisibility() == View.VISIBLE) {
                Util.hideIM(replyEditText);
                replyEditText.clearFocus();
                replyInputLayout.setVisibility(View.GONE);
                bottomButtonLayout.setVisibility(View.VISIBLE);
            } else {
                // Opening the input from this button always targets a top-level comment. The hint
                // is cleared in case a row tap had set "reply to" text.
                wantToReplyUserId = 0;
                replyInputLayout.setVisibility(View.VISIBLE);
                bottomButtonLayout.setVisibility(View.GONE);
                replyEditText.setHint("");
                replyEditText.requestFocus();
                Util.showIM(replyEditText);
            }
            break;
        case R.id.giftBtn:
            if (!isLoginUser) {
                Intent intent2Gift = new Intent(getActivity(), BuyGiftUi.class);
                intent2Gift.putExtra("userID", userId);
                startActivity(intent2Gift);
            } else {
                Toast.makeText(getActivity(), "不能给自己送礼~", Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        case R.id.praiseBtn:
            // Clickability stands for "not yet asked": setPraiseBtnState(true) disables the
            // button. The count, the button state and the stored key are updated before the
            // request is sent, so the screen changes at once.
            if (praiseBtn.isClickable()) {
                praiseCount++;
                praiseTitle.setText(praiseCount + "求更多");
                setPraiseBtnState(true);
                addPraiseList(key);
                praiseLimitShow();
            }
            break;
        case R.id.replySendBtn:
            String replyContent = replyEditText.getText().toString();
            // The send button stays disabled until the flag 4 response re-enables it, so one tap
            // sends one request.
            if (!StringUtil.isEmptyString(replyContent)) {
                replySendBtn.setClickable(false);
                sendReplyContent(wantToReplyUserId, replyContent);
            } else {
                Toast.makeText(getActivity(), "评论内容不能为空", Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        case R.id.contentImage:
        case R.id.videoPlayImage:
            Intent intent2Img;
            // publishType 1 opens the video player with videoUrl. Anything else opens the image
            // viewer with a one-item list holding imgUrl.
            if (publishType == 1) {
                intent2Img = new Intent(getActivity(), PlayVideoUi.class);
                intent2Img.putExtra("videoUrl", videoUrl);
            } else {
                intent2Img = new Intent(getActivity(), ShowImgUi.class);
                ArrayList<String> list = new ArrayList<String>();
                ArrayList<Integer> orderType = new ArrayList<Integer>();
                list.add(imgUrl);
                orderType.add(0);
                intent2Img.putExtra("fileNameList", list);
                intent2Img.putIntegerArrayListExtra("orderType", orderType);
                intent2Img.putExtra("isShare", 0);
                intent2Img.putExtra("isShowBottomBtn", false);
                // ShowImgUi gets 0 when the viewer is the publisher and 1 otherwise.
                intent2Img.putExtra("loginUser", isLoginUser ? 0 : 1);
            }
            getActivity().startActivity(intent2Img);
            break;
        // The revive button starts the share flow. A completed share on a revivable show then
        // sends the revive request from the handler.
        case R.id.payCoinBtn:
            shareLimitShow();
            break;
        case R.id.goVipBtn:
            Intent intent2Vip = new Intent(getActivity(),
                    BuyServiceIntroduceUi.class);
            startActivity(intent2Vip);
            break;
        }
    }

    /**
     * A praised state greys the text, shows the pressed icon and disables clicks. The normal state
     * restores the colour and icon and makes the button clickable again.
     */
    private void setPraiseBtnState(boolean isPraised) {
        if (isPraised) {
            praiseBtn
                    .setTextColor(getResources().getColor(R.color.TextColorGray));
            Drawable praised_icon = getResources().getDrawable(
                    R.drawable.praise_icon_pressed);
            praiseBtn.setCompoundDrawablesWithIntrinsicBounds(praised_icon,
                    null, null, null);
            praiseBtn.setClickable(false);
        } else {
            praiseBtn
                    .setTextColor(getResources().getColor(R.color.askForMoreTextColor));
            Drawable praise_icon = getResources().getDrawable(
                    R.drawable.praise_icon_normal);
            praiseBtn.setCompoundDrawablesWithIntrinsicBounds(praise_icon,
                    null, null, null);
            praiseBtn.setClickable(true);
        }
    }

    /**
     * Lets the viewer pick one Weibo platform when neither is already authorized. Both platform
     * buttons start a background thread, because getBlurImgPath loads the image synchronously.
     * Sina posts the forward text with url only, while Tencent posts content and url. Any button,
     * cancel included, closes the dialog after its branch runs.
     */
    private void showChooseOauthDialog() {
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.choose_weibo_dialog, null);
        View sinaBtn = layout.findViewById(R.id.sinaBtn);
        View tencentBtn = layout.findViewById(R.id.tencentBtn);
        View cancelBtn = layout.findViewById(R.id.cancelBtn);
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        OnClickListener onClickEvent = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.sinaBtn:
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            "请稍候...");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    new Thread() {
                        public void run() {
                            Platform platformSina = ShareSDK.getPlatform(
                                    getActivity(), SinaWeibo.NAME);
                            Platform.ShareParams shareParams = new Platform.ShareParams();
                            shareParams.text = String.format(
                                    getString(R.string.limitShowForwordWeiboContent),
                                    url);
                            String blurPath = getBlurImgPath();
                            if (!StringUtil.isEmptyString(blurPath)) {
                                if (new File(blurPath).exists()) {
                                    shareParams.imagePath = blurPath;
                                }
                            }
                            platformSina
                                    .setPlatformActionListener(new WeiboResultListener(
                                            "新浪"));
                            platformSina.share(shareParams);

                        }
                    }.start();
                    break;
                case R.id.tencentBtn:
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            "请稍候...");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    new Thread() {
                        public void run() {
                            Platform platformTencent = ShareSDK.getPlatform(
                                    getActivity(), TencentWeibo.NAME);
                            Platform.ShareParams shareParams = new Platform.ShareParams();
                            shareParams.text = String.format(
                                    getString(R.string.limitShowWeiboContent),
                                    content, url);
                            String blurPath = getBlurImgPath();
                            if (!StringUtil.isEmptyString(blurPath)) {
                                if (new File(blurPath).exists()) {
                                    shareParams.imagePath = blurPath;
                                }
                            }
                            platformTencent
                                    .setPlatformActionListener(new WeiboResultListener(
                                            "腾讯"));
                            platformTencent.share(shareParams);
                        }
                    }.start();
                    break;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        sinaBtn.setOnClickListener(onClickEvent);
        tencentBtn.setOnClickListener(onClickEvent);
        cancelBtn.setOnClickListener(onClickEvent);
    }

    /**
     * Blocks on loadImageSync, so it is called only from the share threads. It blurs the content
     * image and writes it at quality 80 to a new path. It returns "" when the blur gives no usable
     * bitmap, and callers then share text only.
     */
    private String getBlurImgPath() {
        String path = "";
        Bitmap mBitmap = null;
        mBitmap = GaussianBlur.bitmapBlurFilter(
                imageLoader.loadImageSync(imgUrl), false);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            path = FileUtil.generateImgPath();
            ImageUtil.saveBitmapToCache(mBitmap, path, 80, false);
        }
        return path;
    }

    /**
     * The preference value is a space-separated key list. "".split(" ") yields one empty string,
     * and the isEmptyString check drops it. Because loading happens whenever the cache is empty, a
     * list emptied by removePraiseList is read again from the saved string on the next call.
     */
    private List<String> getLocalPraiseList() {
        if (cachePraiseList.size() <= 0) {
            String[] strs = settings.getString("limitshow.praise.user", "")
                    .split(" ");
            if (strs.length > 0) {
                cachePraiseList.clear();
                for (String key : strs) {
                    if (!StringUtil.isEmptyString(key)) {
                        cachePraiseList.add(key);
                    }
                }
            }
        }
        return cachePraiseList;
    }

    /**
     * Appends one row per reply, clearing the container first on page 1. A reply with a target
     * user gets a light-blue "回复name:" prefix. The head opens the author's profile, and tapping a
     * row by someone else readies a reply to that author.
     */
    private void addReplyContent(List<LimitShowReplyInfo> replyList) {
        if (replyList != null) {
            if (replyList.size() > 0) {
                if (replyPageIndex == 1) {
                    replyContentLayout.removeAllViews();
                }
                for (LimitShowReplyInfo info : replyList) {
                    View layout = inflater.inflate(
                            R.layout.limit_show_reply_layout, null);
                    ImageView imageView = (ImageView) layout
                            .findViewById(R.id.headImage);
                    TextView nameText = (TextView) layout
                            .findViewById(R.id.nameTextView);
                    TextView timeText = (TextView) layout
                            .findViewById(R.id.timeTextView);
                    TextView contentText = (TextView) layout
                            .findViewById(R.id.contentTextView);

                    if (!StringUtil.isEmptyString(info.getReplyUserHeadImg())) {
                        loadImage(info.getReplyUserID() + File.separator
                                + info.getReplyUserHeadImg(), imageView);
                    }
                    nameText.setText(info.getReplyUserName() + "");
                    timeText.setText(TimeUtil.convertTimeToStr(info
                            .getCreateTime()));

                    // The span covers only the prefix. For a target named "Li" the prefix "回复Li:"
                    // is 5 characters, so characters 0 to 5 are coloured and the content after
                    // them keeps the default colour.
                    if (info.getUserID() > 0) {
                        String replyLeftStr = "回复" + info.getUserName() + ":";
                        SpannableStringBuilder ss = new SpannableStringBuilder(
                                replyLeftStr + info.getContent());
                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(
                                R.color.text_light_blue)), 0, replyLeftStr.length(),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        contentText.setText(ss);
                    } else {
                        contentText.setText(info.getContent() + "");
                    }
                    final int uid = info.getReplyUserID();
                    final String name = info.getReplyUserName();
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                            case R.id.headImage:
                                Intent intent = new Intent(getActivity(),
                                        DetailUi.class);
                                intent.putExtra("userID", uid);
                                intent.putExtra("uname", name);
                                getActivity().startActivity(intent);
                                break;
                            default:
                                replyInputLayout.setVisibility(View.VISIBLE);
                                bottomButtonLayout.setVisibility(View.GONE);
                                wantToReplyUserId = uid;
                                replyEditText.setHint("回复" + name + ":");
                                replyEditText.requestFocus();
                                Util.showIM(replyEditText);
                                break;
                            }
                        }
                    };
                    imageView.setOnClickListener(listener);
                    // The current user's own rows get no row listener, so they cannot be answered
                    // from the list; only their head image stays clickable.
                    if (info.getReplyUserID() != getUser().getUserID()) {
                        layout.setOnClickListener(listener);
                    }
                    replyContentLayout.addView(layout);
                }
            }
        }
    }

    /**
     * Builds the row for a reply the user just sent and inserts it at index 0 so it appears above
     * the loaded pages. Only the head image is clickable on this row.
     */
    private void addReplyContentOnTop(LimitShowReplyInfo info) {
        if (info != null) {
            View layout = inflater.inflate(R.layout.limit_show_reply_layout,
                    null);
            ImageView imageView = (ImageView) layout
                    .findViewById(R.id.headImage);
            TextView nameText = (TextView) layout
                    .findViewById(R.id.nameTextView);
            TextView timeText = (TextView) layout
                    .findViewById(R.id.timeTextView);
            TextView contentText = (TextView) layout
                    .findViewById(R.id.contentTextView);

            if (!StringUtil.isEmptyString(info.getReplyUserHeadImg())) {
                loadImage(info.getReplyUserID() + File.separator
                        + info.getReplyUserHeadImg(), imageView);
            }
            nameText.setText(info.getReplyUserName() + "");
            timeText.setText(TimeUtil.convertTimeToStr(info.getCreateTime()));

            if (info.getUserID() > 0) {
                String replyLeftStr = "回复" + info.getUserName() + ":";
                SpannableStringBuilder ss = new SpannableStringBuilder(
                        replyLeftStr + info.getContent());
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(
                        R.color.text_light_blue)), 0, replyLeftStr.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                contentText.setText(ss);
            } else {
                contentText.setText(info.getContent() + "");
            }
            final int uid = info.getReplyUserID();
            final String name = info.getReplyUserName();

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.headImage:
                        Intent intent = new Intent(getActivity(),
                                DetailUi.class);
                        intent.putExtra("userID", uid);
                        intent.putExtra("uname", name);
                        getActivity().startActivity(intent);
                        break;
                    default:
                        break;
                    }
                }
            };
            imageView.setOnClickListener(listener);

            replyContentLayout.addView(layout, 0);
        }
    }

    /**
     * Puts the current user at the top of the ask-for-more list after a successful flag 2, without
     * refetching the list.
     */
    private void addPraiseContentOnTop() {
        View layout = inflater.inflate(R.layout.limit_show_praise_layout, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.headImage);
        TextView nameText = (TextView) layout.findViewById(R.id.nameTextView);

        if (!StringUtil.isEmptyString(getUser().getImg())) {
            loadImage(getUser().getUserID() + File.separator
                    + getUser().getImg(), imageView);
        }
        nameText.setText(getUser().getUname() + "");

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.headImage:
                    Intent intent = new Intent(getActivity(), DetailUi.class);
                    intent.putExtra("userID", getUser().getUserID());
                    intent.putExtra("uname", getUser().getUname());
                    getActivity().startActivity(intent);
                    break;
                default:
                    break;
                }
            }
        });

        praiseContentLayout.addView(layout, 0);
    }

    /**
     * Draws the entries of praiseUserList, clearing the container first on page 1. Each head image
     * opens that user's profile.
     */
    private void addPraiseContent(List<User> list) {
        if (praiseUserList != null) {
            if (praiseUserList.size() > 0) {
                if (praisePageIndex == 1) {
                    praiseContentLayout.removeAllViews();
                }
                for (final User user : praiseUserList) {
                    View layout = inflater.inflate(
                            R.layout.limit_show_praise_layout, null);
                    ImageView imageView = (ImageView) layout
                            .findViewById(R.id.headImage);
                    TextView nameText = (TextView) layout
                            .findViewById(R.id.nameTextView);

                    if (!StringUtil.isEmptyString(user.getImg())) {
                        loadImage(user.getUserID() + File.separator
                                + user.getImg(), imageView);
                    }
                    nameText.setText(user.getUname() + "");
                    
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                            case R.id.headImage:
                                Intent intent = new Intent(getActivity(),
                                        DetailUi.class);
                                intent.putExtra("userID", user.getUserID());
                                intent.putExtra("uname", user.getUname());
                                getActivity().startActivity(intent);
                                break;
                            default:
                                break;
                            }
                        }
                    });
                    
                    praiseContentLayout.addView(layout);
                    
                }
            }
        }
    }

    /**
     * The number of reply rows currently drawn, or 0 before the views exist. onBackPressed uses it
     * so the returned count is never below what the user saw.
     */
    private int getShowReplyCount() {
        return replyContentLayout != null ? replyContentLayout.getChildCount()
                : 0;
    }

    /**
     * Gathers the distinct IDs of both the target and the author of every reply, comma-joined,
     * then looks them up in the local user store. For entries (target 0, author 5) and (target 5,
     * author 7) the query string is "0,5,7". It returns fillLimitShowList's '-' joined list of IDs
     * still unknown.
     */
    private String fillReplyListOnLocal(List<LimitShowReplyInfo> mList) {
        String userIds = "";
        int size = mList.size();
        HashSet<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < size; i++) {
            LimitShowReplyInfo info = mList.get(i);
            if (set.add(info.getUserID())) {
                userIds += info.getUserID() + ",";
            }
            if (set.add(info.getReplyUserID())) {
                userIds += info.getReplyUserID() + ",";
            }
        }
        if (userIds.length() > 0) {
            userIds = userIds.substring(0, userIds.length() - 1);
        }
        String noFillUserIds = "";
        if (!StringUtil.isEmptyString(userIds)) {
            List<User> users = UserService.getInstance().getAllMessageUser(
                    userIds);
            noFillUserIds = fillLimitShowList(mList, users);
        }
        return noFillUserIds;
    }

    /**
     * Fills names and head images in place. The current user comes from the logged-in account, and
     * others come from users, searched from the end. A target ID of 0 (a top-level comment) names
     * no user and needs no filling. Returns the distinct IDs still unfilled
     * joined by '-', e.g. "12-34", or "" when all were found.
     */
    private String fillLimitShowList(List<LimitShowReplyInfo> list,
            List<User> users) {
        if (list != null) {
            if (list.size() > 0) {
                int thisUserId = getUser().getUserID();
                String noFillUserIds = "";
                HashSet<Integer> set = new HashSet<Integer>();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    LimitShowReplyInfo info = list.get(i);
                    // Starting isFound as true for a target of 0 keeps top-level comments from
                    // adding 0 to the missing IDs.
                    boolean isFound = info.getUserID() == 0, isReplyFound = false;
                    if (info.getUserID() == thisUserId) {
                        info.setUserName(getUser().getUname());
                        info.setUserHeadImg(getUser().getImg());
                        isFound = true;
                    }
                    if (info.getReplyUserID() == thisUserId) {
                        info.setReplyUserName(getUser().getUname());
                        info.setReplyUserHeadImg(getUser().getImg());
                        isReplyFound = true;
                    }
                    if (!isFound || !isReplyFound) {
                        int userSize = users.size();
                        // Scanning from the end means that when users holds the same ID twice, the
                        // later entry supplies the name.
                        for (int j = userSize - 1; j >= 0; j--) {
                            User user = users.get(j);
                            if (!isFound) {
                                if (info.getUserID() == user.getUserID()) {
                                    info.setUserName(user.getUname());
                                    info.setUserHeadImg(user.getImg());
                                    isFound = true;
                                }
                            }
                            if (!isReplyFound) {
                                if (info.getReplyUserID() == user.getUserID()) {
                                    info.setReplyUserName(user.getUname());
                                    info.setReplyUserHeadImg(user.getImg());
                                    isReplyFound = true;
                                }
                            }
                            if (isFound && isReplyFound) {
                                break;
                            }
                        }
                    }
                    if (isFound || isReplyFound) {
                        list.set(i, info);
                    }
                    // One set covers both roles, so an ID missing as both an author and a target
                    // is listed once.
                    if (!isFound) {
                        if (set.add(info.getUserID())) {
                            noFillUserIds += info.getUserID() + "-";
                        }
                    }
                    if (!isReplyFound) {
                        if (set.add(info.getReplyUserID())) {
                            noFillUserIds += info.getReplyUserID() + "-";
                        }
                    }
                }
                return noFillUserIds.length() > 0 ? noFillUserIds.substring(0,
                        noFillUserIds.length() - 1) : "";
            }
        }
        return "";
    }

    /**
     * Same two-step lookup as fillReplyListOnLocal, for the stub users built from flag 6's ID
     * list: distinct IDs comma-joined for the local store, unresolved ones returned '-' joined.
     */
    private String fillPraiseUserListOnLocal(List<User> mList) {
        String userIds = "";
        int size = mList.size();
        HashSet<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < size; i++) {
            User user = mList.get(i);
            if (set.add(user.getUserID())) {
                userIds += user.getUserID() + ",";
            }
        }
        if (userIds.length() > 0) {
            userIds = userIds.substring(0, userIds.length() - 1);
        }
        String noFillUserIds = "";
        if (!StringUtil.isEmptyString(userIds)) {
            List<User> users = UserService.getInstance().getAllMessageUser(
                    userIds);
            noFillUserIds = fillPraiseUserList(mList, users);
        }
        return noFillUserIds;
    }

    /**
     * Fills name and head image into each stub user in place. The current user comes from the
     * logged-in account, and others come from users, searched from the end. Returns the distinct
     * unresolved IDs joined by '-', for example "8-9", or "" when every user was found.
     */
    private String fillPraiseUserList(List<User> list, List<User> users) {
        if (list != null) {
            if (list.size() > 0) {
                int thisUserId = getUser().getUserID();
                String noFillUserIds = "";
                HashSet<Integer> set = new HashSet<Integer>();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    User user = list.get(i);
                    boolean isFound = false;
                    if (user.getUserID() == thisUserId) {
                        user.setUname(getUser().getUname());
                        user.setImg(getUser().getImg());
                        isFound = true;
                    } else {
                        int userSize = users.size();
                        for (int j = userSize - 1; j >= 0; j--) {
                            User cacheUser = users.get(j);
                            if (cacheUser.getUserID() == user.getUserID()) {
                                user.setUname(cacheUser.getUname());
                                user.setImg(cacheUser.getImg());
                                isFound = true;
                                break;
                            }
                        }
                    }
                    if (isFound) {
                        list.set(i, user);
                    } else {
                        if (!isFound) {
                            if (set.add(user.getUserID())) {
                                noFillUserIds += user.getUserID() + "-";
                            }
                        }
                    }
                }
                return noFillUserIds.length() > 0 ? noFillUserIds.substring(0,
                        noFillUserIds.length() - 1) : "";
            }
        }
        return "";
    }

    /**
     * Writes the whole in-memory list back as one space-separated string with a trailing space;
     * ["a","b"] becomes "a b ". Keys therefore must not contain spaces, or they would split apart
     * on reload.
     */
    private void savePraiseListToLocal() {
        List<String> list = getLocalPraiseList();
        StringBuffer sb = new StringBuffer();
        for (String str : list) {
            sb.append(str + " ");
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("limitshow.praise.user", sb.toString());
        editor.commit();
    }

    private boolean isPraised(String key) {
        return getLocalPraiseList().contains(key);
    }

    /**
     * Adds the key only if it is absent, so the stored list holds no duplicates, and persists
     * right away.
     */
    private void addPraiseList(String key) {
        if (!isPraised(key)) {
            getLocalPraiseList().add(key);
            savePraiseListToLocal();
        }
    }

    /**
     * Removes the first matching key and persists. The loop breaks straight after removal, so the
     * shrinking size never causes an out-of-range index.
     */
    private void removePraiseList(String key) {
        if (isPraised(key)) {
            List<String> list = getLocalPraiseList();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                String keyStr = list.get(i);
                if (keyStr.equals(key)) {
                    list.remove(i);
                    savePraiseListToLocal();
                    break;
                }
            }
        }
    }

    /**
     * The cache file sits in the image cache directory, named by user ID, "limitshow" and the key.
     * For user 42 and key abc it ends in "42limitshowabc", so each account keeps its own read
     * history.
     */
    private String getCacheKeyStr(String key) {
        return FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                + getUser().getUserID() + "limitshow" + key;
    }

    /**
     * Writes the JSON as UTF-8 on a new thread. A getReadLimitShowCache call made right after may
     * not see the file yet.
     */
    private void saveReadLimitShowCache(final String key,
            final String jsonStr) {
        new Thread() {
            public void run() {
                FileUtil.createFileByData(getCacheKeyStr(key),
                        StringUtil.getBytesUtf8(jsonStr));
            };
        }.start();
    }

    /**
     * Returns "" when no file data is read, which callers treat as "not read before".
     */
    private String getReadLimitShowCache(String key) {
        String resultJson = "";
        byte[] data = FileUtil.getFileDataByPath(getCacheKeyStr(key));
        if (data != null) {
            resultJson = StringUtil.newStringUtf8(data);
        }
        return resultJson;
    }

    /**
     * Also assigns userId from the JSON as a side effect, which handleNetWorkData relies on when
     * it calls getUserInfo(userId). It returns true for the current user or when EncounterDao
     * holds the publisher.
     */
    private boolean isUserHasCache(String jsonStr) {
        boolean hasCache = false;
        userId = (Integer) JsonUtil.getObject(jsonStr, "userID");
        if (userId != getUser().getUserID()) {
            User userInfo = EncounterDao.getInstance(getActivity())
                    .getUserByUserID(userId + "");
            if (userInfo != null) {
                hasCache = true;
            }
        } else {
            hasCache = true;
        }

        return hasCache;
    }

    /**
     * Parses a detail response into the fields and replyList. A publisher absent from EncounterDao
     * makes userInfo null. The caught exception then leaves headImg and userName at their earlier
     * values, such as the intent extras. A missing tagID is tolerated the same way.
     */
    private void setLimitShow(String jsonStr) {
        userId = (Integer) JsonUtil.getObject(jsonStr, "userID");
        if (userId == getUser().getUserID()) {
            headImg = getUser().getImg();
            userName = getUser().getUname();
        } else {
            User userInfo = EncounterDao.getInstance(getActivity())
                    .getUserByUserID(userId + "");
            try {
                headImg = userInfo.getImg();
                userName = userInfo.getUname();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        remainNum = (Integer) JsonUtil.getObject(jsonStr, "remainTimes");
        readNum = (Integer) JsonUtil.getObject(jsonStr, "readTimes");
        imgUrl = JsonUtil.getString(jsonStr, "img");
        content = JsonUtil.getString(jsonStr, "content");
        reviveState = (Integer) JsonUtil.getObject(jsonStr, "reviveState");
        time = (Long) JsonUtil.getObject(jsonStr, "createTime");
        url = JsonUtil.getString(jsonStr, "url");
        praiseCount = (Integer) JsonUtil.getObject(jsonStr, "praiseCount");
        replyCount = (Integer) JsonUtil.getObject(jsonStr, "replyCount");
        publishType = (Integer) JsonUtil.getObject(jsonStr, "publishType");
        videoUrl = JsonUtil.getString(jsonStr, "video");
        try {
            tagID = (Integer) JsonUtil.getObject(jsonStr, "tagID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String resultJson = JsonUtil.getString(jsonStr, "replys");
        replyList = (List<LimitShowReplyInfo>) JsonUtil.json2List(resultJson,
                LimitShowReplyInfo.class);
    }

    @Override
    public void onLeftButtonClick() {
        onBackPressed();
    }

    /**
     * Menu item positions map to the switch cases: 0 shares, 1 reports and 2 deletes. The delete
     * item exists only for the publisher, so which is 2 only for them.
     */
    @Override
    public void onRightButtonClick() {
        String[] chooseList = null;
        if (isLoginUser) {
            chooseList = new String[] { "分享", "举报", "删除限量秀" };
        } else {
            chooseList = new String[] { "分享", "举报" };
        }
        new AlertDialog.Builder(getActivity()).setTitle("选择")
                .setItems(chooseList, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            shareLimitShow();
                            break;
                        case 1:
                            reportLimitShow();
                            break;
                        case 2:
                            deleteLimitShow();
                            break;
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Does nothing without a share url. Otherwise it shows a blocking dialog and, on a new thread,
     * shares to each authorized Weibo platform with the same text and blurred image. When neither
     * is authorized, CHOOSE_WEIBO goes to the handler, which dismisses the dialog and opens the
     * platform picker.
     */
    private void shareLimitShow() {
        if (!StringUtil.isEmptyString(url)) {
            setForwordBtnState(false);
            progressDialog = ProgressDialog.show(getActivity(), "",
                    "转发中，请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            new Thread() {
                public void run() {
                    Platform platformSina = ShareSDK.getPlatform(getActivity(),
                            SinaWeibo.NAME);
                    Platform platformTencent = ShareSDK.getPlatform(
                            getActivity(), TencentWeibo.NAME);
                    if (platformSina.isValid() || platformTencent.isValid()) {
                        Platform.ShareParams shareParams = new Platform.ShareParams();
                        shareParams.text = String.format(
                                getString(R.string.limitShowForwordWeiboContent),
                                url);
                        String blurPath = getBlurImgPath();
                        if (!StringUtil.isEmptyString(blurPath)) {
                            if (new File(blurPath).exists()) {
                                shareParams.imagePath = blurPath;
                            }
                        }
                        if (platformSina.isValid()) {
                            platformSina
                                    .setPlatformActionListener(new WeiboResultListener(
                                            "新浪"));
                            platformSina.share(shareParams);
                        }
                        if (platformTencent.isValid()) {
                            platformTencent
                                    .setPlatformActionListener(new WeiboResultListener(
                                            "腾讯"));
                            platformTencent.share(shareParams);
                        }
                    } else {
                        handler.sendEmptyMessage(CHOOSE_WEIBO);
                    }
                }
            }.start();
        }
    }

    /**
     * The chosen reason's list position (0 to 5) is sent as the second path value under flag 9.
     */
    private void reportLimitShow() {
        new AlertDialog.Builder(getActivity()).setTitle("举报")
                .setItems(new String[] { "盗图", "淫秽色情", "诈骗", "垃圾广告", "人生攻击", "不实信息" },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                showWaitingDialog("举报中，请稍等");
                                String url = Url
                                        .getUri("/mbm/share/report/%s/%s",
                                                8002);
                                String urlString = String.format(url, key, which);
                                addAsyncTack(9, urlString,
                                        RestfulHelper.RequestMethod.GET);
                            }
                        }).setNegativeButton("取消", null).show();

    }

    /**
     * Sends the delete under flag 10. On success, handleNetWorkData lowers the account's share
     * count and leaves through onBackPressed with isDelete set.
     */
    private void deleteLimitShow() {
        showWaitingDialog("删除中，请稍等");
        String url = Url.getUri("/mbm/share/delshare/%s", 8002);
        String urlString = String.format(url, key);
        addAsyncTack(10, urlString, RestfulHelper.RequestMethod.GET);
    }

    /**
     * Returns true in both branches. With the reply input open, back only closes it. Otherwise it
     * finishes the activity with the updated counts. replyCount is raised to the drawn row count;
     * for example, 3 from the server with 5 rows shown returns 5.
     */
    @Override
    public boolean onBackPressed() {
        if (replyInputLayout.getVisibility() == View.VISIBLE) {
            Util.hideIM(replyEditText);
            replyEditText.clearFocus();
            replyInputLayout.setVisibility(View.GONE);
            bottomButtonLayout.setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("remainTimes", remainNum);
            intent.putExtra("readTimes", readNum);
            intent.putExtra("readTimes", readNum);
            intent.putExtra("praiseCount", praiseCount);
            intent.putExtra("isDelete", isDelete);
            int showReplyCount = getShowReplyCount();
            if (replyCount < showReplyCount) {
                replyCount = showReplyCount;
            }
            intent.putExtra("replyCount", replyCount);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        return true;
    }

    /**
     * Single callback for every request flag. It first does shared UI cleanup, then branches on
     * success (code 0) per flag, and otherwise runs flag-specific error handling.
     */
    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // Flags 2 and 3 leave the content image spinner alone, because they fire while that image
        // may still be loading; every other flag hides it.
        if ((requestFlag != 2) && (requestFlag != 3)) {
            loadingView.setVisibility(View.GONE);
        }
        // These are the flags that open a waiting dialog before they are sent, so their answers
        // close it.
        if (requestFlag == 0 || requestFlag == 9 || requestFlag == 10
                || requestFlag == 12) {
        	dismissWaitingDialog();
            setForwordBtnState(true);
        }

        int resultCode = JsonUtil.getCode(result);
        if (resultCode == 0) {
            switch (requestFlag) {
            case 0: // limit show detail
                // The fresh detail is cached before anything else, so the next visit counts as
                // read. If the publisher is unknown locally, the JSON is kept in pendingDetailJson
                // and the screen waits for flag 12 before drawing.
                saveReadLimitShowCache(key, result);
                if (isUserHasCache(result)) {
                    setLimitShow(result);
                    initInfo();
                    setContent();
                    showContentView();
                    loadContentImage();
                    showReplyContent();
                } else {//加载用户信息
                    pendingDetailJson = result;
                	showWaitingDialog("加载中，请稍候");
                    getUserInfo(userId);
                }
                break;
            case 2: // praise
                if (getActivity() != null) {
                    addPraiseContentOnTop();
                    Toast.makeText(getActivity(), "已成功发送求更多请求了~",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // The content image is loaded only when remainNum was 0, because only then was it
            // hidden behind the too-late view. addTimes is added and capped at 50; for example, 45
            // plus 10 gives 50.
            case 11: // forward to revive
                showContentView();
                if (remainNum == 0) {
                    loadContentImage();
                }
                int addTimes = (Integer) JsonUtil.getObject(result, "addTimes");
                remainNum += addTimes;
                remainNum = remainNum > 50 ? 50 : remainNum;
                remainText.setText(remainNum + "");
                readNum++;
                readNumber.setText(String.format(
                        getString(R.string.limit_read_number), readNum));
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            // The local coin balance drops by delCurrency only when it covers the amount, so it
            // never goes negative. The updated user is stored back in the application.
            case 5: // pay coins to view
                showContentView();
                loadContentImage();
                int delCurrency = (Integer) JsonUtil.getObject(result,
                        "delCurrency");
                User currentUser = getUser();
                int currency = currentUser.getCurrency();
                if (currency >= delCurrency) {
                    currentUser.setCurrency(currency - delCurrency);
                }
                MbmApplication.getInstance().setUser(currentUser);
                readNum++;
                readNumber.setText(String.format(
                        getString(R.string.limit_read_number), readNum));
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            case 3: // more replies
                String resultJson = JsonUtil.getString(result, "replys");
                replyList = (List<LimitShowReplyInfo>) JsonUtil.json2List(
                        resultJson, LimitShowReplyInfo.class);
                showReplyContent();
                break;
            // Completes the flag 7 lookup started by showReplyContent. The fetched users fill the
            // same replyList and are saved through UserService so later pages can resolve them
            // locally. An empty user list leaves the page undrawn.
            case 7: // reply users info
                String resultJson1 = JsonUtil.getString(result, "user");
                List<User> users = (List<User>) JsonUtil.json2List(resultJson1,
                        User.class);
                if (users != null && users.size() > 0) {
                    if (replyList != null && replyList.size() > 0) {
                        fillLimitShowList(replyList, users);
                        addReplyContent(replyList);
                        if (replyList.size() <= 10) {
                            hideReplyLoadMoreView();
                        } else {
                            showReplyLoadMoreBtn();
                        }
                        replyPageIndex++;
                    }
                    UserService.getInstance().saveUserList(users);
                }
                break;
            // Builds a local row for the sent reply instead of refetching. createTime adds the
            // application's interval time to the device clock. A target that is 0 or not in
            // EncounterDao throws inside the try, and the entry keeps no target name.
            case 4: // publish reply
                if (getActivity() != null) {
                    if (wantToReplyUserId == 0) {
                        Toast.makeText(getActivity(), "评论发送成功~",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "回复成功~",
                                Toast.LENGTH_SHORT).show();
                    }
                    replyCount++;
                    LimitShowReplyInfo info = new LimitShowReplyInfo();
                    info.setContent(replyEditText.getText().toString());
                    info.setCreateTime(System.currentTimeMillis()
                            + MbmApplication.getInstance().getIntervalTime());
                    info.setReplyUserID(getUser().getUserID());
                    info.setReplyUserName(getUser().getUname());
                    info.setReplyUserHeadImg(getUser().getImg());
                    info.setUserID(wantToReplyUserId);

                    try {
                        User userInfo = EncounterDao
                                .getInstance(getActivity()).getUserByUserID(
                                        wantToReplyUserId + "");
                        info.setUserHeadImg(userInfo.getImg());
                        info.setUserName(userInfo.getUname());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    addReplyContentOnTop(info);
                    replyTitle.setText(replyCount + "评论");
                    Util.hideIM(replyEditText);
                    replyEditText.clearFocus();
                    replySendBtn.setClickable(true);
                    replyInputLayout.setVisibility(View.GONE);
                    bottomButtonLayout.setVisibility(View.VISIBLE);
                    replyEditText.setText("");
                    wantToReplyUserId = 0;
                }
                break;
            // The server returns bare user IDs, so stub User objects are built and filled from the
            // local store, or from a flag 8 request. The load-more test is size < 10, so a full
            // page of 10 keeps the button.
            case 6: // praise user ids
                List<Integer> userIdList = (List<Integer>) JsonUtil.getObject(
                        result, "praiseUsers");
                if (userIdList != null && userIdList.size() > 0) {
                    praiseUserList.clear();
                    for (int userID : userIdList) {
                        User user = new User();
                        user.setUserID(userID);
                        praiseUserList.add(user);
                    }
                    String noFillUserIds = fillPraiseUserListOnLocal(praiseUserList);
                    if (noFillUserIds.length() > 0) {
                        String url = Url.getUri("/mbm/user/ubase/")
                                + noFillUserIds;
                        addAsyncTack(8, url, RestfulHelper.RequestMethod.GET);
                        showPraiseLoadingView();
                    } else {
                        addPraiseContent(praiseUserList);
                        if (praiseUserList.size() < 10) {
                            hidePraiseLoadMoreView();
                        } else {
                            showPraiseLoadMoreBtn();
                        }
                        praisePageIndex++;
                    }
                } else {
                    if (getActivity() != null && praisePageIndex != 1) {
                        Toast.makeText(getActivity(), "所以求更多用户都已加载完毕~",
                                Toast.LENGTH_SHORT).show();
                    }
                    hidePraiseLoadMoreView();
                }
                break;
            // Completes the flag 8 lookup: fills the stubs, draws them, advances the page and
            // saves the users locally for next time.
            case 8: // praise users info
                String userJsonArr = JsonUtil.getString(result, "user");
                List<User> userList = (List<User>) JsonUtil.json2List(
                        userJsonArr, User.class);
                if (userList != null && userList.size() > 0) {
                    if (praiseUserList != null && praiseUserList.size() > 0) {
                        fillPraiseUserList(praiseUserList, userList);
                        addPraiseContent(praiseUserList);
                        if (praiseUserList.size() < 10) {
                            hidePraiseLoadMoreView();
                        } else {
                            showPraiseLoadMoreBtn();
                        }
                        praisePageIndex++;
                    }
                    UserService.getInstance().saveUserList(userList);
                }
                break;
            case 9: // report
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "举报成功", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // Leaves the screen through onBackPressed, so the caller receives isDelete true
            // together with the counts.
            case 10: // delete
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT)
                            .show();
                }
                User user = getUser();
                int shareCount = user.getShareCount();
                shareCount -= 1;
                user.setShareCount(shareCount);
                MbmApplication.getInstance().setUser(user);
                isDelete = true;
                onBackPressed();
                break;
            // Finishes the deferred display from flag 0. It prefers the held detail JSON and falls
            // back to the on-disk cache when none is held. Nothing is drawn when the user JSON
            // cannot be parsed.
            case 12: // publisher info
                String dataString = JsonUtil.getString(result, "user");
                Object resultObject = JsonUtil.json2bean(dataString,
                        User.class);
                if (resultObject != null) {
                    User userInfo = (User) resultObject;
                    UserService.getInstance().saveUser(userInfo);
                    String cacheJsonStr = pendingDetailJson;
                    if (StringUtil.isEmptyString(cacheJsonStr)) {
                        cacheJsonStr = getReadLimitShowCache(key);
                    }
                    setLimitShow(cacheJsonStr);
                    initInfo();
                    setContent();
                    showContentView();
                    loadContentImage();
                    showReplyContent();
                }
                break;
            }
        } else {
            // On flag 0, code 29 closes the screen after the dialog. Code 30 still carries detail
            // data. It is drawn, but a first-time non-VIP viewer gets remainNum 0 and the too-late
            // view, and only the others have it cached.
            if (requestFlag == 0) {
                if (resultCode == 29) {// 限量秀不存在

                    showInfoDialog("限量秀不存在", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
                } else if (resultCode == 30) {
                    setLimitShow(result);
                    initInfo();
                    setContent();
                    if (!isRead && !Utils.isVip(getUser())) {
                        remainNum = 0;
                        remainText.setText(remainNum + "");
                        showTooLateView();
                    } else {
                        saveReadLimitShowCache(key, result);
                    }
                    showReplyContent();
                }
            } else if (requestFlag == 11) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "数据连接失败，请稍候再试",
                            Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else if (requestFlag == 2) {
                // With code 44 the optimistic state stays. Any other failure removes the stored
                // key, lowers the count and re-enables the button, undoing onClick's changes.
                if (resultCode == 44) {
                    Toast.makeText(getActivity(), "您上次已经求更多了，不能再求了哦~",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (!StringUtil.isEmptyString(key)) {
                        removePraiseList(key);
                    }
                    praiseCount--;
                    praiseTitle.setText(praiseCount + "求更多");
                    setPraiseBtnState(false);
                }
            } else if (requestFlag == 3 || requestFlag == 7) {
                showReplyLoadMoreBtn();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "评论获取失败，请稍候再试",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestFlag == 4) {
                if (getActivity() != null) {
                	// Code 53 gets its own message. The send button is re-enabled on any failure
                	// so the text can be sent again.
                	if(resultCode == 53){
                		Toast.makeText(getActivity(), "评论失败，您被禁言了!", Toast.LENGTH_SHORT).show();
                	}else{
                		Toast.makeText(getActivity(), "评论失败，请稍候再试",
                				Toast.LENGTH_SHORT).show();
                	}
                	replySendBtn.setClickable(true);
                }
            } else if (requestFlag == 6 || requestFlag == 8) {
                showPraiseLoadMoreBtn();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "求更多用户获取失败，请稍候再试",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestFlag == 9) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "举报失败，请检查网络",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestFlag == 10) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "删除失败，请检查网络",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestFlag == 5) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Only code 25 offers the top-up dialog; other flag 5 failures just close the
                // progress dialog.
                if (resultCode == 25) {
                    showBuyCoinDialog();
                }
            } else if (requestFlag == 12) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "获取个人信息失败，请退出后重新进来", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * created the fragment. It dismisses any progress dialog first and ignores messages once the
     * fragment is detached.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                switch (msg.what) {
                case WEIBO_RESULT_ERROR:
                    Toast.makeText(getActivity(), msg.obj + "微博分享失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case WEIBO_RESULT_COMPLETE:
                    Toast.makeText(getActivity(), msg.obj + "微博分享成功",
                            Toast.LENGTH_SHORT).show();
                    // A successful share revives the show only when it is revivable and has not
                    // been revived yet. The flag is set before the request so a second completion
                    // cannot repeat it.
                    if (reviveState == 1 && !isForworded) {
                        isForworded = true;
                        progressDialog = ProgressDialog.show(getActivity(), "",
                                "正在复活图片，请稍候...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        forwordLimitShow();
                    }
                    break;
                case WEIBO_RESULT_CANCEL:
                    Toast.makeText(getActivity(), "微博分享取消", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case CHOOSE_WEIBO:
                    showChooseOauthDialog();
                    break;
                }
            }
        }
    };

    /**
     * name is the platform label put into msg.obj and prefixed to the success or failure toast.
     * onCancel sends an empty message, because the cancel toast does not use it.
     */
    class WeiboResultListener implements PlatformActionListener {
        String name = "";

        public WeiboResultListener(String name) {
            this.name = name;
        }

        @Override
        public void onError(Platform platform, int action, Throwable error) {
            LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博失败");
            Message msg = new Message();
            msg.obj = name;
            msg.what = WEIBO_RESULT_ERROR;
            handler.sendMessage(msg);
        }

        @Override
        public void onComplete(Platform platform, int action,
                HashMap<String, Object> data) {
            LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博成功");
            Message msg = new Message();
            msg.obj = name;
            msg.what = WEIBO_RESULT_COMPLETE;
            handler.sendMessage(msg);
        }

        @Override
        public void onCancel(Platform platform, int action) {
            LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博取消");
            handler.sendEmptyMessage(WEIBO_RESULT_CANCEL);
        }
    }

    /**
     * Cancels any pending content image load and drops the bitmap, so the loader does not keep
     * writing into a destroyed fragment's view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(contentImage!=null){
            imageLoader.cancelDisplayTask(contentImage);
            contentImage.setImageBitmap(null);
        }
    }
}

/*
 * Shows two paged lists of users, the ones the current user has collected and the ones who
 * collected the current user, each loaded a page at a time from REST paths queued with
 * addAsyncTack. Every response comes back through handleNetWorkData, which branches on the request
 * flag. initView shows the my-collect tab and asks only for the counts; the count response then
 * loads the first page of the active tab, or shows the no-permission panel for the collect-me tab.
 * Each list keeps its own page index, bottom flag, in-flight flag and last visible position, and
 * viewType decides which set the shared scroll, refresh and click handlers touch. A long press can
 * delete a user: the delete request is followed by a count reload and by removing the IDs held in
 * delUserIDs from the local list.
 */
package com.elnera.mbm.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.adapter.CollectListAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the tab click handler, the item click and long-click handler for both lists, and the
 * receiver of all network results for this screen.
 */
public class CollectFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Static, so any code can set it. onHiddenChanged reads it the next time the fragment is
     * shown, reloads both lists from page 1 and clears it again.
     */
    public static boolean isCollectChanged = false;

    // request flags
    private static final int ASYNC_SELECT_COLLECT_ME = 0;
    /**
     * handleNetWorkData compares the incoming flag against these values to tell which request a
     * result belongs to.
     */
    private static final int ASYNC_SELECT_MY_COLLECT = 1;
    private static final int ASYNC_COLLECT_COUNT = 2;
    private static final int ASYNC_BUY_SERVICE = 3;
    private static final int ASYNC_DELETE_COLLECT = 4;

    private View myCollectLayout;// 我的收藏
    private View collectMeLayout;// 收藏我的
    private TextView myCollectTab;// 我的收藏
    private TextView myCollectTabCount;
    private TextView collectMeTab;
    private TextView collectMeTabCount;

    /**
     * Both lists share one scroll listener and one refresh listener, so those listeners work out
     * which list they serve from viewType, not from the view they are passed.
     */
    private MyListView myCollectListView;
    private MyListView collectMeListView;

    private View noPermissionLayout;
    private View noFansView;
    private Button buyService;

    private CollectListAdapter myCollectAdapter;
    private CollectListAdapter collectMeAdapter;

    /**
     * Pages start at 1. Each index is incremented after every code-0 response for its list and set
     * back to 1 on pull-to-refresh or when isCollectChanged is seen. A value of 1 in a response
     * means the list contents are replaced rather than appended.
     */
    private int myCollectPageIndex = 1;
    private int collectMePageIndex = 1;
    /**
     * Set when a page comes back empty, or when page 1 holds fewer than 8 users. While set,
     * reaching the end of the list no longer fetches more. Only a refresh or a reload clears it.
     */
    private boolean isMyCollectBottom;
    private boolean isCollectMeBottom;
    private LinearLayout loadingLayout;
    private TextView tipsView;
    private TextView tipsDescView;
    private ImageView colloectunlimitView;
    private View collectMeFooterView;
    private View myCollectFooterView;
    private View popularizeLayout;
    /**
     * The two values viewType can take. They pick which list's fields the scroll, refresh, click
     * and count-response code reads and writes.
     */
    private final int MY_COLLECT_VIEW = 0;
    private final int COLLECT_ME_VIEW = 1;
    private int viewType = MY_COLLECT_VIEW;

    /**
     * In-flight guards for the two page requests. A fetch call made while its flag is true queues
     * nothing.
     */
    private boolean isMyCollectRequesting;
    private boolean isCollectMeRequesting;
    /**
     * Cleared once a page response for that list parses to a non-null list. Clicking the
     * collect-me tab only starts a fetch while its flag is still true.
     */
    private boolean isMyCollectDataFirstLoad = true;
    private boolean isCollectMeDataFirstLoad = true;
    /**
     * Set on the first successful count response. Until then, every time the fragment is shown
     * again the count request is retried.
     */
    private boolean firstGetCountSucceed = false;
    /**
     * Written by onScroll. Last is firstVisibleItem plus visibleItemCount, and last minus count
     * restores the previous first row after a later page is appended. For example, first 3 and
     * count 7 give last 10, and the list is reselected at 3.
     */
    private int myCollectVisibleCount = 0;
    private int myCollectVisibleLast = 0;
    private int collectMeVisibleCount = 0;
    private int collectMeVisibleLast = 0;

    /**
     * User IDs as strings, filled by check-box toggles and by the long-press delete.
     * deleteLocalUsers consumes and clears the list after a delete response.
     */
    private List<String> delUserIDs = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.collect_ui_fragment, container, false);
        initView(view, inflater);
        return view;
    }

    /**
     * Binds every view before calling showMyCollectView, which sets visibility on these fields. It
     * ends by requesting the counts, and that response is what starts the first page load.
     */
    private void initView(View view, LayoutInflater inflater) {

        updateTopView();

        myCollectLayout = view.findViewById(R.id.mySaveLayout);
        myCollectTab = (TextView) view.findViewById(R.id.mySaveTv);
        myCollectTabCount = (TextView) view.findViewById(R.id.mySavedCount);

        collectMeLayout = view.findViewById(R.id.savedLayout);
        collectMeTab = (TextView) view.findViewById(R.id.saveMeTv);
        collectMeTabCount = (TextView) view.findViewById(R.id.saveMeCount);

        myCollectLayout.setOnClickListener(this);
        collectMeLayout.setOnClickListener(this);

        // 收藏我的
        collectMeListView = (MyListView) view.findViewById(
                R.id.collectMeListView);
        collectMeAdapter = new CollectListAdapter(getActivity());
        collectMeListView.setAdapter(collectMeAdapter);
        collectMeListView.setOnItemClickListener(this);
        // The image loader is paused while scrolling and flinging, and events are forwarded to
        // onScrollListener. The same instance is given to both lists below.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true,
                onScrollListener);
        collectMeListView.setOnScrollListener(listener);
        collectMeListView.setonRefreshListener(userRefreshListener);

        // 我收藏的
        myCollectListView = (MyListView) view.findViewById(
                R.id.myCollectListView);
        myCollectAdapter = new CollectListAdapter(getActivity());
        myCollectListView.setAdapter(myCollectAdapter);
        myCollectListView.setOnItemClickListener(this);
        myCollectListView.setOnScrollListener(listener);
        myCollectListView.setonRefreshListener(userRefreshListener);
        // Only the my-collect list gets a long-press handler, so the chat and delete dialog opens
        // from that list alone.
        myCollectListView.setOnItemLongClickListener(this);

        noPermissionLayout = view.findViewById(R.id.noPermissionLayout);
        noFansView = view.findViewById(R.id.noFansView);
        buyService = (Button) view.findViewById(R.id.buyService);
        buyService.setOnClickListener(this);
        tipsView = (TextView) view.findViewById(R.id.tips1);
        tipsDescView = (TextView) view.findViewById(R.id.tips2);

        // Inflated with no parent and not attached here. handleNetWorkData adds or removes each
        // footer depending on whether its list has reached the bottom.
        collectMeFooterView = inflater.inflate(R.layout.listview_footer_view,
                null);
        myCollectFooterView = inflater.inflate(R.layout.listview_footer_view,
                null);

        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        popularizeLayout = view.findViewById(R.id.popularizeLayout);
        colloectunlimitView = (ImageView) view.findViewById(R.id.mbm_colloect_me_unlimit);

        myCollectPageIndex = 1;
        collectMePageIndex = 1;

        // No page is requested here. The count response loads page 1 of the my-collect tab because
        // viewType is MY_COLLECT_VIEW after this call.
        showMyCollectView();
        getCollectCount();
    }

    private void updateTopView() {
        initTitleBar(R.string.collectTitle, true, 0);
    }

    /**
     * When the fragment becomes visible again, the title bar is restored. Counts are reloaded
     * either because isCollectChanged was set or because no count request has succeeded yet.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateTopView();
            // Resets the paging state of both lists but keeps their rows. The page-1 response that
            // follows the count reload clears and refills the active list.
            if (isCollectChanged) {
                myCollectPageIndex = 1;
                collectMePageIndex = 1;
                isCollectMeBottom = false;
                isMyCollectBottom = false;
                getCollectCount();
                // Cleared right after the request is queued, so later shows do not reload again
                // unless other code sets the flag once more.
                isCollectChanged = false;
            } else {
                if (!firstGetCountSucceed) {
                    getCollectCount();
                }
            }
        }
    }

    /**
     * Restarts the active list at page 1 and clears its bottom flag. The page-1 response then
     * clears the rows, calls onRefreshComplete and scrolls to the top. If a request for that list
     * is already in flight, no new one is queued.
     */
    private MyListView.OnRefreshListener userRefreshListener = new MyListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if (getViewType() == MY_COLLECT_VIEW) {
                myCollectPageIndex = 1;
                isMyCollectBottom = false;
                getMyCollectUser();
            } else if (getViewType() == COLLECT_ME_VIEW) {
                collectMePageIndex = 1;
                isCollectMeBottom = false;
                getCollectMeUser();
            }
        }
    };
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging is only checked once scrolling stops. The next page loads when the end of the
            // visible rows equals the adapter count; for example, a count of 20 with first 13 and
            // 7 visible gives 20, so a fetch starts.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int lastIndex = view.getAdapter().getCount();
                if (getViewType() == MY_COLLECT_VIEW) {
                    if (!isMyCollectBottom
                            && myCollectVisibleLast == lastIndex) {
                        getMyCollectUser();
                    }
                } else if (getViewType() == COLLECT_ME_VIEW) {
                    if (!isCollectMeBottom
                            && collectMeVisibleLast == lastIndex) {
                        getCollectMeUser();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Runs on every scroll event and records the values for whichever list viewType names.
            // The second list's values stay as they were until that tab is active.
            if (getViewType() == MY_COLLECT_VIEW) {
                myCollectVisibleCount = visibleItemCount;
                myCollectVisibleLast = firstVisibleItem + visibleItemCount;
            } else if (getViewType() == COLLECT_ME_VIEW) {
                collectMeVisibleCount = visibleItemCount;
                collectMeVisibleLast = firstVisibleItem + visibleItemCount;
            }
        }
    };

    private int getViewType() {
        return viewType;
    }

    private void setViewType(int viewType) {
        this.viewType = viewType;
    }

    // 我收藏的
    private void showMyCollectView() {
        // Each of the five show methods makes exactly one of the five areas visible and hides the
        // other four. Only the first three change viewType.
        myCollectListView.setVisibility(View.VISIBLE);
        collectMeListView.setVisibility(View.GONE);
        noPermissionLayout.setVisibility(View.GONE);
        noFansView.setVisibility(View.GONE);
        popularizeLayout.setVisibility(View.GONE);
        setViewType(MY_COLLECT_VIEW);
    }

    private void showCollectMeView() {
        myCollectListView.setVisibility(View.GONE);
        collectMeListView.setVisibility(View.VISIBLE);
        noPermissionLayout.setVisibility(View.GONE);
        noFansView.setVisibility(View.GONE);
        popularizeLayout.setVisibility(View.GONE);
        setViewType(COLLECT_ME_VIEW);
    }

    /**
     * Sets viewType to COLLECT_ME_VIEW even though no list is visible. Later count responses and
     * refreshes therefore take the collect-me path.
     */
    private void showNoPermissionView() {
        myCollectListView.setVisibility(View.GONE);
        collectMeListView.setVisibility(View.GONE);
        noPermissionLayout.setVisibility(View.VISIBLE);
        noFansView.setVisibility(View.GONE);
        popularizeLayout.setVisibility(View.GONE);
        setViewType(COLLECT_ME_VIEW);

        User user = getUser();

        // Sex 1 and 2 get different tip texts, images and button text. Any other value leaves
        // these views as they were last set.
        if (user.getSex() == 1) {
            tipsView.setText(getString(R.string.collect_un_limit_tips1));
            tipsDescView.setText(getString(R.string.collect_un_limit_tips3));
            tipsView.setBackgroundResource(0);
            colloectunlimitView.setImageResource(R.drawable.mbm_colloect_me_unlimit_tips_man);
        } else if (user.getSex() == 2) {
            colloectunlimitView.setImageResource(R.drawable.mbm_colloect_me_unlimit_tips_women);
            buyService.setText(getString(R.string.buyservice_collect));
        }
    }

    /**
     * Called when page 1 of the my-collect list comes back empty. viewType is not changed here.
     */
    private void showNoCollectView() {
        myCollectListView.setVisibility(View.GONE);
        collectMeListView.setVisibility(View.GONE);
        noPermissionLayout.setVisibility(View.GONE);
        noFansView.setVisibility(View.GONE);
        popularizeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called when page 1 of the collect-me list comes back empty. viewType is not changed here.
     */
    private void showNoCollectMeView() {
        myCollectListView.setVisibility(View.GONE);
        collectMeListView.setVisibility(View.GONE);
        noPermissionLayout.setVisibility(View.GONE);
        noFansView.setVisibility(View.VISIBLE);
        popularizeLayout.setVisibility(View.GONE);
    }

    // 获得收藏数量
    private void getCollectCount() {

        // Unlike the page fetches, this has no in-flight guard, so every call queues a new
        // request.
        String url = Url.getUri("/mbm/user/friendcnt");
        addAsyncTack(ASYNC_COLLECT_COUNT, url,
                RestfulHelper.RequestMethod.GET);
    }

    // 获得收藏我的
    private void getCollectMeUser() {
        // The flag stops a second request for the same page while one is in flight. It is cleared
        // in handleNetWorkData on success, on a failure toast, on code 14 or on an empty result.
        if (!isCollectMeRequesting) {
            isCollectMeRequesting = true;
            String url = Url.getUri("/mbm/user/friendme/%d");
            // The page index fills the %d in the path; for example, page 3 gives the path ending
            // in friendme/3.
            url = String.format(url, collectMePageIndex);
            addAsyncTack(ASYNC_SELECT_COLLECT_ME, url,
                    RestfulHelper.RequestMethod.GET);
        }
    }

    // 获得我收藏的
    private void getMyCollectUser() {
        // The flag stops a second request for the same page while one is in flight. It is cleared
        // in handleNetWorkData on success, on a failure toast or on an empty result.
        if (!isMyCollectRequesting) {
            isMyCollectRequesting = true;
            String url = Url.getUri("/mbm/user/friend/%d");
            // Same as the collect-me fetch, with this list's page index in the path.
            url = String.format(url, myCollectPageIndex);
            addAsyncTack(ASYNC_SELECT_MY_COLLECT, url,
                    RestfulHelper.RequestMethod.GET);
        }
    }

    /**
     * A badge is hidden for null, an empty string or "0". Any other text is shown in parentheses,
     * so "12" becomes "(12)". Each tab is handled on its own.
     */
    private void setCollectCount(String myCollectTabStr, String collectMeTabStr) {
        if (myCollectTabStr == null || myCollectTabStr.equals("")
                || myCollectTabStr.equals("0")) {
            myCollectTabCount.setVisibility(View.GONE);
        } else {
            myCollectTabCount.setVisibility(View.VISIBLE);
            myCollectTabCount.setText("(" + myCollectTabStr + ")");
        }
        if (collectMeTabStr == null || collectMeTabStr.equals("")
                || collectMeTabStr.equals("0")) {
            collectMeTabCount.setVisibility(View.GONE);
        } else {
            collectMeTabCount.setVisibility(View.VISIBLE);
            collectMeTabCount.setText("(" + collectMeTabStr + ")");
        }
    }

    /**
     * The IDs string goes into the path through %s. The long press passes one user ID here.
     */
    private void deleteCollectUser(String userIDs) {
        String url = Url.getUri("/mbm/user/delfriend/%s");
        url = String.format(url, userIDs);
        addAsyncTack(ASYNC_DELETE_COLLECT, url, RestfulHelper.RequestMethod.GET);
    }

    /**
     * Removes from the my-collect rows every user whose ID, turned into a string, is in the given
     * list. If that leaves no rows, the screen switches to its empty state and leaves check-box
     * mode.
     */
    private void deleteLocalUsers(List<String> delUserIDs) {
        ArrayList<User> userList = myCollectAdapter.getUserList();
        ArrayList<User> delUserList = new ArrayList<User>();
        // Matches are gathered in a separate list and removed afterwards, because removing from an
        // ArrayList inside a for-each over it throws ConcurrentModificationException.
        for (User user : userList) {
            int userID = user.getUserID();
            if (delUserIDs.contains(String.valueOf(userID))) {
                delUserList.add(user);
            }
        }
        // This is the adapter's own list, so the rows change before refreshListView is called.
        userList.removeAll(delUserList);
        // When nothing is left, the title bar is redrawn with a right button, the base back button
        // and base button are hidden, and the popularize panel is shown.
        if (userList.size() == 0) {
            initTitleBar(R.string.collectTitle, true,
                    R.drawable.msg_right_btn_selector);
            baseback.setVisibility(View.INVISIBLE);
            baseBtn.setVisibility(View.INVISIBLE);
            popularizeLayout.setVisibility(View.VISIBLE);
            myCollectAdapter.setCheckBoxState(false);
        }
        // The caller passes the delUserIDs field, so clearing it here empties the shared
        // selection.
        delUserIDs.clear();
        // The first visible position is saved before the refresh and restored after it, so the
        // list does not jump back to the top.
        int firstPosition = myCollectListView.getFirstVisiblePosition();
        myCollectAdapter.refreshListView(userList);
        myCollectListView.setSelection(firstPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions are shifted by 2, so position 2 maps to index 0 of the user list, and
        // positions 0 and 1 are ignored.
        position = position - 2;
        if (position >= 0) {
            // Check-box mode is read from the my-collect adapter. In that mode a tap only toggles
            // selection on the my-collect tab; on the collect-me tab it does nothing.
            if (myCollectAdapter.getCheckBoxState()) {
                if (getViewType() == MY_COLLECT_VIEW) {
                    ArrayList<User> userList = myCollectAdapter.getUserList();
                    if (position < userList.size()) {
                        User data = userList.get(position);
                        // Flips the selection flag. Removing the user and inserting it again at
                        // the same index leaves the order unchanged.
                        data.setUserState(data.isUserState() ? false : true);
                        userList.remove(position);
                        userList.add(position, data);
                        String userID = String.valueOf(data.getUserID());
                        // Keeps delUserIDs in step with the check marks. remove(Object) drops one
                        // matching string by equals.
                        if (data.isUserState()) {
                            delUserIDs.add(userID);
                        } else {
                            delUserIDs.remove(userID);
                        }
                        int firstPosition = myCollectListView
                                .getFirstVisiblePosition();
                        myCollectAdapter.refreshListView(userList);
                        myCollectListView.setSelection(firstPosition);
                    }
                }
            } else {
                // Outside check-box mode, a tap opens the detail screen for the tapped user of the
                // active list.
                ArrayList<User> userList = null;
                if (getViewType() == MY_COLLECT_VIEW) {
                    userList = myCollectAdapter.getUserList();
                } else if (getViewType() == COLLECT_ME_VIEW) {
                    userList = collectMeAdapter.getUserList();
                }
                // A position past the end of the user list, such as a footer row, opens nothing.
                if (position < userList.size()) {
                    Intent intent = new Intent(getActivity(), DetailUi.class);
                    intent.putExtra("userID", userList.get(position).getUserID());
                    intent.putExtra("uname", userList.get(position).getUname());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 长按弹出的功能
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            final int position, long id) {
        // Uses the same shift by 2 as the item click. The dialog rows come from ListAdapter, where
        // row 0 is chat and row 1 is delete, matching the which values below.
        final int mPosition = position - 2;
        if (mPosition >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user is taken from the my-collect adapter when the dialog row is chosen.
                    ArrayList<User> userList = myCollectAdapter.getUserList();
                    if (which == 0) {
                        gotoChat(userList.get(mPosition));
                    } else if (1 == which) {
                        // Queues the delete for this one user and records the ID, so that
                        // deleteLocalUsers, run on the delete response, removes the row locally.
                        deleteCollectUser(userList.get(mPosition).getUserID()
                                + "");
                        delUserIDs.add(userList.get(mPosition).getUserID() + "");
                    }
                }
            };
            builder.setAdapter(new ListAdapter(), onclick);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The two tab cases swap text colours and backgrounds between the tabs, then show the
            // matching area.
            case R.id.mySaveLayout:
                myCollectTab.setTextColor(getResources().getColor(
                        R.color.white));
                myCollectTabCount.setTextColor(getResources().getColor(
                        R.color.white));
                collectMeTab.setTextColor(getResources().getColor(
                        R.color.text_light_blue));
                collectMeTabCount.setTextColor(getResources().getColor(
                        R.color.text_light_blue));
                myCollectLayout.setBackgroundResource(R.drawable.collect_left_tab_bg_selected);
                collectMeLayout.setBackgroundResource(R.drawable.collect_right_tab_bg_unselect);
                showMyCollectView();
                break;
            case R.id.savedLayout:
                myCollectTab.setTextColor(getResources().getColor(
                        R.color.text_light_blue));
                myCollectTabCount.setTextColor(getResources().getColor(
                        R.color.text_light_blue));
                collectMeTab.setTextColor(getResources()
                        .getColor(R.color.white));
                collectMeTabCount.setTextColor(getResources().getColor(
                        R.color.white));

                myCollectLayout.setBackgroundResource(R.drawable.collect_left_tab_bg_unselect);
                collectMeLayout.setBackgroundResource(R.drawable.collect_right_tab_bg_selected);
                // 收藏我的，看权限
                User user = getUser();
                // On this click an isFans of 0 shows the no-permission panel and any other value
                // shows the list. The count response shows the list only when isFans equals 1.
                int permission = user.getIsFans();
                if (permission == 0) {
                    showNoPermissionView();
                } else {
                    showCollectMeView();
                    if (isCollectMeDataFirstLoad) {
                        getCollectMeUser();
                    }
                }
                break;
            case R.id.buyService:
                // Sex 1 opens the service introduction screen. Any other user buys directly when
                // the currency is at least 5, and otherwise goes to the ticket screen; for
                // example, 4 opens the ticket screen and 5 sends the payfans request.
                if (MbmApplication.getInstance().getUser_2()
                        .getSex() == 1) {
                    Intent intent = new Intent(getActivity(),
                            BuyServiceIntroduceUi.class);
                    startActivity(intent);
                } else {
                    if (MbmApplication.getInstance().getUser_2()
                            .getCurrency() >= 5) {
                        String urlString = Url.getUri("/mbm/vip/payfans");
                        addAsyncTack(ASYNC_BUY_SERVICE, urlString,
                                RestfulHelper.RequestMethod.GET);
                    } else {
                        Intent intent = new Intent(getActivity(), TicketUi.class);
                        startActivity(intent);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every result for this screen is dispatched here by requestFlag. Code 0 is success, code 14
     * is handled as no permission, and other codes are failures handled per request.
     */
    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // The loading panel is hidden for every response before anything else, including empty
        // ones.
        loadingLayout.setVisibility(View.GONE);
        // An empty result, or a fragment no longer attached to an activity, is dropped. Only the
        // two page requests release their in-flight flag and end the refresh spinner, so a later
        // fetch can run.
        if (StringUtil.isEmptyString(result) || getActivity() == null) {
            if (requestFlag == ASYNC_SELECT_MY_COLLECT) {
                isMyCollectRequesting = false;
                myCollectListView.onRefreshComplete();
            } else if (requestFlag == ASYNC_SELECT_COLLECT_ME) {
                isCollectMeRequesting = false;
                collectMeListView.onRefreshComplete();
            }
            return;
        }
        User loginUser = getUser();
        int resultCode = JsonUtil.getCode(result);
        if (resultCode == 0) {
            if (requestFlag == ASYNC_SELECT_COLLECT_ME) {
                // The "friend" field is parsed into a list of User. A null parse leaves the rows
                // untouched, but the in-flight flag is still cleared and the page index still
                // incremented below.
                String dataString = JsonUtil.getString(result, "friend");
                List<?> resultObject = JsonUtil.json2List(dataString, User.class);
                if (resultObject != null) {
                    isCollectMeDataFirstLoad = false;
                    List<User> dataList = (List<User>) resultObject;
                    // An empty page 1 switches to the no-fans panel. An empty later page only
                    // marks the bottom.
                    if (dataList.size() == 0) {
                        if (collectMePageIndex == 1) {
                            showNoCollectMeView();
                        }
                        isCollectMeBottom = true;
                    } else {
                        // Only page 1 can be short; for example, 5 users on page 1 mark the bottom
                        // at once. A non-empty later page never does, so the next empty page ends
                        // paging.
                        if (collectMePageIndex == 1 && dataList.size() < 8) {
                            isCollectMeBottom = true;
                        }
                    }

                    // The footer is removed only while attached, so the bottom toast appears once
                    // each time the bottom is reached.
                    if (isCollectMeBottom) {
                        // 页脚布局移除
                        if (collectMeListView.getFooterViewsCount() != 0) {
                            collectMeListView
                                    .removeFooterView(collectMeFooterView);
                            Toast.makeText(getActivity(),
                                    "已经到底了~",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // 页脚布局显示
                        if (collectMeListView.getFooterViewsCount() == 0) {
                            // The footer is added only when no footer is attached, so repeated
                            // pages do not stack footers.
                            collectMeListView.addFooterView(collectMeFooterView);
                        }
                    }
                    // Page 1 replaces the rows and later pages append to them. The adapter's own
                    // list is changed in place and then passed back to refreshListView.
                    ArrayList<User> userList = collectMeAdapter.getUserList();
                    if (collectMePageIndex == 1) {
                        userList.clear();
                    }
                    userList.addAll(dataList);
                    collectMeAdapter.refreshListView(userList);

                    // Page 1 ends the refresh spinner and jumps to the top. A later page reselects
                    // last minus count, which is the first row that was visible before the load.
                    if (collectMePageIndex == 1) {
                        collectMeListView.onRefreshComplete();
                        collectMeListView.setSelection(0);
                    } else {
                        collectMeListView.setSelection(collectMeVisibleLast
                                - collectMeVisibleCount);
                    }
                }
                // Runs after any code-0 response for this flag, so even an empty page moves the
                // index forward.
                isCollectMeRequesting = false;
                collectMePageIndex++;
            } else if (requestFlag == ASYNC_SELECT_MY_COLLECT) {
                // Same paging steps as the collect-me branch, on the my-collect fields. An empty
                // page 1 here shows the popularize panel through showNoCollectView.
                String dataString = JsonUtil.getString(result, "friend");
                List<?> resultObject = JsonUtil.json2List(dataString, User.class);
                if (resultObject != null) {
                    isMyCollectDataFirstLoad = false;
                    List<User> dataList = (List<User>) resultObject;
                    if (dataList.size() == 0) {
                        if (myCollectPageIndex == 1) {
                            showNoCollectView();
                        }
                        isMyCollectBottom = true;
                    } else {
                        if (myCollectPageIndex == 1 && dataList.size() < 8) {
                            isMyCollectBottom = true;
                        }
                    }

                    if (isMyCollectBottom) {
                        // 页脚布局移除
                        if (myCollectListView.getFooterViewsCount() != 0) {
                            myCollectListView
                                    .removeFooterView(myCollectFooterView);
                            Toast.makeText(getActivity(),
                                    "已经到底了~",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // 页脚布局显示
                        if (myCollectListView.getFooterViewsCount() == 0) {
                            myCollectListView.addFooterView(myCollectFooterView);
                        }
                    }
                    ArrayList<User> userList = myCollectAdapter.getUserList();
                    if (myCollectPageIndex == 1) {
                        userList.clear();
                    }
                    userList.addAll(dataList);
                    myCollectAdapter.refreshListView(userList);

                    if (myCollectPageIndex == 1) {
                        myCollectListView.onRefreshComplete();
                        myCollectListView.setSelection(0);
                    } else {
                        myCollectListView.setSelection(myCollectVisibleLast
                                - myCollectVisibleCount);
                    }
                }
                // As in the other branch, the flag is released and the index advanced whether or
                // not the parse succeeded.
                isMyCollectRequesting = false;
                myCollectPageIndex++;
            } else if (requestFlag == ASYNC_COLLECT_COUNT) {
                // Set before parsing, so onHiddenChanged stops retrying the count once any code-0
                // count response arrives.
                firstGetCountSucceed = true;
                // The "friend" value is read as an object holding the two counters. Each counter
                // string goes to setCollectCount as it is, so a missing key hides that badge only
                // if it yields null or "".
                String dataString = JsonUtil.getString(result, "friend");
                String mySaveCount = JsonUtil
                        .getString(dataString, "friendCnt");
                String saveMeCount = JsonUtil.getString(dataString,
                        "friendMeCnt");
                setCollectCount(mySaveCount, saveMeCount);
                // The count response is what starts loading the active tab, at that list's current
                // page index. On the collect-me tab, only an isFans of exactly 1 loads the list.
                if (getViewType() == MY_COLLECT_VIEW) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    getMyCollectUser();
                } else {
                    // 收藏我的，看权限
                    int permission = loginUser.getIsFans();
                    if (permission == 1) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        showCollectMeView();
                        getCollectMeUser();
                    } else {
                        showNoPermissionView();
                    }
                }
            } else if (requestFlag == ASYNC_BUY_SERVICE) {
                // On a successful purchase the local user gets isFans 1 and 5 less currency,
                // floored at 0; for example, 12 becomes 7 and 3 becomes 0. The updated user is
                // stored back into the application before the collect-me list loads.
                Toast.makeText(getActivity(), "查看粉丝权限购买成功~", Toast.LENGTH_SHORT)
                        .show();
                loginUser.setIsFans(1);
                // Floors at 0 so a local balance below 5 never goes negative.
                int c = loginUser.getCurrency() - 5;
                if (c < 0) {
                    c = 0;
                }
                loginUser.setCurrency(c);
                MbmApplication.getInstance().setUser(loginUser);
                loadingLayout.setVisibility(View.VISIBLE);
                showCollectMeView();
                getCollectMeUser();
            } else if (ASYNC_DELETE_COLLECT == requestFlag) {
                loadingLayout.setVisibility(View.VISIBLE);
                getCollectCount();
                deleteLocalUsers(delUserIDs);
            }
        } else if (14 == resultCode) {
            if (requestFlag == ASYNC_SELECT_COLLECT_ME) {
                isCollectMeRequesting = false;
            }
            if (getViewType() == COLLECT_ME_VIEW) {
                showNoPermissionView();
            }
        } else if (ASYNC_SELECT_MY_COLLECT == requestFlag) {
            Toast.makeText(getActivity(), "获取数据失败，请下拉重新获取", Toast.LENGTH_SHORT)
                    .show();
            isMyCollectRequesting = false;
            myCollectListView.onRefreshComplete();
        } else if (requestFlag == ASYNC_SELECT_COLLECT_ME) {
            Toast.makeText(getActivity(), "获取数据失败，请下拉重新获取", Toast.LENGTH_SHORT)
                    .show();
            isCollectMeRequesting = false;
            collectMeListView.onRefreshComplete();
        } else if (ASYNC_BUY_SERVICE == requestFlag) {
            // Code 25 gets the insufficient-currency message, and any other purchase failure gets
            // a general message.
            if (25 == resultCode) {
                Toast.makeText(getActivity(), "您的美币不足，无法购买", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(getActivity(), "购买查看粉丝失败", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Supplies the two fixed rows of the long-press dialog. getItem and getItemId both return the
     * position.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView, which is fine for a
            // two-row dialog.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.collect_long_click_item,
                    null);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView textView = (TextView) view.findViewById(R.id.text);
            // Row 0 is the blue chat entry and every other position is the red delete entry. This
            // matches which 0 and 1 in the long-press click handler.
            if (position == 0) {
                textView.setText(R.string.detail_chat);
                textView.setTextColor(getResources().getColor(
                        R.color.text_light_blue));
                imageView.setImageResource(R.drawable.collect_icon_chat);
            } else {
                textView.setText(R.string.detail_delete_user);
                textView.setTextColor(getResources().getColor(
                        R.color.text_red));
                imageView
                        .setImageResource(R.drawable.collect_icon_delete);
            }
            return view;
        }

    }

}

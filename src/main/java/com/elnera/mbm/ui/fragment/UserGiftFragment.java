/*
 * Shows a paged list of gifts received by the user whose ID comes from the launching intent. The
 * list has two display modes, switched by the top-right button, and each mode has its own adapter.
 * getUserGiftData requests a page and handleNetWorkData appends it. When some senders are missing
 * from local storage, the page is held in cacheList, those users are requested, and the page
 * appears only after fillLimitShowList fills them in. isRequesting blocks overlapping page
 * requests, the mode button stays unclickable until a reply is handled, and pageIndex advances
 * only after a page is shown.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.dao.EncounterDao;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.User;
import com.elnera.mbm.model.UserGift;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.adapter.RefreshImpl;
import com.elnera.mbm.ui.adapter.UserGiftAdapter;
import com.elnera.mbm.ui.adapter.UserGiftCountAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserGiftFragment extends BaseFragment{
	
	/**
	 * Static, so the value is shared by every instance and survives between screens. It is set
	 * from the intent's "userID" extra when present; otherwise it keeps its previous value (0 at
	 * first).
	 */
	private static int userID = 0; 
	/**
	 * Display mode: 1 selects normalAdapter and 2 selects countAdapter. Also static; onDestroy
	 * resets it to 1.
	 */
	private static int currentType = 1;
	/**
	 * Holds a page while missing sender data is fetched by the GET_USERS_DATA request; set back to
	 * null once the page is merged.
	 */
	private List<UserGift> cacheList;
	/**
	 * The next page to request, counted from 1. It is incremented only after a page is merged into
	 * userGiftList.
	 */
	private int pageIndex = 1;
	/**
	 * Set when the server has no more pages. It stops scroll-triggered loads until a refresh or a
	 * mode switch clears it.
	 */
	private boolean isBottom = false;
	private boolean isRequesting = false;
	/**
	 * Captured in onScroll: the position just past the last visible row, and the number of visible
	 * rows. Used to detect the end of the list and to restore the scroll position after rows are
	 * appended.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;
	
	private final int GET_USER_GIFT_DATA = 0;
	private final int GET_USERS_DATA = 1;
	
	private MyListView listView;
	private UserGiftAdapter normalAdapter;
	private UserGiftCountAdapter countAdapter;
	private View footerView;
	
	private View loadErrorLayout;
	private View loadingView;
	private View retryBtn;
	private ImageView rightBtn;
	
	/**
	 * Rows gathered across all pages, handed to whichever adapter is active.
	 */
	private List<UserGift> userGiftList = new ArrayList<UserGift>();
	
	/**
	 * Set from BuyGiftUi's result and returned to the caller in onBackPressed.
	 */
	private boolean isSendGift = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.user_gift_fragment, container, false);
		try {
			Intent intent = getActivity().getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("userID")) {
				userID = bundle.getInt("userID", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (MyListView) view.findViewById(R.id.listView);
		// Both adapters are built up front; each mode switch points the list at the one
		// getAdapterByType picks.
		normalAdapter = new UserGiftAdapter(getActivity(), userID);
		countAdapter = new UserGiftCountAdapter(getActivity(), userID);
		listView.setAdapter((BaseAdapter) getAdapterByType(currentType));
		listView.setonRefreshListener(refreshListener);
		listView.setOnScrollListener(onScrollListener);
		// Inflated once, then added or removed depending on whether more pages may follow.
		footerView = inflater.inflate(R.layout.listview_footer_view, null);
		initTitleBar(R.string.user_gift_ui_title, true, 0);
		// On the viewed user's own list the title gets the '我' prefix. For other users it uses the
		// locally stored name, and any exception during that lookup leaves the default title.
		if (userID == getUser().getUserID()) {
			titleView.setText("我"+getString(R.string.user_gift_ui_title));
		} else {
			try {
				String name = EncounterDao.getInstance(getActivity()).getUserByUserID(userID+"").getUname();
				if(!StringUtil.isEmptyString(name)){
					titleView.setText(name+getString(R.string.user_gift_ui_title));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// rightBtn must exist before getUserGiftData runs, because that method disables it.
		initTopRightBtn(inflater);
		getUserGiftData(currentType);
		return view;
	}
	
	private void initTopRightBtn(LayoutInflater inflater){
		rightBtn = (ImageView) inflater.inflate(R.layout.user_gift_top_right_layout, null);
		addRightLayoutContent(rightBtn);
		setRightLayoutVisible(true);
		rightBtn.setOnClickListener(this);
	}
	
	private void showLoadErrorView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		loadErrorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Fills the path's three placeholders with userID, mode and pageIndex; for example user 42,
	 * mode 2, page 3 gives a path ending in /42/2/3. Does nothing while a request is outstanding.
	 */
	private void getUserGiftData(int type) {
		if (!isRequesting) {
			String url = Url.getUri("/mbm/gift/usergifttype/%d/%d/%d", 8002);
			String urlString = String.format(url, userID, type, pageIndex);
			addAsyncTack(GET_USER_GIFT_DATA, urlString, RestfulHelper.RequestMethod.GET);
			isRequesting = true;
			rightBtn.setClickable(false);
		}
	}

	@Override
	public void onLeftButtonClick() {
		onBackPressed();
	}

	@Override
	public void onRightButtonClick() {
		// Buying a gift is offered only on another user's list. Request code 1 is handled in
		// onActivityResult.
		if (userID != getUser().getUserID()) {
			Intent intent = new Intent(getActivity(), BuyGiftUi.class);
			intent.putExtra("userID", userID);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Finishes with RESULT_OK every time, passing back whether a gift was sent so the caller can
	 * react.
	 */
	@Override
	public boolean onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isSendGift", isSendGift);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		return true;
	}

	/**
	 * Returns null for any mode other than 1 or 2. Callers use the result directly, so currentType
	 * has to stay within those two values.
	 */
	private RefreshImpl getAdapterByType(int currentType) {
		RefreshImpl adapter = null;
		switch (currentType) {
		case 1:
			adapter = normalAdapter;
			break;
		case 2:
			adapter = countAdapter;
			break;
		}
		return adapter;
	}
	
	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			pageIndex = 1;
			isBottom = false;
			getUserGiftData(currentType);
		}

	};
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚到最后自动加载下一页
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// visibleLast equals the adapter count only when the last row is on screen. For
				// example, with 10 rows visible starting at row 5 out of 15, visibleLast is 5 + 10
				// = 15.
				int lastIndex = view.getAdapter().getCount();
				// 滚动到最后一条时
				if (!isBottom && visibleLast == lastIndex) {
					getUserGiftData(currentType);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			visibleLast = firstVisibleItem + visibleItemCount;
		}

	};
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.rightBtn) {
			// Switching mode restarts paging and forgets the scroll positions before the list is
			// pointed at the other adapter.
			pageIndex = 1;
			isBottom = false;
			visibleLast = 0;
			visibleCount = 0;
			if (currentType == 1) {
				currentType = 2;
				rightBtn.setBackgroundResource(R.drawable.gift_top_right_count_btn);
			} else {
				currentType = 1;
				rightBtn.setBackgroundResource(R.drawable.gift_top_right_normal_btn);
			}
			showLoadingView();
			listView.setAdapter((BaseAdapter) getAdapterByType(currentType));
			// Disabled here as well, because getUserGiftData disables it only when no request is
			// already outstanding.
			rightBtn.setClickable(false);
			getUserGiftData(currentType);
		} else if (v.getId() == R.id.retryBtn) {
			showLoadingView();
			getUserGiftData(currentType);
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		loadingView.setVisibility(View.GONE);
		// A non-zero code sends both request kinds to the failure branch at the end.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			switch (requestFlag) {
			case GET_USER_GIFT_DATA:
				listView.setVisibility(View.VISIBLE);
				String resultJson = JsonUtil.getString(result, "maps");
				List<UserGift> mList = JsonUtil.json2List(resultJson, UserGift.class);
				if (mList != null) {
					// 已经到底
					if (mList.size() == 0) {
						// An empty first page clears the rows, so a refresh or mode switch with no
						// gifts shows an empty list.
						if (pageIndex == 1) {
							userGiftList.clear();
							getAdapterByType(currentType).refreshListView(userGiftList);
						}
						// A footer means more pages were expected, so removing it with a toast
						// marks the end. Without a footer the end was already known, so only the
						// refresh indicator is closed.
						if (listView.getFooterViewsCount() != 0) {
							listView.removeFooterView(footerView);
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							isBottom = true;
							if (pageIndex == 1) {
								listView.onRefreshComplete();
							}
						} else {
							listView.onRefreshComplete();
						}
						isRequesting = false;
						rightBtn.setClickable(true);
					} else {
						// A first page of 10 or fewer rows is treated as complete; for example, 7
						// gifts set isBottom and drop the footer. Larger first pages and all later
						// pages keep a footer, so scrolling can ask for more.
						if (pageIndex == 1 && mList.size() <= 10) {
							isBottom = true;
							listView.removeFooterView(footerView);
						} else {
							if (listView.getFooterViewsCount() == 0) {
								listView.addFooterView(footerView);
							}
						}
						// Fills senders from local storage; any sender IDs still unknown come back
						// joined by '-'.
						String noFillUserIds = fillLimitShowListOnLocal(mList);
						if (noFillUserIds.length() > 0) {
							// Missing senders are fetched before this page is shown. Meanwhile the
							// page waits in cacheList, isRequesting stays true, and pageIndex is
							// not advanced until the GET_USERS_DATA reply.
							String url = Url.getUri("/mbm/user/ubase/");
							url+=noFillUserIds;
							addAsyncTack(GET_USERS_DATA, url, RestfulHelper.RequestMethod.GET);
							cacheList = mList;
							if (pageIndex == 1) {
								loadingView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						} else {
							if (pageIndex == 1) {
								userGiftList.clear();
							}
							userGiftList.addAll(mList);
							getAdapterByType(currentType).refreshListView(userGiftList);
							if (pageIndex == 1) {
								listView.onRefreshComplete();
								listView.setSelection(0);
							} else {
								// Restores the first visible position from the last scroll, for
								// example 15 - 10 = 5, so the view stays near the rows seen before
								// the append.
								listView.setSelection((visibleLast - visibleCount));
							}
							isRequesting = false;
							rightBtn.setClickable(true);
							pageIndex++;
						}
					}
				} else {
					// A null list, meaning "maps" did not parse, only ends the refresh state and
					// releases the request lock.
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					isRequesting = false;
					rightBtn.setClickable(true);
				}
				break;
			case GET_USERS_DATA:
				String userJsonStr = JsonUtil.getString(result, "user");
				List<User> userList = JsonUtil.json2List(userJsonStr, User.class);
				// The cached page is merged only when users came back. The fetched users are also
				// saved locally, so later pages can find them without a request.
				if (userList != null && userList.size() > 0) {
					if(cacheList!=null&&cacheList.size()>0){
						fillLimitShowList(cacheList, userList);
						if (pageIndex == 1) {
							userGiftList.clear();
						}
						userGiftList.addAll(cacheList);
						getAdapterByType(currentType).refreshListView(userGiftList);
						if (pageIndex == 1) {
							listView.onRefreshComplete();
							listView.setSelection(0);
						} else {
							listView.setSelection(visibleLast - visibleCount);
						}
						pageIndex++;
						cacheList = null;
						listView.setVisibility(View.VISIBLE);
					}
					UserService.getInstance().saveUserList(userList);
				} else if (userGiftList.size() == 0) {
					showLoadErrorView();
				} else {
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					listView.setVisibility(View.VISIBLE);
				}
				isRequesting = false;
				rightBtn.setClickable(true);
				break;
			default:
				break;
			}
		} else {
			// Only gift and user requests release the request lock. The error view appears only
			// when no rows are shown.
			if (requestFlag == GET_USER_GIFT_DATA || requestFlag==GET_USERS_DATA) {
				if (listView.isTopRefreshing()) {
					listView.onRefreshComplete();
				}
				isRequesting = false;
				rightBtn.setClickable(true);
			}
			if (userGiftList == null || userGiftList.size() == 0) {
				showLoadErrorView();
			}
		}
	}
	
	/**
	 * Joins every sender ID with commas (senders 7, 9, 7 give "7,9,7") and asks UserService for
	 * those users. Returns the '-'-joined IDs that fillLimitShowList could not match, or "" for an
	 * empty page.
	 */
	private String fillLimitShowListOnLocal(List<UserGift> mList) {
		String userIds = "";
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			UserGift info = mList.get(i);
			userIds += info.getFromUserID() + ",";
		}
		if (userIds.length() > 0) {
			userIds = userIds.substring(0, userIds.length() - 1);
		}
		String noFillUserIds = "";
		if (!StringUtil.isEmptyString(userIds)) {
			List<User> userList = UserService.getInstance().getAllMessageUser(userIds);
			noFillUserIds = fillLimitShowList(mList, userList);
		}
		return noFillUserIds;
	}
	
	/**
	 * Attaches each gift's sender in place: the logged-in user comes from getUser, and other
	 * senders are matched by ID in users, scanning from the end so the last match wins. Unmatched
	 * IDs are joined with '-' (for example "12-30") without removing duplicates. users must be
	 * non-null whenever a gift comes from someone else.
	 */
	private String fillLimitShowList(List<UserGift> list, List<User> users) {
		if (list != null && list.size() > 0) {
			String noFillUserIds = "";
			int size = list.size();
			for (int i = 0; i < size; i++) {
				UserGift info = list.get(i);
				boolean isFound = false;
				if (info.getFromUserID() != getUser().getUserID()) {
					int userSize = users.size();
					for (int j = userSize - 1; j >= 0; j--) {
						User user = users.get(j);
						if (info.getFromUserID() == user.getUserID()) {
							info.setFromUser(user);
							list.set(i, info);
							isFound = true;
							break;
						}
					}
				} else {
					info.setFromUser(getUser());
					list.set(i, info);
					isFound = true;
				}
				if (!isFound) {
					noFillUserIds += info.getFromUserID() + "-";
				}
			}
			return noFillUserIds.length() > 0 ? noFillUserIds.substring(0, noFillUserIds.length() - 1) : "";
		}
		return "";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reads any result other than a cancel. Only request code 1 from BuyGiftUi is handled, and
		// a sent gift reloads from page 1 with the top refresh indicator shown.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					isSendGift = data.getBooleanExtra("isSendGift", false);
					if (isSendGift) {
						pageIndex = 1;
						listView.setTopRefreshing();
						getUserGiftData(currentType);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets only the static mode, so the next screen opens in mode 1; the static userID is
		// left as it is.
		currentType = 1;
	}
}

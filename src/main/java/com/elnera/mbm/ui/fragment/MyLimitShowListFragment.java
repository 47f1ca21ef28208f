/*
 * Shows a paged list of limit-show entries. With userId 0 it is the public feed in the chosen sort
 * order; otherwise it lists one user's entries, with the id taken from the hosting activity's
 * extras. getLimitShowData queues a request through addAsyncTack, and handleNetWorkData merges
 * each reply. If a page has authors missing from the local user store, a second request fetches
 * them, and the page waits in cacheList until they arrive. The first page is cached to a file,
 * with a timestamp kept in shared preferences, so the public feed can open from cache. The
 * isRequesting flag and pageIndex keep the requests in order.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper.RequestMethod;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.LimitShowInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.LimitShowBrowserUi;
import com.elnera.mbm.ui.activity.LimitShowUploadUi;
import com.elnera.mbm.ui.adapter.MyLimitShowAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.ui.view.MyListView.OnRefreshListener;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * onClick overrides the base fragment's handler and is registered on the retry button, the title
 * and the two sort views.
 */
public class MyLimitShowListFragment extends BaseFragment implements
		OnItemClickListener {

	private MyListView listView;
	private MyLimitShowAdapter adapter;
	private View loadErrorLayout, loadingView;
	private View retryBtn;
	private View noLimitShowView;
	private View topDialog;
	private View footerView;
	private Animation showAnim;

	/**
	 * One-based page to request next. It is reset to 1 on refresh or sort change and incremented
	 * only after a page has been merged into limitShowList.
	 */
	private int pageIndex = 1;
	/**
	 * Set once the server reports no further pages; it blocks scroll-triggered loads until a
	 * refresh or sort change clears it.
	 */
	private boolean isBottom = false;
	/**
	 * True from the moment a list request is queued until its reply, including any follow-up
	 * author lookup, is handled; getLimitShowData does nothing while it is set.
	 */
	private boolean isRequesting = false;

	/**
	 * One past the last visible row, in list-view positions as reported by onScroll. It is
	 * compared with the adapter count to detect the end of the list, and used with visibleCount to
	 * restore the scroll position after appending.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;

	private SharedPreferences settings;

	private final int GET_LIMIT_SHOW_DATA = 0;
	private final int GET_USERS_DATA = 1;

	private List<LimitShowInfo> limitShowList = new ArrayList<LimitShowInfo>();
	/**
	 * Page held between the list reply and the author-lookup reply; GET_USERS_DATA merges it and
	 * then sets it back to null.
	 */
	private List<LimitShowInfo> cacheList;
	private final String cacheKeyWord = "LimitShowList";
	/**
	 * 1000*60*60*12 = 43,200,000 ms.
	 */
	private final long UPDATE_TIME = 1000 * 60 * 60 * 12; // 12小时
	private final int ITEM_CLICK_RESULT = 0;
	private final int PUBLIC_LIMIT_SHOW_RESULT = 1;
	private final int DEFALUT_LIST_USER_ID = 0;

	/**
	 * 0 selects the time ordering and 1 the hot ordering, matching the title icons. Being static,
	 * it is shared by every instance, so a new fragment reopens with the last choice; it is also
	 * part of the cache key.
	 */
	private static int sortType = 0;
	/**
	 * Index in limitShowList of the entry opened in the browser, or -1 when none is open;
	 * onActivityResult reads it back.
	 */
	private static int selectPosition = -1;
	/**
	 * 0 means the public feed. Any other value lists that user's entries and skips the cached
	 * startup path in initData.
	 */
	private int userId = DEFALUT_LIST_USER_ID;
	private String userName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(
				R.layout.liimit_show_myself_fragment, container, false);
		loadErrorLayout = rootView.findViewById(R.id.loadErrorLayout);
		loadingView = rootView.findViewById(R.id.loadingLayout);
		retryBtn = rootView.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);

		listView = (MyListView) rootView.findViewById(R.id.listView);
		adapter = new MyLimitShowAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true, onScrollListener));
		listView.setonRefreshListener(refreshListener);
		footerView = inflater.inflate(R.layout.listview_footer_view, null);

		// top header UI
		topDialog = rootView.findViewById(R.id.topDialog);
		View timeSortView = rootView.findViewById(R.id.timeSortView);
		timeSortView.setOnClickListener(this);
		View hotSortView = rootView.findViewById(R.id.hotSortView);
		hotSortView.setOnClickListener(this);

		// Extras come from the hosting activity, not from fragment arguments; any exception is
		// printed and the defaults are kept.
		try {
			Intent intent = getActivity().getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("userId")) {
					userId = bundle.getInt("userId", DEFALUT_LIST_USER_ID);
				}

				if (bundle.containsKey("userName")) {
					userName = bundle.getString("userName");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		showAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.top_slide_anim);

		updateTopView();

		initData();

		return rootView;
	}

	/**
	 * The cache is used only for the public feed. If its timestamp is older than UPDATE_TIME, for
	 * example saved 13 hours ago (46,800,000 > 43,200,000), the refresh header is shown and page 1
	 * is reloaded, which replaces the cached rows.
	 */
	private void initData() {
		settings = MbmApplication.getInstance().getSharedPreferences("account",
				Context.MODE_PRIVATE);
		List<LimitShowInfo> list = getCacheListData();
		if (list != null && list.size() > 0 && userId == DEFALUT_LIST_USER_ID) {
			limitShowList = list;
			// Fills names and avatars from the local user store; ids it can't find are not fetched
			// on this path.
			fillLimitShowListOnLocal(limitShowList);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.refreshListView(limitShowList);
			long lastUpdateTime = settings.getLong(getCacheKeyStr() + "time",
					0);
			if (System.currentTimeMillis() - lastUpdateTime > UPDATE_TIME) {
				listView.setTopRefreshing();
				getLimitShowData();
			}
		} else {
			getLimitShowData();
		}
	}

	/**
	 * With a userName, the title names that user. When it is the current user, the upload button
	 * is shown and the name is swapped for the first-person word before the suffix is added.
	 * Without a userName, this is the public feed: the title opens the sort dialog and its icon
	 * reflects sortType.
	 */
	private void updateTopView() {
		if (!StringUtil.isEmptyString(userName)) {
			if (userId == getUser().getUserID()) {
				initTitleBar(R.string.limitShowTitle, true,
						R.drawable.limit_show_new_btn_bg);
				userName = "我";
			} else {
				initTitleBar(R.string.limitShowTitle, true, 0);
			}
			userName += "的";
			titleView.setText(userName + getString(R.string.limitShowTitle));
		} else {
			initTitleBar(R.string.limitShowTitle, false,
					R.drawable.limit_show_new_btn_bg);
			baseBtn.setText("");
			titleView.setOnClickListener(this);
			if (sortType == 0) {
				setTitleRightDrawable(getResources().getDrawable(
						R.drawable.time_icon_gray));
			} else {
				setTitleRightDrawable(getResources().getDrawable(
						R.drawable.hot_icon_gray));
			}
			topDialog.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Rebuilds the title when shown again and removes the sort icon while hidden.
		if (!hidden)
			updateTopView();
		else {
			setTitleRightDrawable(null);
		}
	}

	private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Applies only to a single user's list and only while the fragment view exists. The ViewStub
	 * is inflated once and the result is kept in noLimitShowView, because the stub id can't be
	 * used again after inflation. The image and text differ for one's own list and someone else's.
	 */
	private void showNoLimitShowView() {
		if (userId != DEFALUT_LIST_USER_ID && getView() != null) {
			try {
				listView.setVisibility(View.GONE);
				if (noLimitShowView == null) {
					noLimitShowView = ((ViewStub) getView().findViewById(
							R.id.noLimitShowViewStub)).inflate();
				}
				noLimitShowView.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) getView().findViewById(
						R.id.noLimitShowImg);
				TextView textView = (TextView) getView().findViewById(
						R.id.noLimitShowText);
				if (userId == getUser().getUserID()) {
					imageView.setImageResource(R.drawable.no_limit_show_me);
					textView.setText("你还没有限量秀\n赶紧上传吧！");
				} else {
					imageView.setImageResource(R.drawable.no_limit_show_other);
					textView.setText("对方还木有限量秀~");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		if (noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) {
			noLimitShowView.setVisibility(View.GONE);
		}
	}

	/**
	 * The public path takes page and sortType, and the user path takes page and userId. For
	 * example, page 2 with sortType 1 formats to ".../querysharetype/2/1". The flag is set after
	 * queueing, so later calls are ignored until the reply is handled.
	 */
	private void getLimitShowData() {
		if (!isRequesting) {
			String urlString;
			if (userId == DEFALUT_LIST_USER_ID) {
				String url = Url.getUri("/mbm/share/querysharetype/%d/%d",
						8002);
				urlString = String.format(url, pageIndex, sortType);
			} else {
				String url = Url.getUri("/mbm/share/queryshare/%d/%d",
						8002);
				urlString = String.format(url, pageIndex, userId);
			}
			addAsyncTack(GET_LIMIT_SHOW_DATA, urlString, RequestMethod.GET);
			isRequesting = true;
		}
	}

	/**
	 * A pull-to-refresh during a pending request only closes the header; otherwise loading
	 * restarts from page 1.
	 */
	private OnRefreshListener refreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			if (isRequesting) {
				listView.onRefreshComplete();
				return;
			}
			pageIndex = 1;
			isBottom = false;
			getLimitShowData();
		}
	};

	private OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page when scrolling stops with the last row in view. For example,
			// firstVisibleItem 15 plus 6 visible rows gives 21, which equals an adapter count of
			// 21.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				int lastIndex = view.getAdapter().getCount();
				if (!isBottom && visibleLast == lastIndex) {
					getLimitShowData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			visibleLast = firstVisibleItem + visibleItemCount;
		}
	};

	/**
	 * Reads the file named by getCacheKeyStr in the image cache directory; returns null when the
	 * file is absent or its text is empty.
	 */
	private List<LimitShowInfo> getCacheListData() {
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				.getAbsolutePath() + File.separator + getCacheKeyStr());
		if (data != null) {
			final String resultJson = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultJson)) {
				return (List<LimitShowInfo>) JsonUtil.json2List(resultJson,
						LimitShowInfo.class);
			}
		}
		return null;
	}

	private void saveCacheData(final String resultJson) {
		FileUtil.createFileByData(FileUtil.getImageCachePath()
				.getAbsolutePath() + File.separator + getCacheKeyStr(), StringUtil.getBytesUtf8(resultJson));
		Editor editor = settings.edit();
		editor.putLong(getCacheKeyStr() + "time", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Keys are separated per viewer and per list. Viewer 42 with sortType 1 gives
	 * "42-sort1LimitShowList"; viewer 42 looking at user 7 gives "42-7LimitShowList". The same
	 * key, plus "time", names the timestamp in preferences.
	 */
	private String getCacheKeyStr() {
		String cacheKey;
		if (userId == DEFALUT_LIST_USER_ID) {
			cacheKey = getUser().getUserID() + "-sort" + sortType + cacheKeyWord;
		} else {
			cacheKey = getUser().getUserID() + "-" + userId + cacheKeyWord;
		}
		return cacheKey;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions are one ahead of list indices, so position 0 never opens an entry.
		int i = position - 1;
		if (i >= 0 && i < limitShowList.size()) {
			LimitShowInfo info = limitShowList.get(i);
			if (info != null) {
				selectPosition = i;
				Intent intent = new Intent(getActivity(),
						LimitShowBrowserUi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userId", info.getUserID());
				bundle.putString("headImg", info.getHeadImg());
				bundle.putString("userName", info.getUname());
				bundle.putInt("remainNum", info.getRemainTimes());
				bundle.putString("imgUrl", info.getImg());
				bundle.putString("content", info.getContent());
				bundle.putInt("readNum", info.getReadTimes());
				bundle.putInt("reviveState", info.getReviveState());
				bundle.putLong("time", info.getCreateTime());
				bundle.putString("url", info.getUrl());
				bundle.putString("key", info.getKey());
				bundle.putInt("praiseCount", info.getPraiseCount());
				bundle.putInt("replyCount", info.getReplyCount());
				intent.putExtras(bundle);
				// The result comes back through onActivityResult as ITEM_CLICK_RESULT, with
				// selectPosition naming the entry.
				startActivityForResult(intent, ITEM_CLICK_RESULT);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			loadingView.setVisibility(View.VISIBLE);
			loadErrorLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			getLimitShowData();
			break;
		case R.id.showHead:
			if (topDialog.getVisibility() == View.GONE) {
				topDialog.setVisibility(View.VISIBLE);
				topDialog.startAnimation(showAnim);
			} else {
				topDialog.setVisibility(View.GONE);
			}
			break;
		// Ignored when the list is already time-sorted or a request is pending. Otherwise paging
		// is reset and the loading view shown before the new sort is requested.
		case R.id.timeSortView:
			topDialog.setVisibility(View.GONE);
			if (sortType != 0 && !isRequesting) {
				setTitleRightDrawable(getResources().getDrawable(
						R.drawable.time_icon_gray));
				loadingView.setVisibility(View.VISIBLE);
				loadErrorLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				pageIndex = 1;
				isBottom = false;
				sortType = 0;
				getLimitShowData();
			}
			break;
		case R.id.hotSortView:
			topDialog.setVisibility(View.GONE);
			if (sortType != 1 && !isRequesting) {
				setTitleRightDrawable(getResources().getDrawable(
						R.drawable.hot_icon_gray));
				loadingView.setVisibility(View.VISIBLE);
				loadErrorLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				pageIndex = 1;
				isBottom = false;
				sortType = 1;
				getLimitShowData();
			}
			break;
		default:
			break;
		}
	}

	private void setTitleRightDrawable(Drawable icon) {
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon,
				null);
	}

	@Override
	public void onLeftButtonClick() {
		super.onLeftButtonClick();
		getActivity().finish();
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		startActivityForResult(new Intent(getActivity(),
				LimitShowUploadUi.class), PUBLIC_LIMIT_SHOW_RESULT);
	}

	@Override
	public void handleNetWorkData(final String result, final int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		loadingView.setVisibility(View.GONE);
		final int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			switch (requestFlag) {
			case GET_LIMIT_SHOW_DATA: {
				listView.setVisibility(View.VISIBLE);
				final String resultJson = JsonUtil.getString(result, "share");
				final List<LimitShowInfo> mList = (List<LimitShowInfo>) JsonUtil
						.json2List(resultJson, LimitShowInfo.class);
				if (mList != null) {
					if (pageIndex == 1) {
						// Page 1 replaces the cache and its timestamp even when it is empty.
						saveCacheData(resultJson);
					}
					if (mList.size() == 0) {
						// An empty later page with the footer present means the end of a paged
						// list. Otherwise it is an empty first page.
						if (pageIndex > 1 && listView.getFooterViewsCount() != 0) {
							listView.removeFooterView(footerView);
							Toast.makeText(getActivity(), "已经到底了~",
									Toast.LENGTH_SHORT).show();
							isBottom = true;
						} else {
							if (pageIndex == 1) {
								listView.removeFooterView(footerView);
								limitShowList.clear();
								adapter.refreshListView(limitShowList);
							}
							listView.onRefreshComplete();
							showNoLimitShowView();
						}
						isRequesting = false;
					} else {
						// A first page of five or fewer entries is treated as complete and gets no
						// footer; otherwise the footer is added once.
						if (pageIndex == 1 && mList.size() <= 5) {
							isBottom = true;
						} else if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footerView);
						}
						String noFillUserIds = fillLimitShowListOnLocal(mList);
						// Unresolved authors are fetched as "-"-joined ids, such as
						// "/mbm/user/ubase/7-9". isRequesting stays true and pageIndex unchanged
						// until GET_USERS_DATA merges the page.
						if (noFillUserIds.length() > 0) {
							String url = Url.getUri("/mbm/user/ubase/");
							url += noFillUserIds;
							addAsyncTack(GET_USERS_DATA, url, RequestMethod.GET);
							cacheList = mList;
							if (pageIndex == 1) {
								loadingView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						} else {
							if (pageIndex == 1) {
								limitShowList.clear();
							}
							limitShowList.addAll(mList);
							adapter.refreshListView(limitShowList);
							if (pageIndex == 1) {
								listView.onRefreshComplete();
								listView.setSelection(0);
							} else {
								// visibleLast minus visibleCount is the firstVisibleItem from the
								// last onScroll, so the rows the user was viewing stay in place.
								listView.setSelection(visibleLast - visibleCount);
							}
							isRequesting = false;
							pageIndex++;
						}
					}
				} else {
					// Reached when the share payload fails to parse as a list.
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					isRequesting = false;
				}
			}
				break;
			// Merges the parked page the same way as the direct path, then saves the fetched users
			// so later pages resolve locally.
			case GET_USERS_DATA: {
				final String resultJson = JsonUtil.getString(result, "user");
				final List<User> users = (List<User>) JsonUtil.json2List(
						resultJson, User.class);
				if (users != null) {
					if (cacheList != null && cacheList.size() > 0) {
						fillLimitShowList(cacheList, users);
						if (pageIndex == 1) {
							limitShowList.clear();
						}
						limitShowList.addAll(cacheList);
						adapter.refreshListView(limitShowList);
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
					if (users.size() > 0) {
						UserService.getInstance().saveUserList(users);
					}
				}
				isRequesting = false;
			}
				break;
			}
		} else {
			switch (requestFlag) {
			case GET_LIMIT_SHOW_DATA:
			case GET_USERS_DATA:
				if (listView.isTopRefreshing()) {
					listView.onRefreshComplete();
				}
				isRequesting = false;
				break;
			}

			// The error layout replaces the list only when nothing is loaded; otherwise the
			// existing rows stay visible.
			if (limitShowList == null || limitShowList.size() == 0) {
				showLoadErrorView();
			} else {
				listView.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After an upload, the list is reloaded from page 1. After browsing, the selected entry is
		// removed or updated in place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PUBLIC_LIMIT_SHOW_RESULT:
				showListView();
				listView.setTopRefreshing();
				pageIndex = 1;
				isBottom = false;
				getLimitShowData();
				break;
			case ITEM_CLICK_RESULT:
				if (selectPosition != -1 && selectPosition < limitShowList.size()) {
					// A missing isDelete extra counts as true, so the entry is removed.
					boolean isDelete = data.getBooleanExtra("isDelete", true);
					if (isDelete) {
						limitShowList.remove(selectPosition);
					} else {
						LimitShowInfo info = limitShowList.get(selectPosition);
						// Defaults assume one view was used up. Remain 3 and read 10 with no
						// extras become 2 and 11. A negative result skips the update, and a praise
						// count of 0 keeps the old count.
						int re = info.getRemainTimes() - 1;
						int newRe = data.getIntExtra("remainTimes", re);
						int praiseCount = data.getIntExtra("praiseCount", 0);
						int replyCount = data.getIntExtra("replyCount",
								info.getReplyCount());
						if (newRe >= 0) {
							info.setRemainTimes(newRe);
							int rt = info.getReadTimes() + 1;
							info.setReadTimes(data.getIntExtra("readTimes", rt));
							if (praiseCount != 0) {
								info.setPraiseCount(praiseCount);
							}
							info.setReplyCount(replyCount);
							limitShowList.set(selectPosition, info);
						}
					}
					adapter.notifyDataSetChanged();
					selectPosition = -1;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Joins every author id with commas, duplicates included, for example "7,9,7", and looks them
	 * up in the local store. It returns the ids still unresolved, joined with "-", or "" when the
	 * list is empty.
	 */
	private String fillLimitShowListOnLocal(final List<LimitShowInfo> mList) {
		String userIds = "";
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			LimitShowInfo info = mList.get(i);
			userIds += info.getUserID() + ",";
		}
		// 去掉最后的，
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
	 * Entries by the current user are filled from getUser directly. Others are matched by scanning
	 * users from the end, and every unmatched entry adds its id, so repeats can occur, such as
	 * "7-9-7". The entries are changed in place.
	 */
	private String fillLimitShowList(final List<LimitShowInfo> list,
			final List<User> users) {
		if (list != null && list.size() > 0) {
			String noFillUserIds = "";
			int size = list.size();
			for (int i = 0; i < size; i++) {
				LimitShowInfo info = list.get(i);
				boolean isFound = false;
				if (info.getUserID() != getUser().getUserID()) {
					int userSize = users.size();
					// search from the end of the user list
					for (int j = userSize - 1; j >= 0; j--) {
						User user = users.get(j);
						if (info.getUserID() == user.getUserID()) {
							info.setUname(user.getUname());
							info.setHeadImg(user.getImg());
							list.set(i, info);
							isFound = true;
							break;
						}
					}
				} else {
					info.setUname(getUser().getUname());
					info.setHeadImg(getUser().getImg());
					list.set(i, info);
					isFound = true;
				}
				if (!isFound) {
					noFillUserIds += info.getUserID() + "-";
				}
			}
			return noFillUserIds.length() > 0 ? noFillUserIds.substring(0,
					noFillUserIds.length() - 1) : "";
		}
		return "";
	}
}

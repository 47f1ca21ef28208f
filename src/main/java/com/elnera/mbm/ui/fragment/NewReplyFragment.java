/*
 * Shows a paginated, pull-to-refresh list of the latest replies and fills in the names and head
 * images of the people in each reply. getNewReplyData requests page pageIndex (flag 0), unless a
 * request is already running. handleNetWorkData parses the page and fills each reply's author and
 * replied-to user, first from the current user and then from the local user store. When some ids
 * are still unknown, it sends a second request (flag 1) for them and holds the page in cacheList
 * until that answer arrives. isRequesting covers both stages, pageIndex advances only when a page
 * is appended, and isBottom stops loading on scroll.
 */
package com.elnera.mbm.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.LimitShowReplyInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.LimitShowBrowserUi;
import com.elnera.mbm.ui.activity.ReplyLimitShowUi;
import com.elnera.mbm.ui.adapter.NewReplyListAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NewReplyFragment extends BaseFragment implements View.OnClickListener ,AdapterView.OnItemClickListener{
	
	private View loadErrorLayout;
	private View loadingView;
	private View retryBtn;
	private MyListView listView;
	private NewReplyListAdapter adapter;
	/**
	 * One-based number of the next page to request; refresh resets it to 1 and it advances only
	 * after a page's rows are appended.
	 */
	private int pageIndex = 1;
	private View footerView;
	/**
	 * Set once the last page is known, which stops scroll-triggered loading; pull-to-refresh
	 * clears it.
	 */
	private boolean isBottom = false;
	/**
	 * One past the last visible position (header included), kept up to date by onScroll; it is
	 * compared with the adapter count to detect the end, and visibleLast - visibleCount restores
	 * the scroll position after rows are appended.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;
	/**
	 * Stays true from sending a page request until that page is fully handled, including any user
	 * lookup, so scrolling or refreshing cannot start a second load meanwhile.
	 */
	private boolean isRequesting = false;
	private List<LimitShowReplyInfo> replyList = new ArrayList<LimitShowReplyInfo>();
	/**
	 * A page waiting for the users fetched by the flag 1 request; it is set back to null once that
	 * page is appended.
	 */
	private List<LimitShowReplyInfo> cacheList ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTitleBar(0, true, 0);
		titleView.setText("最新评论");
		View view = inflater.inflate(R.layout.new_reply_fragment, container, false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (MyListView) view.findViewById(R.id.listView);
		adapter = new NewReplyListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true, onScrollListener));
		listView.setonRefreshListener(refreshListener);
		// Inflated once; it is added and removed as the end of the list is reached, never
		// duplicated.
		footerView = inflater.inflate(R.layout.listview_footer_view, null);
		loadingView.setVisibility(View.VISIBLE);
		getNewReplyData();
		return view;
	}

	private void getNewReplyData() {
		if (!isRequesting) {
			String uri = Url.getUri("/mbm/share/userreply/%d", 8002);
			// The Url.getUri result keeps the %d placeholder, which String.format replaces with
			// the page number.
			uri = String.format(uri, pageIndex);
			addAsyncTack(0, uri, RestfulHelper.RequestMethod.GET);
			isRequesting = true;
		}

	}

	private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.retryBtn:
			loadingView.setVisibility(View.VISIBLE);
			loadErrorLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			getNewReplyData();
			break;
		default:
			break;
		}

	}

	@Override
	public void onLeftButtonClick() {
		super.onLeftButtonClick();
		this.getActivity().finish();
	}
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		loadingView.setVisibility(View.GONE);
		int code = JsonUtil.getCode(result);
		if(code == 0){
			switch (requestFlag) {
			case 0:
				listView.setVisibility(View.VISIBLE);
				String data = JsonUtil.getString(result, "maps");
				// mList is null when the data cannot be parsed, which is handled in the else
				// branch below.
				List<LimitShowReplyInfo> mList = (List<LimitShowReplyInfo>)JsonUtil.json2List(data, LimitShowReplyInfo.class);
				if (mList != null) {
					// An empty later page with the footer shown means the list ran past the end.
					// An empty first page clears the list and resets the header.
					if (mList.size() == 0) {
						if (pageIndex > 1 && listView.getFooterViewsCount() != 0) {
							listView.removeFooterView(footerView);
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							isBottom = true;
						}else {
							if (pageIndex == 1) {
								listView.removeFooterView(footerView);
								replyList.clear();
								adapter.refreshListView(replyList);
							}
							listView.onRefreshComplete();
						}
						isRequesting = false;
						return;
					}
					// A first page of at most 10 rows is taken as the whole list, so no footer is
					// added and no further pages load (8 rows on page 1 set isBottom); otherwise
					// the footer is added only if it is not already there.
					if (pageIndex == 1 && mList.size() <= 10) {
						isBottom = true;
					}else if(listView.getFooterViewsCount() == 0){
						listView.addFooterView(footerView);
					}
					// Fills names and images in place and returns the ids, joined by "-", that
					// neither the current user nor the local store could supply.
					String noFillUserIds = fillReplyListOnLocal(mList);
					if (noFillUserIds.length() > 0 ) {
						String url = new StringBuilder(Url.getUri("/mbm/user/ubase/")).append(noFillUserIds).toString();
						addAsyncTack(1,url,RestfulHelper.RequestMethod.GET);
						// The page is finished in case 1, so isRequesting stays true and pageIndex
						// stays unchanged until then.
						cacheList = mList;
						if (pageIndex == 1) {
							loadingView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
						break;
					}
					if (pageIndex == 1) {
						replyList.clear();
					}
					replyList.addAll(mList);
					adapter.refreshListView(replyList);
					if (pageIndex == 1) {
						listView.onRefreshComplete();
						listView.setSelection(0);
					} else {
						// visibleLast - visibleCount is the first row that was visible when the
						// end was reached: first 15, count 6 gives visibleLast 21 and selection
						// 15.
						listView.setSelection(visibleLast - visibleCount);
					}
					isRequesting = false;
					++pageIndex;
				} else {
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					isRequesting = false;
				}
				break;
			case 1:
				// Fills the cached page with the fetched users and appends it the same way case 0
				// does.
				String str = JsonUtil.getString(result, "user");
				List<User> users = (List<User>) JsonUtil.json2List(str, User.class);
				if (users != null && users.size() > 0) {
					if (cacheList != null && cacheList.size() > 0) {
						fillLimitShowList(cacheList, users);
						if (pageIndex == 1) {
							replyList.clear();
						}
						replyList.addAll(cacheList);
						adapter.refreshListView(replyList);
						if (pageIndex == 1) {
							listView.onRefreshComplete();
							listView.setSelection(0);
						} else {
							listView.setSelection(visibleLast - visibleCount);
						}
						++pageIndex;
						cacheList =  null;
						listView.setVisibility(View.VISIBLE);
					}
					// Saved so that later calls to fillReplyListOnLocal find these users locally.
					UserService.getInstance().saveUserList(users);
				} else if (replyList.size() == 0) {
					showLoadErrorView();
				} else {
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					listView.setVisibility(View.VISIBLE);
				}
				isRequesting = false;
				break;
			default:
				break;
			}
		}else{
			// Any error code ends the running request, so a retry, scroll or refresh can load
			// again.
			if (requestFlag == 0 || requestFlag == 1) {
				if (listView.isTopRefreshing()) {
					listView.onRefreshComplete();
				}
				isRequesting = false;
			}
			if (replyList == null || replyList.size() == 0) {
				showLoadErrorView();
			} else {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}
	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			// A refresh started while a load is running is closed at once rather than queued.
			if (isRequesting) {
				listView.onRefreshComplete();
				return;
			}
			pageIndex = 1;
			isBottom = false;
			getNewReplyData();
		}
	};
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The count includes header and footer rows, so visibleLast equal to it means the
				// very last row is on screen.
				int itemsLastIndex = view.getAdapter().getCount();
				if (!isBottom && visibleLast == itemsLastIndex) {
					getNewReplyData();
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
	 * Builds a comma-separated list of each distinct author and replied-to id, so replies 3→5 and
	 * 5→7 give "3,5,7". It looks those users up locally and passes them to fillLimitShowList,
	 * returning its list of unresolved ids.
	 */
	private String fillReplyListOnLocal(List<LimitShowReplyInfo> mList ){
		String noFillUserIds = "";
		String userIds = "";
		int size = mList.size();
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = 0 ; i < size ;i ++) {
			LimitShowReplyInfo info = mList.get(i);
			if (set.add(info.getUserID())) {
				userIds += info.getUserID()+",";
			}
			if (set.add(info.getReplyUserID())) {
				userIds += info.getReplyUserID() + ",";
			}
		}
		if (userIds.length() > 0) {
			// Drops the trailing comma.
			userIds = userIds.substring(0, userIds.length() - 1);
		}
		if (!StringUtil.isEmptyString(userIds)) {
			List<User> list = UserService.getInstance().getAllMessageUser(userIds);
			noFillUserIds = fillLimitShowList(mList, list);
		}
		return noFillUserIds;
	}
	/**
	 * Fills each reply's author and replied-to name and head image, first from the current user
	 * and then from users, and returns each unresolved id once, joined by "-" (e.g. "4-9"). It
	 * returns "" when all are resolved or the list is empty.
	 */
	private String  fillLimitShowList(List<LimitShowReplyInfo> list,List<User> users){
		if (list != null && list.size() > 0) {
			int thisUserId = getUser().getUserID();
			String noFillUserIds = "";
			HashSet<Integer> set = new HashSet<Integer>();
			int size = list.size();
			for (int i = 0 ; i < size ;i++) {
				LimitShowReplyInfo info = list.get(i);
				boolean isFound = false;
				boolean replyIsFound = false;
				if (info.getUserID() == thisUserId) {
					info.setUserName(getUser().getUname());
					info.setUserHeadImg(getUser().getImg());
					isFound = true;
				}
				if (info.getReplyUserID() == thisUserId) {
					info.setReplyUserName(getUser().getUname());
					info.setReplyUserHeadImg(getUser().getImg());
					replyIsFound = true;
				}
				if (!isFound || !replyIsFound) {
					int userSize = users.size();
					// Scans from the end, so if an id appears twice in users, the later entry
					// wins.
					for ( int j = userSize - 1 ; j >= 0 ; j--) {
						User user = users.get(j);
						if (!isFound && info.getUserID() == user.getUserID()) {
							info.setUserName(user.getUname());
							info.setUserHeadImg(user.getImg());
							isFound = true;
						}
						if (!replyIsFound && info.getReplyUserID() == user.getUserID()) {
							info.setReplyUserName(user.getUname());
							info.setReplyUserHeadImg(user.getImg());
							replyIsFound = true;
						}
						if (isFound && replyIsFound) {
							break;
						}
					}
				}
				if (isFound || replyIsFound) {
					list.set(i, info);
				}
				// The set is shared across all replies, so an id missing from several replies is
				// listed once.
				if (!isFound && set.add(info.getUserID())) {
					noFillUserIds += info.getUserID() + "-";
				}
				if (!replyIsFound && set.add(info.getReplyUserID())) {
					noFillUserIds += info.getReplyUserID() + "-" ;
				}
			}
			// Drops the trailing "-".
			return noFillUserIds.length()>0? noFillUserIds.substring(0, noFillUserIds.length() - 1) : "";
		}
		return "";
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the pull-to-refresh header; the footer lies past the data
		int index = position - 1;
		if (index < 0 || index >= replyList.size()) {
			return;
		}
		// Final so the dialog listener can read it after the click returns.
		final LimitShowReplyInfo info = replyList.get(index);
		new AlertDialog.Builder(getActivity()).setTitle("选择").setItems(new String[]{"回复","查看限量秀"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Reply passes the show key and the replied-to user's id; the second option
					// passes only the key.
					Intent intent = new Intent(getActivity(),ReplyLimitShowUi.class);
					Bundle b = new Bundle();
					b.putString("key", info.getKey());
					b.putInt("userID", info.getReplyUserID());
					intent.putExtras(b);
					startActivity(intent);
					break;
				case 1:
					Intent intent2 = new Intent(getActivity(),LimitShowBrowserUi.class);
					Bundle b2 = new Bundle();
					b2.putString("key", info.getKey());
					intent2.putExtras(b2);
					startActivity(intent2);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		}).setNegativeButton("取消", null).show();
	}
}

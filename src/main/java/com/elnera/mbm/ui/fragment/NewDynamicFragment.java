/*
 * Shows a paged feed of recent activity entries from the server, with pull-to-refresh and loading
 * of the next page when scrolled to the end. Feed pages are requested with flag 0 and user
 * profiles with flag 1, and handleNetWorkData handles both responses. Each page's entries get
 * names and avatars from the signed-in user or the local user store. For users missing there, a
 * second request is sent, and the page waits in cacheList until its response arrives. isRequesting
 * blocks overlapping feed requests, pageIndex advances only after a page is appended, and isBottom
 * stops loading on scroll.
 */
package com.elnera.mbm.ui.fragment;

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
import com.elnera.mbm.dao.EncounterDao;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.NewDynamicInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.LimitShowBrowserUi;
import com.elnera.mbm.ui.activity.PlayVideoUi;
import com.elnera.mbm.ui.adapter.NewDynamicListAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NewDynamicFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	private View loadErrorLayout;
	private View loadingView;
	private MyListView listView;
	private NewDynamicListAdapter adapter;
	private View retryBtn;
	private View footerView;
	/**
	 * Next page to request, starting at 1; refresh resets it to 1, and it grows by one only after
	 * a page's entries are appended to dynamicList.
	 */
	private int pageIndex = 1;
	/**
	 * Once set, reaching the end of the list by scrolling no longer requests a page;
	 * pull-to-refresh clears it.
	 */
	private boolean isBottom = false;
	/**
	 * One past the last visible position, updated on every scroll; used to detect the end of the
	 * list and, with visibleCount, to restore the scroll position after an append.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;
	/**
	 * True from when a feed request is queued until its response, or the user lookup that follows
	 * it, has been handled.
	 */
	private boolean isRequesting = false;
	private List<NewDynamicInfo> dynamicList = new ArrayList<NewDynamicInfo>();
	/**
	 * Page held while its missing user names are fetched with flag 1; it is appended and cleared
	 * when that response brings users.
	 */
	private List<NewDynamicInfo> cacheList;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTitleBar(0, true, 0);
		titleView.setText("最新动态");
		
		View rootView=inflater.inflate(R.layout.new_dynamic_fragment, container, false);
		loadErrorLayout = rootView.findViewById(R.id.loadErrorLayout);
		loadingView = rootView.findViewById(R.id.loadingLayout);
		retryBtn = rootView.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		
		listView = (MyListView) rootView.findViewById(R.id.listView);
		adapter = new NewDynamicListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Image loading pauses while scrolling and flinging, and scroll events are still forwarded
		// to onScrollListener so paging keeps working.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, onScrollListener));
		listView.setonRefreshListener(refreshListener);
		
		// Inflated once; it is attached only while more pages may follow and removed when the feed
		// runs out.
		footerView = inflater.inflate(R.layout.listview_footer_view, null);
		
		/** 获取最新回帖的数据 */
		loadingView.setVisibility(View.VISIBLE);
		getNewReplyData();
		return rootView;
	}
	
	/** 下拉刷新的监听 */
	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {
		
		@Override
		public void onRefresh() {	
			// A request is already running, so the header is closed at once rather than left
			// spinning with no new request behind it.
			if (isRequesting) {
				listView.onRefreshComplete();
				return;
			}
			pageIndex=1;
			isBottom=false;
			getNewReplyData();
		}
	};
	
	/** 获取最新回帖的数据 */
	private void getNewReplyData(){
		if (!isRequesting) {
			String url = Url.getUri("/mbm/share/friendinfo/%d",8002);
			// The %d is filled with pageIndex, so page 3 requests the path ending in /3.
			url=String.format(url, pageIndex);
			addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
			isRequesting = true;
		}
	}
	
	/** 滚动监听 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// When the list stops at its end (visibleLast equals the adapter count) and
				// isBottom is false, the next page is requested; getNewReplyData ignores the call
				// while a request runs.
				int lastIndex = view.getAdapter().getCount();

				if(!isBottom && visibleLast==lastIndex){
					getNewReplyData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			// For example, 8 rows visible from position 5 give visibleLast 13.
			visibleLast = firstVisibleItem + visibleItemCount; 
		}
	};
	
	/** 显示加载错误的提示页面 */
	private void showLoadErrorView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Item positions run one ahead of dynamicList (the refresh header is position 0); the
		// header and the footer are not rows.
		if (position < 1 || position > dynamicList.size()) {
			return;
		}
		NewDynamicInfo info = dynamicList.get(position - 1);
		// Type 1 opens a chat with the locally stored user, types 2 and 4 open the detail page,
		// type 3 opens the browser with the entry's key, and type 5 plays a video for its owner
		// only.
		switch (info.getType()) {
		case 1:
			User user = EncounterDao.getInstance(getActivity()).getUserByUserID(info.getUserID()+"");
			gotoChat(user);
			break;
		case 4: 
		case 2:
			Intent intent1 = new Intent(getActivity(), DetailUi.class);
			intent1.putExtra("userID", info.getUserID());
			intent1.putExtra("uname", info.getUname());
			startActivity(intent1);
			break;
		case 3:
			Intent intent2 = new Intent(getActivity(), LimitShowBrowserUi.class);
			Bundle bundle = new Bundle();
			bundle.putString("key", info.getKey());
			intent2.putExtras(bundle);
			startActivity(intent2);
			break;
		case 5:
			if (getUser().getUserID() == info.getFromUserID()) {//视频情报
				if (!StringUtil.isEmptyString(info.getVideo())) {
					Intent intent = new Intent(getActivity(), PlayVideoUi.class);
					// The video path is the owner's id, a slash, then the file name.
					intent.putExtra("videoUrl", info.getFromUserID()+"/"+info.getVideo());
					startActivity(intent);
				}
			}else {
				showInfoDialog("不是你的专属秀，不能查看哦~");
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:
			// The error page and the list stay hidden behind the loading layer until the response
			// arrives.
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
		getActivity().finish();
	}
	
	/** 网络数据返回处理方法 */
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		loadingView.setVisibility(View.GONE);
		// A code of 0 means success; any other code takes the failure branch below.
		int resultCode = JsonUtil.getCode(result);
		
		if(resultCode == 0){
			switch (requestFlag) {
			case 0:
				listView.setVisibility(View.VISIBLE);
				String resultJson = JsonUtil.getString(result, "maps");
				List<NewDynamicInfo> mList = (List<NewDynamicInfo>) JsonUtil.json2List(resultJson, NewDynamicInfo.class);
				
				if (mList != null) {
					
					// An empty later page with the footer attached means the list ran out, so
					// paging stops. An empty first page clears the list and closes the refresh
					// header.
					if (mList.size() == 0) {
						if (pageIndex > 1 && listView.getFooterViewsCount() != 0) {
							listView.removeFooterView(footerView);
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							isBottom = true;
						}else {
							if (pageIndex == 1) {
								listView.removeFooterView(footerView);
								dynamicList.clear();
								adapter.refreshListView(dynamicList);
							}
							listView.onRefreshComplete();
						}
						isRequesting = false;
						break;
					}
					
					// A first page of at most 10 entries is taken to be the whole feed; otherwise
					// the footer is attached if it isn't already.
					if (pageIndex == 1 && mList.size() <= 10) {
						isBottom = true;
					}else if (listView.getFooterViewsCount() == 0) {// 显示的时候才Add
						listView.addFooterView(footerView);
					}
					//填充本地数据库中用户名与头像
					String noFillUserIds = fillListOnLocal(mList);
					if (noFillUserIds.length() > 0) {
						//去fill服务器包含的用户 uname 与 headImg
						String url = Url.getUri("/mbm/user/ubase/")+ noFillUserIds;
						// The flag 1 response finishes this page, and pageIndex and isRequesting
						// stay unchanged until then, so no other feed request can start meanwhile.
						addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
						cacheList = mList;
						if (pageIndex == 1) {
							loadingView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
						break;
					}
					
					if(pageIndex == 1){
						dynamicList.clear();
					}
					
					dynamicList.addAll(mList);
					adapter.refreshListView(dynamicList);
					
					if(pageIndex == 1){
						listView.onRefreshComplete();// 刷新ListView头
						listView.setSelection(0);
					}else{
						// visibleLast minus visibleCount is the first row that was visible before
						// the append, e.g. 13 - 8 = 5, so the view stays in place.
						listView.setSelection(visibleLast - visibleCount);// 定到请求到的位置
					}

					isRequesting = false;
					pageIndex += 1;
				} else {
					// An unparseable page leaves the list and pageIndex as they were; only the
					// refresh header is closed.
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					isRequesting = false;
				}
				break;
			case 1:
				String resultJson2 = JsonUtil.getString(result, "user");
				List<User> users = (List<User>) JsonUtil.json2List(resultJson2, User.class);//返回的用户才做填充
				// Only users the server returned are filled in, and they are also saved to the
				// local store so later pages find them there.
				if (users != null && users.size() > 0) {
					if (cacheList != null && cacheList.size() > 0) {
						fillLimitShowList(cacheList, users);//填充情报
						if(pageIndex == 1){
							dynamicList.clear();
						}
						dynamicList.addAll(cacheList);
						adapter.refreshListView(dynamicList);
						if(pageIndex == 1){
							listView.onRefreshComplete();// 刷新ListView头
							listView.setSelection(0);
						}else{
							listView.setSelection(visibleLast - visibleCount);// 定到请求到的位置
						}
						pageIndex+=1;
						cacheList = null;
						listView.setVisibility(View.VISIBLE);
					}
					// 朋友数据
					UserService.getInstance().saveUserList(users);
				} else if (dynamicList.size() == 0) {
					// Nothing is shown yet and no users came back, so the error page replaces the
					// list.
					showLoadErrorView();
				} else {
					if (listView.isTopRefreshing()) {
						listView.onRefreshComplete();
					}
					listView.setVisibility(View.VISIBLE);
				}
				isRequesting = false;
				break;
			}
		}else {
			//请求失败
			if (requestFlag == 0 ||
					requestFlag == 1 ) {

				// Either request ending in failure closes the header and lets a new feed request
				// start.
				if(listView.isTopRefreshing()) {
					listView.onRefreshComplete();//失败
				}
				isRequesting = false;
			}
			// With nothing displayed the error page is shown; otherwise the list already loaded
			// stays visible.
			if (dynamicList == null || dynamicList.size() == 0) {
				showLoadErrorView();
			} else {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/** 把本地已经存在的用户信息填充到列表中 ,返回不存在的ID串 */
	private String fillListOnLocal(List<NewDynamicInfo> mList) {
		// Joins the distinct entry user ids with commas, so entries by 7, 12 and 7 give "7,12". It
		// looks those users up in the local store and lets fillLimitShowList fill the names and
		// return the ids not found.
		int userID;
		String userIds = "";
		int size = mList.size();
		HashSet<Integer> set = new HashSet<Integer>();
		for(int i = 0; i < size; i++){
			NewDynamicInfo info = mList.get(i);
			userID = info.getUserID();
			if (set.add(userID)) {
				userIds += userID + ",";
			}
		}
		if (userIds.length() > 0) {
			userIds = userIds.substring(0, userIds.length() - 1);
		}

		String noFillUserIds = "";
		if (!StringUtil.isEmptyString(userIds)) {
			List<User> users = UserService.getInstance().getAllMessageUser(userIds);
			
			noFillUserIds = fillLimitShowList(mList, users);
		}
		
		return noFillUserIds;
	}
	
	/**
	 * Fills each entry's name and avatar from the signed-in user when the ids match, or else from
	 * the first match found searching users from the end. Unmatched ids are collected once each,
	 * joined with dashes. users is read for every other entry, so it must not be null when the
	 * list has entries. A null or empty list returns an empty string.
	 */
	private String fillLimitShowList(List<NewDynamicInfo> list, List<User> users){
		if (list != null && list.size() > 0) {
			int thisUserId = getUser().getUserID();
			String noFillUserIds = "";
			HashSet<Integer> set = new HashSet<Integer>();
			int userId;
			int size = list.size();
			for(int i = 0; i < size; i++){
				NewDynamicInfo info = list.get(i);
				boolean isFound = false;
				if (info.getUserID() == thisUserId) {//本地存在自己的数据
					info.setUname(getUser().getUname());
					info.setHeadImg(getUser().getImg());
					continue;
				}
				int userSize = users.size();
				for (int j = userSize - 1; j >= 0; j--) {
					User user = users.get(j);
					if (info.getUserID() == user.getUserID()) {
						info.setUname(user.getUname());
						info.setHeadImg(user.getImg());
						isFound = true;
						break;
					}
				}

				if (isFound) {
					list.set(i, info);
				}
				
				if (!isFound) {//本地未存在的
					userId = info.getUserID();
					if (set.add(userId)) {
						noFillUserIds += userId + "-";
					}
				}
			}
			
			if (noFillUserIds.length() > 0) {
				// Drops the trailing dash, so "7-12-" becomes "7-12".
				noFillUserIds = noFillUserIds.substring(0, noFillUserIds.length() - 1);
			}
			
			return noFillUserIds;
		}
		return "";
	}
}

/*
 * Lists private videos page by page from a REST endpoint, for either the logged-in user or another
 * user named in the launching intent. getPrivateVideoList queues a GET guarded by isRequesting,
 * and handleNetWorkData receives flag 0 for a video page and flag 1 for a user-detail lookup. Each
 * page is first filled with names and avatars from the current user and the local user cache. If
 * ids are still missing, the page waits in cacheList until the flag-1 reply arrives and is then
 * appended. Pull-to-refresh restarts at page 1, and scrolling onto the last row requests the next
 * page unless isBottom is set.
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
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.PrivateVideoInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.PlayVideoUi;
import com.elnera.mbm.ui.adapter.PrivateVideoListAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PrivateVideoListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private MyListView listView; 
	/**
	 * Next page to request, starting at 1; it is incremented only after a page has actually been
	 * appended to videoList.
	 */
	private int pageIndex = 1;
	/**
	 * Set by an empty page that arrives while the footer is shown, or by a first page of 10 or
	 * fewer items; it stops scroll-triggered loads until a refresh clears it.
	 */
	private boolean isBottom = false;
	/**
	 * Index just past the last visible row, recorded in onScroll; it detects reaching the end and,
	 * together with visibleCount, restores the position after an append.
	 */
	private int visibleLast = 0;
	private int visibleCount = 0;
	/**
	 * Cleared on every completion path for flag 0 and flag 1, but left true while a page waits for
	 * its missing users.
	 */
	private boolean isRequesting = false;
	private PrivateVideoListAdapter adapter;
	private List<PrivateVideoInfo> videoList = new ArrayList<PrivateVideoInfo>();
	private View loadErrorLayout,loadingView,retryBtn,footerView;
	/**
	 * Page held back until its missing user details arrive; null when nothing is pending.
	 */
	private List<PrivateVideoInfo> cacheList;
	private int userID;
	private String name="TA";
	/**
	 * True when the userId extra equals the logged-in user's id; only then can rows be tapped to
	 * play.
	 */
	private boolean isLoginUser = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A missing userId extra yields 0, which is then compared with the logged-in user's id.
		this.userID = getActivity().getIntent().getIntExtra("userId", 0);
		if (getActivity().getIntent().hasExtra("userName")){
			this.name = getActivity().getIntent().getStringExtra("userName");
		}
		initTitleBar(0, true, 0);
		this.isLoginUser = (getUser().getUserID() == this.userID);
		if (this.isLoginUser)
			titleView.setText("我的专属秀");
		else
			titleView.setText(this.name + "的专属秀");
		View view = inflater.inflate(R.layout.new_reply_fragment, container, false);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (MyListView) view.findViewById(R.id.listView);
		adapter = new PrivateVideoListAdapter(getActivity(),this.isLoginUser);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// PauseOnScrollListener pauses image loading during scrolls and flings, then forwards each
		// event to onScrollListener.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, onScrollListener));
		listView.setonRefreshListener(refreshListener);
		// Inflated once here and attached only after a page suggests that more data remains.
		footerView = inflater.inflate(R.layout.listview_footer_view, null);
		loadingView.setVisibility(View.VISIBLE);
		this.getPrivateVideoList();
		return view;
	}
	
	private void getPrivateVideoList(){
		if(!this.isRequesting){
			String url = Url.getUri("/mbm/share/queryvideo/%d/%d", 8002);
			// The placeholders take userID, then pageIndex; for example, 42 and 3 give
			// .../queryvideo/42/3.
			url = String.format(url,userID,pageIndex);
			addAsyncTack(0,url, RestfulHelper.RequestMethod.GET);
			// The flag is set after queuing, so any call made while a request is outstanding is
			// dropped rather than queued.
			this.isRequesting = true;
		}
	}
	
	private void showLoadErrorView(){
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// With header or footer views, getAdapter returns a wrapper whose count includes
				// them, so visibleLast equals this count only when the final row is on screen.
				int lastIndex = view.getAdapter().getCount();
				if (!isBottom && (visibleLast == (lastIndex))) {
					getPrivateVideoList();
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

	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {
		@Override
		public void onRefresh(){
			// Restarting at page 1 makes handleNetWorkData replace videoList instead of appending
			// to it.
			pageIndex = 1;
			isBottom = false;
			getPrivateVideoList();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id) {		
		// Position 0 is the list's header row, so row n maps to videoList index n-1; the upper
		// bound keeps a footer tap out of range.
		if (this.isLoginUser && position >= 1 && position <= videoList.size()){
			PrivateVideoInfo info = videoList.get(position - 1);
			Intent intent = new Intent(getActivity(),PlayVideoUi.class);
			// The player receives the sender id and the video name joined by a slash; for example,
			// 7 and v.mp4 give 7/v.mp4.
			intent.putExtra("videoUrl", info.fromUserID + "/" + info.video);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch(view.getId()){
		case R.id.retryBtn:
			loadingView.setVisibility(View.VISIBLE);
			loadErrorLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			getPrivateVideoList();
			break;
		}
	}
	
	@Override
	public void onLeftButtonClick(){
		super.onLeftButtonClick();
		getActivity().finish();
	}
	
	@Override
	public void handleNetWorkData(String json,int flag) {
		super.handleNetWorkData(json, flag);
		loadingView.setVisibility(View.GONE);
		// Any code other than 0 only ends the pending request, and shows the error view if nothing
		// has been loaded yet.
		int resultCode = JsonUtil.getCode(json);
		if(resultCode == 0){
			switch(flag){
			case 0:
				listView.setVisibility(View.VISIBLE);
				String mJson = JsonUtil.getString(json,"videos");
				List<PrivateVideoInfo> mList = (List<PrivateVideoInfo>)JsonUtil.json2List(mJson,PrivateVideoInfo.class);
				if (mList != null) {
					if (mList.size() == 0) {
						// An empty page while the footer is shown means paging ran past the end;
						// with no footer, the empty result came from page 1, so only the refresh
						// state is ended.
						if (listView.getFooterViewsCount() != 0) {
							listView.removeFooterView(footerView);
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							isBottom = true;
						} else {
							listView.onRefreshComplete();
						}
						this.isRequesting = false;
					} else {
						// A first page of at most 10 items counts as complete: 8 videos set
						// isBottom, while 20 add the footer.
						if(pageIndex == 1 && mList.size() <= 10){
							isBottom = true;
						}else{
							if (listView.getFooterViewsCount() == 0) {
								listView.addFooterView(footerView);
							}
						}
						String noFillUserIds = this.fillReplyListOnLocal(mList);
						if(noFillUserIds.length() > 0){
							// Some users are not cached locally: fetch them first, keep the page until they arrive
							String url = Url.getUri("/mbm/user/ubase/") + noFillUserIds;
							// The ids are appended to the path, for example /mbm/user/ubase/5-9;
							// isRequesting stays true until this reply is handled.
							addAsyncTack(1,url,RestfulHelper.RequestMethod.GET);
							cacheList = mList;
							// On the first page the list stays hidden behind the spinner until its
							// rows have been filled.
							if(pageIndex == 1){
								loadingView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						}else{
							if (pageIndex == 1) {
								videoList.clear();
							}
							videoList.addAll(mList);
							adapter.refreshListView(videoList);
							if (pageIndex == 1) {
								listView.onRefreshComplete();
								listView.setSelection(0);
							} else {
								// Keeps the rows that were in view before the append; for example,
								// visibleLast 15 and visibleCount 6 select row 9.
								listView.setSelection(visibleLast - visibleCount);
							}
							this.isRequesting = false;
							pageIndex++;
						}
					}
				} else {
					this.isRequesting = false;
				}
				break;
			case 1:
				String msgJson = JsonUtil.getString(json,"user");
				List<User> msgList = (List<User>)JsonUtil.json2List(msgJson,User.class);
				// If no users come back, the held page is still shown without the missing sender
				// details.
				if(msgList != null){
					if(cacheList != null && cacheList.size() > 0){
						// This second pass uses only the fetched users, and its list of
						// still-missing ids is discarded, so such rows are shown as they are.
						this.fillLimitShowList(cacheList, msgList);
						if (pageIndex == 1) {
							videoList.clear();
						}
						videoList.addAll(cacheList);
						adapter.refreshListView(videoList);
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
					// Fetched users are saved through UserService, the same service that
					// fillReplyListOnLocal reads from.
					if (msgList.size() > 0) {
						UserService.getInstance().saveUserList(msgList);
					}
				}
				this.isRequesting = false;
				break;
			}
		}else{
			if(flag == 0 || flag == 1){
				if (listView.isTopRefreshing()){
					listView.onRefreshComplete();
				}
				isRequesting = false;
			}
			// The error view replaces the list only when nothing has been loaded; otherwise the
			// loaded rows stay visible.
			if (videoList == null || videoList.size() == 0){
				this.showLoadErrorView();
			}
		}
	}
	
	/**
	 * Collects each distinct sender and recipient id, comma-joined with the trailing comma removed
	 * (senders 5 and 5 plus recipient 9 give "5,9"). It looks these users up through UserService
	 * and returns the ids that fillLimitShowList still could not fill.
	 */
	private String fillReplyListOnLocal(List<PrivateVideoInfo> mList){
		String userIds = "";
		int size = mList.size();
		HashSet<Integer> set = new HashSet<Integer>();
		for(int i=0;i<size;i++){
			PrivateVideoInfo info = mList.get(i);
			if(set.add(info.fromUserID)){
				userIds += info.fromUserID + ",";
			}
			if(set.add(info.toUserID)){
				userIds += info.toUserID + ",";
			}
		}
		if(userIds.length() > 0){
			userIds = userIds.substring(0, userIds.length()-1);
		}
		String noFillUserIds = "";
		if(!StringUtil.isEmptyString(userIds)){
			List<User> userList = UserService.getInstance().getAllMessageUser(userIds);
			noFillUserIds = this.fillLimitShowList(mList, userList);
		}
		return noFillUserIds;
	}
	
	// Fills names and avatars from the given users; returns the "-"-joined ids that could not be filled
	private String fillLimitShowList(List<PrivateVideoInfo> list,List<User> userList){
		// A null or empty list returns "" without reading userList.
		if(list != null && list.size() > 0){
			int thisUserId = getUser().getUserID();
			String noFillUserIds = "";
			HashSet<Integer> set = new HashSet<Integer>();
			int size = list.size();
			for(int i=0;i<size;i++){
				PrivateVideoInfo info = list.get(i);
				boolean isFound = false;
				boolean isReplyFound = false;
				// The logged-in user's own side is filled from getUser, so that user does not need
				// to appear in userList.
				if(info.fromUserID == thisUserId){
					info.fromUserName = getUser().getUname();
					info.fromUserHeadImg = getUser().getImg();
					isFound = true;
				}
				if(info.toUserID == thisUserId){
					info.toUserName = getUser().getUname();
					info.toUserHeadImg = getUser().getImg();
					isReplyFound = true;
				}
				if(!(isFound && isReplyFound)){
					int userSize = userList.size();
					// The scan runs from the end, so a later duplicate entry wins; it stops once
					// both sides are filled.
					for(int j=userSize-1;j>=0;j--){
						User user = userList.get(j);
						if(!isFound){
							if(info.fromUserID == user.getUserID()){
								info.fromUserName = user.getUname();
								info.fromUserHeadImg = user.getImg();
								isFound = true;
							}
						}
						if(!isReplyFound){
							if(info.toUserID == user.getUserID()){
								info.toUserName = user.getUname();
								info.toUserHeadImg = user.getImg();
								isReplyFound = true;
							}
						}
						if(isFound && isReplyFound){
							break;
						}
					}
				}
				if(isFound || isReplyFound){
					list.set(i, info);
				}
				// The shared set lists each unknown id once even if it is both sender and
				// recipient; for example, unknown 5 on both sides plus 9 give "5-9".
				if(!isFound){
					if(set.add(info.fromUserID)){
						noFillUserIds += info.fromUserID + "-";
					}
				}
				if(!isReplyFound){
					if(set.add(info.toUserID)){
						noFillUserIds += info.toUserID + "-";
					}
				}
			}
			return noFillUserIds.length() > 0 ? noFillUserIds.substring(0,noFillUserIds.length()-1) : "";
		}
		return "";
	}
}

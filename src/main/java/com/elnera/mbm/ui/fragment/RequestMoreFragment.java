/*
 * Shows a paged list of "ask for more" entries loaded from the server. Request flag 0 fetches one
 * page. handleNetWorkData fills each entry's asker name and avatar from the current user or from
 * locally stored users. If some askers are unknown locally, it sends request flag 1 for their IDs
 * and parks the page in cacheList until that reply fills it in. pageIndex, isRequesting and
 * isBottom are shared by the pull-to-refresh listener, the scroll listener and the response
 * handler. Tapping an entry opens a browser activity whose OK result can remove that entry.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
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
import com.elnera.mbm.model.RequestMoreInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.LimitShowBrowserUi;
import com.elnera.mbm.ui.adapter.RequestMoreListAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RequestMoreFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Page number sent with the next fetch. Pull-to-refresh resets it to 1, and it is incremented
     * only after a page has been merged into requestMoreList.
     */
    private int pageIndex = 1;
    /**
     * Becomes true when an empty page arrives while the footer is shown, or when the first page
     * has 10 or fewer entries. While true, the scroll listener stops asking for more pages.
     */
    private boolean isBottom = false;
    /**
     * One past the last visible adapter position, set by onScroll.
     */
    private int visibleLast = 0;
    /**
     * Number of rows on screen. After an append, visibleLast - visibleCount restores the old first
     * visible row, e.g. 28 - 8 = 20.
     */
    private int visibleCount = 0;
    /**
     * Blocks overlapping fetches. It stays true while a page, or the user lookup for that page, is
     * still outstanding.
     */
    private boolean isRequesting = false;
    
    private View loadErrorLayout;
    private View loadingView;
    private View retryBtn;
    private View footerView;
    private MyListView listView;
  
    private List<RequestMoreInfo> requestMoreList = new ArrayList<RequestMoreInfo>();
    private RequestMoreListAdapter adapter;
    
    
    /**
     * Static, so every instance shares it. Holds the list index of the tapped entry so
     * onActivityResult can find its key.
     */
    private static int selectPosition = -1;    
    
    /**
     * Page waiting for the flag-1 user lookup. It is set to null once the page has been merged.
     */
    private List<RequestMoreInfo> cacheList;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        initTitleBar(0,true,0);
        titleView.setText("求更多列表");
        View rootView = inflater.inflate(R.layout.request_more_fragment, container, false);
        loadErrorLayout = rootView.findViewById(R.id.loadErrorLayout);
        loadingView = rootView.findViewById(R.id.loadingLayout);
        retryBtn = rootView.findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener(this);
        listView = (MyListView)rootView.findViewById(R.id.listView);
        adapter = new RequestMoreListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, onScrollListener));
        listView.setonRefreshListener(refreshListener);
        // Footer is inflated once and then added or removed as paging state changes.
        footerView = inflater.inflate(R.layout.listview_footer_view, null);
        loadingView.setVisibility(View.VISIBLE);
        // First load of page 1. loadingView stays visible until handleNetWorkData hides it.
        getRequestMoreData();
        return rootView;
    }
    
    /*
     * 请求当前页的求更多列表数据
     */
    private void getRequestMoreData(){
    	// Ignores calls made while an earlier fetch is still unanswered.
    	if (!isRequesting) {
			String url = Url.getUri("/mbm/share/askformore/%d", 8002);
			// Puts the current page number into the %d slot of the path.
			url = String.format(url, pageIndex);
			this.addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
			isRequesting = true;
		}
    }
    private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表带有下拉刷新头部和加载尾部，点击它们时不对应数据项
		if (position - 1 < 0 || position - 1 >= this.requestMoreList.size()) {
			return;
		}
		// List position 1 is the first data row, so it maps to index 0.
		RequestMoreInfo info = this.requestMoreList.get(position-1);
		selectPosition = position-1;
	    Intent in = new Intent(getActivity(), LimitShowBrowserUi.class);
	    Bundle b = new Bundle();
	    b.putString("key", info.getKey());
	    in.putExtras(b);
        // Request code 0 is matched in onActivityResult.
        startActivityForResult(in,0);
	}
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.retryBtn:
        	loadingView.setVisibility(View.VISIBLE);
    		loadErrorLayout.setVisibility(View.GONE);
    		listView.setVisibility(View.GONE);
			getRequestMoreData();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == Activity.RESULT_OK) {
    		switch (requestCode) {
    		case 0:
    			// A missing extra defaults to true, so the entry is removed.
    			boolean isDelete = data.getBooleanExtra("isDelete", true);
        		if (isDelete) {
        			String deleteKey = requestMoreList.get(selectPosition).getKey();
        			int size = requestMoreList.size();
        			// Walks backwards so removing an item never shifts the indices still to be
        			// checked. Every entry sharing the tapped key is removed.
        			for (int i = size-1;i>=0;i--){
        				if (deleteKey.equals(requestMoreList.get(i).getKey())){
        					requestMoreList.remove(i);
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
    
    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // Runs for every reply, including failures.
        loadingView.setVisibility(View.GONE);
        int resultCode = JsonUtil.getCode(result);
        if (resultCode == 0) {
            switch (requestFlag) {
            case 0:
            	listView.setVisibility(View.VISIBLE);
            	String resultJson = JsonUtil.getString(result,"maps");
            	List<RequestMoreInfo> mList = (List<RequestMoreInfo>) JsonUtil.json2List(resultJson,RequestMoreInfo.class);
            	if (mList != null){
            		if (mList.size() == 0) {
                        // On an empty page, a visible footer means the real end was reached.
                        // Otherwise only the refresh header is closed.
                        if (listView.getFooterViewsCount() != 0) {
                            listView.removeFooterView(footerView);
                            Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
                            isBottom = true;
                        } else {
                            listView.onRefreshComplete();
                        }
                        isRequesting = false;
                        return;
                    }
            		// A first page of at most 10 entries counts as the whole list, so paging
            		// stops. Otherwise the footer is added once.
            		if (pageIndex == 1 && mList.size() <= 10) {
                        isBottom = true;
            		}else if (listView.getFooterViewsCount() == 0){
            			listView.addFooterView(footerView);
            		}
            		String noFillUserIds = fillReplyListOnLocal(mList);
            		
            		//有未填充的数据
            		if (noFillUserIds.length() > 0){
            			String url = new StringBuilder().append(Url
        						.getUri("/mbm/user/ubase/"))
        						.append(noFillUserIds).toString();
        				addAsyncTack(1, url,
        						RestfulHelper.RequestMethod.GET);
        				cacheList = mList;
        				if (pageIndex == 1) {
        					loadingView.setVisibility(View.VISIBLE);
        		    		listView.setVisibility(View.GONE);
        		    	}
            			break;
            		}
            			
            		// Page 1 replaces the list; later pages append to it.
            		if (pageIndex == 1)
    					requestMoreList.clear();
    				requestMoreList.addAll(mList);
    				adapter.refreshListView(requestMoreList);
    				if (pageIndex == 1) {
    					listView.onRefreshComplete();
    					listView.setSelection(0);
    				} else {
    					// Keeps the first previously visible row at the top after the append.
    					listView.setSelection(visibleLast - visibleCount);
    				}
    				isRequesting = false;
    				pageIndex++;
            	}
                break;
            case 1:
            	// Reply to the user lookup: fills the cached page with the fetched users and
            	// merges it just as case 0 does.
            	String resultStr = JsonUtil.getString(result,"user");
				List<User> users = (List<User>) JsonUtil.json2List(resultStr,User.class);
				if (users == null)
					users = new ArrayList<User>();
				if (cacheList != null && cacheList.size()>0){
						fillLimitShowList(cacheList, users);
						if (pageIndex == 1)
	    					requestMoreList.clear();
	    				requestMoreList.addAll(cacheList);
	    				adapter.refreshListView(requestMoreList);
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
					
				// Saves the fetched users so later pages can be filled locally.
				if (users.size()>0)
					UserService.getInstance().saveUserList(users);
				isRequesting = false;
            	break;
            default:
                break;
            }
        } else {
        	// On failure, closes the refresh header and releases the guard so a retry or scroll
        	// can fetch again.
        	if ((requestFlag == 0 || requestFlag == 1)) {
				if (listView.isTopRefreshing())
					listView.onRefreshComplete();
				isRequesting = false;
			}
			// The error layout appears only when nothing has been loaded yet.
			if (requestMoreList == null || requestMoreList.size() == 0)
				showLoadErrorView();
        }
    }
    
    /*
	 * 用本地保存的用户信息填充列表，返回本地没有的用户ID
	 */
	private String fillReplyListOnLocal(List<RequestMoreInfo> mList) {
		// Builds a comma-separated list of distinct asker IDs, e.g. askers 5, 7, 5 give "5,7".
		String userIds = "";
		int size = mList.size();
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < size; i++) {
			RequestMoreInfo info = mList.get(i);
			if (set.add(info.getAskUserID()))
				userIds += info.getAskUserID() + ",";
		}
		if (userIds.length() > 0)
			userIds = userIds.substring(0, userIds.length() - 1);

		String noFillUserIds = "";
		if (!StringUtil.isEmptyString(userIds)) {
			// Looks up those IDs among locally stored users.
			List<User> users = UserService.getInstance().getAllMessageUser(
					userIds);
			noFillUserIds = fillLimitShowList(mList, users);
		}
		
		return noFillUserIds;
	}
	
	/*
	 * 填充列表中的用户信息，返回未能填充的用户ID（以"-"分隔）
	 */
	private String fillLimitShowList(List<RequestMoreInfo> list, List<User> users) {
		// Each entry is matched first against the logged-in user, then against users searched from
		// the end, so the last matching user wins. Distinct unmatched IDs are joined with "-",
		// e.g. 7, 9, 7 give "7-9". An empty or null list returns "".
		if (list != null && list.size() > 0) {
			int thisUserId = getUser().getUserID();
			String noFillUserIds = "";
			
			HashSet<Integer> set = new HashSet<Integer>();
			int size = list.size();
			for (int i = 0; i < size; i++) {
				RequestMoreInfo info = list.get(i);
				boolean isFound = false;
				if (info.getAskUserID() == thisUserId) {
					info.setUname(getUser().getUname());
					info.setHeadImg(getUser().getImg());
					isFound = true;
				}
				if (!isFound) {
					int userSize = users.size();
					for (int j = userSize - 1; j >= 0; j--) {
						User user = users.get(j);
						if (!isFound && info.getAskUserID() == user.getUserID()) {
							info.setUname(user.getUname());
							info.setHeadImg(user.getImg());
							isFound = true;
						}
						if (isFound)
							break;
					}
				}
				if (isFound)
					list.set(i, info);
				if (!isFound && set.add(info.getAskUserID()))
					noFillUserIds += info.getAskUserID() + "-";
			}
			
			return (noFillUserIds.length() > 0) ? noFillUserIds.substring(0,noFillUserIds.length() - 1) : "";
		}
		
		return "";
	}
	
	 private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {

           @Override
           public void onRefresh() {
               // Restarts paging at page 1. The old list is cleared only when the reply arrives.
               pageIndex = 1;
               isBottom = false;
               getRequestMoreData();
           }
	 };
    
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // When scrolling stops with the last adapter position visible and isBottom not
                // set, the next page is requested.
                int lastIndex = view.getAdapter().getCount();
                if (!isBottom && visibleLast == lastIndex) {
                	getRequestMoreData();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            visibleLast = firstVisibleItem + visibleItemCount;
        }
    };
}

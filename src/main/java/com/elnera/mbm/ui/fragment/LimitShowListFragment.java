/*
 * Shows a paged, two-way sortable list of limited shows, either for everyone or for one user
 * chosen through the activity's userId and userName extras, and scrolls a ticker of dynamic
 * messages above it. Pages are fetched through addAsyncTack and come back in handleNetWorkData,
 * which fills in author names and avatars from the local UserService store and asks the server for
 * any authors still missing before the page is shown. The first page of each list is cached to a
 * file and reused on the next start, and is refetched once it is older than twelve hours. Message
 * batches reach a static handler on the UI thread, and a background thread feeds them back one at
 * a time.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.assist.FlowViewPauseOnScrollListener;
import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.LimitShowInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.LimitShowBrowserUi;
import com.elnera.mbm.ui.activity.LimitShowUploadUi;
import com.elnera.mbm.ui.activity.WebViewUi;
import com.elnera.mbm.ui.adapter.LimitShowAdapter;
import com.elnera.mbm.ui.flowview.PLA_AbsListView;
import com.elnera.mbm.ui.flowview.PLA_AdapterView;
import com.elnera.mbm.ui.flowview.XListView;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 限量秀列表
 */
public class LimitShowListFragment extends BaseFragment implements ViewSwitcher.ViewFactory, PLA_AdapterView.OnItemClickListener {

	private XListView listView;
	private View loadingView;
	private View loadErrorLayout;// 加载失败布局
	private View retryBtn;// 重试按钮
	private LimitShowAdapter adapter;
	/**
	 * Holds a fetched page whose authors are still being requested; it is appended to
	 * limitShowList once the GET_USERS_DATA reply arrives, then cleared.
	 */
	private List<LimitShowInfo> cacheList;
	private Animation showAnim;// 头部动画
	private View topDialog;// 头部下拉
	/**
	 * The message the ticker is currently showing; a tap on the ticker opens the show named by its
	 * "key" entry.
	 */
	private Map<String, String> currentShowMessage;
	/**
	 * Stays null until the first non-empty batch arrives, and that null test decides whether the
	 * ticker thread is started or a later batch is only merged.
	 */
	private LinkedList<Map<String, String>> messages;// 限量秀不断更新的消息列表
	/**
	 * Number of the next page to request; it only grows after a page has actually been added to
	 * the list, so a failed request asks for the same page again.
	 */
	private int pageIndex = 1;

	/**
	 * Set once the server signals no further pages, which blocks load-more and the
	 * scroll-triggered fetch until a refresh resets it.
	 */
	private boolean isBottom = false;// 是否已到底部
	/**
	 * Guards getLimitShowData so only one list request runs at a time; while author details are
	 * being fetched it stays true until that second reply is handled.
	 */
	private boolean isRequesting = false;// 是否正在加载中

	/**
	 * firstVisibleItem plus visibleItemCount from the last scroll event, so it is one past the
	 * last visible row; with 10 first and 6 visible it is 16.
	 */
	private int visibleLast = 0;// 滚动到的位置

	private int visibleCount = 0;// 可见条数

	private SharedPreferences settings;// 设置
	private final int GET_LIMIT_SHOW_DATA = 0;// 获取限量秀数据
	private final int GET_USERS_DATA = 1;// 获取用户数据
	private List<LimitShowInfo> limitShowList = new ArrayList<LimitShowInfo>();
	/**
	 * Static, so it outlives the fragment instance; it records which row was opened so
	 * onActivityResult can update or remove that row.
	 */
	private static int selectPosition = -1;// 缓存选中的item
	private View dynamicMessageLayout;// 头部动态消息布局
	private TextSwitcher dynamicMessageText;// 动态消息
	private final String cacheKeyWord = "LimitShowList";
	/**
	 * 12 * 60 * 60 * 1000 is 43,200,000 milliseconds.
	 */
	private final long UPDATE_TIME = 12 * 60 * 60 * 1000;// 12小时更新一次
	private final int ITEM_CLICK_RESULT = 0;// 展示结果
	private final int PUBLIC_LIMIT_SHOW_RESULT = 1;// 发表限量秀结果
	/**
	 * Static, so the chosen order is kept when the fragment is created again; 0 sorts by time and
	 * 1 by popularity, matching the two sort views.
	 */
	private static int sortType = 0;// 排序方式
	private int userId = 0;
	private String userName = "";
	private boolean isPlay = false;
	private View noLimitShowView;// 没有限量秀
	/**
	 * Static so other components can post into the newest instance through getHandler; it is null
	 * until onCreateView first runs.
	 */
	public static android.os.Handler dynamicMessageHandler;

	/**
	 * 动态消息处理
	 */
	private class DynamicMessageHandler extends Handler {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread because the handler is created in onCreateView, so both
			// cases may touch views directly.
			switch (msg.what) {
			case 1:// 加载所有数据
				MessageInfo messageInfo = (MessageInfo) msg.getData().getParcelable("message");

				LinkedList<Map<String, String>> msgs = messageInfo.getDynamicMessages();
				if (msgs == null || msgs.isEmpty()) {
					break;
				}
				// The first non-empty batch becomes the list itself, reveals the ticker with the
				// slide animation and starts the one playback thread.
				if (messages == null) {
					messages = msgs;

					dynamicMessageLayout.setVisibility(View.VISIBLE);
					dynamicMessageLayout.startAnimation(showAnim);

					new ShowDynamicMessageThread().start();
				} else {
					// Later batches are merged under the same lock the playback thread takes,
					// keeping at most 20 messages: with 15 held and 8 new, 5 are added at the
					// front and the other 3 each push one old message off the end, leaving 20.
					synchronized (messages) {
						int size = msgs.size();
						int allSize = messages.size();
						if (size <= 20 - allSize) {
							for (Map<String, String> map : msgs) {
								// addFirst in iteration order reverses the batch, so its last
								// message ends up at the very front.
								messages.addFirst(map);
							}
						} else {
							int addCount = 20 - allSize;
							int i = 0;
							for (; i < addCount; i++) {
								messages.addFirst(msgs.get(i));
							}
							for (; i < size; i++) {
								messages.removeLast();
								messages.addFirst(msgs.get(i));
							}
						}
						// Playback restarts from the front so the newly added messages are shown
						// next.
						currentPlayIndex = 0;
					}
				}
				break;
			case 2:
				// msg.obj is the map posted by ShowDynamicMessageThread; its "msg" entry is the
				// text that is displayed.
				currentShowMessage = (Map<String, String>) msg.obj;
				dynamicMessageText.setText(currentShowMessage.get("msg"));
				break;
			default:
				break;
			}
		}
	}

	private int currentPlayIndex;
	private volatile boolean stopDynamicMessage = false;

	/**
	 * 显示动态消息线程
	 */
	private class ShowDynamicMessageThread extends Thread {
		@Override
		public void run() {
			// The thread ends once the list is empty or the fragment is destroyed, and a later
			// batch only merges without starting a new thread.
			while (!stopDynamicMessage && messages.size() > 0) {
				Map<String, String> showMessage = null;
				synchronized (messages) {
					// The list may have been reordered or trimmed since the last step, so an index
					// past the end wraps to 0.
					if (currentPlayIndex >= messages.size()) {
						currentPlayIndex = 0;
					}
					showMessage = messages.get(currentPlayIndex);
					currentPlayIndex++;
				}
				// The text is handed to the handler rather than set here, since views may only be
				// changed from the main thread.
				Message message = dynamicMessageHandler.obtainMessage(2, showMessage);
				dynamicMessageHandler.sendMessage(message);
				try {
					// Each message stays on screen for three seconds before the next one is
					// posted.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Only checked at the top of the ticker loop, so the thread can still post one more
		// message during its current sleep.
		stopDynamicMessage = true;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.limit_show_fragment, container, false);

		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		loadingView = view.findViewById(R.id.loadingLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		listView = (XListView) view.findViewById(R.id.listView);

		dynamicMessageLayout = view.findViewById(R.id.dynamicMessageLayout);
		// An alpha of 200 out of 255 makes the ticker background partly transparent.
		dynamicMessageLayout.getBackground().setAlpha(200);
		dynamicMessageText = (TextSwitcher) view.findViewById(R.id.dynamicMessageText);
		// The factory must be set before any text is shown; makeView builds the two TextViews the
		// switcher swaps between.
		dynamicMessageText.setFactory(this);
		dynamicMessageText.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up));
		dynamicMessageText.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down));
		dynamicMessageLayout.setOnClickListener(this);
		// The static handler is bound to the newest instance. getHandler hands it to senders of
		// what=1 with a "message" Parcelable.
		dynamicMessageHandler = new DynamicMessageHandler();

		listView.setPullLoadEnable(true);
		listView.setXListViewListener(xListViewListener);
		// The pause-on-scroll wrapper receives scroll events first and passes them on to
		// onScrollListener, which tracks position and triggers paging.
		listView.setOnScrollListener(new FlowViewPauseOnScrollListener(imageLoader, true, true, onScrollListener));
		adapter = new LimitShowAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		topDialog = view.findViewById(R.id.topDialog);
		// 更改排序方式
		View timeSortView = view.findViewById(R.id.timeSortView);
		timeSortView.setOnClickListener(this);

		View hotSortView = view.findViewById(R.id.hotSortView);
		hotSortView.setOnClickListener(this);

		// The extras decide between the overall list (userId 0) and one user's list; they must be
		// read before updateTopView and initData, which both branch on them.
		try {
			Intent intent = getActivity().getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("userId")) {
					userId = bundle.getInt("userId", 0);
				}
				if (bundle.containsKey("userName")) {
					userName = bundle.getString("userName");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_anim);
		updateTopView();
		// initData also loads settings, which onActivityCreated reads afterwards, so it has to run
		// here in onCreateView.
		initData();
		return view;
	}

	private void initData() {
		settings = MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);

		List<LimitShowInfo> list = getCacheListData();
		// The cached page is only used for the overall list; a single user's list always starts
		// with a network fetch.
		if (list != null && list.size() > 0 && userId == 0) {
			limitShowList = list;
			fillLimitShowListOnLocal(limitShowList);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.refreshListView(limitShowList);
			// 超过指定时间更新
			long lastUpdateTime = settings.getLong(getCacheKeyStr() + "time", 0);
			// With no stored time the default of 0 makes the cache count as stale, so the list is
			// refreshed in the background while cached rows stay visible.
			if ((System.currentTimeMillis() - lastUpdateTime) > UPDATE_TIME) {
				listView.setTopRefreshing();
				getLimitShowData();
			}
		} else {
			getLimitShowData();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The notice is shown once per "account" preferences file; after it is shown the flag is
		// stored as false.
		boolean isFirst = settings.getBoolean("limitshow.list.firstnotice", true);
		if (isFirst) {
			showNoticeView();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("limitshow.list.firstnotice", false);
			editor.commit();
		}
	}

	private void updateTopView() {
		// A non-empty userName means one user's list: the owner gets the upload button and the
		// title becomes "我的" plus the title, anyone else gets no right button and the name plus
		// "的" before the title.
		if (!StringUtil.isEmptyString(userName)) {
			if (userId == getUser().getUserID()) {
				initTitleBar(R.string.limitShowTitle, true, R.drawable.limit_show_new_btn_bg);
				userName = "我";
			} else {
				initTitleBar(R.string.limitShowTitle, true, 0);
			}
			userName += "的";
			titleView.setText(userName + getString(R.string.limitShowTitle));
		} else {
			// The overall list instead shows the sort icon next to a clickable title and turns the
			// left button into the guide button handled by onLeftButtonClick.
			initTitleBar(R.string.limitShowTitle, false, R.drawable.limit_show_new_btn_bg);
			baseBtn.setText("");
			titleView.setOnClickListener(this);
			if (sortType == 0) {
				setTitleRightDrawable(getResources().getDrawable(R.drawable.time_icon_gray));
			} else {
				setTitleRightDrawable(getResources().getDrawable(R.drawable.hot_icon_gray));
			}
			baseback.setVisibility(View.VISIBLE);
			baseback.setBackgroundResource(R.drawable.limit_show_illustrate_btn_bg);
			baseback.setText("");
			topDialog.setVisibility(View.GONE);
		}
		titleLoadView.setVisibility(View.GONE);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

		// Becoming visible again rebuilds the title bar, which this fragment may share with
		// others, and hiding clears the sort icon it added.
		if (!hidden) {
			updateTopView();
			adapter.notifyDataSetChanged();
		} else {
			setTitleRightDrawable(null);
		}
	}

	/**
	 * 显示加载失败页面
	 */
	private void showLoadErrorView() {
		loadingView.setVisibility(View.GONE);
		loadErrorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * 显示无限量秀
	 */
	private void showNoLimitShowView() {
		// Only a single user's list shows the empty-state page; for the overall list an empty
		// first page just leaves the list empty.
		if (userId != 0 && getView() != null) {
			try {
				listView.setVisibility(View.GONE);
				if (noLimitShowView == null) {
					// A ViewStub can only be inflated once, so the inflated view is kept and
					// reused on later calls.
					noLimitShowView = ((ViewStub) getView().findViewById(R.id.noLimitShowViewStub)).inflate();
				}
				noLimitShowView.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) getView().findViewById(R.id.noLimitShowImg);
				TextView textView = (TextView) getView().findViewById(R.id.noLimitShowText);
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

	/**
	 * 显示列表
	 */
	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		if (noLimitShowView != null && noLimitShowView.getVisibility() == View.VISIBLE) {
			noLimitShowView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示首次进入的提示页面
	 */
	private void showNoticeView() {
		// Needs getView(), so this only works once onCreateView has returned, as it has in
		// onActivityCreated.
		final View limitShowFirstNoticeStub = ((ViewStub) getView().findViewById(R.id.limitShowFirstNoticeStub))
				.inflate();
		limitShowFirstNoticeStub.setVisibility(View.VISIBLE);
		limitShowFirstNoticeStub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				limitShowFirstNoticeStub.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 获取限量秀数据
	 */
	private void getLimitShowData() {
		if (!isRequesting) {
			String urlString;
			// With page 2 and sort type 1 the overall list asks for /mbm/share/querysharetype/2/1,
			// while a user's list puts the userId in the second slot.
			if (userId == 0) {
				urlString = Url.getUri("/mbm/share/querysharetype/%d/%d", 8002);
				urlString = String.format(urlString, pageIndex, sortType);
			} else {
				urlString = Url.getUri("/mbm/share/queryshare/%d/%d", 8002);
				urlString = String.format(urlString, pageIndex, userId);
			}
			addAsyncTack(GET_LIMIT_SHOW_DATA, urlString, RestfulHelper.RequestMethod.GET);
			// The flag is set after queuing and is cleared only in handleNetWorkData, either on
			// success or on an error code for either request.
			isRequesting = true;
		}
	}

	/**
	 * 获取列表数据
	 */
	@SuppressWarnings("unchecked")
	private List<LimitShowInfo> getCacheListData() {
		// The cache file sits in the image cache directory under the name from getCacheKeyStr, so
		// each sort order and each viewed user has its own file.
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
				+ getCacheKeyStr());
		if (data != null) {
			String resultJson = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultJson)) {
				// A missing file or empty content returns null, which initData treats the same as
				// an empty cache.
				return (List<LimitShowInfo>) JsonUtil.json2List(resultJson, LimitShowInfo.class);
			}
		}
		return null;
	}

	/**
	 * 保存数据
	 */
	private void saveCacheData(final String resultJson) {
		// The file is written on a background thread while the timestamp is stored at once on the
		// calling thread, so the time can be saved before the file exists.
		new Thread() {
			@Override
			public void run() {
				FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
						+ getCacheKeyStr(), StringUtil.getBytesUtf8(resultJson));
			}
		}.start();
		// 修改保存文件的时间
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(getCacheKeyStr() + "time", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * 获取keyString
	 */
	private String getCacheKeyStr() {
		String cacheKey;
		if (userId == 0) {
			// With own ID 42 and sort type 1 this gives "42-sort1LimitShowList", and viewing user
			// 7 gives "42-7LimitShowList"; the same string plus "time" is the preferences key for
			// the save time.
			cacheKey = getUser().getUserID() + "-sort" + sortType + cacheKeyWord;
		} else {
			cacheKey = getUser().getUserID() + "-" + userId + cacheKeyWord;
		}
		return cacheKey;
	}

	/**
	 * 滚动监听事件
	 */
	private PLA_AbsListView.OnScrollListener onScrollListener = new PLA_AbsListView.OnScrollListener() {

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

			// 停止滚动时
			if (scrollState == 0) {
				int lastIndex = view.getAdapter().getCount();
				// visibleLast equals the adapter count when the final row is visible, so this is
				// the automatic load-more path, skipped once isBottom is set.
				if (!isBottom && visibleLast == lastIndex) {
					getLimitShowData();
				}
			}
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			visibleLast = firstVisibleItem + visibleItemCount;
		}
	};

	public XListView.IXListViewListener xListViewListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			// A refresh is not started while another page is still loading.
			if (isRequesting) {
				listView.stopRefresh();
				return;
			}
			// A pull-down restarts at page 1 and clears isBottom; the existing rows stay until the
			// new first page replaces them.
			pageIndex = 1;
			isBottom = false;
			getLimitShowData();
		}

		@Override
		public void onLoadMore() {
			if (!isBottom) {
				getLimitShowData();
			}
		}
	};

	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
		// Adapter positions run one ahead of limitShowList, so position 1 is element 0, and any
		// position outside the list is ignored.
		position -= 1;
		if (position < 0 || position >= limitShowList.size()) {
			return;
		}
		LimitShowInfo info = limitShowList.get(position);
		if (info != null) {
			// Stored so the result of LimitShowBrowserUi can be applied to this same row.
			selectPosition = position;
			Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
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
			startActivityForResult(intent, ITEM_CLICK_RESULT);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.retryBtn:// 重试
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
		case R.id.dynamicMessageLayout:
			// The ticker only opens a show when the current message carries a non-empty "key".
			if (currentShowMessage != null && !StringUtil.isEmptyString(currentShowMessage.get("key"))) {
				Intent intent = new Intent(getActivity(), LimitShowBrowserUi.class);
				Bundle bundle = new Bundle();
				bundle.putString("key", currentShowMessage.get("key"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.timeSortView:
			topDialog.setVisibility(View.GONE);
			// Switching order is ignored while a request is running and does nothing if that order
			// is already active; otherwise it shows the loading view and restarts from page 1.
			if (sortType != 0) {
				if (isRequesting) {
					return;
				}
				setTitleRightDrawable(getResources().getDrawable(R.drawable.time_icon_gray));
				loadingView.setVisibility(View.VISIBLE);
				loadErrorLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				pageIndex = 1;
				sortType = 0;
				getLimitShowData();
			}
			break;
		case R.id.hotSortView:
			topDialog.setVisibility(View.GONE);
			if (sortType != 1) {
				if (isRequesting) {
					return;
				}
				setTitleRightDrawable(getResources().getDrawable(R.drawable.hot_icon_gray));
				loadingView.setVisibility(View.VISIBLE);
				loadErrorLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				pageIndex = 1;
				sortType = 1;
				getLimitShowData();
			}
			break;
		default:
			break;
		}
	}

	private void setTitleRightDrawable(Drawable icon) {
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
	}

	@Override
	public void onLeftButtonClick() {
		// In a user's list the left button keeps its default behaviour; in the overall list it
		// opens the guide page in a web view.
		if (!StringUtil.isEmptyString(userName)) {
			super.onLeftButtonClick();
		} else {
			WebViewUi.startThisActivity(getActivity(), "美不美攻略",
					Url.getShareUri("/app/config/server/22", 80));
		}
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		startActivityForResult(new Intent(getActivity(), LimitShowUploadUi.class), PUBLIC_LIMIT_SHOW_RESULT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		loadingView.setVisibility(View.GONE);
		// Code 0 means success; any other code goes to the reset branch at the bottom.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			switch (requestFlag) {
			case GET_LIMIT_SHOW_DATA:
				listView.setVisibility(View.VISIBLE);
				String resultJson = JsonUtil.getString(result, "share");
				List<LimitShowInfo> mList = (List<LimitShowInfo>) JsonUtil.json2List(resultJson, LimitShowInfo.class);
				if (mList != null) {
					// Only the first page is cached, so the stored file always mirrors the top of
					// the list.
					if (pageIndex == 1) {
						saveCacheData(resultJson);
					}

					if (mList.size() == 0) {
						listView.setPullLoadEnable(false);
						// An empty later page marks the end of the list, while an empty first page
						// stops the refresh and shows the empty-state page.
						if (pageIndex != 1) {
							Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
							isBottom = true;
						} else {
							listView.stopRefresh();
							showNoLimitShowView();
						}
						isRequesting = false;
					} else {
						// A first page of five items or fewer is taken as the whole list, so
						// load-more is switched off at once.
						if (pageIndex == 1 && mList.size() <= 5) {
							listView.setPullLoadEnable(false);
							isBottom = true;
						} else {
							listView.setPullLoadEnable(true);
						}

						// Returns the IDs of authors not found locally, joined by dashes, and
						// fills in the rest in place.
						String noFillUserIds = fillLimitShowListOnLocal(mList);

						// With authors missing, the page waits in cacheList and is shown only
						// after GET_USERS_DATA returns; isRequesting stays true in the meantime so
						// no other page is requested.
						if (noFillUserIds.length() > 0) {
							String url = Url.getUri("/mbm/user/ubase/");
							url += noFillUserIds;
							addAsyncTack(GET_USERS_DATA, url, RestfulHelper.RequestMethod.GET);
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
								listView.stopRefresh();
								listView.setSelection(0);
							} else {
								// visibleLast minus visibleCount is the first row visible before
								// loading, so with 16 and 6 the list stays at row 10.
								listView.setSelection(visibleLast - visibleCount);
								listView.stopLoadMore();
							}
							isRequesting = false;
							pageIndex++;
						}
					}
				} else {
					isRequesting = false;
				}
				break;
			case GET_USERS_DATA:
				String resultString = JsonUtil.getString(result, "user");
				List<User> users = (List<User>) JsonUtil.json2List(resultString, User.class);
				// With no users returned, the held page is still shown without the missing author
				// details.
				if (users != null) {
					if (cacheList != null && cacheList.size() > 0) {
						// The server's users fill the remaining names and avatars of the held page
						// before it is appended exactly like a fully local page.
						fillLimitShowList(cacheList, users);

						if (pageIndex == 1) {
							limitShowList.clear();
						}
						limitShowList.addAll(cacheList);
						adapter.refreshListView(limitShowList);
						if (pageIndex == 1) {
							listView.stopRefresh();
							listView.setSelection(0);
						} else {
							listView.stopLoadMore();
							listView.setSelection(visibleLast - visibleCount);
						}
						pageIndex++;
						cacheList = null;
						listView.setVisibility(View.VISIBLE);
					}
					if (users.size() > 0) {
						// Storing the users lets later pages find these authors through
						// UserService without a network call.
						UserService.getInstance().saveUserList(users);
					}
				}
				isRequesting = false;
				break;
			}
		} else {
			// Either failed request stops the pull header and frees the request guard so the user
			// can retry.
			if (requestFlag == GET_LIMIT_SHOW_DATA || requestFlag == GET_USERS_DATA) {
				listView.setTopStateNormal();
				isRequesting = false;
			}
			// The error page only replaces the screen when there is nothing to show; with rows
			// already loaded they stay visible.
			if (limitShowList == null || limitShowList.size() == 0) {
				showLoadErrorView();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ITEM_CLICK_RESULT:// 查看后的结果
				// The static selectPosition is checked against the current list size, because the
				// list may have changed while the viewer was open.
				if (selectPosition != -1 && selectPosition < limitShowList.size()) {
					// Without an isDelete extra the row is removed.
					boolean isDelete = data.getBooleanExtra("isDelete", true);
					if (isDelete) {
						limitShowList.remove(selectPosition);
					} else {
						LimitShowInfo info = limitShowList.get(selectPosition);
						// Missing extras fall back to one fewer remaining view and one more read:
						// with 3 remaining and 10 reads this gives 2 and 11.
						int re = info.getRemainTimes() - 1;
						int newRe = data.getIntExtra("remainTimes", re);
						int praiseCount = data.getIntExtra("praiseCount", 0);
						int replyCount = data.getIntExtra("replyCount", info.getReplyCount());
						// A negative remaining count leaves the row unchanged, and a praise count
						// of 0 keeps the old value.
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
			case PUBLIC_LIMIT_SHOW_RESULT:// 发布限量秀后
				// After a new upload the empty-state page is hidden and the list reloads from page
				// 1 so the new show can appear at the top.
				showListView();

				listView.smoothScrollToPosition(0);
				listView.setTopRefreshing();
				pageIndex = 1;
				isBottom = false;
				getLimitShowData();
				break;
			}
		}
	}

	/**
	 * 获取动态消息Handler
	 */
	public static android.os.Handler getHandler() {
		return dynamicMessageHandler;
	}

	/**
	 * 给限量秀列表填充数据
	 * 
	 * @param mList
	 */
	private String fillLimitShowListOnLocal(List<LimitShowInfo> mList) {
		// Builds a comma-joined ID list, for example "3,5,3" with repeats kept, for the local user
		// lookup.
		int size = mList.size();
		String userIds = "";
		for (int i = 0; i < size; i++) {
			LimitShowInfo info = mList.get(i);
			userIds += info.getUserID() + ",";
		}
		if (userIds.length() > 0) {
			userIds = userIds.substring(0, userIds.length() - 1);
		}
		String noFillUserIds = "";
		// An empty page yields an empty ID list, so no lookup is made and an empty string is
		// returned.
		if (!StringUtil.isEmptyString(userIds)) {
			List<User> users = UserService.getInstance().getAllMessageUser(userIds);
			noFillUserIds = fillLimitShowList(mList, users);
		}
		return noFillUserIds;
	}

	/**
	 * 填充数据
	 * 
	 * @param list
	 * @param users
	 */
	private String fillLimitShowList(List<LimitShowInfo> list, List<User> users) {
		if (list != null && list.size() > 0) {
			String noFillUserIds = "";
			int size = list.size();
			for (int i = 0; i < size; i++) {
				LimitShowInfo info = list.get(i);
				boolean isFound = false;
				// Items by the signed-in user take their name and avatar from getUser() and are
				// never reported as missing.
				if (info.getUserID() != getUser().getUserID()) {
					int userSize = users.size();
					// The users list is searched from its end, so if an ID appears twice the later
					// entry wins.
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
					// Missing IDs are joined with dashes, one per item and not per user, so two
					// items by user 5 and one by user 9 give "5-5-9".
					noFillUserIds += info.getUserID() + "-";
				}
			}
			return noFillUserIds.length() > 0 ? noFillUserIds.substring(0, noFillUserIds.length() - 1) : "";
		} else {
			return "";
		}
	}

	@Override
	public View makeView() {
		// Built for the TextSwitcher: one centered, white, single-line, 16-size label whose
		// overflowing text ends in an ellipsis.
		TextView tv = new TextView(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(layoutParams);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		return tv;
	}
}

/*
 * Shows four ranking lists of users in swipeable pages, numbered as types 1 to 4. Each page holds
 * a pull-to-refresh list with a top-three header, a footer link, and loading and error panels.
 * Page position p, list index p and type p+1 line up throughout, and the static currentType
 * records which type is on screen. refreshView takes a list from memory or a per-user cache file,
 * and asks the network when the list is missing or over twelve hours old. handleNetWorkData stores
 * the reply's file and timestamp before calling refreshView again, so the fresh timestamp stops a
 * second fetch; tab clicks only move the pager, and onPageSelected does the refreshing.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.RankUser;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.WebViewUi;
import com.elnera.mbm.ui.adapter.RankingUserAdapter;
import com.elnera.mbm.ui.view.MyListView;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RankingUserListFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Static, so every instance shares it and it outlives the view. -1 means no type is chosen
	 * yet, and it matches no case in the switch-based lookups below.
	 */
	public static int currentType = -1;

	/**
	 * Built once in initView and never rebuilt: index i holds the layout for type i+1, and the
	 * pager adapter reuses these same objects.
	 */
	private List<View> listViewLayouts = new ArrayList<View>();
	/**
	 * Parallel to listViewLayouts. The header-click and onHiddenChanged code read each adapter's
	 * list back as the data the page shows.
	 */
	private List<RankingUserAdapter> adapters = new ArrayList<RankingUserAdapter>();
	private ViewPager viewPager;
	private TextView maleTab;
	private TextView femaleTab;
	private TextView fansTab;
	private TextView rookieTab;
	private TextView powerView;
	private SharedPreferences settings;

	/**
	 * Suffix for the cache file name, formed as userID + this + type; for example, user 42 and
	 * type 3 give 42RankUser3.
	 */
	private final String cacheKeyWord = "RankUser";
	/**
	 * In-memory copies of each type's parsed list, filled by saveCacheData or by getCacheList
	 * reading the file. An empty list here counts as no cache.
	 */
	private List<RankUser> maleList;
	private List<RankUser> femaleList;
	private List<RankUser> fansList;
	private List<RankUser> rookieList;
	/**
	 * Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000.
	 */
	private final long UPDATE_TIME = 1000 * 60 * 60 * 12;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.ranking_fragment_ui, container, false);
		initView(view, inflater);
		return view;
	}

	public void initView(View view, LayoutInflater inflater) {

		updateTopView();

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// Builds four identical pages; the loop index i is the list index and stands for type i+1.
		for (int i = 0; i < 4; i++) {
			View layout = inflater.inflate(R.layout.ranking_listview_layout, null);
			MyListView listView = (MyListView) layout.findViewById(R.id.rankingListView);

			// The header and footer are added before setAdapter, which older ListView versions
			// require. Each page gets its own header, so setTop3View finds that page's views.
			initTop3View(listView, inflater);

			View footerView = inflater.inflate(R.layout.ranking_listview_footer, null);
			// The field is overwritten on each pass, so afterwards it refers to the fourth page's
			// footer. Every footer still gets this fragment as its listener.
			powerView = (TextView) footerView.findViewById(R.id.powerView);
			powerView.setOnClickListener(this);
			listView.addFooterView(footerView);

			List<RankUser> rankUserList = new ArrayList<RankUser>();
			RankingUserAdapter rankingUserAdapter = new RankingUserAdapter(
					getActivity(), rankUserList);

			// The labels match the switch in setTop3View: indexes 0 to 2 get a value prefix, and
			// index 3 (type 4) hides the value column.
			if (i == 0) {
				rankingUserAdapter.setValueStr("土豪值:");
			} else if (i == 1) {
				rankingUserAdapter.setValueStr("魅力值:");
			} else if (i == 2) {
				rankingUserAdapter.setValueStr("粉丝数:");
			} else if (i == 3) {
				rankingUserAdapter.setShowValueView(false);
			}

			listView.setAdapter(rankingUserAdapter);

			View retryBtn = layout.findViewById(R.id.retryBtn);
			retryBtn.setOnClickListener(this);
			// 下拉刷新事件
			listView.setonRefreshListener(refreshListener);
			// 滚动监听
			listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
					true, true));

			listViewLayouts.add(layout);
			adapters.add(rankingUserAdapter);
		}
		MyPagerAdapter pagerAdapter = new MyPagerAdapter();
		// The page-change listener is set before any setCurrentItem call below, so the first
		// selection reaches onPageSelected.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(onPageChangeListener);

		// The tabs and settings must be in place before setCurrentItem and refreshView run, since
		// onPageSelected calls changeTabBg and refreshView reads settings.
		maleTab = (TextView) view.findViewById(R.id.maleTab);
		femaleTab = (TextView) view.findViewById(R.id.femaleTab);
		fansTab = (TextView) view.findViewById(R.id.fansTab);
		rookieTab = (TextView) view.findViewById(R.id.rookieTab);

		maleTab.setOnClickListener(this);
		femaleTab.setOnClickListener(this);
		fansTab.setOnClickListener(this);
		rookieTab.setOnClickListener(this);

		settings = MbmApplication.getInstance().getSharedPreferences("account",
				Context.MODE_PRIVATE);
		// Sex 1 opens on type 1 by refreshing it directly, which sets currentType to 1 so the
		// pager cannot refresh it again. Otherwise currentType is reset to -1, so a value left by
		// an earlier instance cannot match type 2. The move to page 1 then runs onPageSelected's
		// refresh.
		if (getUser().getSex() == 1) {
			refreshView(1);
			viewPager.setCurrentItem(0);
		} else {
			currentType = -1;
			viewPager.setCurrentItem(1);
		}
	}

	/**
	 * Adds the top-three header to one page's list; its views stay empty until setTop3View fills
	 * them.
	 */
	private void initTop3View(ListView listView, LayoutInflater inflater) {
		View top3View = (View) inflater.inflate(
				R.layout.ranking_listview_top3_item, null);
		ImageView bannerImageView = (ImageView) top3View
				.findViewById(R.id.banner);

		ImageView top1ImageView = (ImageView) top3View
				.findViewById(R.id.rankNum1HeadImageView);
		ImageView top2ImageView = (ImageView) top3View
				.findViewById(R.id.rankNum2HeadImageView);
		ImageView top3ImageView = (ImageView) top3View
				.findViewById(R.id.rankNum3HeadImageView);

		listView.addHeaderView(top3View);

		// Each portrait's height is set as a fraction of its width once laid out: 0.75 for first
		// place and 0.8 for the other two.
		setSquareView(top1ImageView, 0.75f);
		setSquareView(top2ImageView, 0.8f);
		setSquareView(top3ImageView, 0.8f);

		bannerImageView.setOnClickListener(this);

		top1ImageView.setOnClickListener(this);
		top2ImageView.setOnClickListener(this);
		top3ImageView.setOnClickListener(this);
	}

	/***
	 * 设置正方形的边长
	 * 
	 * @param view
	 * @param proportion
	 *            边长所占视图的宽度比例
	 */
	private void setSquareView(final View view, final float proportion) {
		// The width is known only after layout, so the height is set on the first global layout
		// pass. isFirst stops later passes, including the one that setLayoutParams causes, from
		// redoing it, while the listener stays registered. Example: a width of 200 px with
		// proportion 0.75 gives a height of 150. The cast requires the view's parent to be a
		// FrameLayout.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean isFirst = true;

					@Override
					public void onGlobalLayout() {
						if (isFirst) {
							isFirst = false;
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
							lp.height = (int) (view.getWidth() * proportion);
							view.setLayoutParams(lp);
						}
					}
				});
	}

	/**
	 * Fills the header of the type's page from the first three entries. With a null list or fewer
	 * than three entries it returns early, and the header keeps what it showed before.
	 */
	private void setTop3View(int type, List<RankUser> rankUserList) {
		ListView listView = getListView(type);
		if (rankUserList == null || rankUserList.size() < 3) {
			return;
		}

		// The lookups go through the list view, which also searches its header views, so these ids
		// resolve inside this page's header.
		ImageView bannerImageView = (ImageView) listView
				.findViewById(R.id.banner);

		ImageView top1ImageView = (ImageView) listView
				.findViewById(R.id.rankNum1HeadImageView);
		ImageView top2ImageView = (ImageView) listView
				.findViewById(R.id.rankNum2HeadImageView);
		ImageView top3ImageView = (ImageView) listView
				.findViewById(R.id.rankNum3HeadImageView);
		TextView top1NameTextView = (TextView) listView
				.findViewById(R.id.rankNum1NameTextView);
		TextView top2NameTextView = (TextView) listView
				.findViewById(R.id.rankNum2NameTextView);
		TextView top3NameTextView = (TextView) listView
				.findViewById(R.id.rankNum3NameTextView);
		TextView top1ValueTextView = (TextView) listView
				.findViewById(R.id.rankNum1ValueTextView);
		TextView top2ValueTextView = (TextView) listView
				.findViewById(R.id.rankNum2ValueTextView);
		TextView top3ValueTextView = (TextView) listView
				.findViewById(R.id.rankNum3ValueTextView);

		RankUser rankUser1 = rankUserList.get(0);
		RankUser rankUser2 = rankUserList.get(1);
		RankUser rankUser3 = rankUserList.get(2);

		// The image key is the userID, a path separator and the image name; for example, user 42
		// with a.jpg gives 42/a.jpg.
		loadImage(new StringBuilder(String.valueOf(rankUser1.getUserID())).append(File.separator)
				.append(rankUser1.getImg()).toString(),
				top1ImageView);
		loadImage(new StringBuilder(String.valueOf(rankUser2.getUserID())).append(File.separator)
				.append(rankUser2.getImg()).toString(),
				top2ImageView);
		loadImage(new StringBuilder(String.valueOf(rankUser3.getUserID())).append(File.separator)
				.append(rankUser3.getImg()).toString(),
				top3ImageView);

		top1NameTextView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),
				rankUser1.getUname()));
		top2NameTextView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),
				rankUser2.getUname()));
		top3NameTextView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),
				rankUser3.getUname()));

		String valueStr = "";
		// The same prefixes that initView sets on the adapters; type 4 has none.
		switch (type) {
		case 1:
			valueStr = "土豪值:";
			break;
		case 2:
			valueStr = "魅力值:";
			break;
		case 3:
			valueStr = "粉丝数:";
			break;
		case 4:
			valueStr = "";
			break;
		}

		// Visibility is set in both branches because the header is reused across refreshes. Type 4
		// hides the values; the other types show the prefix directly followed by the rank, such as
		// the prefix then 1200.
		if (type == 4) {
			top1ValueTextView.setVisibility(View.GONE);
			top2ValueTextView.setVisibility(View.GONE);
			top3ValueTextView.setVisibility(View.GONE);
		} else {
			top1ValueTextView.setVisibility(View.VISIBLE);
			top2ValueTextView.setVisibility(View.VISIBLE);
			top3ValueTextView.setVisibility(View.VISIBLE);
			top1ValueTextView.setText(new StringBuilder(String.valueOf(valueStr)).append(rankUser1.getRank())
					.toString());
			top2ValueTextView.setText(new StringBuilder(String.valueOf(valueStr)).append(rankUser2.getRank())
					.toString());
			top3ValueTextView.setText(new StringBuilder(String.valueOf(valueStr)).append(rankUser3.getRank())
					.toString());
		}

		// The banner comes from the login configuration, not the ranking data. It shows only when
		// the config has a non-empty img entry and is hidden otherwise; a tap opens its url entry
		// in onClick.
		HashMap<String, String> bannerMap = LoginConfigUtil.getInstance()
				.getBannerInfo();
		String img = bannerMap.get("img");
		if (!StringUtil.isEmptyString(img)) {
			bannerImageView.setVisibility(View.VISIBLE);
			loadImage(img, bannerImageView);
		} else {
			bannerImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps types 1 to 4 to listViewLayouts indexes 0 to 3; any other type, including -1, gives
	 * null.
	 */
	private View getMainLayout(int type) {
		View listViewLayout = null;
		switch (type) {
		case 1:
			listViewLayout = listViewLayouts.get(0);
			break;
		case 2:
			listViewLayout = listViewLayouts.get(1);
			break;
		case 3:
			listViewLayout = listViewLayouts.get(2);
			break;
		case 4:
			listViewLayout = listViewLayouts.get(3);
			break;
		}
		return listViewLayout;
	}

	/**
	 * Exceptions, including those from a null layout for an unknown type, are printed and
	 * swallowed, so callers get null.
	 */
	private MyListView getListView(int type) {
		MyListView view = null;
		try {
			view = (MyListView) getMainLayout(type).findViewById(
					R.id.rankingListView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Uses the same type-to-index mapping as getMainLayout; unknown types give null.
	 */
	private RankingUserAdapter getListViewAdapter(int type) {
		RankingUserAdapter adapter = null;
		switch (type) {
		case 1:
			adapter = adapters.get(0);
			break;
		case 2:
			adapter = adapters.get(1);
			break;
		case 3:
			adapter = adapters.get(2);
			break;
		case 4:
			adapter = adapters.get(3);
			break;
		}
		return adapter;
	}

	/**
	 * Reads the list back from that type's adapter rather than from the cache fields.
	 */
	private List<RankUser> getListViewData(int type) {
		return getListViewAdapter(type).getArrayList();
	}

	/**
	 * Shows the cached list whenever there is one; the header is filled only when it has three
	 * entries. It fetches from the network when there is no cache or its timestamp is older than
	 * UPDATE_TIME. A missing timestamp reads as 0, so it always counts as stale.
	 */
	private void refreshView(int type) {
		boolean isNeedToLoad = false;
		List<RankUser> rankUserList = getCacheList(type);
		if (rankUserList == null) {
			isNeedToLoad = true;
		} else {
			setTop3View(type, rankUserList);
			getListViewAdapter(type).refreshView(rankUserList);
			// Scrolls back to the top after new data, so the top-three header is in view.
			getListView(type).setSelection(0);
			showListView(type);
		}
		// The key is RankUsertime plus the type, such as RankUsertime2, written by saveCacheData.
		// Example: data saved 13 hours ago is shown at once and a fetch still starts, since 13 h
		// exceeds 12 h.
		long lastUpdateTime = settings.getLong("RankUsertime" + type, 0);
		if (isNeedToLoad
				|| (System.currentTimeMillis() - lastUpdateTime > UPDATE_TIME)) {
			getOnlineData(type);
		}
		// Set last, so callers see the type even when nothing was cached and only a fetch was
		// started.
		currentType = type;
	}

	private void updateTopView() {
		// Reconfigures the title bar's right button each time it is called; that button opens the
		// address in onRightButtonClick.
		initTitleBar(R.string.ranking_near_user, false, 0);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setBackgroundResource(0);
		baseBtn.setText("魅力商城");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			getListViewAdapter(currentType).notifyDataSetChanged();
			updateTopView();
			List<RankUser> rankUserList = getListViewData(currentType);
			if (rankUserList != null && rankUserList.size() <= 0) {
				refreshView(currentType);
			}
		}
	}

	private void getOnlineData(int type) {
		// The type fills the %d in the path, so type 3 gives a path ending in /rank/3.
		// handleNetWorkData treats its requestFlag as this same type.
		String urlString = Url.getUri("/mbm/gift/rank/%d");
		String url = String.format(urlString, type);
		
		addAsyncTack(type, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onLeftButtonClick() {
		// Closes the host activity before the base class handles the click.
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		// Opens the fixed address in whatever app handles ACTION_VIEW for it, outside this app.
		Uri uri = Uri.parse("https://www.shop.example");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		int type = requestFlag;
		showListView(type);
		getListView(type).onRefreshComplete();
		// Code 0 is success. The lbs field is saved to the file, timestamp and memory before
		// refreshView runs, so refreshView finds the fresh list in memory and, with a current
		// timestamp, does not fetch again.
		if (resultCode == 0) {
			String resultJson = JsonUtil.getString(result, "lbs");
			saveCacheData(resultJson, type);
			refreshView(type);
		} else {
			// On failure the error panel appears only when the page has nothing to show; otherwise
			// the old rows stay visible.
			List<RankUser> rankUserList = getListViewData(type);
			if (rankUserList == null || rankUserList.size() == 0) {
				showLoadErrorView(type);
			}
		}

	}

	/**
	 * The three panel helpers work on the same layout; each shows one of error, loading or list
	 * and hides the other two.
	 */
	private void showLoadErrorView(int type) {
		View layout = getMainLayout(type);
		View loadErrorLayout = layout.findViewById(R.id.loadErrorLayout);
		View loadingLayout = layout.findViewById(R.id.loadingLayout);
		View listView = layout.findViewById(R.id.rankingListView);

		loadErrorLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

	private void showListView(int type) {
		View layout = getMainLayout(type);
		View loadErrorLayout = layout.findViewById(R.id.loadErrorLayout);
		View loadingLayout = layout.findViewById(R.id.loadingLayout);
		View listView = layout.findViewById(R.id.rankingListView);

		loadErrorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showLoadingView(int type) {
		View layout = getMainLayout(type);
		View loadErrorLayout = layout.findViewById(R.id.loadErrorLayout);
		View loadingLayout = layout.findViewById(R.id.loadingLayout);
		View listView = layout.findViewById(R.id.rankingListView);

		loadErrorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Writes the JSON text as UTF-8 to a file under the image cache directory, named per user and
	 * type. It then records the time and parses the same text into that type's memory field.
	 */
	private void saveCacheData(String resultJson, int type) {
		FileUtil.createFileByData(
				FileUtil.getImageCachePath().getAbsolutePath()
						+ File.separator + getUser().getUserID()
						+ cacheKeyWord + type,
				StringUtil.getBytesUtf8(resultJson));

		SharedPreferences.Editor editor = settings.edit();
		// refreshView compares this timestamp with UPDATE_TIME on later calls.
		editor.putLong("RankUsertime" + type, System.currentTimeMillis());
		editor.commit();

		switch (type) {
		case 1:
			maleList = parseData(resultJson);
			break;
		case 2:
			femaleList = parseData(resultJson);
			break;
		case 3:
			fansList = parseData(resultJson);
			break;
		case 4:
			rookieList = parseData(resultJson);
			break;
		}
	}

	/**
	 * Checks memory first, then the file. A non-empty in-memory list is returned as is; a null or
	 * empty one falls through to reading the file, and the parsed result replaces the field.
	 * Returns null when there is no file, the text is empty, or the type is not 1 to 4.
	 */
	private List<RankUser> getCacheList(int type) {

		switch (type) {
		case 1:
			if (maleList != null && maleList.size() > 0) {
				return maleList;
			}
			break;
		case 2:
			if (femaleList != null && femaleList.size() > 0) {
				return femaleList;
			}
			break;
		case 3:
			if (fansList != null && fansList.size() > 0) {
				return fansList;
			}
			break;
		case 4:
			if (rookieList != null && rookieList.size() > 0) {
				return rookieList;
			}
			break;
		}
		byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath()
				.getAbsolutePath() + File.separator + getUser().getUserID()
				+ cacheKeyWord + type);
		if (data != null) {
			String resultJson = StringUtil.newStringUtf8(data);
			if (!StringUtil.isEmptyString(resultJson)) {
				switch (type) {
				case 1:
					maleList = parseData(resultJson);
					return maleList;
				case 2:
					femaleList = parseData(resultJson);
					return femaleList;
				case 3:
					fansList = parseData(resultJson);
					return fansList;
				case 4:
					rookieList = parseData(resultJson);
					return rookieList;
				}
			}
		}
		return null;
	}

	private List<RankUser> parseData(String resultJson) {
		return JsonUtil.json2List(resultJson, RankUser.class);
	}

	/**
	 * Position p selects type p+1. The guard skips the work when that type is already current,
	 * such as after initView refreshed type 1 directly.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				if (currentType != 1) {
					// currentType is set before refreshView, which sets it again at its end.
					currentType = 1;
					changeTabBg(currentType);
					refreshView(1);
				}
				break;
			case 1:
				if (currentType != 2) {
					currentType = 2;
					changeTabBg(currentType);
					refreshView(2);
				}
				break;
			case 2:
				if (currentType != 3) {
					currentType = 3;
					changeTabBg(currentType);
					refreshView(3);
				}
				break;
			case 3:
				if (currentType != 4) {
					currentType = 4;
					changeTabBg(currentType);
					refreshView(4);
				}
				break;
			}
		}
	};

	/**
	 * Pull-to-refresh always fetches for currentType, the type of the selected page.
	 */
	private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			getOnlineData(currentType);
		}
	};

	/**
	 * The selected tab gets white text and a selected background, the rest light-blue text and
	 * unselected backgrounds. The outer tabs use left- and right-shaped drawables, the inner two
	 * the middle ones.
	 */
	private void changeTabBg(int selectTab) {
		int selectColor = getResources().getColor(R.color.white);
		int unSelectColor = getResources().getColor(R.color.text_light_blue);

		maleTab.setTextColor(selectTab == 1 ? selectColor : unSelectColor);
		maleTab.setBackgroundResource(selectTab == 1 ? R.drawable.collect_left_tab_bg_selected
				: R.drawable.collect_left_tab_bg_unselect);

		femaleTab.setTextColor(selectTab == 2 ? selectColor
				: unSelectColor);
		femaleTab
				.setBackgroundResource(selectTab == 2 ? R.drawable.collect_middle_tab_bg_selected
						: R.drawable.collect_middle_tab_bg_unselect);

		fansTab.setTextColor(selectTab == 3 ? selectColor
				: unSelectColor);
		fansTab.setBackgroundResource(selectTab == 3 ? R.drawable.collect_middle_tab_bg_selected
				: R.drawable.collect_middle_tab_bg_unselect);

		rookieTab.setTextColor(selectTab == 4 ? selectColor
				: unSelectColor);
		rookieTab
				.setBackgroundResource(selectTab == 4 ? R.drawable.collect_right_tab_bg_selected
						: R.drawable.collect_right_tab_bg_unselect);
	}

	/**
	 * Serves the four prebuilt layouts rather than creating pages. instantiateItem inserts the
	 * stored view and returns it as the page key, so isViewFromObject can compare by identity.
	 * destroyItem only detaches the view, which stays in listViewLayouts with its list for next
	 * time.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(listViewLayouts.get(position));
		}

		@Override
		public int getCount() {
			return listViewLayouts.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(listViewLayouts.get(position), 0);
			return listViewLayouts.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch uses currentType, since the retry buttons, footers and header portraits of
		// all four pages share this listener.
		switch (v.getId()) {
		
		case R.id.retryBtn:
			// The loading panel shows first. refreshView then shows the list at once if a cache
			// exists; otherwise the panel stays until handleNetWorkData replaces it.
			showLoadingView(currentType);
			refreshView(currentType);
			break;
		case R.id.powerView:
			Intent intent = new Intent(getActivity(),BuyServiceIntroduceUi.class) ;
			startActivity(intent) ;
			break;
		// The tabs only move the pager; the refresh happens in onPageSelected.
		case R.id.maleTab:
			viewPager.setCurrentItem(0);
			break;
		case R.id.femaleTab:
			viewPager.setCurrentItem(1);
			break;
		case R.id.fansTab:
			viewPager.setCurrentItem(2);
			break;
		case R.id.rookieTab:
			viewPager.setCurrentItem(3);
			break;
		case R.id.banner: {
			String url = LoginConfigUtil.getInstance().getBannerInfo()
					.get("url");
			WebViewUi.startThisActivity(getActivity(), "", url);
		}
			break;
		// Portrait n opens the detail screen for entry n-1 of the current page's adapter list, and
		// a size check covers short lists.
		case R.id.rankNum1HeadImageView: {
			List<RankUser> rankUserList = getListViewData(currentType);
			if (rankUserList != null && rankUserList.size() >= 1) {
				RankUser rankUser = rankUserList.get(0);
				Intent intent2 = new Intent(getActivity(),
						DetailUi.class);
				intent2.putExtra("userID", rankUser.getUserID());
				intent2.putExtra("uname", rankUser.getUname());
				getActivity().startActivity(intent2);
			}
		}
			break;
		case R.id.rankNum2HeadImageView: {
			List<RankUser> rankUserList = getListViewData(currentType);
			if (rankUserList != null && rankUserList.size() >= 2) {
				RankUser rankUser = rankUserList.get(1);
				Intent intent2 = new Intent(getActivity(),
						DetailUi.class);
				intent2.putExtra("userID", rankUser.getUserID());
				intent2.putExtra("uname", rankUser.getUname());
				getActivity().startActivity(intent2);
			}
		}
			break;
		case R.id.rankNum3HeadImageView: {
			List<RankUser> rankUserList = getListViewData(currentType);
			if (rankUserList != null && rankUserList.size() >= 3) {
				RankUser rankUser = rankUserList.get(2);
				Intent intent2 = new Intent(getActivity(),
						DetailUi.class);
				intent2.putExtra("userID", rankUser.getUserID());
				intent2.putExtra("uname", rankUser.getUname());
				getActivity().startActivity(intent2);
			}
		}
			break;
		}
		// Every click also goes to the base class after the local handling.
		super.onClick(v);
	}

}

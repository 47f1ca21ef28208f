/*
 * Landing screen with a three-page swipeable introduction and buttons for normal login, Sina Weibo
 * login and registration. The pager's page-change listener cross-fades two stacked background
 * images, bg01 and bg02, as the user drags. Weibo login runs in stages. A click starts ShareSDK
 * authorization on a worker thread, and its callbacks post message 1 or 2 to IndexHandler on the
 * main looper. Message 1 stores the credentials and sends a login GET request with flag 0.
 * handleNetWorkData then either saves the login and opens MainUi or handles the unbound and
 * expired cases. Login or register activities returning RESULT_OK finish this screen.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.LoginUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.OneKeyRegisterUi;
import com.elnera.mbm.ui.activity.RegisterUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndexFragment extends BaseFragment implements
		PlatformActionListener {
	/**
	 * Prebuilt intro page views shared by the adapter; filled once in onCreateView.
	 */
	private List<View> mListViews = new ArrayList<View>();
	private View normalLogin;
	private View sinaLogin;
	private View registerBtn;
	private ImageView bg01;
	private ImageView bg02;
	private ViewPager viewpager;
	/**
	 * userID and token are filled by IndexHandler message 1 and later written to preferences in
	 * handleNetWorkData.
	 */
	private String userID;
	private String token;
	private String userName;
	private String gender;
	// 微博登录Handler
	private IndexHandler indexHandler;
	// 滑动页面背景图片资源集合
	private int[] imgRes = { R.drawable.introduce_01,
			R.drawable.introduce_02, R.drawable.introduce_03 };
	private String[] firstTitleStr = { "发腿照 秀身材", "找感兴趣的人", "分享好身材" };
	private String[] secondTitleStr = { "无需露脸也能赢得千万眼球", "一起健身，瑜伽跳舞，追求健康生活",
			"名车，美腿分享优质生活" };
	/**
	 * Index of the page the pager last settled on; onPageScrolled compares against it to tell
	 * forward from backward drags.
	 */
	private int currentPage;
	/**
	 * Set when a drag begins so onPageScrolled loads the neighbouring background into bg02 only
	 * once per drag.
	 */
	private boolean isNeedToSet = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.index_ui, container,false);
		// Bound to the main looper so ShareSDK callbacks can hand results to UI code.
		indexHandler = new IndexHandler(getActivity().getMainLooper());
		viewpager = (ViewPager) view.findViewById(R.id.viewpagerLayout);
		bg01 = (ImageView) view.findViewById(R.id.bg01);
		bg02 = (ImageView) view.findViewById(R.id.bg02);
		 this.normalLogin = view.findViewById(R.id.normalLogin);
		 this.sinaLogin = view.findViewById(R.id.sinaLogin);
		 this.registerBtn = view.findViewById(R.id.registerBtn);
		// 将要分页显示的View装入数组中
		for (int i = 0; i < 3; i++) {
			LayoutInflater layoutInflater = inflater;
			View layView = layoutInflater.inflate(
					R.layout.introduce_item, container, false);
			TextView title1 = (TextView) layView.findViewById(R.id.firstTitle);
			TextView title2 = (TextView) layView.findViewById(R.id.secondTitle);
			title1.setText(firstTitleStr[i]);
			title2.setText(secondTitleStr[i]);
			mListViews.add(layView);
		}
		viewpager.setAdapter(new MyPagerAdapter());
		viewpager.setOnPageChangeListener(onPageChangeListener);
		viewpager.setCurrentItem(0);
		bg01.setBackgroundResource(imgRes[0]);
		 this.normalLogin.setOnClickListener(this);
		 this.sinaLogin.setOnClickListener(this);
		 this.registerBtn.setOnClickListener(this);
		return view;
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.normalLogin:
			// Request code 0; onActivityResult finishes this screen when the login activity
			// returns RESULT_OK.
			startActivityForResult(new Intent(this.getActivity(),
					LoginUi.class), 0);
			break;
		case R.id.sinaLogin:
			showProgress(this.getActivity(), "",
					getString(R.string.requestSinaOauth), false);
			// The platform lookup and user request run off the main thread; results come back
			// through onComplete, onCancel or onError.
			new Thread() {
				public void run() {
					Platform plat = ShareSDK.getPlatform(getActivity(),
							SinaWeibo.NAME);
					plat.SSOSetting(true);
					plat.showUser(null);
					plat.setPlatformActionListener(IndexFragment.this);
				}
			}.start();
			break;
		case R.id.registerBtn:
			startActivityForResult(new Intent(getActivity(),
					OneKeyRegisterUi.class), 0);
			// Blocks double taps while the register screen opens; onResume makes it clickable
			// again.
			registerBtn.setClickable(false);
			break;
		}
	}
	@Override
	public void handleNetWorkData(String data, int flag) {
		super.handleNetWorkData(data, flag);
		closeProgress();
		if (!StringUtil.isEmptyString(data) && getActivity() != null) {
			int code = JsonUtil.getCode(data);
			if (code == 0) {
				// Flag 0 is the Weibo login request sent from IndexHandler.
				if (flag == 0) {
					String u = JsonUtil.getString(data, "user");
					User user = (User) JsonUtil.json2bean(u, User.class);
					if (user != null) {
						// Keeps the Weibo token and user id in the private "account" preferences
						// before the general login info is saved.
						SharedPreferences passwordSp = MbmApplication
								.getInstance().getSharedPreferences(
										"account", Context.MODE_PRIVATE);
						SharedPreferences.Editor myEditorweibo = passwordSp
								.edit();
						myEditorweibo.putString("weibopwd", token);
						myEditorweibo.putBoolean("isweibologin", true);
						myEditorweibo.putString("weiuserid", userID);
						myEditorweibo.commit();
						// Gets both the raw user JSON and the parsed User bean.
						MbmApplication.getInstance().saveLoginInfo(u, user,
								true);
						Intent intent = new Intent();
						intent.setClass(getActivity(), MainUi.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			} else {
				if (flag == 0) {
					// Code 11 opens registration and removes the stored Weibo account so the next
					// attempt authorizes again; a toast duration of 0 is LENGTH_SHORT.
					if (code == 11) {
						startActivity(new Intent(getActivity(),
								RegisterUi.class));
						Platform plat = ShareSDK.getPlatform(
								getActivity()/* context */, SinaWeibo.NAME);
						plat.removeAccount();
						Toast.makeText(getActivity(), "您的微博还未绑定用户，请先注册", 0)
								.show();
					} else if (code == 28) {
						Toast.makeText(getActivity(), "微博授权已过期，请重新授权", 0)
								.show();
						// 删除第三方
						Platform platf = ShareSDK.getPlatform(getActivity()
								/* context */, SinaWeibo.NAME);
						platf.removeAccount();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code counts, so both login and registration results close this screen.
		if (resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		}
	}
@Override
	public void onResume() {
		super.onResume();
		registerBtn.setClickable(true);
	}
	// 侧滑页面适配器
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// state==1表示正在拖动，state==2表示正在自动滑向目标页，state==0表示空闲。
			if (state == 0) {
				// Once the pager is idle, the settled page's image goes on bg01, and bg02 is faded
				// out by the last scroll step.
				currentPage = (int) viewpager.getCurrentItem();
				bg01.setBackgroundResource(imgRes[currentPage]);
			} else if (state == 1) {
				isNeedToSet = true;
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// An offset of 0 means a page is exactly in place, so there is nothing to blend.
			if (positionOffset == 0) {
				return;
			}
			// 滚动时的临时背景变量
			int temp;
			if (isNeedToSet) {
				// position is the left page of the visible pair, so it is below currentPage only
				// when moving back. From page 1, going back gives position 0 and temp 0, while
				// going forward gives position 1 and temp 2.
				if (position < currentPage)
					temp = currentPage - 1;
				else
					temp = currentPage + 1;
				// 只有下标 >=0 且 <资源的长度 才替换背景， 默示 第一页向右滑 以及 最后一页向左滑时 不替换背景
				if (0 <= temp && temp < imgRes.length) {
					bg02.setBackgroundResource(imgRes[temp]);
					// bg02 starts fully transparent so it fades in as the drag proceeds.
					bg02.getBackground().setAlpha(0);
				}
				isNeedToSet = false;
			}
			if (position < currentPage) {
			} else {
				// After this, positionOffset is bg01's remaining weight. Forward from page 0 at
				// offset 0.25 gives bg01 alpha 191 and bg02 alpha 63. Backward from page 1 at
				// offset 0.75 gives the same values.
				positionOffset = 1 - positionOffset;
			}
			bg01.getBackground().setAlpha((int) (positionOffset * 255));
			bg02.getBackground().setAlpha((int) ((1 - positionOffset) * 255));
		}

		@Override
		public void onPageSelected(int position) {
		}
	};

	@SuppressLint("HandlerLeak")
	public class IndexHandler extends Handler {
		public IndexHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 微博登录
				closeProgress();
				String version = Utils.getVersionStr();
				String weiboUrl = Url.getUri("/mbm/user/loginwb/%s/%s/%s/%s");
				Bundle bundle = msg.getData();
				userID = bundle.getString("userID");
				token = bundle.getString("token");
				userName = bundle.getString("userName");
				gender = bundle.getString("gender");
				showProgress(getActivity(), "",
						getString(R.string.weibo_login), false);
				// Fills the four %s slots in order with 1, userID, token and the app version
				// string.
				weiboUrl = String.format(weiboUrl, 1, userID, token, version);
				// Flag 0 routes the response to the login branch of handleNetWorkData.
				addAsyncTack(0, weiboUrl,
						RestfulHelper.RequestMethod.GET);
				break;
			case 2:// 微博失败
				closeProgress();
				// 删除第三方
				Platform plat = ShareSDK.getPlatform(getActivity()/*context*/,SinaWeibo.NAME);
				// Removes the stored Weibo account so the next attempt starts a fresh
				// authorization.
				plat.removeAccount();
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onCancel(Platform platform, int action) {
		// Cancels and errors both become message 2.
		indexHandler.sendEmptyMessage(2);
	}
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// The token and user id come from the platform's stored data, and the screen name and
		// gender come from the result map; all four travel to the main-thread handler as message
		// 1.
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString("token", platform.getDb().getToken());
		bundle.putString("userID", platform.getDb().getUserId());
		bundle.putString("userName", res.get("screen_name").toString());
		bundle.putString("gender", res.get("gender").toString());
		msg.setData(bundle);
		indexHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		indexHandler.sendEmptyMessage(2);
	}

	
}

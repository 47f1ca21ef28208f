/*
 * Registration step 2 shows a sample gallery of nearby users and a bottom tab bar, built from JSON
 * in a string resource. Any interaction moves on to step 3. parseData fills the static dataSource
 * from the "lbs" array, and RegGalleryAdapter and the gallery read that same list. A tap on a
 * gallery item counts only if the last touch lies inside the item's image. Selecting the last
 * item, or tapping any tab, also moves on. After each selection, a runnable on mHandler polls
 * every 50 ms until the selected view settles, then fades in its profile line and hides those of
 * its neighbours.
 */
package com.elnera.mbm.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.model.Encounter;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.adapter.RegGalleryAdapter;
import com.elnera.mbm.ui.view.MyGallery;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterStep2Fragment extends BaseFragment {

	/**
	 * This list is static, so it lasts for the process. parseData clears it before filling it,
	 * so each view creation holds the sample entries once.
	 */
	private static List<Map<String, Object>> dataSource = new ArrayList<Map<String, Object>>();
	private MyGallery gallery;
	private RegGalleryAdapter adapter;

	public TextView accountView;
	private TextView msgCountView;
	public LinearLayout tabView1;
	public LinearLayout tabView2;
	public LinearLayout tabView3;
	public LinearLayout tabView4;
	public LinearLayout tabView5;
	public TextView collectView;
	public TextView meetView;
	public TextView msgView;
	public TextView attractView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater
				.inflate(R.layout.register_middle_ui, container, false);
		initTitleBar(R.string.register_step2, true, 0);

		initView(view);
		return view;
	}

	private void initView(View view) {
		msgCountView = (TextView) view.findViewById(R.id.msg_count);
		tabView1 = (LinearLayout) view.findViewById(R.id.collect_layout);
		tabView2 = (LinearLayout) view.findViewById(R.id.meet_layout);
		tabView3 = (LinearLayout) view.findViewById(R.id.msg_layout);
		tabView4 = (LinearLayout) view.findViewById(R.id.account_layuot);
		tabView5 = (LinearLayout) view.findViewById(R.id.attract_layuot);
		collectView = (TextView) view.findViewById(R.id.collect_log);
		meetView = (TextView) view.findViewById(R.id.meet_log);
		msgView = (TextView) view.findViewById(R.id.msg_log);
		accountView = (TextView) view.findViewById(R.id.account_log);
		attractView = (TextView) view.findViewById(R.id.attract_log);
		parseData();
		adapter = new RegGalleryAdapter(getActivity(), dataSource, 0, null,
				null);
		gallery = (MyGallery) view.findViewById(R.id.myGallery);
		// Item spacing is a sixteenth of the screen width; for example, 720 px gives 45 px.
		gallery.setSpacing((int) (Constant.screenWidth * 0.0625));
		gallery.setCallbackDuringFling(false);
		gallery.setAdapter(adapter);

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The image's on-screen bounds are tested against the gallery's last motion point,
				// so a tap outside the image does nothing.
				View image = v.findViewById(R.id.img);
				int[] location = new int[2];
				image.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1], location[0]
						+ image.getWidth(), location[1] + image.getHeight());
				if (rect.contains(gallery.mLastMotionX,
						gallery.mLastMotionY))
					changeFragment();
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				scheduleDismissOnScreenControls();
				// Reaching the last item moves on. For example, with 10 entries, selecting
				// position 9 marks it as loading in the adapter and opens step 3.
				if (dataSource.size() == position + 1) {
					adapter.loadingIndex = position;
					changeFragment();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		tabView1.setOnClickListener(this);
		tabView2.setOnClickListener(this);
		tabView3.setOnClickListener(this);
		tabView4.setOnClickListener(this);
		tabView5.setOnClickListener(this);
		msgCountView.setVisibility(View.GONE);
	}

	/**
	 * Highlights exactly one tab icon, the one whose flag is true, and resets the rest.
	 */
	public void changeViewBg(boolean collect, boolean meet, boolean chat,
			boolean account, boolean attract) {

		collectView
				.setBackgroundResource(collect ? R.drawable.collect_icon_select
						: R.drawable.collect_icon);
		meetView.setBackgroundResource(meet ? R.drawable.meet_icon_select
				: R.drawable.meet_icon);
		msgView.setBackgroundResource(chat ? R.drawable.chatmsg_icon_select
				: R.drawable.chatmsg_icon);
		accountView
				.setBackgroundResource(account ? R.drawable.account_icon_select
						: R.drawable.account_icon);
		attractView
				.setBackgroundResource(attract ? R.drawable.attract_icon_select
						: R.drawable.attract_icon);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every tab highlights itself and then opens step 3, so the tabs differ only in which icon
		// lights up.
		switch (v.getId()) {
		case R.id.meet_layout:
			changeViewBg(false, true, false, false, false);
			changeFragment();
			break;
		case R.id.collect_layout:
			changeViewBg(true, false, false, false, false);
			changeFragment();
			break;
		case R.id.msg_layout:
			changeViewBg(false, false, true, false, false);
			changeFragment();
			break;
		case R.id.attract_layuot:
			changeViewBg(false, false, false, false, true);
			changeFragment();
			break;
		case R.id.account_layuot:
			changeViewBg(false, false, false, true, false);
			changeFragment();
			break;
		}
	}

	/** 相遇 */
	private void parseData() {
		// Reads the "lbs" array from the normal_lbs_json string resource. A null or empty result
		// leaves dataSource empty.
		dataSource.clear();
		// The data comes from a bundled resource, not from the network.
		String str=JsonUtil.getString(getString(R.string.normal_lbs_json), "lbs");
		Object obj=JsonUtil.json2List(str, Encounter.class);
		if (obj != null) {
			List<Encounter> itemList = (List<Encounter>) obj;
			if (itemList.size() > 0) {
				for (Encounter item : itemList) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("userID", item.getUserID());
					map.put("uname", item.getUname());
					map.put("img", item.getImg());
					map.put("power", item.getPower());
					map.put("badge", item.getMark());
					map.put("attraction", item.getPower()); //默认写成魅力值
					// The profile line joins age, height and distance, with the distance truncated
					// to an int.
					map.put("profile",
							Utils.mergeUserBaseInfo(item.getAge(), item.getHeight(), (int) item.getDis()));
					dataSource.add(map);
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Without this, the runnable would keep re-posting itself every 50 ms after the screen
		// stops.
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		super.onStop();
	}

	/**
	 * Created with no looper, so it posts to the thread that builds the fragment.
	 */
	Handler mHandler = new Handler();

	private void scheduleDismissOnScreenControls() {
		// Removing first keeps at most one pending run, however fast the selections change.
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 50);
	}

	Runnable mDismissOnScreenControlRunner = new Runnable() {
		public void run() {
			// The selected view counts as settled when its left edge is at an eighth of the screen
			// width, for example 90 px on a 720 px screen. Until then, the check repeats every 50
			// ms.
			if (gallery.getSelectedView().getLeft() == (int) (Constant.screenWidth * 0.125)) {
				final int postion = gallery.getSelectedItemPosition();
				View profileView = gallery.getSelectedView().findViewById(
						R.id.profileLine);
				if (profileView != null) {
					if (profileView.getVisibility() != View.VISIBLE) {
						profileView.setVisibility(View.VISIBLE);
						AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
						aa.setDuration(200);
						profileView.startAnimation(aa);
					}
				}

				// The visible children are treated as previous, selected and next. The first item
				// has no previous, so its next is child 1; otherwise the next is child 2.
				if (postion > 0) {
					final View preView = gallery.getChildAt(0);
					if (preView != null) {
						View preprofileView = preView
								.findViewById(R.id.profileLine);
						if (preprofileView != null) {
							preprofileView.setVisibility(View.INVISIBLE);
						}
					}
				}
				if (postion < dataSource.size() - 1) {
					View nextView;
					if (postion == 0) {
						nextView = gallery.getChildAt(1);
					} else {
						nextView = gallery.getChildAt(2);
					}
					if (nextView != null) {
						View nextprofileView = nextView
								.findViewById(R.id.profileLine);
						if (nextprofileView != null) {
							nextprofileView.setVisibility(View.INVISIBLE);
						}
					}
				}
			} else {
				mHandler.postDelayed(mDismissOnScreenControlRunner, 50);
			}
		}
	};

	/**
	 * Every way out of this screen ends here, in step 3, and uses the same replaceFragment flag as
	 * the other steps.
	 */
	private void changeFragment() {
		((BaseActivity) getActivity()).replaceFragment(
				new RegisterStep3Fragment(), true);
	}

}

/*
 * Shows a read-only profile of the User passed as the "user" extra of the hosting activity's
 * intent. The profile covers avatar, name, membership type, purpose, education and sports, plus a
 * transport icon for users whose sex value is not 2. onCreateView loads the animations, reads the
 * user through initData, and builds the views with initView only when the user and its user info
 * both exist. Tapping the small avatar grows a screen-width square copy from its top-left corner
 * while it fades in. Tapping the large image or its dark layer plays the back animation and hides
 * the layer.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;

public class LookMembersInfoFragment extends BaseFragment {
	/** 用户的对象 */
	private User user;
	/** 用来显示大头像的控件 */
	private ImageView bigImg;
	/** 大头像的外层Layout，用来显示黑色透明层 */
	private LinearLayout bigImgLayout;
	/** 透明度动画 */
	private Animation alphaAnimation;
	/** 大头像恢复小头像的动画 */
	private Animation bigImgBackAnimation;
	/** 头像控件 */
	private ImageView photoIv;

	/** 用户名控件 */
	private TextView nameTv;
	/** 会员类型控件 */
	private TextView vipTypeTv;
	/** 交通工具的图标，只有男生才能看见 */
	private ImageView transportTv;
	/** 学历 */
	private TextView eduTv;
	/** 运动控件 */
	private TextView sportsTv;
	/** 交友目的控件 */
	private TextView purposeTv;

	/**
	 * For sex 2 this row is moved up and restyled in initView to stand in for the hidden transport
	 * row.
	 */
	private View purposeLayout;
	/** 交通工具的Layout,只有男生才能看见 */
	private RelativeLayout transportLayout;

	private TextView transportTitle;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.look_members_info_fragment_ui, container, false);

		// Animations and user data must be ready before initView, which reads user and wires
		// clicks that use the animations.
		initAnimation();

		initData();

		// A missing user or user info returns the bare layout; initData has already finished the
		// activity in that case.
		if (user == null || user.getUserInfo() == null) {
			return view;
		}

		initView(view);

		return view;
	}

	private void initView(View view) {
		initTitleBar(R.string.setting_members_info_edit_title, true, 0);

		bigImg = (ImageView) view.findViewById(R.id.bigImg);
		bigImg.setOnClickListener(this);

		bigImgLayout = (LinearLayout) view.findViewById(R.id.bigImgLayout);
		bigImgLayout.setOnClickListener(this);

		photoIv = (ImageView) view.findViewById(R.id.photoIv);
		photoIv.setOnClickListener(this);
		// 设置图片
		String photoImg = user.getVipImg();
		// A non-empty image name is loaded into both the small and the large view, so the large
		// view already has the picture when it is tapped.
		if (photoImg != null && photoImg.length() != 0) {
			// 加载图片
			loadPhoto(photoImg, photoIv, user.getUserID());
			loadPhoto(photoImg, bigImg, user.getUserID());
		}
		// 头像审核中标示
		View photoIvCheckingTag = view.findViewById(R.id.photoIvCheckingTag);
		// A state of 1 shows the checking tag; any other value leaves the tag at its layout
		// visibility.
		if (user.getVipImgState() == 1) {// 头像审核中
			photoIvCheckingTag.setVisibility(View.VISIBLE);
		}

		// 用户名
		nameTv = (TextView) view.findViewById(R.id.name);
		// The name passes through ExpressionUtil.convetAllFaceToStr before display.
		nameTv.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), user.getUname()));

		vipTypeTv = (TextView) view.findViewById(R.id.vipType);
		// A vipType of 2 shows vip_type2; every other value shows vip_type1.
		if (user.getVipType() == 2) {
			vipTypeTv.setText(getString(R.string.vip_type2));
		} else {
			vipTypeTv.setText(getString(R.string.vip_type1));
		}

		purposeTv = (TextView) view.findViewById(R.id.purposeTv);
		// A null or empty purpose leaves the text from the layout in place; education and sports
		// below follow the same rule.
		if (user.getUserInfo() != null && user.getUserInfo().getPurpose() != null
				&& user.getUserInfo().getPurpose().length() > 0) {
			purposeTv.setText(user.getUserInfo().getPurpose());
		}

		purposeLayout = view.findViewById(R.id.purposeLayout);
		transportLayout = (RelativeLayout) view.findViewById(R.id.transportLayout);

		transportTitle = (TextView) view.findViewById(R.id.transportTitle);
		transportTv = (ImageView) view.findViewById(R.id.transportTv);

		// For sex 2 the transport row is hidden, and the purpose row gets a 20dp top margin and
		// the top-row rounded background. Padding is set after the background because
		// setBackgroundResource can replace the padding with the drawable's own.
		if (user.getSex() == 2) {
			transportLayout.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) purposeLayout.getLayoutParams();
			params.topMargin = Utils.dip2px(20);
			purposeLayout.setLayoutParams(params);
			// 修改此控件的定位，显示圆角样式

			purposeLayout.setBackgroundResource(R.drawable.account_list_top_selector);
			purposeLayout.setPadding(Utils.dip2px(20), Utils.dip2px(5), 0, Utils.dip2px(5));
		} else {
			// For any other sex value, the transport row keeps its visibility and is titled and
			// given its icon.
			transportTitle.setText(getString(R.string.bus_desc));

			setLogImg();
		}

		// 教育
		eduTv = (TextView) view.findViewById(R.id.eduTv);
		if (user.getUserInfo() != null && user.getUserInfo().getEdu() != null && user.getUserInfo().getEdu().length() > 0) {
			eduTv.setText(user.getUserInfo().getEdu());
		}

		sportsTv = (TextView) view.findViewById(R.id.sportsTv);
		if (user.getUserInfo() != null && user.getUserInfo().getSports() != null
				&& user.getUserInfo().getSports().length() > 0) {
			sportsTv.setText(user.getUserInfo().getSports());
		}
	}

	/** 初始化动画 */
	private void initAnimation() {
		// 加载大图的返回动画
		bigImgBackAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_left_back);

		// 透明度动画
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
	}

	private void initData() {
		// The intent must carry an extras bundle; the "user" entry is cast to User.
		user = (User) getActivity().getIntent().getExtras().get("user");

		// A User with non-null getUserInfo() is required. finish() does not stop onCreateView, so
		// onCreateView skips initView in this case.
		if (user == null || user.getUserInfo() == null) {
			getActivity().finish();
		}
	}

	/***
	 * 设置图片
	 * 
	 * @param photoImg
	 * @param view
	 * @param userId
	 */
	private void loadPhoto(String photoImg, ImageView view, int userId) {
		// Builds the image path as the user id, the file separator and the name; user 42 with
		// "a.jpg" gives "42/a.jpg" on Android.
		loadImage(userId + File.separator + photoImg, view);
	}

	/**
	 * 设置交通工具的图标
	 */
	private void setLogImg() {
		// Any exception from the lookup is printed and swallowed, so a bad car value cannot stop
		// the screen from building.
		try {
			String logName = user.getUserInfo().getCar();
			// The map value is an array whose first element is used as the icon resource; car
			// names missing from the map leave the icon unchanged.
			if (logName != null && ImageMappingTable.logoIconMap.get(logName) != null) {
				transportTv.setImageResource(ImageMappingTable.logoIconMap.get(logName)[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLeftButtonClick() {
		// Leaving sets RESULT_OK for the caller and finishes before the base back handling runs.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 点击头像
		case R.id.photoIv:
			toBigAnimation();

			break;
		// 点击大图显示
		case R.id.bigImgLayout:
		case R.id.bigImg:
			// 显示小动画
			bigImgLayout.startAnimation(bigImgBackAnimation);
			bigImgLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击头像后显示大头像操作
	 */
	private void toBigAnimation() {
		// 设置大图显示区域为以屏幕宽度为边长的正方形
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getDisplayWidth(getActivity()),
				Utils.getDisplayWidth(getActivity()));
		// Both sides use the display width, so the large image is always a square as wide as the
		// screen.
		bigImg.setLayoutParams(params);

		// 获取图片左上角的X，Y坐标值
		int[] srcLocation = new int[] { -1, -1 };
		photoIv.getLocationOnScreen(srcLocation);

		// The layer must be visible before the animation starts, or the animation would not be
		// seen.
		bigImgLayout.setVisibility(View.VISIBLE);

		// 从左上角开始放大的缩放动画
		ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		// true makes the scale and fade share one interpolator. The scale runs from 0 to full
		// size, pivoting on the view's top-left corner, while the alpha animation goes from 0.1 to
		// 1. setDuration(200) gives both 200 ms.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(alphaAnimation);

		// 设置动画执行的总时间
		set.setDuration(200);
		bigImgLayout.startAnimation(set);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (!StringUtil.isEmptyString(result) && getActivity() != null) {
			// Parses the result only when it is non-empty and the fragment is still attached.
			JsonUtil.getCode(result);
		}
	}
}

/*
 * Builds the account screen for the logged-in user: a header with photo, name, age and height, and
 * marks, plus a counter panel inflated from a separate layout into contentLayout. onCreateView
 * fills the views from the cached user returned by getUser. It then sends GET /mbm/user/{id} with
 * flag 5. handleNetWorkData parses that reply, replaces user, redraws the screen and stores the
 * user in MbmApplication. isAccountUpdate records that a reply has arrived. It gates the fans,
 * limit-show and time-machine counters and lets onHiddenChanged redraw from the cache instead of
 * fetching again. The click handler and title bar start activities with request codes that
 * onActivityResult uses to decide what to refresh.
 */
package com.elnera.mbm.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.Account;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.ApplyGoddessGuideUi;
import com.elnera.mbm.ui.activity.ApplyGoddessUi;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.CollectUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.ui.activity.LimitShowListUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.MembersInfoEditUi;
import com.elnera.mbm.ui.activity.PrivateVideoListUi;
import com.elnera.mbm.ui.activity.SafeUi;
import com.elnera.mbm.ui.activity.SettingUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.activity.TimeMachineUi;
import com.elnera.mbm.ui.activity.UserGiftUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;

public class AccountFragment extends BaseFragment implements View.OnClickListener {
	private ImageView photoView;
	private ImageView checkingTagView;
	private TextView nameView;
	private View redPointImage;
	private TextView userInfoView;
	private TextView godStateTextView;
	private View ticketBtn;
	
	private LinearLayout markContainerLayout;
	private TextView vipTextView;
	private TextView giftTextView;
	private TextView videoTextView;
	private TextView fansTextView;
	private TextView limitShowTextView;
	private TextView timeMachineTextView;
	/**
	 * Current user snapshot. It is reassigned from getUser() on hide/show and on activity results,
	 * and from the parsed server reply in handleNetWorkData.
	 */
	private User user;

	private View bandingBar;
	/**
	 * Set true after the first successful flag-5 reply and never reset in this class. Until then
	 * the fans, limit-show and time-machine counters keep their layout text.
	 */
	private boolean isAccountUpdate = false;
	private FrameLayout contentLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		user = getUser();
		
		View rootView = inflater.inflate(R.layout.account_ui_fragment, container, false);
		initView(rootView);
		initData();
		getUserInfo(user.getUserID());
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView(View view) {
		updateTopView();
	
		photoView = (ImageView) view.findViewById(R.id.photo);
		photoView.setOnClickListener(this);
		checkingTagView = (ImageView) view.findViewById(R.id.checkingTag);
		nameView = (TextView) view.findViewById(R.id.nameView);
		redPointImage = view.findViewById(R.id.redPointImage);
		userInfoView = (TextView) view.findViewById(R.id.userInfoView);
		
		this.godStateTextView = (TextView)view.findViewById(R.id.godStateTextView);
		this.ticketBtn = view.findViewById(R.id.ticketBtn);
		
		View godTextView = view.findViewById(R.id.godTextView);
		// Only sex value 2 shows the god entry and its state text and makes the entry clickable.
		// Every other value hides both.
		if(user.getSex() == 2) {
			godTextView.setVisibility(View.VISIBLE);
			this.godStateTextView.setVisibility(View.VISIBLE);
			godTextView.setOnClickListener(this);
		}
		else {
			godTextView.setVisibility(View.GONE);
			this.godStateTextView.setVisibility(View.GONE);
		}
		
		this.bandingBar = view.findViewById(R.id.bandingBar);
		markContainerLayout = (LinearLayout) view.findViewById(R.id.markContainerLayout);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with no parent; its fill-parent layout params are supplied when it is added to
		// contentLayout below.
		View contentView = inflater.inflate(R.layout.account_ui_female_layout, null);
		
		View vipLayout = contentView.findViewById(R.id.vipLayout);
		this.vipTextView = (TextView) contentView.findViewById(R.id.vipTextView);
		View giftLayout = contentView.findViewById(R.id.giftLayout);
		this.giftTextView = (TextView) contentView.findViewById(R.id.giftTextView);
		View videoLayout = contentView.findViewById(R.id.videoLayout);
		this.videoTextView = (TextView) contentView.findViewById(R.id.videoTextView);
		View fansLayout = contentView.findViewById(R.id.fansLayout);
		this.fansTextView = (TextView) contentView.findViewById(R.id.fansTextView);
		View limitShowLayout = contentView.findViewById(R.id.limitShowLayout);
		this.limitShowTextView = (TextView) contentView.findViewById(R.id.limitShowTextView);
		View timeMachineLayout = contentView.findViewById(R.id.timeMachineLayout);
		this.timeMachineTextView = (TextView) contentView.findViewById(R.id.timeMachineTextView);

		this.bandingBar.setOnClickListener(this);
		vipLayout.setOnClickListener(this);
		giftLayout.setOnClickListener(this);
		videoLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		limitShowLayout.setOnClickListener(this);
		timeMachineLayout.setOnClickListener(this);
		this.ticketBtn.setOnClickListener(this);
		
		contentLayout = (FrameLayout)view.findViewById(R.id.contentLayout);
		// Clearing first keeps a single copy of the counter panel even if initView runs again on
		// the same root.
		contentLayout.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		contentLayout.addView(contentView, params);
	}

	private void updateTopView() {
		initTitleBar(R.string.accountTitle, false, R.drawable.account_setting_btn_selector);
		baseBtn.setText("");
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			updateTopView();
			// If a server reply has already arrived and no payment result is pending, the cached
			// user is only redrawn. Otherwise the profile is fetched again. A successful fetch
			// clears Constant.pay_result, so the next show uses the cache.
			if(isAccountUpdate && !Constant.pay_result){
				user = getUser();
				initContentText();
			} else {
				getUserInfo(getUser().getUserID());
			}
		}
	}

	private void initData() {
		if (user != null) {
			nameView.setText(user.getUname());
			userInfoView.setText(Utils.mergeUserBaseInfo(user.getAge(), user.getHeight(), -1));
			// IsChangePwd 0 shows the bind-email bar; any other value hides it.
			this.bandingBar.setVisibility(user.getIsChangePwd() == 0 ? View.VISIBLE : View.GONE);
			loadPhoto(user, photoView);
			loadMarks();
			
			initContentText();
		}
	}
	
	private void initContentText(){
		if(user!=null){
			int lastDay = getVipDay();
			// A zero or negative day count from getVipDay shows "未开通"; otherwise N days shows as
			// "N天".
			if(lastDay<=0) {
				vipTextView.setText("未开通");
			} else {
				vipTextView.setText(lastDay+"天");
			}
			// The red point is hidden only when MainUi reports both the self info and the first
			// photo as set.
			redPointImage.setVisibility(MainUi.isSetSelfUserInfo() && MainUi.isSetFirstPhoto() ? View.GONE : View.VISIBLE);
			MainUi.getHandler().sendEmptyMessage(5);
		
			// The state text changes only for sex 2 while the state view is visible. User types 0,
			// 1 and 2 map to not applied, under review and opened. Any other type writes an empty
			// string.
			if(this.user.getSex() == 2 && this.godStateTextView.getVisibility() == View.VISIBLE) {
				String godShowStr = "";
				switch (this.user.getUserType())
				{
				case 0:
					godShowStr = "未申请";
					break;
				case 1:
					godShowStr = "审核中";
					break;
				case 2:
					godShowStr = "已开通";
					break;
				}
				this.godStateTextView.setText(godShowStr);
			}
			
			// The same lotteryTicket format string is filled with the video count here and with
			// the share count for the limit-show counter.
			String mode = getResources().getString(R.string.lotteryTicket);
			videoTextView.setText(String.format(mode, this.user.getVideoCount()));
			giftTextView.setText(this.user.getGiftCount() + "个");
			if(this.isAccountUpdate)
			{
				fansTextView.setText(this.user.getFans() + "粉丝");
				limitShowTextView.setText(String.format(mode,this.user.getShareCount()));
				timeMachineTextView.setText(this.user.getDelPhotoCount() + "照片");
			}
		}
	}

	/**
	 * VIP type 1 returns the server-supplied remaining days. Type 2 subtracts the current time,
	 * corrected by the app's interval time, from the end timestamp in milliseconds and rounds up
	 * to whole days. An end 36 h away gives 1.5, so 2 days. An end that passed 12 h ago gives
	 * -0.5, which ceils to 0. Any other type returns 0.
	 */
	private int getVipDay(){
		int lastDay = 0;
		if(user.getVipType() == 1){
			lastDay = user.getVip_1EndDays();
		} else if(user.getVipType() == 2){
			double oneDayTime = 24 * 60 * 60 * 1000.0;
			long systemTime = System.currentTimeMillis() + MbmApplication.getInstance().getIntervalTime();
			lastDay = (int)Math.ceil((user.getVip_2EndTime() - systemTime) / oneDayTime);
		}
		return lastDay;
	}
	
	private void getUserInfo(int userID) {
		// The %d placeholder takes the user ID. Flag 5 routes the reply to the profile branch of
		// handleNetWorkData.
		String url = Url.getUri("/mbm/user/%d");
		url = String.format(url, userID);
		addAsyncTack(5, url, RestfulHelper.RequestMethod.GET);
	}
	
	private void loadPhoto(User user, ImageView photoView) {
		// The tag is hidden first because getCheckingTagImage only ever turns it on.
		checkingTagView.setVisibility(View.GONE);
		String imgFileName = getCheckingTagImage();
		// When no image name is found, the bundled default photo is shown instead of loading
		// anything.
		if ("".equals(imgFileName)) {
			photoView.setImageResource(R.drawable.mbm_default_photo);
			checkingTagView.setVisibility(View.GONE);
		} else {
			// The loader key is the user ID, the path separator and the file name, e.g.
			// "1024/a.jpg".
			imageLoader.displayImage(user.getUserID()+File.separator+imgFileName, photoView, getDisplayImageOptions());
		}
	}
	
	/**
	 * Picks the first available image in this order: img, vipImg (only while VIP days remain),
	 * first photo, first photo still under check. As a side effect it shows the checking tag for a
	 * vipImg with state 1 or any checking photo, which loadPhoto hides first.
	 */
	private String getCheckingTagImage()
	{
		String imgResult =  "";
		if(!StringUtil.isEmptyString(this.user.getImg()))
		{
			imgResult = this.user.getImg();
		} else if (getVipDay() > 0 && !StringUtil.isEmptyString(this.user.getVipImg()))
		{
			if(this.user.getVipImgState() == 1) {
				checkingTagView.setVisibility(View.VISIBLE);
			}
			imgResult = this.user.getVipImg();
		}
		else if(this.user.getPhotoList() != null && this.user.getPhotoList().length > 0)
		{
			imgResult = this.user.getPhotoList()[0];
		}
		else if (this.user.getCheckList() != null && this.user.getCheckList().length > 0) {
			checkingTagView.setVisibility(View.VISIBLE);
			imgResult = this.user.getCheckList()[0];
		}
		
		return imgResult;
	} 
	
	private void loadMarks() {
		// Returns when detached, because each mark ImageView needs the activity as its Context.
		if(getActivity() == null) {
			return;
		}
		markContainerLayout.removeAllViews();
		String[] marks = user.getMark();
		for (String markName : marks) {
			ImageView imageView = new ImageView(getActivity());
			// Empty mark names add nothing. A name missing from markIconMap still adds an
			// ImageView with no image, leaving a blank slot.
			if(!StringUtil.isEmptyString(markName)){
				Integer markImgId = ImageMappingTable.markIconMap.get(markName);
				if(markImgId != null){
					imageView.setImageResource(markImgId);
				}
				markContainerLayout.addView(imageView);
			}
		}
	}
	
	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		// Request 0 is handled in onActivityResult: a modifyInfo extra of true redraws; any other
		// non-cancelled result logs out and returns to IndexUi.
		startActivityForResult(new Intent(getActivity(), SettingUi.class), 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vipLayout:
			// With no VIP days left the purchase intro opens. Otherwise member editing opens with
			// request 1, whose result reloads the photo.
			int lastDay = getVipDay();
				if(lastDay <= 0){
					Intent intent = new Intent(getActivity(), BuyServiceIntroduceUi.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), MembersInfoEditUi.class);
					startActivityForResult(intent, 1);
				}
				
			break;
		case R.id.giftLayout:
			Intent intent = new Intent(getActivity(), UserGiftUi.class);
			intent.putExtra("userID", this.user.getUserID());
			startActivity(intent);
			break;

		case R.id.videoLayout:
			intent = new Intent(getActivity(), PrivateVideoListUi.class);
			intent.putExtra("userId", this.user.getUserID());
			intent.putExtra("userName", this.user.getUname());
			startActivity(intent);
			break;
			
		case R.id.fansLayout:
			startActivity(new Intent(getActivity(), CollectUi.class));
			break;
			
		case R.id.limitShowLayout:
			intent = new Intent(getActivity(), LimitShowListUi.class);
			intent.putExtra("userId", this.user.getUserID());
			intent.putExtra("userName", this.user.getUname());
			startActivity(intent);
			break;
			
		case R.id.timeMachineLayout:
			Intent timeMachineIntent = new Intent(getActivity(), TimeMachineUi.class);
			startActivity(timeMachineIntent);
			break;
			
		case R.id.bandingBar:	//请绑定安全邮箱
			startActivityForResult(new Intent(getActivity(), SafeUi.class), 7);
			break;
			
		case R.id.photo:
			intent = new Intent(getActivity(), DetailUi.class);
			// The photo opens the detail screen for the application's getUser_2 user rather than
			// the user field; request 3 redraws on return.
			intent.putExtra("userID", MbmApplication.getInstance().getUser_2().getUserID());
			intent.putExtra("uname",  MbmApplication.getInstance().getUser_2().getUname());
			startActivityForResult(intent, 3);
			break;
		case R.id.godTextView:
			final User user = MbmApplication.getInstance().getUser_2();
			// An empty god image marks a first application. If the email is unbound, the user is
			// asked to bind it through SafeUi with request 8, which continues to the guide after
			// binding. Otherwise the guide, or the apply screen for repeat applications, opens
			// with request 4.
			if(StringUtil.isEmptyString(user.getGodImg()))//第一次申请
			{
				if(user.getIsChangePwd() == 0)//未绑定邮箱
				{
					showInfoDialog("您尚未绑定邮箱，是否要先绑定邮箱", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startActivityForResult(new Intent(getActivity(), SafeUi.class), 8);
						}
					}, true);
					break;
				}
				else
				{
					intent = new Intent(this.getActivity(), ApplyGoddessGuideUi.class);
					startActivityForResult(intent, 4);
				}
			}
			else
			{
				intent = new Intent(this.getActivity(), ApplyGoddessUi.class);
				startActivityForResult(intent, 4);
			}
			break;
			
		case R.id.ticketBtn:
			intent = new Intent(getActivity(), TicketUi.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}
		
		// The base class handler runs after the switch for every clicked view, including ids not
		// listed.
		super.onClick(v);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The user is re-read before the result code is checked, so even a cancelled result leaves
		// the field current.
		user = getUser();
		
		// Result code 0 (Activity.RESULT_CANCELED) stops here; no branch below runs.
		if (resultCode == 0) {
			return;
		}		
		if(requestCode == 0) {
			boolean modifyInfo = false;
			if (data != null && data.hasExtra("modifyInfo")) {
				modifyInfo = data.getBooleanExtra("modifyInfo", false);
			}
			
			if (modifyInfo) {
				initData();
			} else {
				MbmApplication.getInstance().logout();
				Intent intent = new Intent(getActivity(), IndexUi.class);
				startActivity(intent);
				getActivity().finish();
			}
		} 
		else if(requestCode == 1) {
			loadPhoto(user, photoView);
		} 
		else if(requestCode == 2) {
			// For request 2 the VIP type is copied into the local user only when isBuyService is
			// true; a missing vipType becomes 0.
			boolean isBuyService = data.getBooleanExtra("isBuyService", false);
			if(isBuyService){
				int vipType = data.getIntExtra("vipType", 0);
				user.setVipType(vipType);
			}
		}
		else if(requestCode == 3 || requestCode == 4)
		{
			this.initData();
		}
		else if(requestCode == 7)			//用户绑定了邮箱之后
		{
			// The bind bar hides only once the refreshed user reports IsChangePwd 1; any other
			// value leaves the screen unchanged.
			if(this.getUser().getIsChangePwd() == 1)
			{
				user = this.getUser();
				this.bandingBar.setVisibility(View.GONE);
			}
		}
		else if(requestCode == 8)			//申请女神前绑定邮箱之后，继续申请
		{
			// Same binding check as request 7. On success it also goes straight on to the
			// application guide.
			if(this.getUser().getIsChangePwd() == 1)
			{
				user = this.getUser();
				this.bandingBar.setVisibility(View.GONE);
				Intent intent = new Intent(this.getActivity(), ApplyGoddessGuideUi.class);
				startActivityForResult(intent, 4);
			}
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		
		// Empty replies and replies arriving after the fragment has detached are ignored.
		if (StringUtil.isEmptyString(result) || getActivity() == null)
			return;
		
		// Only reply code 0 is processed. Any other code leaves the screen and the cached user as
		// they were.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			if(requestFlag == 5) {
				this.isAccountUpdate  = true;
				String dataString = JsonUtil.getString(result, "user");
				Object resultObject = JsonUtil.json2bean(dataString, User.class);
				if (resultObject != null) {
					// The parsed user replaces the field before initData so the redraw uses server
					// values. It is then stored in MbmApplication so later getUser calls see the
					// same data.
					user = (User) resultObject;
					initData();
					MbmApplication.getInstance().setUser(user);
					
					Constant.pay_result = false;
				}
			}
			else if(requestFlag == 6) {
				String accountStr = JsonUtil.getString(result, "vip");
				JsonUtil.json2bean(accountStr, Account.class);
			}
		}
	}
}

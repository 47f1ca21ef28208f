/*
 * Shows one user's profile page. The page is the signed-in user's own profile when the "userID"
 * argument equals the signed-in user's id, and someone else's profile otherwise; isLoginUser makes
 * that check and many branches depend on it. On creation it draws any locally cached User at once
 * and always requests the fresh profile, so the server reply redraws the same views. Server
 * replies come back through handleNetWorkData keyed by an integer request flag: 0 profile, 1
 * follow, 2 block, 3 report, 4 unblock, 5 unfollow, 6 add photo, 7 restore photo, 8 send private
 * video. Child screens return through onActivityResult keyed by request code, and that path drives
 * photo upload and private video sending. The static uploadType and uploadFileName carry the photo
 * slot and file name being changed across those asynchronous steps.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.methods.VideoUploadHelper;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.EncounterService;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.LimitShowListUi;
import com.elnera.mbm.ui.activity.LookMembersInfoUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.MembersInfoEditUi;
import com.elnera.mbm.ui.activity.ModifyInfoUi;
import com.elnera.mbm.ui.activity.RecordVideoUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.activity.TimeMachineUi;
import com.elnera.mbm.ui.activity.UserGiftUi;
import com.elnera.mbm.ui.adapter.DetailGiftAdapter;
import com.elnera.mbm.ui.view.GridViewInScrollView;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class DetailUi2Fragment extends BaseFragment{
	
	/**
	 * Photo slot being uploaded or restored: 1, 2 or 3 for photo1ImageView, photo2ImageView and
	 * photo3ImageView, and 0 when nothing is pending. It is set by a tap on an empty slot, read
	 * when the cropped image and the server replies arrive, and reset to 0 after success or
	 * failure. Being static, the value is shared by every instance of this fragment and outlives
	 * any single instance.
	 */
	private static int uploadType;
    /**
     * File name of the photo being added or restored: the part after the first "/" of the uploaded
     * path, or the "oldFileName" extra on restore. The flag 6 reply copies it into the slot's name
     * field and then clears it.
     */
    private static String uploadFileName;
    
    /**
     * Name of a photo the image viewer reports as deleted, set from the request 102 result and
     * cleared once the slot is reset and a refresh has been requested.
     */
    private String delFileName;
    
	/**
	 * loadingLayout covers the page only while no user data is available: shown when there is no
	 * cached user or a gift was sent, hidden by the flag 0 reply.
	 */
	private View loadingLayout, // 正在加载
			  privateVideoView // 发私属秀
			;
	
	/** 个人信息 */
	private TextView limitShowTextView, //限量秀
				infoTextView, glamourTextView, tyrantTextView
				;
	
	/** 照片 */
	private ImageView photo1ImageView, photo2ImageView, photo3ImageView;

	/** 照片文件名 */
    private String photo1Str, photo2Str, photo3Str;
    
    /**
     * Gift grid and its adapter. The adapter is refreshed from User.getGifts() in setUserInfo.
     */
    private GridViewInScrollView giftGridView;
    private DetailGiftAdapter userGiftAdapter;
    private ScrollView scrollView;
    
    /** 时光机 */
    private ImageView timeMachineImageView;
    
    /** 限量秀 */
    private ImageView limitShowImageView;
    /**
     * Receives one icon per user mark, rebuilt by loadMarks.
     */
    private LinearLayout markContainer;
    
    private ImageView limitShowIcon;//图标
    
    private int userID;
    /**
     * Title text comes from this argument, not from the loaded User.
     */
    private String userName;
    
    /** 真实头像图片控件 */
    private ImageView vipImageView, vipIcon, carImageView,//车标
    				sexImageView, photo1ImgCheckingTag, photo2ImgCheckingTag,
    				photo3ImgCheckingTag, timeMachineIcon,
    				/** 会员 */
    				vipImgCheckingTag;
    
    /**
     * Stays null until the notice ViewStub has been inflated. showNoticeView uses null to mean
     * "not inflated yet", because a ViewStub can be inflated only once.
     */
    private ImageView detailNoticeImage;
    
    /**
     * Each bar is shown when a load or upload starts in its slot and hidden by
     * handlerImageLoadFinish or the upload result paths.
     */
    private ProgressBar vipImgProgressBar, photo1ImgProgressBar, photo2ImgProgressBar, photo3ImgProgressBar;
    /** 服务信息、底部按钮布局 */
    private View editInfoText, // 编辑
    		   redPointImage,
    		   bottomLayout;
    
    private TextView fansView, //粉丝
    				 giftsView; //礼物
    /** 时光机 */
    private TextView timeMachineTextView;
    
   /**
    * Opens a chat with the loaded user through gotoChat.
    */
   private TextView send; //发送
   /**
    * Latest profile on display. It stays null until the cache lookup in initData or the flag 0
    * reply sets it, so the fansView handler and onRightButtonClick check it first.
    */
   private User user; //用户对象
   
/** 我收到的礼物 */
   private TextView giftTitleTextView, moreGiftTextView;
   
   
   /**
    * Both rows are cleared and refilled by setTyrantAndGlamourView on every redraw.
    */
   private LinearLayout tyrantIconLayout,//霸气多少个币显示图片列表
   						glamourIconLayout;//魅力多少个经验值显示图片列表
   

	/** 
	 * 用户真实头像图片对应类型: 0：其他人的非会员头像，点击无操作。
	 *                   1: 该头像是 会员。2：是红娘头像。3：显示 非会员View
	 */
	private int vipImgType = 0;
	
	/** 上传的私属秀视频缩略图名和视频名 */
	private String uploadImgName="", uploadVideoName="";
	
	/**
	 * The arguments are read before anything else because isLoginUser compares against userID. The
	 * own profile gets a plain back button and no right button, while other profiles get the
	 * report button. initView must run before initData, because initData writes into the views
	 * that initView finds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// A missing "userID" key yields 0, which then fails to match any real signed-in id in
		// isLoginUser.
		userID = getArguments().getInt("userID");
		userName = getArguments().getString("uname");
		View view = inflater.inflate(R.layout.detail_ui_fragment, container, false);
		if(isLoginUser()){
			initTitleBar(0, true, 0);
			baseback.setText(""); 
			baseback.setBackgroundResource(R.drawable.btn_left_selector);
		} else {
			initTitleBar(0, true, R.drawable.report_selector);
		}
		initView(view);
		initData();
		return view;
	}
	
	/**
	 * The notice overlay needs getView(), which returns the inflated root only after onCreateView
	 * has returned, so the call lives here rather than in initView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// showNoticeView reads user.getSex(), so on the own profile it relies on initData having
		// taken the cached signed-in user as the field.
		showNoticeView();
	}
	
	/**
	 * Finds every view, squares the six image views, sets the bottom layout visibility and the
	 * starting vipImgType for own or other profiles, and routes all taps to onClick below.
	 */
	private void initView(View view){
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity) getActivity()).hideBottomBar();
		scrollView = (ScrollView)view.findViewById(R.id.scrollView);
		sexImageView = (ImageView)view.findViewById(R.id.sexImageView);
		infoTextView = (TextView)view.findViewById(R.id.infoTextView);
		carImageView = (ImageView)view.findViewById(R.id.carImageView);
		editInfoText = view.findViewById(R.id.editInfoText);
		redPointImage = view.findViewById(R.id.redPointImage);
		
		/** 会员 */
		vipImageView = (ImageView) view.findViewById(R.id.vipImageView);
		vipImgCheckingTag = (ImageView)view.findViewById(R.id.vipImgCheckingTag);
		vipImgProgressBar = (ProgressBar)view.findViewById(R.id.vipImgProgressBar);
		vipIcon = (ImageView)view.findViewById(R.id.vipIcon);
		vipTextView = (TextView)view.findViewById(R.id.vipTextView);
		
		photo1ImageView = (ImageView)view.findViewById(R.id.photo1ImageView);
		photo1ImgCheckingTag = (ImageView)view.findViewById(R.id.photo1ImgCheckingTag);
		photo1ImgProgressBar = (ProgressBar)view.findViewById(R.id.photo1ImgProgressBar);
		
		photo2ImageView = (ImageView)view.findViewById(R.id.photo2ImageView);
		photo2ImgCheckingTag = (ImageView)view.findViewById(R.id.photo2ImgCheckingTag);
		photo2ImgProgressBar = (ProgressBar)view.findViewById(R.id.photo2ImgProgressBar);
		
		photo3ImageView = (ImageView)view.findViewById(R.id.photo3ImageView);
		photo3ImgCheckingTag = (ImageView)view.findViewById(R.id.photo3ImgCheckingTag);
		photo3ImgProgressBar = (ProgressBar)view.findViewById(R.id.photo3ImgProgressBar);
		
		timeMachineImageView = (ImageView)view.findViewById(R.id.timeMachineImageView);
		timeMachineIcon = (ImageView)view.findViewById(R.id.timeMachineIcon);
		timeMachineTextView = (TextView)view.findViewById(R.id.timeMachineTextView);
		
		limitShowImageView = (ImageView)view.findViewById(R.id.limitShowImageView);
		limitShowIcon = (ImageView)view.findViewById(R.id.limitShowIcon);
		limitShowTextView = (TextView)view.findViewById(R.id.limitShowTextView);
		
		giftTitleTextView = (TextView)view.findViewById(R.id.giftTitleTextView);
		moreGiftTextView = (TextView)view.findViewById(R.id.moreGiftTextView);
		giftGridView = (GridViewInScrollView)view.findViewById(R.id.giftGridView);
		bottomLayout = view.findViewById(R.id.bottomLayout);
		fansView = (TextView)view.findViewById(R.id.fansView);
		giftsView = (TextView)view.findViewById(R.id.giftsView);
		privateVideoView = view.findViewById(R.id.privateVideoView);
		send = (TextView)view.findViewById(R.id.send);
		loadingLayout = view.findViewById(R.id.loadingLayout);
		markContainer = (LinearLayout)view.findViewById(R.id.markContainer);
		
		tyrantIconLayout = (LinearLayout)view.findViewById(R.id.tyrantIconLayout);
		tyrantTextView = (TextView)view.findViewById(R.id.tyrantValueTextView);
		glamourIconLayout = (LinearLayout)view.findViewById(R.id.glamourIconLayout);
		glamourTextView = (TextView)view.findViewById(R.id.glamourValueTextView);
		
		// Each of these views gets its height set to its width after its first layout pass.
		setSquareView(vipImageView);
		setSquareView(photo1ImageView);
		setSquareView(photo2ImageView);
		setSquareView(photo3ImageView);
		setSquareView(timeMachineImageView);
		setSquareView(limitShowImageView);
		vipIcon.setVisibility(View.GONE);
		vipTextView.setVisibility(View.GONE);
		// On the own profile the bottom layout is hidden and vipImgType starts at 3, so tapping
		// the VIP image opens the purchase intro until setUserPhoto decides otherwise. Other
		// profiles start at 0, where the tap does nothing.
		if(isLoginUser()){
			bottomLayout.setVisibility(View.GONE);
			vipImgType = 3;
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			vipImgType = 0;
		}
		
		editInfoText.setOnClickListener(this);
		vipImageView.setOnClickListener(this);
		timeMachineImageView.setOnClickListener(this);
		limitShowImageView.setOnClickListener(this);
		photo1ImageView.setOnClickListener(this);
		photo2ImageView.setOnClickListener(this);
		photo3ImageView.setOnClickListener(this);
		moreGiftTextView.setOnClickListener(this);
		fansView.setOnClickListener(this);
		giftsView.setOnClickListener(this);
		send.setOnClickListener(this);
		privateVideoView.setOnClickListener(this);
		
		userGiftAdapter = new DetailGiftAdapter(getActivity());
		giftGridView.setAdapter(userGiftAdapter);
		// Tapping any gift cell opens the same full gift list as moreGiftTextView, with request
		// 103, whose "isSendGift" result reloads the profile.
		giftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent intent = new Intent(getActivity(), UserGiftUi.class);
				intent.putExtra("userID", userID);
				startActivityForResult(intent, 103);
			}
		});
	}
	
	/**
	 * Draws cached data first and then always issues the flag 0 request, whose reply replaces user
	 * and redraws. The own profile is cached through getUser(), and other profiles are looked up
	 * by their id as a string in EncounterService.
	 */
	private void initData(){
		User cacheUser = null;
		
		if (isLoginUser()) {
			cacheUser = getUser();
		} else {
			cacheUser = EncounterService.getInstance().getUserByUserID(
					userID + "");
		}
		if (cacheUser != null) {
			loadingLayout.setVisibility(View.GONE);
			user = cacheUser;
			setUserInfo(cacheUser);
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "加载数据库缓存数据成功");
		} else {
			// With no cache, nothing is drawn and the loading overlay stays up until the profile
			// reply arrives.
			loadingLayout.setVisibility(View.VISIBLE); 
		}
		
		getUserInfo(userID);
	}
	
	/**
	 * Shows the notice only on the own profile while MainUi reports no first photo set. The female
	 * image is chosen for sex 2, and the male image for any other value.
	 */
	private void showNoticeView() {
		if (isLoginUser() && !MainUi.isSetFirstPhoto()) {
			if (null == detailNoticeImage) {
				// inflate() swaps the stub for its layout and can only run once, hence the null
				// guard above. Tapping the overlay only hides it, so it can be shown again later.
				final View noticeStub = ((ViewStub) getView().findViewById(R.id.noticeStub)).inflate();
				noticeStub.setVisibility(View.VISIBLE);
				detailNoticeImage = (ImageView) noticeStub.findViewById(R.id.detailNoticeImage);
				noticeStub.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						noticeStub.setVisibility(View.GONE);
					}
				});
			}
			if (user.getSex() == 2) {
				detailNoticeImage.setImageResource(R.drawable.detail_notice_female);
			} else {
				detailNoticeImage.setImageResource(R.drawable.detail_notice_male);
			}
		}
	}

	/**
	 * The path keeps a %d that String.format fills with the id. For id 42 the formatted path ends
	 * in "/mbm/user/42". Its reply is handled as flag 0.
	 */
	private void getUserInfo(int userID) {
		String url = Url.getUri("/mbm/user/%d");
		url = String.format(url, userID);
		addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 收藏用户
	 * @param userID
	 */
	private void collectUser(int userID){
		// The follow look and fan count are updated in onClick before this reply arrives. Failure
		// replies for flag 1 undo them.
		String url = Url.getUri("/mbm/user/addfriend/%d");
		url = String.format(url, userID);
		addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 屏蔽用户
	 */
	private void forbidUser(){
		// Blocks the viewed user. A success reply for flag 2 switches the right button to the
		// blocked icon and sets isForbid to 1.
		String url = Url.getUri("/mbm/suggest/forbid/%d");
		url = String.format(url, userID);
		addAsyncTack(2, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 举报用户
	 * @param type
	 */
	private void reportUser(int type){
		// type is 1-based: showReportTypeDialog passes the list index plus one. For example, the
		// first report reason is sent as type 1.
		String url = Url.getUri("/mbm/suggest/reporttype/%d/%d");
		url = String.format(url, userID, type);
		addAsyncTack(3, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 恢复用户
	 */
	private void recoverUser(){
		// Unblocks the viewed user. A success reply for flag 4 restores the report button and sets
		// isForbid to 0.
		String url = Url.getUri("/mbm/suggest/recover/%d");
		url = String.format(url, userID);
		addAsyncTack(4, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 删除收藏的用户
	 * @param userIDs
	 */
	private void deleteCollectUser(String userIDs){
		// Takes the ids as a string because the path uses %s. handleNetWorkData has no branch for
		// flag 5, so its reply reaches only the base class.
		String url = Url.getUri("/mbm/user/delfriend/%s");
		url = String.format(url, userIDs);
		addAsyncTack(5, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 发私属秀
	 */
	private void sendPrivateVideo(String imgName, String videoName) {
		// Both uploaded file names go into the path as they are, after the receiver's id.
		String url = Url.getUri("/mbm/share/sendvideo/%d/%s/%s");
		url = String.format(url, userID, imgName, videoName);
		addAsyncTack(8, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 初始化会员及其它的图片View
	 */
	private void initPhotoImageView() {
		// Clears all three slot names to "", so a tap on an empty slot leads to upload rather than
		// the viewer. It also clears the pending-review tags and hides the badges before
		// setUserPhoto sets them again.
		photo1Str = "";
		photo2Str = "";
		photo3Str = "";
		vipImgCheckingTag.setTag(null);
		photo1ImgCheckingTag.setTag(null);
		photo1ImgCheckingTag.setVisibility(View.GONE);
		photo2ImgCheckingTag.setTag(null);
		photo2ImgCheckingTag.setVisibility(View.GONE);
		photo3ImgCheckingTag.setTag(null);
		photo3ImgCheckingTag.setVisibility(View.GONE);
		
		// loads still running for the previous user must not fill the reset slots
		imageLoader.cancelDisplayTask(vipImageView);
		// Cancelling the remaining slot loads keeps a late bitmap for an earlier profile from
		// landing over the placeholders set just below.
		imageLoader.cancelDisplayTask(photo1ImageView);
		imageLoader.cancelDisplayTask(photo2ImageView);
		imageLoader.cancelDisplayTask(photo3ImageView);
		vipImageView.setImageResource(R.drawable.mbm_detail_head_bg);
		photo1ImageView.setImageResource(R.drawable.mbm_default_photo);
		photo2ImageView.setImageResource(R.drawable.mbm_default_photo);
		photo3ImageView.setImageResource(R.drawable.mbm_default_photo);
	}

	/**
	 * 加载用户基本资料信息.
	 * @param user user为非空用户对象
	 */
	private void setUserInfo(User user){
		// A null user leaves every view as it was.
		if(user != null){
			 // Face codes in the name are turned into displayable form by ExpressionUtil.
			 titleView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), userName));
			// This must run before setUserPhoto, because it clears the tags and slot names that
			// setUserPhoto then fills.
			initPhotoImageView();
			loadMarks(user.getMark());
			if(user.getSex() == 1){
				sexImageView.setImageResource(R.drawable.mbm_detail_male_icon);
			} else {
				sexImageView.setImageResource(R.drawable.mbm_detail_female_icon);
			}
			fansView.setText(user.getFans() + "粉丝 ");
			limitShowTextView.setText(user.getShareCount() + "限量秀");
			
			if(isLoginUser()){
				// The own profile passes -1 as the distance. Other profiles pass getDis() cast to
				// int, so any fraction is dropped, for example 3.8 becomes 3.
				infoTextView.setText(Utils.mergeUserBaseInfo(user.getAge(), user.getHeight(), -1));
				editInfoText.setVisibility(View.VISIBLE);
				// The red dot stays visible until MainUi reports the own info as set.
				redPointImage.setVisibility(MainUi.isSetSelfUserInfo() ? View.GONE : View.VISIBLE);
			} else {
				infoTextView.setText(Utils.mergeUserBaseInfo(user.getAge(), user.getHeight(), (int)user.getDis()));
				editInfoText.setVisibility(View.GONE);
			}
			
			setTyrantAndGlamourView(user);
			
			setUserPhoto(user);
			
			/** 显示我收到的礼物列表 */
			Integer[] userGifts = user.getGifts();
			// The gift grid is refreshed only when the profile carries a gift array, and then the
			// page scrolls back to its top.
			if(userGifts != null){
				userGiftAdapter.refreshListView(userGifts);
				scrollView.smoothScrollTo(0, 0);
			}
			giftTitleTextView.setText("收到的礼物("+user.getGiftCount()+")");

			// Only the followed look is drawn here. The unfollowed look comes from the layout or
			// from the click and rollback paths.
			if(user.getIsFriend() == 1){
				Drawable drawable = getResources().getDrawable(R.drawable.mbm_detail_save_p);
				fansView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				fansView.setTextColor(getResources().getColor(R.color.detail_text_red));
			}
			
			// A blocked user gets the blocked icon on the right button. The flag 4 success reply
			// switches it back.
			if(user.getIsForbid() == 1){
				baseBtn.setBackgroundResource(R.drawable.mbm_report_2);
			}
		}
	}
	
	/**
	 * Decides what the VIP image slot shows and what tapping it does (vipImgType). It also loads
	 * the time machine and limited show covers, and fills the three photo slots. setUserInfo and
	 * onResume both call it.
	 */
	private void setUserPhoto(User user) {
		/** 会员：显示车标 */
		if (Utils.isVip(user)) {
			// The car logo is shown only for VIP users of sex 1 that have user info and a
			// non-empty car. It takes the first icon mapped for the brand, and an unmapped brand
			// leaves the view visible with whatever image it had.
			if (user.getSex() == 1 && user.getUserInfo() != null) {
				String brandName = user.getUserInfo().getCar();
				if (!StringUtil.isEmptyString(brandName)) {
					carImageView.setVisibility(View.VISIBLE);
					Integer[] carIcons = ImageMappingTable.logoIconMap.get(brandName);
					if (carIcons != null)
						carImageView.setImageResource(carIcons[0]);
				}
			}
			// Every VIP starts at type 1. The branches below can still move it to 2 when there is
			// no VIP image but a userType 2 image.
			vipImgType = 1;
		}
		
		/** 显示会员头像 */
		if (Utils.isVip(user) && !StringUtil.isEmptyString(user.getVipImg())) {
			vipImgProgressBar.setVisibility(View.VISIBLE);
			
			// State 1 marks the image as under review. The tag is read by handlerImageLoadFinish
			// to show the checking badge once the load ends.
			if(user.getVipImgState() == 1)
				vipImgCheckingTag.setTag(true);
			
			loadPhotoImg(vipImageView, user.getVipImg(), "");

		} else if (user.getUserType() == 2) {
			
			/** 显示红娘照片 */
			if (!StringUtil.isEmptyString(user.getGodImg())) {
				vipIcon.setVisibility(View.GONE);
				vipTextView.setVisibility(View.GONE);
				vipImgProgressBar.setVisibility(View.VISIBLE);
				
				if(user.getGodImgState() == 1)
					vipImgCheckingTag.setTag(true);
				
				loadPhotoImg(vipImageView, user.getGodImg(), "");
				vipImgType = 2;
			}

		} else if (isLoginUser()) {
			// On the own profile without a VIP image, a VIP still opens member info editing (type
			// 1). A non-VIP sees the VIP icon and text and type 3, which leads to the purchase
			// intro.
			if (Utils.isVip(user)) {
				vipImgType = 1;
			} else {
				vipIcon.setVisibility(View.VISIBLE);
				vipTextView.setVisibility(View.VISIBLE);
				vipImgType = 3;
			}
		} else {
			// Other users without a displayable VIP or userType 2 image get type 0, so tapping the
			// slot does nothing.
			vipIcon.setVisibility(View.GONE);
			vipTextView.setVisibility(View.GONE);
			vipImgType = 0;
		}

		/** 显示时光机图片 */
		if (!StringUtil.isEmptyString(user.getHistoryImg())) {
			loadPhotoImg(timeMachineImageView, user.getHistoryImg(), "");
		}

		if (!StringUtil.isEmptyString(user.getShareImg())) {
			// The non-empty keyword turns on blurring in loadPhotoImg, so the limited show cover
			// is always shown blurred.
			loadPhotoImg(limitShowImageView, user.getShareImg(), "limitshow.blur.keyword");
		}

		/** 加载显示资料照片集 */
		String[] imgs = null;
		int photoLen = 0;
		int checkListLen = 0;
		// The own profile shows approved photos followed by photos still under review. Other
		// profiles see only getPhoto(). Example: approved ["a"] and under review ["b","c"] give
		// imgs ["a","b","c"] with photoLen 1, so the entries at index 1 and 2 get the review tag.
		if (isLoginUser()) {
			String[] photoList = user.getPhotoList(); // 审核通过的资料集
			String[] checkList = user.getCheckList(); // 正审核资料集
			photoLen = photoList == null ? 0 : photoList.length;
			if(isLoginUser())
				checkListLen = checkList == null ? 0 : checkList.length;

			imgs = new String[photoLen + checkListLen];
			if (photoLen > 0) {
				System.arraycopy(photoList, 0, imgs, 0, photoLen);
			}
			if (checkListLen > 0) {
				System.arraycopy(checkList, 0, imgs, photoLen, checkListLen);
			}
		} else {
			imgs = user.getPhoto();
			photoLen = imgs == null ? 0 : imgs.length;
		}

		if (imgs != null) {
			// Index 0 goes to the photo3 slot, 1 to photo1 and 2 to photo2. Any entry past the
			// third is ignored by the break. An index at or beyond photoLen came from the review
			// list and gets the review tag.
			for (int i = 0, len = imgs.length; i < len; ++i) {
				ImageView imageView = null;
				if (i == 0) {
					photo3ImgProgressBar.setVisibility(View.VISIBLE);
					imageView = photo3ImageView;
					photo3Str = imgs[i];
					photo3ImgCheckingTag.setTag(i >= photoLen ? true : null);
				} else if (i == 1) {
					photo1ImgProgressBar.setVisibility(View.VISIBLE);
					imageView = photo1ImageView;
					photo1Str = imgs[i];
					photo1ImgCheckingTag.setTag(i >= photoLen ? true : null);
				} else if (i == 2) {
					photo2ImgProgressBar.setVisibility(View.VISIBLE);
					imageView = photo2ImageView;
					photo2Str = imgs[i];
					photo2ImgCheckingTag.setTag(i >= photoLen ? true : null);
				} else {
					break;
				}
				
				loadPhotoImg(imageView, imgs[i], "");
			}
		}
	}
	
	/**
	 * 设置正方形的View
	 * @param view
	 */
	private void setSquareView(final View view)   
	{   
		// The listener fires on every global layout, but isFirst limits it to the first pass, so
		// the height follows the width measured then and not later width changes. The listener is
		// never removed.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){   
			boolean isFirst = true;
			public void onGlobalLayout()   
			{          
				if(isFirst){
					isFirst = false;
					ViewGroup.LayoutParams lp = view.getLayoutParams();   
					lp.height = view.getWidth(); 
					view.setLayoutParams(lp);
				}
			}   
		});     	  
	}
	
	/**
	 * Assigned in initView together with the other VIP slot views and hidden there by default.
	 */
	private TextView vipTextView;
	
	/**
	 * Each row gets one icon per full 1000 points. Any positive value shows at least one icon, and
	 * more than 13 icons are capped at 13 plus a "more" icon. Zero or negative values show a
	 * single gray icon. Examples: 500 gives 1 icon, 4200 gives 4, and 15000 gives 13 plus more.
	 * The rows are cleared first, so repeated redraws never stack icons.
	 */
	private void setTyrantAndGlamourView(User user){
		int StateValue = user.getConsumeCurrency();
		tyrantTextView.setText(StateValue + "");
		tyrantIconLayout.removeAllViews();
		if(StateValue > 0){
			int count = StateValue / 1000;
			boolean isShowMoreView = false;
			if(count == 0){
				count = 1;
			} else if(count > 13){
				isShowMoreView = true;
				count = 13;
			}
			
			ImageView imageView = null;
			
			for(int i = 0; i < count; i++){
				imageView = new ImageView(getActivity());
				imageView.setImageResource(R.drawable.mbm_detail_tyrant_icon);
				tyrantIconLayout.addView(imageView);
			}
			
			if(isShowMoreView){
				imageView = new ImageView(getActivity());
				imageView.setImageResource(R.drawable.mbm_detail_more_icon);
				tyrantIconLayout.addView(imageView);
			}
		} else {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.mbm_detail_tyrant_gray_icon);
			tyrantIconLayout.addView(imageView);
		}
		
		// Glamour follows the same 1000-per-icon, minimum-one, cap-13 rules as the currency row
		// above.
		int glamour = user.getGlamour();
		glamourTextView.setText(glamour + "");
		glamourIconLayout.removeAllViews();
		if(glamour > 0){
			int count = glamour / 1000;
			boolean isShowMoreView = false;
			if(count == 0){
				count = 1;
			} else if(count > 13){
				isShowMoreView = true;
				count = 13;
			}
			
			ImageView imageView = null;
			for(int i = 0; i < count; i++){
				imageView = new ImageView(getActivity());
				imageView.setImageResource(R.drawable.mbm_detail_glamour_icon);
				glamourIconLayout.addView(imageView);
			}
			
			if(isShowMoreView){
				imageView = new ImageView(getActivity());
				imageView.setImageResource(R.drawable.mbm_detail_more_icon);
				glamourIconLayout.addView(imageView);
			}
		}  else {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.mbm_detail_glamour_gray_icon);
			glamourIconLayout.addView(imageView);
		}
	}
	
	/**
	 * 判断当前是否登录用户信息
	 */
	private boolean isLoginUser(){
		// Evaluated afresh on every call against the signed-in user from the base class, so
		// results follow any change of getUser().
		return userID == getUser().getUserID();
	}
	
	@Override
	public void onClick(View v) {
		// The base class sees the tap first; then the view id picks the action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.editInfoText:
			// Request 104: an "isChanged" result redraws the page from the signed-in user.
			Intent accountIntent = new Intent(getActivity(), ModifyInfoUi.class);
			startActivityForResult(accountIntent, 104);
			break;
		case R.id.vipImageView: {
			// Type 1 opens member info, as an editor on the own profile or a read-only view of the
			// loaded user otherwise. Type 2 shows the single userType 2 image. Type 3 opens the
			// VIP purchase intro with request 100. Type 0 does nothing.
			if (vipImgType == 1) {
				if (isLoginUser()) {
					Intent intent = new Intent(getActivity(), MembersInfoEditUi.class);
					startActivity(intent);
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", user);
					Intent intent = new Intent(getActivity(), LookMembersInfoUi.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else if (vipImgType == 2) {
				Intent intent = new Intent(getActivity(), ShowImgUi.class);
				
				ArrayList<String> imgs = new ArrayList<String>();
				ArrayList<Integer> orders = new ArrayList<Integer>();
				
				imgs.add(userID + File.separator + user.getGodImg());
				orders.add(0);
				
				intent.putExtra("fileNameList", imgs);
				intent.putIntegerArrayListExtra("orderType", orders);
				intent.putExtra("isShare", user.getIsShare());
				intent.putExtra("loginUser", isLoginUser() ? 0 : -1);

				getActivity().startActivity(intent);
			} else if (vipImgType == 3) {
				Intent intent = new Intent(getActivity(), BuyServiceIntroduceUi.class);
				startActivityForResult(intent, 100);
				
			}
			break; }
		case R.id.photo1ImageView:
			// A filled slot opens the viewer with the tapped photo first (order 3), followed by
			// the other non-empty slots with orders 1 and 2. Its request 102 result may name a
			// deleted photo. An empty slot on the own profile records slot 1 in uploadType and
			// opens the image source dialog for a new upload.
			if (!StringUtil.isEmptyString(photo1Str)) {
				Intent intent = new Intent(getActivity(), ShowImgUi.class);
				
				ArrayList<String> imgs = new ArrayList<String>();
				ArrayList<Integer> orders = new ArrayList<Integer>();
				
				imgs.add(userID + "/" + photo1Str);
				orders.add(3);
				
				if (!StringUtil.isEmptyString(photo2Str)) {
					imgs.add(userID + "/" + photo2Str);
					orders.add(1);
				}
				
				if (!StringUtil.isEmptyString(photo3Str)) {
					imgs.add(userID + "/" + photo3Str);
					orders.add(2);
				}
				
				intent.putExtra("fileNameList", imgs);
				intent.putExtra("isShare", user.getIsShare());
				intent.putExtra("loginUser", isLoginUser() ? 0 : -1);
				intent.putIntegerArrayListExtra("orderType", orders);
				
				startActivityForResult(intent, 102); // 查看照片管理
			} else if(isLoginUser()){
				uploadType = 1;
				ImgUploadUtil.showImgSourceDialog(this, Constant.isTimeMachineType);
			}
			break;
		case R.id.photo2ImageView:
			// Same as the photo1 case, with the tapped photo2 first. photo1 follows as order 1 and
			// photo3 as order 2.
			if (!StringUtil.isEmptyString(photo2Str)) {
				Intent intent = new Intent(getActivity(), ShowImgUi.class);
				
				ArrayList<String> imgs = new ArrayList<String>();
				ArrayList<Integer> orders = new ArrayList<Integer>();
				
				imgs.add(userID + "/" + photo2Str);
				orders.add(3);
				
				if (!StringUtil.isEmptyString(photo1Str)) {
					imgs.add(userID + "/" + photo1Str);
					orders.add(1);
				}

				if (!StringUtil.isEmptyString(photo3Str)) {
					imgs.add(userID + "/" + photo3Str);
					orders.add(2);
				}
				
				intent.putExtra("fileNameList", imgs);
				intent.putExtra("isShare", user.getIsShare());
				intent.putExtra("loginUser", isLoginUser() ? 0 : -1);
				intent.putIntegerArrayListExtra("orderType", orders);
				startActivityForResult(intent, 102); // 查看照片管理
			} else if(userID == getUser().getUserID()){
				uploadType = 2;
				ImgUploadUtil.showImgSourceDialog(this, Constant.isTimeMachineType);
			}
			break;
		case R.id.timeMachineImageView:
			// The time machine opens for the own profile or when the signed-in user, not the
			// viewed one, is a VIP. Anyone else gets the VIP prompt.
			if (isLoginUser() || Utils.isVip(getUser())) {
				Intent timeMachineIntent = new Intent(getActivity(), TimeMachineUi.class);
				timeMachineIntent.putExtra("userID", userID);
				startActivity(timeMachineIntent);
			} else {
				showVipNoticeDialog();
			}
			break;
		case R.id.limitShowImageView: {
			Intent intent = new Intent(getActivity(), LimitShowListUi.class);
			// The extra key here is "userId", unlike the "userID" key used elsewhere, so the
			// receiving screen must read this exact spelling.
			intent.putExtra("userId", userID);
			intent.putExtra("userName", userName);
			startActivity(intent);
			break; }
		case R.id.photo3ImageView:
			// Same as the photo1 case, with the tapped photo3 first. photo1 follows as order 1 and
			// photo2 as order 2.
			if (!StringUtil.isEmptyString(photo3Str)) {
				Intent intent = new Intent(getActivity(), ShowImgUi.class);

				ArrayList<String> imgs = new ArrayList<String>();
				ArrayList<Integer> orders = new ArrayList<Integer>();
				
				imgs.add(userID + "/" + photo3Str);
				orders.add(3);

				if (!StringUtil.isEmptyString(photo1Str)) {
					imgs.add(userID + "/" + photo1Str);
					orders.add(1);
				}

				if (!StringUtil.isEmptyString(photo2Str)) {
					imgs.add(userID + "/" + photo2Str);
					orders.add(2);
				}
				
				intent.putExtra("fileNameList", imgs);
				intent.putExtra("isShare", user.getIsShare());
				intent.putExtra("loginUser", isLoginUser() ? 0 : -1);
				intent.putIntegerArrayListExtra("orderType", orders);
				
				startActivityForResult(intent, 102); // 查看照片管理
			}  else if(isLoginUser()){
				uploadType = 3;
				ImgUploadUtil.showImgSourceDialog(this, Constant.isTimeMachineType);
			}
			break;
		case R.id.moreGiftTextView:
			Intent giftIntent = new Intent(getActivity(), UserGiftUi.class);
			giftIntent.putExtra("userID", userID);
			startActivityForResult(giftIntent, 103);
			break; 
		case R.id.fansView:
			// Nothing happens before a user has been loaded.
			if (user == null) {
				break;
			}
			// Following is optimistic: the request goes out and the followed icon, red text and
			// fans + 1 show at once. The flag 1 failure paths and ceilingDialog undo exactly these
			// changes.
			if (user.getIsFriend() == 0) {
				collectUser(userID);
				Drawable drawable = getResources().getDrawable(R.drawable.mbm_detail_save_p);
				fansView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				fansView.setTextColor(getResources().getColor(R.color.detail_text_red));
				user.setIsFriend(1);
				int fans = user.getFans() + 1;
				user.setFans(fans);
				fansView.setText(fans + "粉丝 ");
			} else {
				((BaseActivity) getActivity()).showAlertDialog(R.string.del_collect_user_desc,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Unfollow also updates the view without waiting: fans - 1 and the
								// unfollowed look. There is no reply handling for flag 5 that
								// would undo it.
								deleteCollectUser(userID + "");
								Drawable drawable = getResources().getDrawable(R.drawable.collect_selector);
								fansView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
								fansView.setTextColor(getResources().getColor(R.color.detail_text_blue));
								user.setIsFriend(0);
								int fans = user.getFans() - 1;
								user.setFans(fans);
								
								fansView.setText(fans + "粉丝 ");
								dialog.cancel();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}, true);
			}
			// Set on every tap, including an unfollow dialog closed without confirming, so
			// CollectFragment treats its list as changed.
			CollectFragment.isCollectChanged = true;
			break;
		case R.id.giftsView:
			// Gifts can only be sent to other users. Request 103 reloads the profile when
			// "isSendGift" comes back true.
			if(!isLoginUser()){
				Intent intent = new Intent(getActivity(), BuyGiftUi.class);
				intent.putExtra("userID", userID);
				startActivityForResult(intent, 103);
			}
			break;
		case R.id.privateVideoView:

			// The check uses the signed-in user. Users of sex 1 need at least 100 currency: below
			// that they get a recharge prompt, otherwise a confirmation before recording. Everyone
			// else goes straight to recording. Recording uses request 105 with a 15500 ms limit.
			final User mUser = getUser();
			if (mUser.getSex() == 1) {
				if (mUser.getCurrency() < 100) {
					showInfoDialog("发送专属秀需要100美币，您的美币不足，是否要去充值?"
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(getActivity(), TicketUi.class);
									startActivity(intent);
								}
					}, true);
					// Returning here ends onClick, just as break would, since nothing follows the
					// switch.
					return;
				}
				
				showInfoDialog("发送专属秀需要100美币，是否要发专属秀”?"
						, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 启动拍摄视频ui
						dialog.dismiss();
						Intent intent = new Intent(getActivity(), RecordVideoUi.class);
						intent.putExtra("maxRecordTime", 15500); // 最长15.5秒
						startActivityForResult(intent, 105);
					}
				}, true);
			} else {
				// 女用户不需要付费
				Intent intent = new Intent(getActivity(), RecordVideoUi.class);
				intent.putExtra("maxRecordTime", 15500);
				startActivityForResult(intent, 105);
			}
			break;
		case R.id.send:
			// Opens the chat screen for the loaded user through the base class.
			gotoChat(user);
			break;
		}
	}
	
	/**
	 * Yes opens the VIP purchase intro without a request code, so buying there does not trigger
	 * the request 100 refresh. No just closes the dialog.
	 */
	private void showVipNoticeDialog(){
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setMessage("成为VIP才能查看时光机相片，是否去购买VIP?");
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.suredesc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), BuyServiceIntroduceUi.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.exitdesc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	/**
	 * 重写左按钮事件.
	 */
	@Override
	public void onLeftButtonClick() {
		// On the own profile the host activity is finished with RESULT_OK and an empty intent.
		// Other profiles use the base class behavior.
		if(isLoginUser()){
			Intent intent = new Intent();
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			super.onLeftButtonClick();
		}
	}
	
	/**
	 * 重写右按钮事件
	 */
	@Override
	public void onRightButtonClick() {
		// Only other users' profiles react. A user not yet blocked gets the report menu.
		// Otherwise, including while user is still null, the unblock prompt is shown.
		if (!isLoginUser()) {
			if (user != null && user.getIsForbid() == 0) {
				showReportDialog();
			} else {
				cancalReportDialog();
			}
		}
	}
	
	/**
	 * 显示举报用户对话框
	 */
	private void showReportDialog() {
		// Item 0 blocks the user at once (flag 2), and item 1 opens the list of report reasons.
		// Any other item does nothing, so the dialog stays open.
		String[] reportAerr = getResources().getStringArray(R.array.reportList);  
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog dialog = builder.setItems(reportAerr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					forbidUser();
					dialog.dismiss();
					dialog.cancel();
				} else if(which == 1){
					showReportTypeDialog();
					dialog.dismiss();
					dialog.cancel();
				}
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void showReportTypeDialog() {
		String[] reportAerr = getResources().getStringArray(R.array.reportType);  
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog dialog = builder.setItems(reportAerr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is 0-based and the server type is 1-based, so the third reason is sent as
				// type 3.
				reportUser(which+1);
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * 收藏用户失败时的提示，并恢复未收藏状态
	 * @param msg 提示信息msg
	 * @param resultCode
	 */
	private void ceilingDialog(int msg, final int resultCode) {

		// This undoes the follow shown in advance: the icon and color go back, isFriend becomes 0
		// and the fan count drops again.
		Drawable drawable = getResources().getDrawable(R.drawable.collect_selector);
		fansView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		fansView.setTextColor(getResources().getColor(R.color.detail_text_blue));
		user.setIsFriend(0);
		int fans = user.getFans() - 1;
		user.setFans(fans);
		fansView.setText(fans + "粉丝");
		((BaseActivity) getActivity()).showAlertDialog(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only code 20 sends the positive button to the service purchase screen. For code
				// 21 the button just closes the dialog.
				if (resultCode == 20) {
					Intent intent = new Intent(getActivity(), BuyServiceUi.class);
					startActivity(intent);
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, true);
	}

	/**
	 * Confirming sends the unblock request (flag 4). The button changes back only when that reply
	 * succeeds.
	 */
	private void cancalReportDialog() {
		((BaseActivity)getActivity()).showAlertDialog(R.string.in_user_blacklist_desc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				recoverUser();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, true);
	}
	
	/**
	 * 上传图片失败后，恢复相应的图片View
	 */
	private void setUploadImageFailedImageView(){
	    	
	    	// Puts the placeholder back into the slot that was being uploaded and hides its bar.
	    	// Uploads start only from empty slots, so the placeholder is that slot's earlier look.
	    	// Clearing uploadType ends the pending upload.
	    	if(uploadType == 1){
	    		photo1ImageView.setImageResource(R.drawable.mbm_default_photo);
	    		photo1ImgProgressBar.setVisibility(View.GONE);
	    	} else if(uploadType == 2){
	    		photo2ImageView.setImageResource(R.drawable.mbm_default_photo);
	    		photo2ImgProgressBar.setVisibility(View.GONE);
	    	} else if(uploadType == 3){
	    		photo3ImageView.setImageResource(R.drawable.mbm_default_photo);
	    		photo3ImgProgressBar.setVisibility(View.GONE);
	    	}
	    	uploadType = 0;
	    }
	
	/***
	 * 照片删除后，重置相应的图片view
	 * 
	 * @param oldFileName
	 */
	private void setDelImageView(String oldFileName) {
		// Null or empty names are ignored. Only the first slot whose name matches is reset. The
		// slot name itself is kept, and the profile refresh that follows redraws all slots.
		if (null == oldFileName || "".equals(oldFileName)) {
			return;
		}

		if (oldFileName.equals(photo1Str)) {
			photo1ImageView.setImageResource(R.drawable.mbm_default_photo);
			photo1ImgCheckingTag.setVisibility(View.GONE);
			photo1ImgProgressBar.setVisibility(View.GONE);
		} else if (oldFileName.equals(photo2Str)) {
			photo2ImageView.setImageResource(R.drawable.mbm_default_photo);
			photo2ImgCheckingTag.setVisibility(View.GONE);
			photo2ImgProgressBar.setVisibility(View.GONE);
		} else if (oldFileName.equals(photo3Str)) {
			photo3ImageView.setImageResource(R.drawable.mbm_default_photo);
			photo3ImgCheckingTag.setVisibility(View.GONE);
			photo3ImgProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 上传照片
	 * @param filePath 图片路径
	 */
	private void uploadPhoto(String filePath){
		// Two steps: the file goes to the upload bucket, and on success the name is registered
		// with the server as flag 6. Either failure runs setUploadImageFailedImageView and shows
		// the same message.
		FileUploadTask task = new FileUploadTask(new FileUploadTask.FileUploadCb(){
			@Override
			public void execFileUploadCb(boolean result, String errMsg, String fileName) {
				if(result){
					// A returned name without "/" counts as a failed upload. For "42/x.jpg" the
					// registered name is "x.jpg".
					int index = fileName.indexOf("/");
					if(-1 != index){
						String imgFileName = fileName.substring(index+1);
						uploadFileName = imgFileName;
						LogUtil.log(LogUtil.LOG_ENUM.INFO,"头像上传到S3成功");
						String url = Url.getUri("/mbm/user/addphoto/%s");
						url = String.format(url, imgFileName);
						addAsyncTack(6, url, RestfulHelper.RequestMethod.GET);
					}else{
						LogUtil.log(LogUtil.LOG_ENUM.ERROR,"头像上传到S3失败");
						setUploadImageFailedImageView();
						showInfoDialog(getString(R.string.apply_desc5));
					}
				}else{
					LogUtil.log(LogUtil.LOG_ENUM.ERROR,"头像上传到S3失败");
					setUploadImageFailedImageView();
					showInfoDialog(getString(R.string.apply_desc5));
				}
			}
		});

		// The remote path is "<userID>/<bucket name>_<absolute hash of a random UUID>.jpg". The
		// hash keeps repeated uploads from reusing one name.
		String s3Path = new StringBuilder().append(userID).append("/")
				.append(MbmApplication.getInstance().getS3BucketName())
				.append("_").append(Math.abs(UUID.randomUUID().hashCode()))
				.append(".jpg").toString();
		task.runTask(filePath, s3Path);
	}

	/**
	 * 上传私属秀视频文件
	 * @param imgPath
	 * @param videoPath
	 */
	private void uploadPrivateVideo(final String imgPath, final String videoPath) {
		// The listener is called once per file. A video result only stores its name. The image
		// result stores its own name and sends flag 8 with whatever uploadVideoName holds at that
		// moment.
		VideoUploadHelper uploadHelper = new VideoUploadHelper();
		uploadHelper.uploadFile(videoPath, imgPath, MbmApplication.getInstance()
				.getS3ChatBucket(), new VideoUploadHelper.OnUploadStateListener() {
			@Override
			public void uploadResult(boolean result, String filename, int fileType) {
				if (result) {
					if (fileType == VideoUploadHelper.TYPE_VIDEO) {
						uploadVideoName = filename;
					} else {
						uploadImgName = filename;
						
						sendPrivateVideo(filename, uploadVideoName);
					}
					
				} else {
					// A failure of either file offers a retry that uploads both files again under
					// a new waiting dialog.
					showInfoDialog("视频上传失败，是否重试一次?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							showWaitingDialog("发送视频中，请稍候");
							uploadPrivateVideo(imgPath, videoPath);
						}
					}
					, true);
				}
			}
		});
	}

	@Override
	public void handleNetWorkData(String response,int requestFlag) {
		super.handleNetWorkData(response, requestFlag);
		// Work happens only for a non-empty response while the fragment is attached. Code 0 means
		// success and is dispatched by flag. Other codes are handled only for flags 1, 6 and 8.
		if (!StringUtil.isEmptyString(response) && getActivity() != null)  {
			int resultCode = JsonUtil.getCode(response);
			if (0 == resultCode){
				switch (requestFlag) {
				case 0:
					loadingLayout.setVisibility(View.GONE);
					
					// The profile JSON sits under "user". A parse that yields null leaves the page
					// as it was, apart from hiding the overlay.
					String s = JsonUtil.getString(response, "user");					
					Object obj = JsonUtil.json2bean(s, User.class);
					if (obj != null) {
						user = (User) obj;
						// The own profile replaces the application's signed-in user. Other
						// profiles are saved through UserService.
						if(isLoginUser()){
							MbmApplication.getInstance().setUser(user);
						}else{
							UserService.getInstance().saveUser(user);
						}
						setUserInfo(user);
					}
					
					break;

				case 1:
					showTipsBar(R.string.collect_success, R.drawable.chat_message_received);
					break;
				case 2:
					showTipsBar(R.string.collect_desc1, R.drawable.chat_message_received);
					baseBtn.setBackgroundResource(R.drawable.mbm_report_2);
					user.setIsForbid(1);
					break;
				case 3:
					showTipsBar(R.string.collect_desc2, R.drawable.chat_message_received);
					baseBtn.setBackgroundResource(R.drawable.mbm_report_2);
					user.setIsForbid(1);
					break;
				case 4:
					showTipsBar(R.string.collect_desc3, R.drawable.chat_message_received);
					baseBtn.setBackgroundResource(R.drawable.report_selector);
					user.setIsForbid(0);
					break;
				case 6:
					// The new photo's slot gets its name, its bar is hidden, and its review badge
					// is shown, since newly added photos await review. The profile refetch then
					// redraws all slots.
					if(uploadType == 1){
						photo1Str = uploadFileName;
						photo1ImgProgressBar.setVisibility(View.GONE);
						photo1ImgCheckingTag.setVisibility(View.VISIBLE);
					} else if(uploadType == 2){
						photo2Str = uploadFileName;
						photo2ImgProgressBar.setVisibility(View.GONE);
						photo2ImgCheckingTag.setVisibility(View.VISIBLE);
					} else if(uploadType == 3){
						photo3Str = uploadFileName;
						photo3ImgProgressBar.setVisibility(View.GONE);
						photo3ImgCheckingTag.setVisibility(View.VISIBLE);
					}
					
					getUserInfo(user.getUserID()); // 调用刷新数据
					uploadType = 0;
					uploadFileName = null;
					break;
				case 7: // 恢复上一张照片
					// Only the bar of the restored slot is hidden. uploadType is left as it was.
					if(uploadType == 1){
						photo1ImgProgressBar.setVisibility(View.GONE);
					} else if(uploadType == 2){
						photo2ImgProgressBar.setVisibility(View.GONE);
					} else if(uploadType == 3){
						photo3ImgProgressBar.setVisibility(View.GONE);
					}
					break;
					
				case 8:
					dismissWaitingDialog();
					showInfoDialog("专属秀发送成功");
					
					// Stores the sent video as a local message to this user, built from the two
					// uploaded names.
					MessageInfoService.getInstance().insertMsgInLocal(
							ExpressionUtil.getVideoMsgContent(uploadImgName, uploadVideoName),
							userID+"", 12, 
							1);
					
					// This local user is the signed-in account and shadows the viewed-profile
					// field until the switch ends.
					User user = getUser();
					int delCurrency = (Integer) JsonUtil.getObject(response, "delCurrency");
					// The server reports the charge in "delCurrency", and the balance is clamped
					// at zero. Example: 80 - 100 gives -20, stored as 0.
					int currency = user.getCurrency()
							- delCurrency;
					if (currency < 0) {
						currency = 0;
					}
					
					user.setCurrency(currency);
					MbmApplication.getInstance().setUser(user);
					break;
				}
				
			} else {
				// Follow failures undo the optimistic follow. Codes 20 and 21 go through
				// ceilingDialog, which does the undo and explains the limit. Any other code shows
				// a tip and undoes here.
				if (requestFlag == 1) {
					if (resultCode == 20) { // 收藏已满
						ceilingDialog(R.string.collect_desc4, resultCode);
					} else if (resultCode == 21) {
						ceilingDialog(R.string.collect_desc5, resultCode);
					} else {
						showTipsBar(R.string.collect_field, R.drawable.mbm_net_error);
						Drawable drawable = getResources().getDrawable(R.drawable.collect_selector);
						fansView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
						fansView.setTextColor(getResources().getColor(R.color.detail_text_blue));
						user.setIsFriend(0);
						int fans = user.getFans() - 1;
						user.setFans(fans);
						
						fansView.setText(fans + "粉丝");
					}
				} else if(requestFlag == 6) { // 上传文件失败
					setUploadImageFailedImageView();
					showInfoDialog(getString(R.string.apply_desc5));
				} else if (requestFlag == 8){
					dismissWaitingDialog();
					if (resultCode == 25) { // 美币不足
						showInfoDialog("美币不足");
					} else if (resultCode == 51) { // 不能发给自己
						showInfoDialog("不能给自己发视频");
					} else if (resultCode == 52) { // 只能发给自己的粉丝
						showInfoDialog("只能给自己的粉丝发视频哦~");
					} else {
						showInfoDialog("私视频发送失败~");
					}
				}
			}
		} else {
			// This branch also runs when the response is empty or the fragment is detached. Only a
			// follow request is rolled back here, and only while attached. Every other flag is
			// dropped silently.
			if (requestFlag == 1 && getActivity() != null){
				showTipsBar(R.string.collect_field, R.drawable.mbm_net_error);
				Drawable drawable = getResources().getDrawable(R.drawable.collect_selector);
				fansView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				fansView.setTextColor(getResources().getColor(R.color.detail_text_blue));
				user.setIsFriend(0);
				int fans = user.getFans() - 1;
				user.setFans(fans);
				
				fansView.setText(fans + "粉丝");
			}
		}
	}
	
	/**
	 * Anything other than RESULT_CANCELED is handled by request code. A cancelled result only
	 * shows the "error" extra if the child screen set one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_CANCELED){
			switch (requestCode) {
			case 1:
				// A returned URI replaces the one ImgUploadUtil holds before cropping starts.
				// Without one, the crop uses the URI it already has.
				if(data != null && data.getData()!=null){
					ImgUploadUtil.setCamaraUri(data.getData());
				}
				
				ImgUploadUtil.showCropImage(this);
				break;
			case 2:
				ImgUploadUtil.showCropImage(this);
				break;
			case 3: // 裁剪后，使用裁剪后的图片
				// The cropped image is read back from ImgUploadUtil's last URI, shown in the slot
				// recorded in uploadType with its bar visible, and then the file at the matching
				// path is uploaded.
				try {
					InputStream in = getActivity().getContentResolver()
							.openInputStream(ImgUploadUtil.getLastCamaraUri());
					Bitmap photo;
					try {
						photo = BitmapFactory.decodeStream(in); // 获取bitmap
					} finally {
						// The stream is closed in finally, so it is released even when decoding
						// throws.
						try {
							in.close();
						} catch (IOException ignored) {
						}
					}
					
					if(1 == uploadType){
						photo1ImageView.setImageBitmap(photo);
						photo1ImgProgressBar.setVisibility(View.VISIBLE);
					} else if(2 == uploadType){
						photo2ImageView.setImageBitmap(photo);
						photo2ImgProgressBar.setVisibility(View.VISIBLE);
					} else if(3 == uploadType){
						photo3ImageView.setImageBitmap(photo);
						photo3ImgProgressBar.setVisibility(View.VISIBLE);
					}
					
					uploadPhoto(ImgUploadUtil.getLastCamaraFilePath()); // 上传到S3服务器和MBM服务器上
				} catch (FileNotFoundException e) {
					// If the cropped file cannot be opened, only a log entry is written. The slot
					// and uploadType stay as they were.
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "裁剪图片后获取图片失败");
				}
				break;
			case 10: // 恢复旧的照片
				// Restoring an old photo shows it in the chosen slot and sets the slot's name
				// before the flag 7 request goes out. The reply then only hides the bar.
				uploadFileName = data.getStringExtra("oldFileName");
				String url = Url.getUri("/mbm/user/regainphoto/%s");
				url = String.format(url, uploadFileName);
				
				if (1 == uploadType) {
					loadImage(userID + File.separator + uploadFileName,
						photo1ImageView);
					photo1Str = uploadFileName;
					photo1ImgProgressBar.setVisibility(View.VISIBLE);
				} else if (2 == uploadType) {
					loadImage(userID + File.separator + uploadFileName, 
							photo2ImageView);
					photo2Str = uploadFileName;
					photo2ImgProgressBar.setVisibility(View.VISIBLE);
				} else if (3 == uploadType) {
					loadImage(userID + File.separator + uploadFileName, 
							photo3ImageView);
					photo3Str = uploadFileName;
					photo3ImgProgressBar.setVisibility(View.VISIBLE);
				}
				
				addAsyncTack(7, url, RestfulHelper.RequestMethod.GET);
				break;
			case 100: // 成功购买VIP时，刷新详细信息
				// The profile is refetched only when the purchase screen reports a completed
				// purchase.
				boolean isBuyService = data.getBooleanExtra("isBuyService", false);
				if (isBuyService) {
					getUserInfo(userID);
				}
				break;
			case 101:
				// Redraws from the signed-in user rather than refetching.
				setUserInfo(getUser());
				break;
				
			case 102: // 查看大图管理返回
				// Reset the named slot at once, then refetch so all slots match the server.
				delFileName = data.getStringExtra("delFileName");
				if (!StringUtil.isEmptyString(delFileName)) {
					setDelImageView(delFileName);
					getUserInfo(user.getUserID()); // 调用刷新数据
					delFileName = null;
				}
				
				break;
			case 103: // 发礼物返回
				if (data != null) {
					boolean isSendGift = data.getBooleanExtra("isSendGift", false);
					if (isSendGift) {
						// The overlay covers the page until the refetched profile arrives.
						loadingLayout.setVisibility(View.VISIBLE);
						getUserInfo(userID);
					}
				}
				break;
				
			case 104: // 信息修改界面返回  
				// The edit screen's change flag decides whether to redraw from the signed-in user.
				boolean isChanged = data.getBooleanExtra("isChanged", false);
				if (isChanged) {
					setUserInfo(getUser());
				}
				break;
				
			case 105:
				// 拍摄视频返回
				String videoImagePath = data.getStringExtra("videoImagePath");
				String videoPath = data.getStringExtra("videoPath");
				
				// Both the thumbnail and the video path are required. Either one missing shows a
				// short error toast and sends nothing.
				if (!StringUtil.isEmptyString(videoPath) && !StringUtil.isEmptyString(videoImagePath)) {
					showWaitingDialog("发送视频中，请稍候");
					uploadPrivateVideo(videoImagePath, videoPath);
				} else {
					Toast.makeText(getActivity(), "视频获取失败", Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
		} else {
			if (data != null) {
				String error = data.getStringExtra("error");
				if (!StringUtil.isEmptyString(error))
					showInfoDialog(error);
			}
		}
	}
	
	private void loadPhotoImg(ImageView imageView, String imageUrl, 
			String keyWord) {
		// An empty name loads nothing and leaves the view as it is.
		if (!StringUtil.isEmptyString(imageUrl)) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			
			int imgId = 0;
			// The placeholder shown while loading depends on the target view: the head background
			// for the VIP slot, the time machine background for both cover views, and the default
			// photo for the rest.
			switch (imageView.getId()) {
			case R.id.vipImageView:
				
				imgId = R.drawable.mbm_detail_head_bg;
				break;
			case R.id.timeMachineImageView:
			case R.id.limitShowImageView:
				imgId = R.drawable.mbm_detail_timemachine_bg;
				break;
			default:
				imgId = R.drawable.mbm_default_photo;
				break;
			}
			builder.showImageOnLoading(imgId);
			// Images are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4
			// for ARGB_8888 and drops transparency.
			builder.cacheInMemory(true);
			builder.cacheOnDisc(true);
			builder.considerExifParams(true);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			
			// Only a non-empty keyword turns on the blur post-processor. In this class only the
			// limited-show cover passes one.
			if (!StringUtil.isEmptyString(keyWord)) {
				// 高斯模糊处理
				builder.postProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bmp) {
						return GaussianBlur.bitmapBlurFilter(bmp, false);
					}
				});
			}
			
			DisplayImageOptions options = builder.build();
			
			// Full http URLs are loaded as they are. Bare names resolve to "<userID>/<name>" under
			// the viewed profile's id.
			imageLoader.displayImage(
					StringUtil.isHttpUrl(imageUrl) ? imageUrl : userID + File.separator + imageUrl, 
					imageView, 
					options, 
					ImageCallBack);
		}
		
	}
	
	/**
	 * Failed, completed and cancelled loads all go to handlerImageLoadFinish, so the slot's bar is
	 * hidden however the load ends.
	 */
	private ImageLoadingListener ImageCallBack = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			handlerImageLoadFinish(view);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			handlerImageLoadFinish(view);
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			handlerImageLoadFinish(view);
		}
	};
	
	/**
	 * 图片加载完成对应控件的显示处理。
	 * 
	 * @param imageView
	 */
	private void handlerImageLoadFinish(View imageView) {
		// Hides the slot's bar and shows the review badge only if a tag was set before the load.
		// Clearing the tag keeps a later untagged load from showing a stale badge. Cover views
		// fall through with no change.
		switch (imageView.getId()) {
		case R.id.vipImageView:
			vipImgProgressBar.setVisibility(View.GONE);
			vipImgCheckingTag.setVisibility(
					vipImgCheckingTag.getTag() == null ? View.GONE : View.VISIBLE);
			vipImgCheckingTag.setTag(null);
			break;
		case R.id.photo1ImageView:
			photo1ImgProgressBar.setVisibility(View.GONE);
			photo1ImgCheckingTag.setVisibility(
					photo1ImgCheckingTag.getTag() == null ? View.GONE : View.VISIBLE);
			photo1ImgCheckingTag.setTag(null);
			break;

		case R.id.photo2ImageView:
			photo2ImgProgressBar.setVisibility(View.GONE);
			photo2ImgCheckingTag.setVisibility(
					photo2ImgCheckingTag.getTag() == null ? View.GONE : View.VISIBLE);
			photo2ImgCheckingTag.setTag(null);
			break;

		case R.id.photo3ImageView:
			photo3ImgProgressBar.setVisibility(View.GONE);
			photo3ImgCheckingTag.setVisibility(
					photo3ImgCheckingTag.getTag() == null ? View.GONE : View.VISIBLE);
			photo3ImgCheckingTag.setTag(null);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-runs setUserPhoto with the last loaded user on every resume. This reloads the slot
		// images (mostly from cache) and recomputes vipImgType.
		if(user != null){
			setUserPhoto(user);
		}
	}
	
	/**
	 * 加载用户标记
	 * @param marks
	 */
	private void loadMarks(String[] marks) {
		// Returns early for null or empty marks or a detached fragment, and in that case the
		// previously shown marks stay. Empty mark names are skipped. A mark with no mapped icon
		// still adds an empty ImageView.
		final Context context = getActivity();
		if (marks == null || marks.length == 0 || context == null)
			return;

		ImageView imageView;
		markContainer.removeAllViews();
		for (String mark : marks) {
			imageView = new ImageView(context);
			if (StringUtil.isEmptyString(mark))
				continue;
			
			Integer markId = ImageMappingTable.markIconMap.get(mark);

			if (markId != null)
				imageView.setImageResource(markId);
			
			markContainer.addView(imageView);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancels pending loads and drops the bitmaps of the VIP and three photo views. The two
		// cover views are not touched here.
		super.onDestroy();
		// 图片释放处理
		if (photo1ImageView != null) {
			imageLoader.cancelDisplayTask(photo1ImageView);
			photo1ImageView.setImageBitmap(null);
		}

		if (photo2ImageView != null) {
			imageLoader.cancelDisplayTask(photo2ImageView);
			photo2ImageView.setImageBitmap(null);
		}

		if (photo3ImageView != null) {
			imageLoader.cancelDisplayTask(photo3ImageView);
			photo3ImageView.setImageBitmap(null);
		}

		if (vipImageView != null) {
			imageLoader.cancelDisplayTask(vipImageView);
			vipImageView.setImageBitmap(null);
		}
		
	}
}

/*
 * Shows and edits the signed-in member's profile: photo, purpose, transport, education, sports and
 * the VIP2 membership period. onCreateView binds the views, draws the cached user, then starts
 * three GET requests. Every reply comes back through handleNetWorkData and is told apart by the
 * flag given to addAsyncTack. Photo changes go from the image-source chooser through crop results
 * in onActivityResult, then to uploadPhoto, then to a flag 0 request. Picking a value in any row
 * posts all four profile fields at once. The static fields vipInfo, userInfo and selectName are
 * shared by every instance until onDestroyView resets them.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.Account;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.model.UserInfo;
import com.elnera.mbm.model.VipInfo;
import com.elnera.mbm.ui.activity.AddTransportationUi;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Request flags used with addAsyncTack: 0 registers an uploaded photo, 1 loads the option lists, 2
 * saves edited fields, 3 reloads the user and 5 loads the account's VIP periods.
 */
public class MembersInfoEditFragment extends BaseFragment{
	
	private View purposeLayout, line1;
	private RelativeLayout eduLayout, sportsLayout;
	private TextView purposeTv, eduTv, sportsTv;
	/**
	 * Fixed education choices, so the education row works even before the flag 1 config has
	 * arrived, unlike purpose and sports.
	 */
	private String[] eduStr = { "博士", "硕士", "本科", "大专", "自学成才"};
	private ScrollView membersScrollView;
	private LinearLayout loadingLayout;
	/**
	 * Filled from the flag 1 reply; while it is null, taps on the purpose and sports rows do
	 * nothing.
	 */
	private static VipInfo vipInfo;
	/**
	 * Snapshot of the fields last sent by updateUserInfo; a successful flag 2 reply copies it into
	 * the cached user.
	 */
	private static UserInfo userInfo;

	private View transportLayout;
	
	private TextView vipTypeTv, transportTitle;
	private ImageView transportIv;
	/**
	 * Transport id sent as the car parameter, taken from the user's info in setBaseInfo or from
	 * the AddTransportationUi result; when empty, an empty car parameter is sent.
	 */
	private static String selectName = "";
	
	//VIP相关
	private int vip1 ;
	/**
	 * Filled from the flag 5 reply; only the vip2 fields feed showMemberDetailView.
	 */
	private long vip_1BuyTime;
	private int vip_1EndDays;
	private int vip2 ;
	private long vip_2StartTime;
	private long vip_2EndTime;
	
	//VIP2相关
	private LinearLayout vip2Layout;
	private TextView vip2DetailView;
	private ImageView vip2View;
	private TextView vip2StartView;
	private TextView vip2NameView;
	private TextView vip2EndView;
	private TextView vip2BtnView;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	/**
	 * initView must run first because the replies to the three requests update the views it binds;
	 * the user request uses the cached user's id.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.members_info_edit_fragment_ui, container, false);

		initView(view);
		getVipInfo();
		getAccountInfo();
		getUserInfo(getUser().getUserID());
		return view;
	}
	
	
	private void initView(View view){
		initTitleBar(R.string.setting_members_info_edit_title, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		
		// The scroll view stays hidden behind the loading layout until the flag 1 config parses.
		membersScrollView = (ScrollView)view.findViewById(R.id.mbmbers_scrollview);
		loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);
		loadingLayout.setOnClickListener(this);
		
		vip2Layout = (LinearLayout)view.findViewById(R.id.vip2Layout);
		vip2DetailView = (TextView)view.findViewById(R.id.vip2BtnDetail);
		vip2View = (ImageView)view.findViewById(R.id.vip2Image);
		vip2NameView = (TextView)view.findViewById(R.id.vipName2);
		vip2StartView = (TextView)view.findViewById(R.id.startTime2View);
		vip2EndView = (TextView)view.findViewById(R.id.endTime2View);
		vip2BtnView = (TextView)view.findViewById(R.id.vip2Btn);
		vip2BtnView.setOnClickListener(this);
		vip2DetailView.setOnClickListener(this);
		
		
		cameraIcon = (ImageView)view.findViewById(R.id.cameraIcon);
		cameraIcon.setOnClickListener(this);
		modifyPhoto = (ImageView)view.findViewById(R.id.modifyPhoto);
		modifyPhoto.setOnClickListener(this);
		photoIv = (ImageView)view.findViewById(R.id.photoIv);
		photoIv.setOnClickListener(this);
		
		checkingTag = (ImageView)view.findViewById(R.id.checkingTag);
		nameTv = (TextView)view.findViewById(R.id.name);
		vipTypeTv = (TextView)view.findViewById(R.id.vipType);
		purposeTv = (TextView)view.findViewById(R.id.purposeTv);
		purposeLayout = view.findViewById(R.id.purposeLayout);
		purposeLayout.setOnClickListener(this);
		transportLayout = view.findViewById(R.id.transportLayout);
		transportLayout.setOnClickListener(this);
		transportTitle = (TextView)view.findViewById(R.id.transportTitle);
		transportIv = (ImageView)view.findViewById(R.id.transportTv);
		eduLayout = (RelativeLayout)view.findViewById(R.id.eduLayout);
		eduTv = (TextView)view.findViewById(R.id.eduTv);
		eduLayout.setOnClickListener(this);
		sportsLayout = (RelativeLayout)view.findViewById(R.id.sportsLayout);
		sportsTv = (TextView)view.findViewById(R.id.sportsTv);
		sportsLayout.setOnClickListener(this);
		line1 = view.findViewById(R.id.line1);
		
		setBaseInfo();
	}
	
	/**
	 * Shows the VIP2 block only when vip2 is nonzero, with both millisecond timestamps formatted
	 * as yyyy-MM-dd. For example, equal start and end times give a difference of 0, which selects
	 * the mbm_vip2_2 image. When vip2 is 0 the block keeps whatever visibility the layout gave it.
	 */
	private void showMemberDetailView() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (vip2 != 0) {
			vip2Layout.setVisibility(View.VISIBLE);
			vip2Layout.setBackgroundResource(R.drawable.mbm_single_edittext_bg);
			vip2NameView.setText(getString(R.string.vip_type2));
			vip2StartView.setText(sdf.format(new Date(vip_2StartTime)));
			vip2EndView.setText(sdf.format(new Date(vip_2EndTime)));
			if((vip_2EndTime - vip_2StartTime)<=0)
				vip2View.setImageResource(R.drawable.mbm_vip2_2);
		}
	}
	
	
	
	/*
	 * 
	 * 
	 * 获取会员账户信息
	 * 
	 */
	
	private void getAccountInfo(){
		// GET whose reply is handled under flag 5.
		String url = Url.getUri("/mbm/vip/info");
		addAsyncTack(5, url, RestfulHelper.RequestMethod.GET);
	}

	private String photoImg;
	private ImageView cameraIcon, modifyPhoto, photoIv, checkingTag;
	private TextView nameTv;
	/**
	 * Draws the cached user; called from initView, after a flag 3 reload and after the photo is
	 * deleted in request 10. An empty photo name shows only the camera icon; otherwise the image
	 * loads from userId/name. A photo state of 1 shows the review tag.
	 */
	private void setBaseInfo(){
		User user = getUser();
		
		photoImg = user.getVipImg();
		if(StringUtil.isEmptyString(photoImg)){ //设置照片信息
			cameraIcon.setVisibility(View.VISIBLE);
			modifyPhoto.setVisibility(View.GONE);
			photoIv.setVisibility(View.GONE);
		}else{
			cameraIcon.setVisibility(View.GONE);
			modifyPhoto.setVisibility(View.VISIBLE);
			photoIv.setVisibility(View.VISIBLE);
			loadPhoto(photoImg, photoIv, user.getUserID());
		}
		
		/*设置审核标签*/
		if(user.getVipImgState() == 1){
			checkingTag.setVisibility(View.VISIBLE);	
		}else{
			checkingTag.setVisibility(View.GONE);	
		}

		
		titleView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(), user.getUname()));
		
		
		// Any VIP type other than 2, including 0, gets the type1 label.
		if(user.getVipType() == 2){	//VIP2标签
			vipTypeTv.setText(getString(R.string.vip_type2));
		}else{
			vipTypeTv.setText(getString(R.string.vip_type1));
		}
		
	
		if(user!=null && user.getUserInfo()!=null && user.getUserInfo().getPurpose()!=null && user.getUserInfo().getPurpose().length()>0)
			purposeTv.setText(user.getUserInfo().getPurpose()); //目的
		
		// For sex 2 the transport row (the parent of transportTitle) and its divider are hidden,
		// and the purpose row is restyled as a standalone card with 10dp side margins; everyone
		// else sees the transport row with its logo.
		if(user!=null && user.getSex()==2){
			View layout = (View)transportTitle.getParent();
			line1.setVisibility(View.GONE);
			RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams)purposeLayout.getLayoutParams();
			plp.leftMargin = Utils.dip2px(10);
			plp.rightMargin = Utils.dip2px(10);
			if(layout!=null){
				layout.setVisibility(View.GONE);
				purposeLayout.setLayoutParams(plp);
				purposeLayout.setBackgroundResource(R.drawable.account_list_top_selector);
				purposeLayout.setPadding(Utils.dip2px(10), Utils.dip2px(15), Utils.dip2px(10), Utils.dip2px(15));
			}
		}else{
			transportTitle.setText(getString(R.string.bus_desc));
			if(getUser().getUserInfo() != null){
				String logName = getUser().getUserInfo().getCar();
				// A literal "null" string leaves the default icon, and selectName keeps its previous
				// value. A name missing from logoIconMap leaves the default icon only.
				if(!StringUtil.isEmptyString(logName) && !"null".equals(logName)){
					if(ImageMappingTable.logoIconMap.get(logName)!=null)
						transportIv.setImageResource(ImageMappingTable.logoIconMap.get(logName)[0]);
					selectName = logName;
				}
			}
		}
		// A null or empty value leaves the row's layout text in place.
		if(user!=null && user.getUserInfo()!=null && user.getUserInfo().getEdu()!=null && user.getUserInfo().getEdu().length()>0)
			eduTv.setText(user.getUserInfo().getEdu()); //学历
		if(user!=null && user.getUserInfo()!=null && user.getUserInfo().getSports()!=null && user.getUserInfo().getSports().length()>0)
			sportsTv.setText(user.getUserInfo().getSports()); //运动
		
		
	}
	
	/**
	 * Rebuilds the photo area from the cached user after a failed upload, replacing the cropped
	 * preview shown in onActivityResult. Unlike setBaseInfo, it only touches the review tag when a
	 * photo exists.
	 */
	private void resetPhotoView(){
		User user = getUser();
		if(user.getVipImg()!=null && !user.getVipImg().equals("")){
			cameraIcon.setVisibility(View.GONE);
			modifyPhoto.setVisibility(View.VISIBLE);
			photoIv.setVisibility(View.VISIBLE);
			loadPhoto(user.getVipImg(), photoIv, user.getUserID());
			if(user.getVipImgState() == 1){
				checkingTag.setVisibility(View.VISIBLE);	
			}else{
				checkingTag.setVisibility(View.GONE);	
			}
		}else{
			cameraIcon.setVisibility(View.VISIBLE);
			modifyPhoto.setVisibility(View.GONE);
			photoIv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Name returned by the upload callback; it is saved to the user only when the flag 0 reply
	 * succeeds.
	 */
	private String uploadFileName;
	
	private void getVipInfo(){
		String url = Url.getUri("/mbm/config/vipcfg");
		addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
	}
	
	private void getUserInfo(int userID) {
		// %d becomes the user id after Url.getUri, so id 42 gives a path ending in /mbm/user/42.
		String url = Url.getUri("/mbm/user/%d");
		url = String.format(url, userID);
		addAsyncTack(3, url, RestfulHelper.RequestMethod.GET);
	}
	
	private void loadPhoto(String photoImg, ImageView photoIv, int userId){
		// The image key is userId + separator + name; on Android 42 and "a.jpg" give "42/a.jpg",
		// the same form the photo viewer receives in onClick.
		loadImage(userId + File.separator + photoImg, photoIv);
	}
	
	/**
	 * Uploads the local file under userId/bucketName_hash.jpg. The callback closes the progress
	 * dialog, then either registers the image with flag 0 or restores the photo area and reports
	 * the failure.
	 */
	private void uploadPhoto(String imgFilePath){
		new FileUploadTask(new FileUploadTask.FileUploadCb() {
			
			@Override
			public void execFileUploadCb(boolean isSucc, String resultInfo, String fileNameNoPix) {
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog.cancel();
					progressDialog = null;
				}
				
				if(isSucc){
					// The registered name is the part after the first slash, so "42/abc" gives
					// "abc" for the addvipimg path. A name with no slash counts as a failure.
					int index = fileNameNoPix.indexOf("/");
					if(-1!=index){
						String imgFileName = fileNameNoPix.substring(index+1);
						uploadFileName = imgFileName;
						LogUtil.log(LogUtil.LOG_ENUM.INFO, "头像上传到S3成功");
						String urlString = Url.getUri("/mbm/user/addvipimg/%s");
						urlString = String.format(urlString, imgFileName);
						addAsyncTack(0, urlString, RestfulHelper.RequestMethod.GET);
					}else{
						LogUtil.log(LogUtil.LOG_ENUM.ERROR, "头像上传到S3失败");
						resetPhotoView();
						showInfoDialog("照片上传失败");
					}
					
				}else{
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "头像上传到S3失败");
					resetPhotoView();
					showInfoDialog(R.string.apply_desc5);
					
				}
			}
		}).runTask(imgFilePath, getUser().getUserID() + "/" + MbmApplication.getInstance().getS3BucketName() + "_" + Math.abs(UUID.randomUUID().hashCode()) + ".jpg");
	}
	
	@Override
	public void onLeftButtonClick() {
		// RESULT_OK is returned whether or not anything was edited.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Opens the viewer on a one-item list with request code 10, which matches the branch in
		// onActivityResult that clears the stored photo.
		case R.id.photoIv:
			User user = getUser();
			Intent photoIntent = new Intent(getActivity(), ShowImgUi.class);
			ArrayList<String> filenameList = new ArrayList<String>();
			ArrayList<String> titleList = new ArrayList<String>();
			filenameList.add(user.getUserID()+"/"+user.getVipImg());
			photoIntent.putExtra("fileNameList", filenameList);
			photoIntent.putExtra("isShare", user.getIsShare());
			photoIntent.putExtra("loginUser", 0);
			photoIntent.putExtra("isVipImg", true);
			getActivity().startActivityForResult(photoIntent, 10);
			break;
		case R.id.cameraIcon:
		case R.id.modifyPhoto:
			ImgUploadUtil.showImgSourceMemberDialog(this);
			break;
			
		case R.id.transportLayout:
			Intent intent2 = new Intent(getActivity(), AddTransportationUi.class);
			startActivityForResult(intent2, 4);
        	break;
			
		case R.id.purposeLayout:
			// Purpose and sports options come from the server config, so taps before flag 1
			// succeeds are ignored.
			if (vipInfo != null)
				showTextClickDialog(vipInfo.getPurpose(), purposeTv);
			break;

		case R.id.eduLayout:
			showTextClickDialog(eduStr, eduTv);
			break;

		case R.id.sportsLayout:
			if (vipInfo != null)
				showTextClickDialog(vipInfo.getSports(), sportsTv);
			break;
			
		case R.id.vip2BtnDetail:
			Intent intent3 = new Intent(getActivity(), BuyServiceIntroduceUi.class);
			startActivity(intent3);
			break;
		case R.id.vip2Btn:
			Intent intent = new Intent(getActivity(), BuyServiceUi.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}
	}
	
	private boolean isChanged = false;
	/**
	 * Choosing an item writes it into the row and at once posts all fields through updateUserInfo,
	 * with no separate save. Closing the dialog by touching outside it changes nothing.
	 */
	private void showTextClickDialog(final String[] items, final TextView view){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogs, int which) {
						view.setText(items[which]);
						isChanged = true;
						updateUserInfo();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Values are read from what the rows show, so a row never set sends whatever text the layout
	 * gave it.
	 */
	private void updateUserInfo(){
		try {
			userInfo = new UserInfo();
			userInfo.setCar(selectName);
			userInfo.setPurpose(purposeTv.getText().toString());
			userInfo.setEdu(eduTv.getText().toString());
			userInfo.setSports(sportsTv.getText().toString());
			// The fields travel in the query string of a POST whose reply is handled under flag 2.
			String url = Url.getUri("/mbm/user/upbase/vip") + updateStr();
			addAsyncTack(2, url, RestfulHelper.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private String updateStr(){
		StringBuffer buffer = new StringBuffer();
		// Uri.encode percent-encodes each value, so spaces become %20 and non-ASCII text becomes
		// UTF-8 escapes; an empty selectName gives "?car=&edu=...".
		buffer.append("?car=" + Uri.encode(selectName));
		buffer.append("&edu="+Uri.encode(eduTv.getText().toString()));
		buffer.append("&purpose="+Uri.encode(purposeTv.getText().toString()));
		buffer.append("&sports="+Uri.encode(sportsTv.getText().toString()));
		return buffer.toString();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result of any request code stops here; a non-empty "error" extra is shown
		// first.
		if(resultCode == Activity.RESULT_CANCELED){
			if(data!=null){
				String errorString = data.getStringExtra("error");
				if(!StringUtil.isEmptyString(errorString))
					showInfoDialog(errorString);
			}
			return ;
		}
		switch (requestCode) {
		// Request 1 stores the returned data URI, if any, through setCamaraUri; requests 1 and 2
		// then both start cropping.
		case 1:
			if(data!=null && data.getData()!=null)
				ImgUploadUtil.setCamaraUri(data.getData());
			ImgUploadUtil.showCropImage(this);
			break;
		case 2:
			ImgUploadUtil.showCropImage(this);
			break;
		case 3:
			try {
				Uri imgUri = ImgUploadUtil.getLastCamaraUri();
				// The crop is read from the last camera URI and decoded only for the preview; the
				// upload uses the file path from getLastCamaraFilePath.
				InputStream cropStream = getActivity().getContentResolver().openInputStream(imgUri);
				Bitmap cropBitmap;
				try {
					cropBitmap = BitmapFactory.decodeStream(cropStream);
				} finally {
					if(cropStream != null)
						cropStream.close();
				}
				// The cropped image is previewed before the upload finishes. The review tag stays
				// hidden until the server accepts the photo. Any exception in this case restores
				// the photo area and shows a message.
				if(cropBitmap != null){
					cameraIcon.setVisibility(View.GONE);
					modifyPhoto.setVisibility(View.VISIBLE);
					photoIv.setVisibility(View.VISIBLE);
					checkingTag.setVisibility(View.GONE);
					photoIv.setImageBitmap(cropBitmap);
				}
				// The dialog can be cancelled; otherwise the upload callback or the next network
				// reply closes it.
				progressDialog = ProgressDialog.show(getActivity(), "", "上传中，请稍候...");
				progressDialog.setCancelable(true);
				uploadPhoto(ImgUploadUtil.getLastCamaraFilePath());
			} catch (Exception e) {
				e.printStackTrace();
				resetPhotoView();
				showInfoDialog(R.string.apply_desc5);
			}
			break;
		case 4:
			try {
				// A missing intent, an empty id or an id not in logoIconMap leaves the transport
				// row unchanged; a known id is saved at once.
				String car_id = data.getStringExtra("car_id");
				if (!StringUtil.isEmptyString(car_id) && ImageMappingTable.logoIconMap.get(car_id) != null) {
					selectName = car_id;
					transportIv.setImageResource(ImageMappingTable.logoIconMap.get(car_id)[0]);
					isChanged = true;
					updateUserInfo();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 10:
			// Clears the photo and its state locally, redraws the view, then reloads the user
			// (flag 3) so the server's data replaces the local edit.
			User user = getUser();
			user.setVipImg("");
			user.setVipImgState(0);
			MbmApplication.getInstance().setUser(user);
			setBaseInfo();
			getUserInfo(getUser().getUserID());
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resets the shared static state so a later instance does not reuse the old config,
		// snapshot or transport id.
		vipInfo = null;
		userInfo = null;
		selectName = "";
	}
	
	

	private ProgressDialog progressDialog;
	
	@Override
	public void handleNetWorkData(String result, int clickFlag) {
		super.handleNetWorkData(result, clickFlag);
		// Replies that are empty or that arrive after the fragment has left its activity are
		// dropped.
		if(StringUtil.isEmptyString(result) || getActivity()==null) {return ;}
		
		// Any reply closes the upload dialog, whatever its flag.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
		
		// Code 0 means success in every branch; among failures, only flag 0 is acted on.
		int code = JsonUtil.getCode(result);
		User user = getUser();
		if(code == 0){
			if(clickFlag == 0){
				// State 1 means the photo is under review, the same meaning setBaseInfo uses for
				// the tag.
				user.setVipImg(uploadFileName);
				user.setVipImgState(1);
				checkingTag.setVisibility(View.VISIBLE);
				MbmApplication.getInstance().setUser(user);
			}else if(clickFlag == 1){
				String vipcfgJson = JsonUtil.getString(result, "vipcfg");
				Object obj = JsonUtil.json2bean(vipcfgJson, VipInfo.class);
				if(obj != null){
					vipInfo = (VipInfo)obj;
					// If the config fails or cannot be parsed, the loading layout stays up.
					loadingLayout.setVisibility(View.GONE);
					membersScrollView.setVisibility(View.VISIBLE);
				}
			}else if(clickFlag == 2){
				// userInfo is null again after onDestroyView, and in that case the reply changes
				// nothing.
				if (userInfo!=null) {
					user.setUserInfo(userInfo);
					MbmApplication.getInstance().setUser(user);
				}
			}else if(clickFlag == 3){
				String userJson = JsonUtil.getString(result, "user");
				Object obj = JsonUtil.json2bean(userJson, User.class);
				// The parsed user replaces the cached one entirely, and setBaseInfo then redraws
				// every row.
				user = (User)obj;
				MbmApplication.getInstance().setUser(user);
				setBaseInfo();
			}else if(clickFlag == 5) {
				String vip = JsonUtil.getString(result, "vip");
				Object obj = JsonUtil.json2bean(vip, Account.class);
				if (obj != null) {
					Account account = (Account) obj;
					vip1 = account.getVip_1();
					vip_1BuyTime = account.getVip_1BuyTime();
					vip_1EndDays = account.getVip_1EndDays();
					vip2 = account.getVip_2();
					vip_2StartTime = account.getVip_2StartTime();
					vip_2EndTime = account.getVip_2EndTime();
					showMemberDetailView();
				}
					
			}
			
		}else{
			if(clickFlag == 0){
				resetPhotoView();
				showInfoDialog(R.string.apply_desc5);
			}
			
		}
	
		
	}
	
}

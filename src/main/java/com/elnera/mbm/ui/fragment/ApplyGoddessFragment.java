/*
 * Runs the screen where a user applies to become user type 2 by giving an email and a photo. If
 * the activity intent carries an "imagePath", that photo is shown straight away. Otherwise the
 * user record is fetched as request type 1 and setViewData fills the form according to the user
 * type (0, 1 or 2). Submitting checks the email, uploads the last camera photo with
 * FileUploadTask, then sends the file name and email as request type 0. handleNetWorkData routes
 * both replies by that type number, and the commit button is flipped around each submission by
 * toggleCommitButton.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.widget.Util;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class ApplyGoddessFragment extends BaseFragment implements View.OnClickListener{
	
	private EditText emailEdt;
	private ImageView photoIv;
	private ImageView selfInfoView;
	private ImageView checkingTag;
	private ImageView bigImg;
	/**
	 * Server-side photo name taken from user.getGodImg; together with the user ID it forms the
	 * remote image path.
	 */
	private String imgName;
	private ImageView progressIv;
	private TextView tipsTv;
	private View retryBtn;
	private View loadErrorLayout;
	private LinearLayout loadingLayout;
	private LinearLayout bigImgLayout;  
	private Animation bigImgBackAnimation;
	private Animation alphaAnimation;
	
	/**
	 * Part of the uploaded key after its first "/", kept so that a successful type-0 reply can
	 * store it on the user as the photo name.
	 */
	private String uploadFileName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.apply_goddess_fragment_ui, container,false);
		initView(view);
		return view;
	}
	
	/**
	 * Flips the button rather than setting it, so calls must pair up: a valid submit hides the
	 * visible button, and each failure path flips it back once. If something else changes the
	 * visibility in between, for example afterTextChanged, the next toggle goes the other way.
	 */
	private void toggleCommitButton(){
		if(baseBtn.getVisibility()!=View.VISIBLE){
			baseBtn.setVisibility(View.VISIBLE);
		}else{
			baseBtn.setVisibility(View.GONE);
		}
	}
	
	private void initView(final View view){
		initTitleBar(R.string.setting_apply_goddess_title,true,0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		// The commit button starts hidden. It appears when the email field gets text, when a
		// cropped photo is decoded, or when setViewData finds an empty email for a user who is
		// neither type 1 nor type 2.
		baseBtn.setVisibility(View.GONE);
		baseBtn.setText(getString(R.string.commit));
		
		selfInfoView = (ImageView)view.findViewById(R.id.selfInfo);
		photoIv = (ImageView)view.findViewById(R.id.photoIv);
		photoIv.setOnClickListener(this);
		checkingTag = (ImageView)view.findViewById(R.id.checkingTag);
		progressIv = (ImageView)view.findViewById(R.id.progress);
		tipsTv = (TextView)view.findViewById(R.id.uploadPhotoTips);
		loadErrorLayout = view.findViewById(R.id.loadErrorLayout);
		retryBtn = view.findViewById(R.id.retryBtn);
		selfInfoView.setOnClickListener(this);
		retryBtn.setOnClickListener(this);
		
		loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);
		loadingLayout.setOnClickListener(this);
		
		//监听软键盘的显示状态, 当键盘显示时将底部view 移到可见的位置
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Treats any gap between the root view's height and the visible window frame as an
			// open soft keyboard. For example, a 1800 px view with a 1100 px visible frame gives a
			// gap of 700, so the view scrolls until the email field sits just below the title bar.
			// emailEdt is assigned further down in initView, but this callback only runs after
			// layout, by which time it is set.
			public void onGlobalLayout() {
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);
				int screenHeight = view.getHeight();
				int heightDiffer = screenHeight - (r.bottom - r.top);
				if (heightDiffer > 0) {
					view.scrollTo(0,emailEdt.getTop()-titleBar.getHeight());
				} else {
					view.scrollTo(0, 0);
				}
			}
		});
		
		emailEdt = (EditText)view.findViewById(R.id.email);
		emailEdt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
		
			// The commit button is shown while the field has text and hidden when it becomes
			// empty. The right-hand drawable (index 2), which holds the error icon, is cleared
			// only when one is present.
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					//清除error 图标
					if(emailEdt.getCompoundDrawables()[2] != null){
						emailEdt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						emailEdt.setTextColor(-11184811);
						emailEdt.setHintTextColor(-11184811);
					}
					if(baseBtn.getVisibility()!=View.VISIBLE){
						baseBtn.setVisibility(View.VISIBLE);
					}
				}else{
					if(baseBtn.getVisibility()==View.VISIBLE){
						baseBtn.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// bigImg inside bigImgLayout forms a full-screen overlay, and tapping either of them
		// shrinks it away in onClick.
		bigImg = (ImageView)view.findViewById(R.id.bigImg);
		bigImg.setOnClickListener(this);
		bigImgLayout = (LinearLayout)view.findViewById(R.id.bigImgLayout);
		bigImgLayout.setOnClickListener(this);
		
		//判断是否有先拍摄的照片显示在界面上
		String imageFilePath = getActivity().getIntent().getStringExtra("imagePath");
		// With a photo path in the intent, the user fetch is skipped and the tips reflect the user
		// already cached in the application.
		if(!StringUtil.isEmptyString(imageFilePath)){
			loadingLayout.setVisibility(View.GONE);
			//加载拍摄的照片显示在界面上
			if(!StringUtil.isEmptyString(imageFilePath)){
				// decodeFile returns null when the file cannot be decoded, and in that case both
				// image views keep their current content.
				Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
				if(bitmap!=null){
					photoIv.setImageBitmap(bitmap);
					bigImg.setImageBitmap(bitmap);
				}
			}
			resetTips();
		}else{
			// The spinner stays up until handleNetWorkData, type 1, hides it or replaces it with
			// the error layout.
			loadingLayout.setVisibility(View.VISIBLE);
			initData();
		}
	}
	
	/**
	 * 初始化动画
	 */
	private void initAnimation(){
		// Called again before each animation, so every run gets new instances; toBigAnimation
		// depends on this call to set alphaAnimation before it adds it to the set.
		bigImgBackAnimation = (Animation)AnimationUtils.loadAnimation(getActivity(), R.anim.top_left_back);
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
	}
	
	/**
	 * 获取该用户ID的详细信息
	 */
	private void initData(){
		// Fetches the current user's record as request type 1; the reply is handled in
		// handleNetWorkData.
		getUser(getUser().getUserID()+"");
	}
	
	/**
	 * 绑定数据
	 */
	private void setViewData(){
		// Reads the user that handleNetWorkData just stored. getCheckEmail must be non-null,
		// because its length is used for the cursor position.
		User user = getUser();
		emailEdt.setText(user.getCheckEmail());
		emailEdt.setSelection(user.getCheckEmail().length());
		imgName = user.getGodImg();
		//成为女神
		if(user.getUserType() == 2){
			// Type 2: the email is locked and marked with the pass icon, and the stored photo is
			// loaded into both the thumbnail and the overlay.
			emailEdt.setTextColor(Color.BLUE);
			emailEdt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mbm_apply_pass, 0);
			emailEdt.setEnabled(false);
			baseBtn.setVisibility(View.GONE);
			loadPhotoImg(user.getUserID(), imgName,photoIv);
			loadPhotoImg(user.getUserID(), imgName,bigImg);
		}else if(user.getUserType() == 1){
			baseBtn.setVisibility(View.GONE);
			emailEdt.setEnabled(false);
			checkingTag.setVisibility(user.getGodImgState() == 1 ? View.VISIBLE : View.GONE);
			loadPhotoImg(user.getUserID(), imgName,photoIv);
			loadPhotoImg(user.getUserID(), imgName,bigImg);
			selfInfoView.setVisibility(View.GONE);
		}else if(StringUtil.isEmptyString(emailEdt.getText().toString())){
			baseBtn.setVisibility(View.VISIBLE);
		}
		resetTips();
	}
	
	/**
	 * 根据不用状态重置Tips
	 */
	private void resetTips(){
		// Maps user type 0 to step 2, type 1 to step 3 (also hiding commit) and type 2 to step 4
		// in blue. Any other type leaves the progress image and tips unchanged.
		User user  = getUser();
		if(user.getUserType() == 0){
			progressIv.setImageResource(R.drawable.mbm_apply_goddness_step2);
			tipsTv.setText(getString(R.string.apply_desc2));
		}else if(user.getUserType() == 1){
			progressIv.setImageResource(R.drawable.mbm_apply_goddness_step3);
			tipsTv.setText(getString(R.string.apply_desc3));
			baseBtn.setVisibility(View.GONE);
		}else if(user.getUserType() == 2){
			progressIv.setImageResource(R.drawable.mbm_apply_goddness_step4);
			tipsTv.setText(getString(R.string.apply_desc4));
			tipsTv.setTextColor(Color.BLUE);
		}
	}

	/**
	 * 加载用户头像图片
	 * 加载照片图片.
	 */
	private void loadPhotoImg(int userId, String imgName,ImageView view) {
		// For example, user 42 with photo "a.jpg" gives "42/a.jpg", since File.separator is "/" on
		// Android.
		String remoteImgPath = userId + File.separator + imgName;
		loadImage(remoteImgPath,view);
	}
	
	private void getUser(String userId){
		String uri = Url.getUri("/mbm/user/%s");
		// String.format puts the user ID into the %s of the path pattern.
		String url = String.format(uri, userId);
		addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 上传照片至S3
	 * @param path
	 */
	private void uploadPhoto(String path){
		FileUploadTask fileUploadTask = new FileUploadTask(new FileUploadTask.FileUploadCb() {
			@Override
			public void execFileUploadCb(boolean success, String errMsg,String folderName) {
				// A successful upload continues only if the returned key contains "/". For
				// example, "42/x_123.jpg" yields "x_123.jpg", which is then sent together with the
				// email as request type 0.
				if(success){
					int index = folderName.indexOf("/");
					 if(-1!=index){
						 String fileName = folderName.substring(index+1);
						 uploadFileName = fileName;
						 //s3上传成功便把图片名称通过addAsync的方式传到服务器
						 LogUtil.log(LogUtil.LOG_ENUM.INFO, "头像上传到S3成功");
						 String url = Url.getUri("/mbm/user/appgoddess/%s/%s");
						 // The email text is placed into the URL path exactly as typed.
						 url = String.format(url, fileName,emailEdt.getText().toString());
						 addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
					 }else{
						 // Without a "/" in the key, this is handled like a failed upload: the
						 // button is restored, the tips are reset and the error dialog is shown.
						 toggleCommitButton();
						 LogUtil.log(LogUtil.LOG_ENUM.ERROR, "头像上传到S3失败");
						 resetTips();
						 showInfoDialog(R.string.apply_desc5);
					 }
				}else{
					toggleCommitButton();
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "头像上传到S3失败");
                    resetTips();
                    showInfoDialog(R.string.apply_desc5);
				}
			}
		});
		// Key is userID/bucketName_N.jpg, where N is the absolute value of a random UUID's hash.
		// Math.abs of Integer.MIN_VALUE stays negative, so N can in rare cases carry a minus sign.
		String myImgName = getUser().getUserID()+"/"+MbmApplication.getInstance().getS3BucketName()+"_"+Math.abs(UUID.randomUUID().hashCode())+".jpg";
		fileUploadTask.runTask(path, myImgName);
	}
	
	public void onRightButtonClick() {
		super.onRightButtonClick();
		//首先判断输入的Email是否有效合法
		String errorMsg = StringUtil.isValidateEmail(emailEdt);
		// isValidateEmail returning null means the email is valid; for any other value this method
		// does nothing further.
		if(errorMsg==null){
			toggleCommitButton();
			//有效信息，提示审核中的相关信息
			checkingTag.setVisibility(View.GONE);
			progressIv.setImageResource(R.drawable.mbm_apply_goddness_step2);
			// Before the upload starts, the tips switch to step 2 with the submitting text.
			tipsTv.setText(getString(R.string.apply_desc6));
			//上传头像&&提交审核信息
			uploadPhoto(ImgUploadUtil.getLastCamaraFilePath());
		}
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.photoIv:
			toBigAnimation();
			break;
		case R.id.selfInfo:
			ImgUploadUtil.showImgSourceMemberDialog(ApplyGoddessFragment.this);
			break;
		case R.id.bigImgLayout:
		case R.id.bigImg: //当点击图片后进行 缩小的回显动画
			// Builds a new back animation and starts it on the overlay, then sets the overlay to
			// GONE right away.
			initAnimation();
			bigImgLayout.startAnimation(bigImgBackAnimation);
			bigImgLayout.setVisibility(View.GONE);
			break;
		case R.id.retryBtn:
			// Retry hides the error layout, shows the spinner again and repeats the user fetch.
			loadErrorLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			initData();
			break;
		case R.id.cameraIcon:
			ImgUploadUtil.showImgSourceMemberDialog(ApplyGoddessFragment.this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击图片后， 开启 放大到  屏幕大小的 动画.
	 */
	private void toBigAnimation(){
		initAnimation();
		// Sizes the overlay image as a square with the display width as its side.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.getDisplayWidth(getActivity()), Utils.getDisplayWidth(getActivity()));
		bigImg.setLayoutParams(layoutParams);
		int[] location = new int[]{-1,-1};
		photoIv.getLocationOnScreen(location); //返回view 在屏幕 x = ? y=
		bigImgLayout.setVisibility(View.VISIBLE);
		// Scales from 0 to full size, anchored at the view's top-left corner, and fades in from
		// 0.1 to 1.0 at the same time. Both run over 200 ms with the set's shared interpolator.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(200);
		bigImgLayout.startAnimation(animationSet);
	}
	
	@Override
	public void handleNetWorkData(String result, int type) {
		super.handleNetWorkData(result, type);
		// For a submission (type 0), an empty result or a detached fragment restores the button,
		// and the tips too if still attached, then returns. A type-1 reply with an empty result
		// still goes on to getCode.
		if((StringUtil.isEmptyString(result) || getActivity() == null) && type == 0){
			//提交审核失败
			if(getActivity() != null){
				resetTips();
			}
			toggleCommitButton();
			return;
		}
		int code = JsonUtil.getCode(result);
		// Code 0 marks a successful reply.
		if(code == 0){
			//提交审核成功时
			if(type == 0){
				// After a successful submission the cached user is marked under review (type 1,
				// photo state 1) with the new photo name and email, then saved back to the
				// application. resetTips then hides the commit button again.
				toggleCommitButton();
				User user = getUser();
				user.setGodImg(uploadFileName);
				user.setGodImgState(1);
				user.setUserType(1);
				user.setCheckEmail(emailEdt.getText().toString());
				MbmApplication.getInstance().setUser(user);
				checkingTag.setVisibility(View.VISIBLE);
				resetTips();
				//隐藏键盘
				Util.hideIM(emailEdt);
			}else if(type == 1){ //请求获取用户详情成功的时候
				// The "user" field of the reply replaces the application's user before setViewData
				// reads it.
				User thisUser = (User) JsonUtil.json2bean(JsonUtil.getString(result, "user"), User.class);
				MbmApplication.getInstance().setUser(thisUser);
				setViewData();
				loadingLayout.setVisibility(View.GONE);
			}
		}else{//如果提交审核的时候失败的话，返回的一方面是按钮状态的改变和Tips的改变。另一方面就是弹出对话框告知错误信息
			// A failed submission restores the tips and button and shows an error dialog; a failed
			// user fetch shows the retry layout.
			if(type == 0){
				resetTips();
				showInfoDialog(R.string.apply_desc5);
				toggleCommitButton();
			}else if(type == 1){
				loadErrorLayout.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onLeftButtonClick() {
		// Returns the last camera file path as "imagePath" with RESULT_OK, and the super method is
		// not called.
		Intent intent = new Intent();
		intent.putExtra("imagePath", ImgUploadUtil.getLastCamaraFilePath());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel, any "error" extra is shown in a dialog, and the method returns without
		// cropping.
		if(resultCode==Activity.RESULT_CANCELED){
			if(data !=null){
				String errorMsg = data.getStringExtra("error");
				if(!StringUtil.isEmptyString(errorMsg)){
					showInfoDialog(errorMsg);
				}
			}
			return;
		}
		// Request codes 1 and 2 break out of the switch and reach showCropImage; code 1 first
		// records the returned content URI. Code 3 is the crop result and returns without cropping
		// again.
		switch (requestCode) {
		case 1:
			if(data != null && data.getData() != null){
				ImgUploadUtil.setCamaraUri(data.getData());
			}
			break;
		case 2:
			break;
		case 3:
			try {
				// Any exception while opening or decoding the cropped image is caught and ignored,
				// leaving the image views as they were.
				InputStream in = getActivity().getContentResolver().openInputStream(ImgUploadUtil.getLastCamaraUri());
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					// Closing in finally releases the stream even when decoding throws.
					in.close();
				}
				if(bitmap!=null){
					photoIv.setImageBitmap(bitmap);
					bigImg.setImageBitmap(bitmap);
					baseBtn.setVisibility(View.VISIBLE);
					baseBtn.setClickable(true);
				}
			} catch (Exception e) {
			}
			return;
		default:
			return;
		}
		ImgUploadUtil.showCropImage(ApplyGoddessFragment.this);
	}
}

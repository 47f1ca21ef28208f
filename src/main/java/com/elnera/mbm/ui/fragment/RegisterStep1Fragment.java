/*
 * Registration step 1, where the user picks a gender and a profile photo. The choices are kept on
 * the hosting RegisterUi in registerGender and registerPhotoPath, so the activity must be a
 * RegisterUi. Every change writes those fields and then calls initViews, which redraws the screen
 * from them. Photo picking goes through ImgUploadUtil: its dialog starts a request, results 1 and
 * 2 lead to the crop screen, and result 3 stores the cropped file. The next button leads to step 2
 * and the startApp text to step 3.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.RegisterUi;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.StringUtil;

public class RegisterStep1Fragment extends BaseFragment {
	/**
	 * The cropped photo path kept for each gender, so switching gender restores that gender's
	 * photo; null until a photo is cropped while that gender is selected.
	 */
	private String womanImgPath;
	private String manImgPath;
	private TextView startAppView;
	private ImageView manDesc;
	private ImageView womanDesc;
	private RelativeLayout photoLayout;
	private ImageView photoImageView;
	private ImageView selectPhotoButton;
	private Button genderManButton;
	private Button genderWomanButton;
	private ImageView photoImageIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.register_step1_ui, container,
				false);
		initTitleBar(R.string.register_step1, true, 0);
		baseBtn.setText(R.string.register_next);
		// The next button stays hidden until initViews finds a photo it can decode.
		baseBtn.setVisibility(View.INVISIBLE);

		photoImageIcon = (ImageView) view.findViewById(R.id.photoImageIcon);
		startAppView = (TextView) view.findViewById(R.id.startApp);
		photoLayout = (RelativeLayout) view.findViewById(R.id.photoLayout);
		photoImageView = (ImageView) view.findViewById(R.id.photoImage);
		selectPhotoButton = (ImageView) view.findViewById(R.id.register1_photo);
		genderManButton = (Button) view.findViewById(R.id.gender_man);
		genderWomanButton = (Button) view.findViewById(R.id.gender_woman);
		manDesc = (ImageView) view.findViewById(R.id.man_desc);
		womanDesc = (ImageView) view.findViewById(R.id.woman_desc);

		selectPhotoButton.setOnClickListener(this);
		genderManButton.setOnClickListener(this);
		genderWomanButton.setOnClickListener(this);
		startAppView.setOnClickListener(this);
		photoImageIcon.setOnClickListener(this);

		initViews();
		return view;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.photoImageIcon:
		case R.id.register1_photo:
			// The photo icon and the select-photo button open the same image-source dialog.
			ImgUploadUtil.showImgSourceDialog(RegisterStep1Fragment.this,
					Constant.isnotTimeMachine);
			break;
		case R.id.startApp:
			((BaseActivity) getActivity()).replaceFragment(
					new RegisterStep3Fragment(), true);
			break;
		case R.id.gender_man:
			// Acts only when the gender actually changes. The path for that gender may be null.
			// For example, with a man photo taken, tapping woman with no woman photo clears the
			// path, and initViews goes back to the select-photo state.
			if (1 != ((RegisterUi) getActivity()).registerGender) {
				((RegisterUi) getActivity()).registerGender = 1;
				((RegisterUi) getActivity()).registerPhotoPath = manImgPath;
				initViews();
			}
			break;
		case R.id.gender_woman:
			if (2 != ((RegisterUi) getActivity()).registerGender) {
				((RegisterUi) getActivity()).registerGender = 2;
				((RegisterUi) getActivity()).registerPhotoPath = womanImgPath;
				initViews();
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 0 is RESULT_CANCELED; any other result code counts as success.
		if (resultCode != 0) {
			switch (requestCode) {
			case 1:
				// For request 1 the returned Uri is handed to ImgUploadUtil before it falls
				// through to cropping.
				if (data != null && data.getData() != null) {
					ImgUploadUtil.setCamaraUri(data.getData());// 照片选中后，必须获取图片路径
				}
				// falls through to cropping
			case 2:
				ImgUploadUtil.showCropImage(this);
				break;
			// Request 3 returns the cropped image, whose path goes to RegisterUi and to the field
			// of the current gender; any gender other than 1 writes womanImgPath.
			case 3:
				((RegisterUi) getActivity()).registerPhotoPath = ImgUploadUtil
						.getLastCamaraFilePath();
				if (((RegisterUi) getActivity()).registerGender == 1) {
					manImgPath = ImgUploadUtil.getLastCamaraFilePath();
				} else
					womanImgPath = ImgUploadUtil.getLastCamaraFilePath();
				
				initViews();
				break;
			}
		}  else if(data!=null){
			try {
				String errStr=data.getStringExtra("error");
				if(!StringUtil.isEmptyString(errStr)){
					showInfoDialog(errStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		((BaseActivity) getActivity()).replaceFragment(
				new RegisterStep2Fragment(), true);
	}

	/**
	 * Redraws from RegisterUi state. flatGone stays true unless the stored path decodes to a
	 * bitmap, and only then are the photo, startApp and next button shown.
	 */
	private void initViews() {
		Bitmap bitmap = null;
		boolean flatGone = true;
		// A path that fails to decode, such as a deleted file, gives the same layout as no path,
		// except that the next button's text colour is not reset.
		if (!StringUtil.isEmptyString(((RegisterUi) getActivity()).registerPhotoPath)) {
			bitmap = BitmapFactory
					.decodeFile(((RegisterUi) getActivity()).registerPhotoPath);
			if (bitmap != null) {
				flatGone = false;
				photoImageView.setImageBitmap(bitmap);
				photoLayout.setVisibility(View.VISIBLE);
				startAppView.setVisibility(View.VISIBLE);
				selectPhotoButton.setVisibility(View.GONE);
				baseBtn.setVisibility(View.VISIBLE);
				baseBtn.setClickable(true);
			} else {
				photoLayout.setVisibility(View.GONE);
				startAppView.setVisibility(View.GONE);
				selectPhotoButton.setVisibility(View.VISIBLE);
				baseBtn.setClickable(false);
			}
		} else {
			photoLayout.setVisibility(View.GONE);
			startAppView.setVisibility(View.GONE);
			selectPhotoButton.setVisibility(View.VISIBLE);
			baseBtn.setClickable(false);
			baseBtn.setTextColor(getResources().getColor(R.color.white));
		}
		// The camera icon and the two gender buttons follow registerGender. With gender 0, neither
		// button is highlighted and the default camera icon shows.
		selectPhotoButton
				.setImageResource(((RegisterUi) getActivity()).registerGender == 2 ? R.drawable.camera_woman
						: R.drawable.camera_icon);
		genderManButton
				.setBackgroundResource(((RegisterUi) getActivity()).registerGender == 1 ? R.drawable.man_focus
						: R.drawable.man_nomal);
		genderWomanButton
				.setBackgroundResource(((RegisterUi) getActivity()).registerGender == 2 ? R.drawable.woman_focus
						: R.drawable.woman_normal);

		// The gender descriptions show only while no photo is displayed, and only the one for the
		// selected gender.
		if (flatGone) {
			manDesc.setVisibility(((RegisterUi) getActivity()).registerGender == 1 ? View.VISIBLE
					: View.GONE);
			womanDesc
					.setVisibility(((RegisterUi) getActivity()).registerGender == 2 ? View.VISIBLE
							: View.GONE);
		} else {
			manDesc.setVisibility(View.GONE);
			womanDesc.setVisibility(View.GONE);
		}
	}

}

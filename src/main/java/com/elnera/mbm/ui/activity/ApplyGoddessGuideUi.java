/*
 * Guides the user to pick a photo before applying. The camera icon opens an image-source dialog.
 * The picked or taken image is cropped in CropImgUi under request 3, and a crop that decodes to a
 * bitmap opens ApplyGoddessUi under request 100. When that screen returns, this one passes the
 * result code and data on to its own caller and finishes. It sets its own layout after
 * BaseActivity's setup and binds the title views again from that layout.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.InputStream;

/**
 * 女神申请引导<br/>
 * 
 */
public class ApplyGoddessGuideUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the base_ui layout set by super.onCreate, so initView has to look the title
		// views up again in this layout.
		setContentView(R.layout.apply_goddess_guide_fragment_ui);
		initView();

	}

	private void initView() {

		baseback = (TextView) findViewById(R.id.baseback);
		titleView = (TextView) findViewById(R.id.showHead);
		baseBtn = (TextView) findViewById(R.id.baseEnter);
		baseBtn.setText(getString(R.string.apply_desc1));
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseback.setOnClickListener(this);

		// Hidden here; a successful crop later makes it clickable with white text but does not
		// make it visible again.
		baseBtn.setVisibility(View.INVISIBLE);

		findViewById(R.id.cameraIcon).setOnClickListener(this);
	}

	/**
	 * 跳转到女神申请界面
	 */
	private void handleJump() {
		Intent intent = new Intent(this, ApplyGoddessUi.class);
		// Passes the last camera file path that ImgUploadUtil recorded, under the extra
		// "imagePath".
		intent.putExtra("imagePath", ImgUploadUtil.getLastCamaraFilePath());
		startActivityForResult(intent, 100);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cameraIcon:
			ImgUploadUtil.showImgSourceDialog(this);
			break;
		case R.id.baseback:
			finish();
			break;
		case R.id.baseEnter:
			handleJump();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results 1 (gallery) and 2 (camera) break out of the switch and go on to cropping; 3, 100
		// and any other code return before that.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {// 0 取消
			case 1:// 从图库
				if (data != null && data.getData() != null) {
					// Stores the picked image's Uri in ImgUploadUtil; a result without data still
					// goes on to cropping.
					ImgUploadUtil.setCamaraUri(data.getData());
				}
				break;
			case 2:// 从照相机拍照
				break;
			case 3:// 剪切完成

				try {
					InputStream in = getContentResolver()
							.openInputStream(
									ImgUploadUtil
											.getLastCamaraUri());
					Bitmap bitmap;
					try {
						// A null bitmap leaves the button unchanged and stays on this screen; any
						// exception while opening or decoding is swallowed the same way.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (bitmap != null) {
						baseBtn.setClickable(true);
						baseBtn.setTextColor(0xffffffff);
						handleJump();
					}
				} catch (Exception e) {
				}
				return;
			// ApplyGoddessUi always answers RESULT_OK on back, so this guide closes together with
			// it and hands the result on to the account tab.
			case 100:
				setResult(resultCode, data);
				finish();
				return;
			default:
				return;
			}
			// 选图或拍照后进入剪切界面
			Intent intent = new Intent(this, CropImgUi.class);
			startActivityForResult(intent, 3);
		} else if (data != null) {
			try {
				String error = data.getStringExtra("error");
				if (!StringUtil.isEmptyString(error)) {
					showInfoDialog(error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

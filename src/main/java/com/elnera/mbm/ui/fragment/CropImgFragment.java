/*
 * Loads an image into a square preview from the launching intent's Uri, or from the last camera
 * Uri when the intent has none. The user can rotate it by 90 degrees per tap, discard it, or save
 * it. Saving crops the central square of the current bitmap, scales it to CROP_WIDTH by
 * CROP_HEIGHT, writes it to the last camera file path and points the camera Uri at that file. Read
 * or write failures end the activity through finishWithError.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnera.mbm.R;
import com.elnera.mbm.util.ImageUtil;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.io.InputStream;

/**
 * 剪切图片：取选中或拍摄的图片中间的正方形区域，缩放为320x320后保存到拍照路径<br/>
 * 成功返回RESULT_OK，并把拍照Uri指向剪切后的文件；失败返回RESULT_CANCELED并带"error"
 */
public class CropImgFragment extends BaseFragment {

	private ImageView imageView;
	/**
	 * Current decoded image; each rotation replaces it, so the saved crop keeps every turn
	 * applied.
	 */
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.cropimage_view, container, false);
		imageView = (ImageView) view.findViewById(R.id.image);
		// 正方形显示区域，centerCrop显示的正是将要保存的部分
		imageView.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
		view.findViewById(R.id.discard).setOnClickListener(this);
		view.findViewById(R.id.rotate).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);

		Uri uri = getActivity().getIntent().getData();
		if (uri == null) {
			uri = ImgUploadUtil.getLastCamaraUri();
		}
		bitmap = loadBitmap(uri);
		if (bitmap == null) {
			finishWithError("图片读取失败，请重新选择");
		} else {
			imageView.setImageBitmap(bitmap);
		}
		return view;
	}

	/**
	 * 按比例缩小读取，短边不小于剪切尺寸的两倍
	 */
	private Bitmap loadBitmap(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getActivity().getContentResolver().openInputStream(uri);
			// The first pass reads only the bounds to choose a sample size; the stream is then
			// opened again because the first decode consumed it.
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sampleSize = ImageUtil.calculateInSampleSize(options, ImgUploadUtil.CROP_WIDTH * 2, ImgUploadUtil.CROP_WIDTH * 2);
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = getActivity().getContentResolver().openInputStream(uri);
			Bitmap result = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return result;
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "读取剪切图片失败");
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.discard:
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
		case R.id.rotate:
			bitmap = ImageUtil.rotation(bitmap, 90);
			imageView.setImageBitmap(bitmap);
			break;
		case R.id.save:
			saveCropImage();
			break;
		}
	}

	private void saveCropImage() {
		String path = ImgUploadUtil.getLastCamaraFilePath();
		// Without a camera file path there is nowhere to write, so the crop is abandoned with an
		// error.
		if (StringUtil.isEmptyString(path)) {
			finishWithError("图片保存失败");
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// Takes the centred square, so a 640x480 bitmap gives size 480 at offset (80, 0).
		Bitmap square = Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2,
				size, size);
		Bitmap crop = Bitmap.createScaledBitmap(square, ImgUploadUtil.CROP_WIDTH,
				ImgUploadUtil.CROP_HEIGHT, true);
		if (ImageUtil.saveBitmapToCache(crop, path, 90, true)) {
			ImgUploadUtil.setCamaraUri(Uri.fromFile(new File(path)));
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else {
			finishWithError("图片保存失败");
		}
	}

	/**
	 * Sets the result before finishing so the caller receives the message; used for both read and
	 * save failures.
	 */
	private void finishWithError(String error) {
		Intent intent = new Intent();
		intent.putExtra("error", error);
		getActivity().setResult(Activity.RESULT_CANCELED, intent);
		getActivity().finish();
	}
}

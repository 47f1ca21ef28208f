/*
 * Starts the camera, the gallery picker and the crop screen, and shows dialogs for choosing where
 * an image comes from. Each camera or gallery launch first calls generateImgUri. That call creates
 * a fresh output path, keeps it in static fields and writes it to the "account" preferences under
 * "getImgPath". Results come back to the caller's onActivityResult with request code 1 (gallery),
 * 2 (camera), 3 (crop) or 10 (time machine screen). The caller can read the path back through
 * getLastCamaraFilePath or getLastCamaraUri. These reload it from preferences when the static
 * fields are null, as they are after the process is recreated.
 */
package com.elnera.mbm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.CropImgUi;
import com.elnera.mbm.ui.activity.TimeMachineUi;

import java.io.File;

public class ImgUploadUtil
{
	/**
	 * Path of the latest output file; null in a new process until it is set here or read back from
	 * preferences.
	 */
	private static String camarafilepath;
	/**
	 * Uri of the latest output file; setCamaraUri can replace it on its own, so it may then point
	 * elsewhere than camarafilepath.
	 */
	private static Uri imgUri;
	public static int CROP_WIDTH = 320;
	public static int CROP_HEIGHT = 320;
	public static int CROP_WIDTH_MAX = 0;
	public static int CROP_HEIGHT_MAX = 0;

	public static Uri generateImgUri()
	{
		camarafilepath = FileUtil.generateImgPath();
		imgUri = Uri.fromFile(new File(camarafilepath));
		// commit writes synchronously, so the path is stored before the other app takes over the
		// screen.
		SharedPreferences sharedPreferences = MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("getImgPath", camarafilepath);
		edit.commit();
		return imgUri;
	}

	public static String getLastCamaraFilePath()
	{
		// Lazy reload from preferences; the result is "" if no path was ever stored.
		if (camarafilepath == null)
		{
			SharedPreferences sharedPreferences = MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
			camarafilepath = sharedPreferences.getString("getImgPath", "");
		}

		return camarafilepath;
	}

	public static Uri getLastCamaraUri()
	{
		// Built from the stored path on first use and cached afterwards.
		if (imgUri == null)
		{
			imgUri = Uri.fromFile(new File(getLastCamaraFilePath()));
		}

		return imgUri;
	}

	public static void setCamaraUri(Uri uri)
	{
		// Updates only the in-memory Uri; nothing is persisted and camarafilepath is unchanged.
		imgUri = uri;
	}

	public static void setCamaraPath(String filePath)
	{
		// Persists the path like generateImgUri, but leaves imgUri as it was.
		camarafilepath = filePath;
		SharedPreferences sharedPreferences = MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("getImgPath", camarafilepath);
		edit.commit();
	}

	public static void takePhoto(final Fragment fragment)
	{
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		// With EXTRA_OUTPUT set, the camera app writes the full image to the generated file
		// instead of returning it in the result intent.
		getImageByCamera.putExtra("return-data", false);
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
		fragment.startActivityForResult(getImageByCamera, 2);
	}

	public static void takePhoto(final Activity activity)
	{
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra("return-data", false);
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
		activity.startActivityForResult(getImageByCamera, 2);
	}

	public static void getLocalPictures(Fragment fragment)
	{
		// generateImgUri runs here too, so picking from the gallery also replaces the stored path.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		fragment.startActivityForResult(Intent.createChooser(intent, "本地照片"), 1);
	}

	public static void getLocalPictures(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(Intent.createChooser(intent, "本地照片"), 1);
	}

	public static void showCropImage(Fragment fragment)
	{
		// No extras are passed; the result arrives with request code 3.
		Intent intent = new Intent(fragment.getActivity(), CropImgUi.class);
		fragment.startActivityForResult(intent, 3);
	}

	public static void showImgSourceDialog(final Fragment fragment, final int type)
	{
		// Uses an empty message, which makes the dialog show the system_dialog_content string, and
		// keeps the gallery row.
		showImgSourceDialog(fragment, type, "");
	}

	public static void showImgSourceDialog(final Fragment fragment, final int type, String content)
	{
		showImgSourceDialog(fragment, type, content, true);
	}

	public static void showImgSourceDialog(final Fragment fragment, final int type, String content, final boolean isSelectPhoto)
	{
		View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.pic_dialog, null);
		final LinearLayout menuLayout = (LinearLayout) v.findViewById(R.id.menuLayout);
		final TextView contentView = (TextView) v.findViewById(R.id.message);
		final TextView picImage = (TextView) v.findViewById(R.id.picView);
		final View picViewLine = (View) v.findViewById(R.id.picViewLine);
		final TextView cameraView = (TextView) v.findViewById(R.id.cameraView);
		final TextView timeMachineView = (TextView) v.findViewById(R.id.timeMachineView);
		final TextView topLineView = (TextView) v.findViewById(R.id.topLine);

		// Without photo selection, the gallery row and its divider are hidden, leaving the camera
		// option and, when the type allows it, the time-machine option.
		if (!isSelectPhoto)
		{
			picImage.setVisibility(View.GONE);
			picViewLine.setVisibility(View.GONE);
		}

		// The time-machine row and its top line appear only for Constant.isTimeMachineType.
		if (type == Constant.isTimeMachineType)
		{
			timeMachineView.setVisibility(View.VISIBLE);
			topLineView.setVisibility(View.VISIBLE);
		}

		if (!StringUtil.isEmptyString(content))
		{
			contentView.setText(content);
		}
		else
		{
			contentView.setText(fragment.getActivity().getString(R.string.system_dialog_content));
		}

		final Dialog signDialog = new Dialog(fragment.getActivity(), R.style.MyDialog);
		signDialog.setContentView(v);
		Window dialogWindow = signDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		// Both the time-machine and gallery rows are shown, so the menu gets a fixed 120dp and the
		// window a taller minimum height. With screenWidth 1080 the minimum is 734 px here and 594
		// px (0.55) otherwise. Math.max keeps the window's own height when that is larger.
		if (type == Constant.isTimeMachineType && isSelectPhoto)
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ExpressionUtil.dip2px(MbmApplication.getInstance(), 120.0F));
			menuLayout.setLayoutParams(layoutParams);
			lp.height = Math.max(lp.height, (int) (Constant.screenWidth * 0.68));
		}
		else
		{
			lp.height = Math.max(lp.height, (int) (Constant.screenWidth * 0.55));
		}

		dialogWindow.setAttributes(lp);
		signDialog.setCancelable(true);
		signDialog.show();

		// Each handler starts its screen first and then closes the dialog, so the launch still
		// uses the live fragment.
		picImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getLocalPictures(fragment);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});

		timeMachineView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the time-machine screen in upload mode; its result comes back with request
				// code 10.
				Intent intent = new Intent(fragment.getActivity(), TimeMachineUi.class);
				intent.putExtra("upload", true);
				fragment.startActivityForResult(intent, 10);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});

		cameraView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePhoto(fragment);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});
	}

	/**
	 * A smaller variant: the message is hidden and only the gallery and camera rows get handlers.
	 * With screenWidth 1080 the width is 918 px and the height at least 486 px.
	 */
	public static void showImgSourceMemberDialog(final Fragment fragment)
	{
		View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.pic_dialog, null);
		final TextView contentView = (TextView) v.findViewById(R.id.message);
		final TextView picImage = (TextView) v.findViewById(R.id.picView);
		final TextView cameraView = (TextView) v.findViewById(R.id.cameraView);

		contentView.setVisibility(View.GONE);

		final Dialog signDialog = new Dialog(fragment.getActivity(), R.style.MyDialog);
		signDialog.setContentView(v);
		Window dialogWindow = signDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		lp.width = (int) (Constant.screenWidth * 0.85);
		lp.height = Math.max(lp.height, (int) (Constant.screenWidth * 0.45));

		dialogWindow.setAttributes(lp);
		signDialog.setCancelable(true);
		signDialog.show();

		picImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getLocalPictures(fragment);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});

		cameraView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePhoto(fragment);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});
	}

	/**
	 * Same layout and sizing as the member dialog, but the chosen screen reports to the activity's
	 * onActivityResult.
	 */
	public static void showImgSourceDialog(final Activity activity)
	{
		View v = LayoutInflater.from(activity).inflate(R.layout.pic_dialog, null);
		final TextView contentView = (TextView) v.findViewById(R.id.message);
		final TextView picImage = (TextView) v.findViewById(R.id.picView);
		final TextView cameraView = (TextView) v.findViewById(R.id.cameraView);
		contentView.setVisibility(View.GONE);

		final Dialog signDialog = new Dialog(activity, R.style.MyDialog);
		signDialog.setContentView(v);
		Window dialogWindow = signDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (Constant.screenWidth * 0.85);
		lp.height = Math.max(lp.height, (int) (Constant.screenWidth * 0.45));
		dialogWindow.setAttributes(lp);
		signDialog.setCancelable(true);
		signDialog.show();

		picImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getLocalPictures(activity);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});

		cameraView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePhoto(activity);
				signDialog.dismiss();
				signDialog.cancel();
			}
		});
	}

}

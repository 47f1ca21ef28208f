/*
 * Lets the user attach a photo or a short recorded video, uploads it with FileUploadTask, then
 * posts the text, chosen tag, read count and uploaded file names to the share endpoint, and
 * finally offers to repost to Sina or Tencent Weibo. Control runs from the image button through
 * showChoosePublicType and onActivityResult into uploadFile. For a video, uploadFile sends the
 * video first and then chains the thumbnail upload. The publish button goes through
 * onRightButtonClick and publicLimitShow, and handleNetWorkData then opens the Weibo dialogs,
 * whose listener results reach the handler that closes the activity. The fields bitmap,
 * uploadImageName, uploadVideoName and the static publicType are shared across these steps, and
 * baseBtn's clickable flag blocks double submission.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.ShareTag;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.RecordVideoUi;
import com.elnera.mbm.ui.view.ExpandableHeightGridView;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.ImageUtil;
import com.elnera.mbm.util.ImgUploadUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 限量秀上传页面
 *
 */
public class LimitShowUploadFragment extends BaseFragment implements OnClickListener {
	/** 上传文件 */
	private FileUploadTask uploadTask;
	/**
	 * Required before publishing; the text is URL-encoded into the publish request and reused as
	 * the Weibo text.
	 */
	private EditText contentEditText;
	/** 显示图片视图 */
	private ImageView contentImage;
	/** 修改图像 */
	private View addImageBtn;
	/** 限定时间 */
	private TextView readTimeText;
	/**
	 * Checked sends reviveState=1 in the publish URL, unchecked sends 0.
	 */
	private CheckBox isForwordCheckBox;
	/** 说明按钮 */
	private View explainBtn;
	/** 圆形加载视图 */
	private View loadingView;
	/** 上传图片名称 */
	private String uploadImageName;
	/** 等待 */
	private ProgressDialog progressDialog;
	/** 阅读时间滑动条 */
	private SeekBar seekBar;
	/**
	 * Preview of the chosen photo or video thumbnail, owned by this fragment. It is recycled when
	 * replaced, when an upload fails and in onDestroy, and it is also the source of the blurred
	 * Weibo image.
	 */
	private Bitmap bitmap;
	private ExpandableHeightGridView tagsGridView;
	/** 记录选择标签ID */
	private int chooseTagID = 1;
	/**
	 * Holds only tags whose status is 1. It is filled once in setTagsView, and both the adapter
	 * and the item click listener index into it by position.
	 */
	private List<ShareTag> tagsList = new ArrayList<ShareTag>();
	/**
	 * Request flag passed to addAsyncTack and matched again in handleNetWorkData.
	 */
	private final int REQUEST_PUBLIC_LIMIT_SHOW = 0;
	/**
	 * Request code for RecordVideoUi, kept apart from codes 1, 2 and 10, which are handled as
	 * image sources.
	 */
	private final int RESULT_VIDEO = 100;
	/**
	 * Uploaded video name (the part after the first "/"), or empty when there is none. It is sent
	 * as the video parameter and used as the file name when the local video is moved after
	 * publishing.
	 */
	private String uploadVideoName = "";
	/**
	 * Local path of the recorded video's thumbnail, uploaded only after the video upload succeeds.
	 */
	private String videoImageName = "";
	/**
	 * Local recorded video, moved into the download directory after a successful publish and
	 * cleared when the user switches to a photo.
	 */
	private String originalVideoPath = "";

	/**
	 * Static, so the value is shared by every instance and outlives fragment recreation. A value
	 * of 1 makes publicLimitShow require a non-empty uploadVideoName.
	 */
	private static int publicType = 0; // 0图片 1视频

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.limit_show_upload_fragment, container, false);
		// initView must run first because initData attaches listeners to the seekBar and
		// contentImage found there.
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		initTitleBar(0, true, 0);
		titleView.setText("限量秀发布");
		// baseBtn serves as the publish button; its clickable state also acts as the guard against
		// double submission.
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText("发布");
		contentEditText = (EditText) view.findViewById(R.id.contentEditText);
		contentImage = (ImageView) view.findViewById(R.id.contentImage);
		addImageBtn = view.findViewById(R.id.addImageBtn);
		readTimeText = (TextView) view.findViewById(R.id.readTimeText);
		isForwordCheckBox = (CheckBox) view.findViewById(R.id.isForwordCheckBox);
		explainBtn = view.findViewById(R.id.explainBtn);
		loadingView = view.findViewById(R.id.loadingView);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		tagsGridView = (ExpandableHeightGridView) view.findViewById(R.id.tagsGridView);
		setTagsView();

		addImageBtn.setOnClickListener(this);
		explainBtn.setOnClickListener(this);
		contentImage.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag defaults to true, so the notice appears only on the first visit and is switched
		// off right after being shown.
		SharedPreferences settings = MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean isFirst = settings.getBoolean("limitshow.list.uploadnotice", true);
		if (isFirst) {
			showNoticeView();
			settings.edit().putBoolean("limitshow.list.uploadnotice", false).commit();
		}
	}

	private void initData() {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is zero-based, so progress 0 displays "1"; this text is later parsed as
				// remainTimes.
				readTimeText.setText(progress + 1 + "");
			}
		});

		contentImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Per-listener flag: the height is adjusted only on the first layout pass that finds a
			// non-null bitmap.
			boolean isFirst = true;

			@Override
			public void onGlobalLayout() {
				if (isFirst && bitmap != null) {
					isFirst = false;
					// 按图片宽高比设置视图高度
					int height = (int) (contentImage.getWidth() * ((float) bitmap.getHeight() / (float) bitmap.getWidth()));
					ViewGroup.LayoutParams lp = contentImage.getLayoutParams();
					lp.height = height;
					contentImage.setLayoutParams(lp);
				}
			}
		});
	}

	private void setTagsView() {
		List<ShareTag> tags = LoginConfigUtil.getInstance().getShareTagsList();
		if (tags != null) {
			for (ShareTag tag : tags) {
				if (tag.status == 1) {// 启用的标签
					tagsList.add(tag);
				}
			}
		}
		tagsGridView.setAdapter(tagsAdapter);
		tagsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the tag ID rather than the position, and the redraw lets getView
				// highlight the matching tag; the default ID 1 is highlighted if such a tag
				// exists.
				chooseTagID = tagsList.get(position).tagID;
				tagsAdapter.notifyDataSetChanged();
			}
		});
	}

	private BaseAdapter tagsAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareTag shareTag = tagsList.get(position);
			TextView tagTextView = null;
			// A recycled view is reused only if it is a TextView; otherwise a new centered
			// TextView 35dp high is created.
			if (convertView == null || !(convertView instanceof TextView)) {
				tagTextView = new TextView(getActivity());
				tagTextView.setHeight(ExpressionUtil.dip2px(getActivity(), 35));
				tagTextView.setGravity(Gravity.CENTER);
			} else {
				tagTextView = (TextView) convertView;
			}
			tagTextView.setText(shareTag.name);
			if (shareTag.tagID == chooseTagID) {
				tagTextView.setBackgroundColor(getResources().getColor(R.color.text_light_blue));
				tagTextView.setTextColor(getResources().getColor(R.color.white));
			} else {
				tagTextView.setBackgroundColor(getResources().getColor(R.color.white));
				tagTextView.setTextColor(getResources().getColor(R.color.text_light_gray));
			}
			return tagTextView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the ShareTag; the code reads tagsList directly
			// instead.
			return position;
		}

		@Override
		public int getCount() {
			return tagsList.size();
		}
	};

	private void showNoticeView() {
		// A ViewStub can be inflated only once. This is reached only behind the first-visit flag,
		// and only after onCreateView, because getView() must be non-null.
		final View limitShowFirstNoticeStub = ((ViewStub) getView().findViewById(R.id.limitShowFirstNoticeStub)).inflate();
		limitShowFirstNoticeStub.setVisibility(View.VISIBLE);
		limitShowFirstNoticeStub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				limitShowFirstNoticeStub.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 上传文件
	 *
	 * @param filePath
	 *            文件路径
	 */
	private void uploadFile(String filePath, final int type) {
		// Cleared so publishing is refused until this upload's callback stores a new name.
		uploadImageName = null;
		loadingView.setVisibility(View.VISIBLE);
		// Any earlier upload is cancelled before a new task replaces it.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
		uploadTask = new FileUploadTask(new FileUploadTask.FileUploadCb() {

			@Override
			public void execFileUploadCb(boolean result, String errStr, String fileName) {
				loadingView.setVisibility(View.GONE);
				if (result) {
					// Only the part after the first slash is kept; for example,
					// "42/bucket_123.jpg" gives "bucket_123.jpg". A name with no slash is treated
					// as a failure.
					int index = fileName.indexOf("/");
					if (-1 != index) {
						String imgFileName = fileName.substring(index + 1);
						LogUtil.log(LogUtil.LOG_ENUM.INFO, "文件上传到S3成功");
						// After a video succeeds, the thumbnail is uploaded as type 0, so
						// uploadImageName is set only when both uploads have succeeded.
						if (type == 1) {
							uploadVideoName = imgFileName;
							uploadFile(videoImageName, 0);// 上传视频图片
						} else {
							uploadImageName = imgFileName;
						}
					} else {
						// The failure path returns the UI to the empty add-image state and frees
						// the preview bitmap.
						LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");
						showInfoDialog(getString(R.string.apply_desc5));
						addImageBtn.setVisibility(View.VISIBLE);
						contentImage.setVisibility(View.GONE);
						contentImage.setImageBitmap(null);
						if (type == 1) {
							uploadVideoName = "";
						}
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
							bitmap = null;
						}
					}
				} else {
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "文件上传到S3失败");
					showInfoDialog(getString(R.string.apply_desc5));
					addImageBtn.setVisibility(View.VISIBLE);
					contentImage.setVisibility(View.GONE);
					contentImage.setImageBitmap(null);
					if (type == 1) {
						uploadVideoName = "";
					}
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		});
		String postfix = ".jpg";
		if (type == 1) {
			postfix = ".mp4";
		}
		// Remote name in the form userID/bucket_hash plus the extension, where hash is the
		// absolute UUID hash code.
		String fileName = getUser().getUserID() + "/" + MbmApplication.LIMIT_SHOW_BUCKET_NAME + "_"
				+ Math.abs(UUID.randomUUID().hashCode()) + postfix;
		// Local target file: the video finish file for videos, or the image loader disc cache
		// entry for images; its path is passed as the last argument to runTask.
		File file = null;
		if (type == 1) {
			file = FileUtil.getVideoFinishFile(fileName);
		} else {
			file = imageLoader.getDiscCache().get(fileName);
		}
		uploadTask.runTask(filePath, fileName, MbmApplication.LIMIT_SHOW_BUCKET_NAME, file.getAbsolutePath());
	}

	private void showExplainView() {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.limit_show_explain_view, null);
		View btn = layout.findViewById(R.id.confirmBtn);
		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Guarded because network and share callbacks may arrive after the fragment is detached.
	 */
	public void setResultOkFinish() {
		if (getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	/** 发布限量秀 */
	private void publicLimitShow() {
		// 发布视频时 如果uploadVideoName为空 处理
		if (StringUtil.isEmptyString(uploadImageName) || (publicType == 1 && StringUtil.isEmptyString(uploadVideoName))
				|| StringUtil.isEmptyString(contentEditText.getText().toString())) {
			// onRightButtonClick disabled the button, so it must be re-enabled here or publishing
			// would stay blocked.
			baseBtn.setClickable(true);
			return;
		}
		progressDialog = ProgressDialog.show(getActivity(), "", "发布中，请稍候...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		int reviveState = isForwordCheckBox.isChecked() ? 1 : 0;
		// The template is filled in order with userID, reviveState, img, content, remainTimes,
		// tagID, video and publishType; only content is URL-encoded.
		String url = com.elnera.mbm.http.Url
				.getUri(
						"/mbm/share/uploadshare?userID=%d&reviveState=%d&img=%s&content=%s&remainTimes=%d&tagID=%d&video=%s&publishType=%d",
						8002);
		String urlString = String.format(url, getUser().getUserID(), reviveState, uploadImageName, URLEncoder
				.encode(contentEditText.getText().toString()), Integer.parseInt(readTimeText.getText().toString()),
				chooseTagID, uploadVideoName, publicType);
		// The reply arrives in handleNetWorkData with the flag REQUEST_PUBLIC_LIMIT_SHOW.
		addAsyncTack(REQUEST_PUBLIC_LIMIT_SHOW, urlString, RestfulHelper.RequestMethod.POST);
	}

	/** 显示是否发射微博 */
	private void showPublicWeiboDialog(final String content, final String url) {
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setTitle("转发微博");
		builder.setMessage("是否同步到微博?");
		builder.setCancelable(false);
		// Declining closes the activity with RESULT_OK and skips sharing.
		builder.setNegativeButton(R.string.exitdesc, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResultOkFinish();
			}
		});
		builder.setPositiveButton(R.string.suredesc, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				publicLimitShowToWeibo(content, url);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/** 发送到微博 */
	private void publicLimitShowToWeibo(final String content, final String url) {
		// With no content or URL, the activity is finished without setting a result, unlike
		// setResultOkFinish.
		if (StringUtil.isEmptyString(url) || StringUtil.isEmptyString(content)) {
			getActivity().finish();
			return;
		}
		Platform platformSina = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
		Platform platformTencent = ShareSDK.getPlatform(getActivity(), TencentWeibo.NAME);
		// 没有授权
		if (!platformSina.isValid() && !platformTencent.isValid()) {
			showChooseOauthDialog(content, url);
		}
		// 有微博授权
		else {
			progressDialog = ProgressDialog.show(getActivity(), "", "同步到微博中，请稍候...");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			Platform.ShareParams shareParams = new Platform.ShareParams();
			shareParams.text = String.format(getString(R.string.limitShowWeiboContent), content, url);
			// Writes a blurred copy of the preview, which is attached only if the file exists.
			String blurPath = getBlurImgPath();
			if (!StringUtil.isEmptyString(blurPath) && new File(blurPath).exists()) {
				shareParams.imagePath = blurPath;
			}
			// When both platforms are valid, two shares run, each with its own listener; the first
			// message that reaches the handler finishes the activity.
			if (platformSina.isValid()) {
				platformSina.setPlatformActionListener(new WeiboResultListener());
				platformSina.share(shareParams);
			}
			if (platformTencent.isValid()) {
				platformTencent.setPlatformActionListener(new WeiboResultListener());
				platformTencent.share(shareParams);
			}
		}
	}

	/** 显示选择分享哪个平台 */
	private void showChooseOauthDialog(final String content, final String url) {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View layout = layoutInflater.inflate(R.layout.choose_weibo_dialog, null);
		View sinaBtn = layout.findViewById(R.id.sinaBtn);
		View tencentBtn = layout.findViewById(R.id.tencentBtn);
		View cancelBtn = layout.findViewById(R.id.cancelBtn);
		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		OnClickListener onClickEvent = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.sinaBtn: {// 分享到微博
					Platform platformSina = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
					Platform.ShareParams shareParams = new Platform.ShareParams();
					shareParams.text = String.format(getString(R.string.limitShowWeiboContent), content, url);
					String blurPath = getBlurImgPath();
					if (!StringUtil.isEmptyString(blurPath) && new File(blurPath).exists()) {
						shareParams.imagePath = blurPath;
					}
					platformSina.setPlatformActionListener(new WeiboResultListener());
					platformSina.share(shareParams);
				}
					break;
				case R.id.tencentBtn:
				{ // 分享到腾讯微博
					Platform platformTencent = ShareSDK.getPlatform(getActivity(), TencentWeibo.NAME);
					Platform.ShareParams shareParams = new Platform.ShareParams();
					shareParams.text = String.format(getString(R.string.limitShowWeiboContent), content, url);
					String blurPath = getBlurImgPath();
					if (!StringUtil.isEmptyString(blurPath) && new File(blurPath).exists()) {
						shareParams.imagePath = blurPath;
					}
					platformTencent.setPlatformActionListener(new WeiboResultListener());
					platformTencent.share(shareParams);
				}
					break;
				// Cancel closes the activity with RESULT_OK without sharing.
				case R.id.cancelBtn:
					setResultOkFinish();
					break;
				}
				// The dialog is dismissed after any button. Dismissing does not fire the cancel
				// listener, which covers only back presses and outside touches.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
		// Cancelling the dialog is treated like pressing cancel and closes the activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				setResultOkFinish();
			}
		});
		sinaBtn.setOnClickListener(onClickEvent);
		tencentBtn.setOnClickListener(onClickEvent);
		cancelBtn.setOnClickListener(onClickEvent);
	}

	/** 获取模糊图片路径 */
	private String getBlurImgPath() {
		// Returns "" when the blur yields no usable bitmap; callers check for an empty path and
		// for the file's existence.
		String path = "";
		Bitmap mBitmap = GaussianBlur.bitmapBlurFilter(bitmap, false);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			path = FileUtil.generateImgPath();
			// Saved at quality 80. The blurred bitmap is recycled afterwards, while the original
			// preview stays untouched.
			ImageUtil.saveBitmapToCache(mBitmap, path, 80, false);
			mBitmap.recycle();
		}
		return path;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.contentImage:
		case R.id.addImageBtn:
			// 上传图片
			if (loadingView.getVisibility() != View.VISIBLE) {
				showChoosePublicType();
			}
			break;
		case R.id.explainBtn:
			showExplainView();
			break;
		}
	}

	/** 选择发布类型 */
	private void showChoosePublicType() {
		// Item 0 records a video and item 1 picks a photo.
		new AlertDialog.Builder(getActivity()).setTitle("选择限量秀类型").setItems(new String[] { "拍视频", "相片" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// 录制视频
							publicType = 1;
							Intent intent = new Intent(getActivity(), RecordVideoUi.class);
							intent.putExtra("maxRecordTime", 9500);
							startActivityForResult(intent, RESULT_VIDEO);
							break;
						case 1:
							// Switching to a photo clears the video state, so no earlier video
							// name is published.
							publicType = 0;
							uploadVideoName = "";
							originalVideoPath = "";
							SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
							// The share.auth preference chooses between the full image-source
							// dialog and going straight to the camera.
							boolean isShareAuth = prefs.getBoolean("share.auth", false);
							if (isShareAuth) {
								ImgUploadUtil.showImgSourceDialog(LimitShowUploadFragment.this, Constant.isnotTimeMachine, "选择图片",
										isShareAuth);
							} else {
								ImgUploadUtil.takePhoto(LimitShowUploadFragment.this);
							}
							break;
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		// The text is checked first, then the uploaded image; for a video, uploadImageName holds
		// the thumbnail name, which exists only after both uploads.
		if (StringUtil.isEmptyString(contentEditText.getText().toString())) {
			Toast.makeText(getActivity(), "请填写文字后再发布~", Toast.LENGTH_SHORT).show();
		} else if (StringUtil.isEmptyString(uploadImageName)) {
			Toast.makeText(getActivity(), "请上传图片后再发布", Toast.LENGTH_SHORT).show();
		} else {
			// 防连点
			if (baseBtn.isClickable()) {
				baseBtn.setClickable(false);
				publicLimitShow();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// No break: after the returned URI is recorded, the code continues into case 2 to
			// process the image.
			case 1:
				if (data != null && null != data.getData()) {
					ImgUploadUtil.setCamaraUri(data.getData());
				}
				// 继续处理选取的图片
			case 2:
				Bitmap newBitmap = ImageUtil.getCompressBitmap(getActivity(), ImgUploadUtil.getLastCamaraUri());
				String path = FileUtil.getFilePath(getActivity(), ImgUploadUtil.getLastCamaraUri());
				// 防止转向
				newBitmap = ImageUtil.rotation(newBitmap, ImageUtil.getRotateDegrees(path));
				if (newBitmap != null) {
					contentImage.setImageBitmap(null);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
						bitmap = null;
					}
					bitmap = newBitmap;
					addImageBtn.setVisibility(View.GONE);
					contentImage.setVisibility(View.VISIBLE);
					contentImage.setImageBitmap(bitmap);
					// The compressed bitmap is written back at quality 80 to the file that is then
					// uploaded.
					ImageUtil.saveBitmapToCache(bitmap, ImgUploadUtil.getLastCamaraFilePath(), 80, false);
					uploadFile(ImgUploadUtil.getLastCamaraFilePath(), 0);
				} else {
					Toast.makeText(getActivity(), "获取图片失败", Toast.LENGTH_SHORT).show();
				}
				break;

			// An existing server file is used by name with no upload; the bitmap is unchanged, so
			// any Weibo blur uses the previous preview.
			case 10:
				// 使用服务器上已有的图片
				try {
					uploadImageName = data.getStringExtra("oldFileName");
					addImageBtn.setVisibility(View.GONE);
					contentImage.setVisibility(View.VISIBLE);
					loadImage(getUser().getUserID() + File.separator + uploadImageName, contentImage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case RESULT_VIDEO:
				// This local variable shadows the field, which is assigned below once the
				// thumbnail decodes.
				String videoImageName = data.getStringExtra("videoImagePath");
				String videoPath = data.getStringExtra("videoPath");
				originalVideoPath = videoPath;
				Bitmap newBitmap2 = ImageUtil.decodeBitmap(videoImageName, 100, 100);
				if (newBitmap2 != null) {
					contentImage.setImageBitmap(null);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
						bitmap = null;
					}
					bitmap = newBitmap2;
					addImageBtn.setVisibility(View.GONE);
					contentImage.setVisibility(View.VISIBLE);
					contentImage.setImageBitmap(bitmap);
					this.videoImageName = videoImageName;
					// Without a video path, nothing is uploaded, so uploadImageName stays null and
					// publishing is refused.
					if (!StringUtil.isEmptyString(videoPath)) {
						uploadFile(videoPath, 1);// 上传视频
					}
				} else {
					Toast.makeText(getActivity(), "视频缩略图获取失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Code 0 means success; any other code goes to the error branch for this request.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			switch (requestFlag) {
			case REQUEST_PUBLIC_LIMIT_SHOW:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Moves the recorded video into the download directory under its uploaded name.
				if (!StringUtil.isEmptyString(originalVideoPath)) {
					File videoFile = new File(originalVideoPath);
					File saveFile = new File(FileUtil.getVideoDownloadPath().getAbsolutePath(), uploadVideoName);
					videoFile.renameTo(saveFile);
				}
				String url = JsonUtil.getString(result, "url");
				// 使分享次数+1
				User user = getUser();
				user.setShareCount(user.getShareCount() + 1);
				MbmApplication.getInstance().setUser(user);
				if (!StringUtil.isEmptyString(url)) {
					// 发送限量秀到微博
					String content = contentEditText.getText().toString();
					showPublicWeiboDialog(content, url);
				} else {
					setResultOkFinish();
				}
				break;
			}
		} else {
			if (requestFlag == REQUEST_PUBLIC_LIMIT_SHOW) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Codes 30 and 31 show the banned and daily-limit messages and close the activity
				// without RESULT_OK; other codes allow a retry.
				if (resultCode == 30) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (getActivity() != null) {
								getActivity().finish();
							}
						}
					};
					showInfoDialog("您发布限量秀的权限已被禁止", listener);
				} else if (resultCode == 31) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (getActivity() != null) {
								getActivity().finish();
							}
						}
					};
					showInfoDialog("今天您发布限量秀的次数已用完了~", listener);
				} else {
					Toast.makeText(getActivity(), "发布失败，请重试", Toast.LENGTH_SHORT).show();
					baseBtn.setClickable(true);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the preview bitmap and cancels any running upload when the fragment is destroyed.
		uploadVideoName = null;
		uploadImageName = null;
		contentImage.setImageBitmap(null);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
	}

	/** 分享微博返回结果监听器 */
	class WeiboResultListener implements PlatformActionListener {

		@Override
		public void onError(Platform platform, int errorCode, Throwable throwable) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博失败");
			handler.sendEmptyMessage(WEIBO_RESULT_ERROR);
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博成功");
			handler.sendEmptyMessage(WEIBO_RESULT_COMPLETE);
		}

		@Override
		public void onCancel(Platform platform, int action) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "分享微博取消");
			handler.sendEmptyMessage(WEIBO_RESULT_CANCEL);
		}
	}

	/**
	 * Message codes sent by WeiboResultListener and switched on in the handler.
	 */
	private final int WEIBO_RESULT_ERROR = 0;
	private final int WEIBO_RESULT_COMPLETE = 1;
	private final int WEIBO_RESULT_CANCEL = 2;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (getActivity() != null) {
				switch (msg.what) {
				case WEIBO_RESULT_ERROR:
					Toast.makeText(getActivity(), "微博分享失败", Toast.LENGTH_SHORT).show();
					break;
				case WEIBO_RESULT_COMPLETE:
					Toast.makeText(getActivity(), "微博分享成功", Toast.LENGTH_SHORT).show();
					break;
				case WEIBO_RESULT_CANCEL:
					Toast.makeText(getActivity(), "微博分享取消", Toast.LENGTH_SHORT).show();
					break;
				}
				setResultOkFinish();
			}
		}
	};
}

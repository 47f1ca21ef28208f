/*
 * Base fragment that borrows the host BaseActivity's shared title bar, tips bar and loading views,
 * and gives subclasses helpers for dialogs, progress, image loading and network tasks. initView
 * copies the activity's view references into fields that are still null; it runs from onCreate,
 * onCreateView and whenever the fragment is unhidden. onDetach closes the dialogs and nulls those
 * references, so the next initView takes the new activity's views. addAsyncTack starts an
 * MbmAsyncTask with this fragment as its MbmAsyncTaskCb and tracks it until onDestroy cancels it.
 * Subclasses override handleNetWorkData and call super to get the shared tips-bar handling.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.elnera.mbm.R;
import com.elnera.mbm.http.MbmAsyncTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.MessageUi;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有Fragment的基类，主要提供：标题的初始化、进度轮的显示和隐藏、提示信息条的显示和隐藏软键盘的显示
 * 
 */
public class BaseFragment extends Fragment implements View.OnClickListener,
		MbmAsyncTask.MbmAsyncTaskCb {
	/**
	 * One ImageLoader shared by every instance; the static loadImage overloads use it directly.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built lazily by getDisplayImageOptions and then shared by all instances.
	 */
	private static DisplayImageOptions options;

	/**
	 * The public views below belong to the host activity; they are null after onDetach until
	 * initView runs again.
	 */
	public View titleBar;
	 private FrameLayout rightLayout;
	public TextView titleView;
	public TextView baseback;
	public TextView baseBtn;
	public TextView tipsTextView;// 消息提示内容
	public ImageView tipsIcon;// 消息提示icon
	public View titleLoadView;// 加载轮
	/**
	 * Fetched lazily in gotoChat.
	 */
	private MessageInfoService messageInfoService;
	private ProgressDialog progressDialog;
	private Dialog waitingDialog;
	private MyDialog infoDialog;
	/**
	 * Holds every task started by addAsyncTack; onDestroy cancels them and sets this to null,
	 * after which new tasks still run but are no longer tracked.
	 */
	private List<MbmAsyncTask> taskList = new ArrayList<MbmAsyncTask>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		
		// The instance survives configuration changes. initView fills only null fields, and
		// onDetach clears them so that the title views of the new host activity are taken.
		setRetainInstance(true);
	}
	
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Refills the view fields cleared by onDetach before a subclass's onCreateView uses them;
		// subclasses call super first and inflate their own layout.
		initView();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 动态标题的指定和标题按钮的点击
	 */
	private void initView() {
		// The host must be a BaseActivity, otherwise the cast throws ClassCastException.
		BaseActivity act = (BaseActivity) getActivity();
		if (titleBar == null)
			titleBar = act.titleBar;
		if (titleView == null)
			titleView = act.titleView;
		if (baseback == null)
			baseback = act.baseback;
		if (baseBtn == null)
			baseBtn = act.baseBtn;
		if (tipsTextView == null)
			tipsTextView = act.tipsTextView;
		if (tipsIcon == null)
			tipsIcon = act.tipsIcon;
		if (titleLoadView == null)
			titleLoadView = act.titleLoadView;
		if(rightLayout ==null)
			rightLayout = act.rightLayout;
		// The title buttons belong to the activity, so setOnClickListener replaces any earlier
		// listener and the fragment that ran initView last receives the clicks.
		setTopViewClickEvent();
	}

	/**
	 * 处理fragment只隐藏未移除情况下再度对boolean值取反重新显示fragment时，title的设置
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reclaims the shared title buttons when a hidden fragment is shown again, since another
		// fragment may have taken their listener meanwhile.
		if (!hidden){
			initView();
		}
	}

	/**
	 * 设置标题按钮的点击事件
	 */
	public void setTopViewClickEvent() {
		if (baseback != null)
			baseback.setOnClickListener(this);
		if (baseBtn != null)
			baseBtn.setOnClickListener(this);
	}

	/**
	 * 初始化标题栏
	 * 
	 * @param name
	 *            标题名称
	 * @param isShowBack
	 *            是否显示返回按钮
	 * @param btnIcon
	 *            标题右端按钮图标 0 为无按钮
	 */
	protected void initTitleBar(int name, boolean isShowBack,
			int btnIcon) {
		
		// A name of 0 keeps whatever title is already shown.
		if (name != 0&&null!=titleView) {
			titleView.setText(name);
		}
		// baseback has no null check here, so initView must have found a back button on the
		// activity before this is called.
		if (isShowBack) {
			baseback.setVisibility(View.VISIBLE);
		} else {
			baseback.setVisibility(View.GONE);
		}
		if (baseBtn != null) {
			// btnIcon 0 hides the right button; any other value is used as its background
			// drawable.
			if (btnIcon == 0) {
				baseBtn.setVisibility(View.GONE);
			} else {
				baseBtn.setVisibility(View.VISIBLE);
				baseBtn.setBackgroundResource(btnIcon);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// Clicks on the view with id baseback go to onLeftButtonClick, and clicks on the view with
		// id baseEnter go to onRightButtonClick.
		switch (v.getId()) {
		case R.id.baseback:
			onLeftButtonClick();
			break;
		case R.id.baseEnter:
			onRightButtonClick();
			break;
		default:
			break;
		}
	}

	/**
	 * 标题左侧按钮被点击
	 */
	public void onLeftButtonClick() {
		// With an empty back stack the whole activity finishes; otherwise only the top back-stack
		// entry is popped.
		FragmentActivity act = getActivity();
		int backStackEntryCount = act.getSupportFragmentManager()
				.getBackStackEntryCount();
		if (backStackEntryCount == 0) {
			act.finish();
		} else {
			act.getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * 标题右侧按钮被点击
	 */
	public void onRightButtonClick() {

	}

	/**
	 * 获取当前登陆者信息
	 */
	public User getUser() {
		return MbmApplication.getInstance().getUser_2();
	}

	/**
	 * 显示进度
	 * 
	 * @param title
	 * @param msg
	 * @param backCancle
	 *            是否点击返回键可以取消
	 */
	public void showProgress(Context context, String title, String msg,
			boolean backCancle) {
		if (context != null) {
			// Each call creates and shows a new dialog and overwrites the reference; with a null
			// context nothing is shown and the old reference is kept.
			progressDialog = ProgressDialog.show(context, title, msg);
			progressDialog.setCancelable(backCancle);
			progressDialog.setCanceledOnTouchOutside(backCancle);
		}
	}

	/**
	 * 关闭进度
	 */
	public void closeProgress() {
		// isProgressShowing also returns false for a null dialog.
		if (progressDialog != null && isProgressShowing()) {
			progressDialog.dismiss();
		}
	}

	public boolean isProgressShowing() {
		if (progressDialog != null)
			return progressDialog.isShowing();
		return false;
	}

	/**
	 * 全局显示软键盘
	 */
	public void showSoftKeyBoard() {
		// Changes the soft-input mode of the host activity's whole window.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * 跳入单聊界面
	 * 
	 * @param user
	 */
	public void gotoChat(User user) {
		// The chat screen receives the user as the "user" extra.
		if (messageInfoService == null)
			messageInfoService = MessageInfoService.getInstance();
		Intent intent = new Intent(getActivity(), MessageUi.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	/**
	 * 显示提示消息
	 * 
	 * @param tips
	 * @param icon
	 */
	public void showTipsBar(String tips, int icon) {
		// A color of 0 leaves the current text color unchanged.
		showTipsBar(tips, 0, icon);
	}

	/**
	 * 显示提示消息
	 * 
	 * @param resId
	 * @param icon
	 */
	public void showTipsBar(int resId, int icon) {
		showTipsBar(getResources().getString(resId), icon);
	}

	/**
	 * 隐藏提示消息
	 * 
	 */
	public void hideTipsBar() {
		// The tips bar is the parent of tipsTextView; because it is hidden only while visible,
		// extra scheduled hides do nothing.
		if (tipsTextView != null && ((View) tipsTextView.getParent()).getVisibility() == View.VISIBLE) {
			((View) tipsTextView.getParent()).setVisibility(View.GONE);
			// The bar is set to GONE first, then a 2000 ms animation slides it up by the text
			// view's height while fading it out; fillAfter keeps the final state.
			AnimationSet set = new AnimationSet(true);
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -tipsTextView.getHeight());
			anim.setDuration(2000);
			AlphaAnimation alp = new AlphaAnimation(1f, 0f);
			alp.setDuration(2000);
			set.addAnimation(anim);
			set.addAnimation(alp);
			set.setFillAfter(true);
			((View) tipsTextView.getParent()).startAnimation(set);
		}
	}

	/**
	 * 显示提示消息
	 * 
	 * @param tips
	 * @param color
	 * @param icon
	 */
	public void showTipsBar(String tips, int color, int icon) {
		// Nothing is shown when tips is empty or tipsTextView is missing.
		if (tipsTextView != null && !StringUtil.isEmptyString(tips)) {
			tipsTextView.setText(tips);
			tipsIcon.setImageResource(icon);
			if (color != 0)
				tipsTextView.setTextColor(color);
			((View) tipsTextView.getParent()).setVisibility(View.VISIBLE);

			AnimationSet set = new AnimationSet(true);
			// Slides in from above; with a text height of 40 px the bar moves from -40 to 0 while
			// fading in over 2000 ms.
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					-tipsTextView.getHeight(), 0);
			anim.setDuration(2000);
			AlphaAnimation alp = new AlphaAnimation(0f, 1f);
			alp.setDuration(2000);
			set.addAnimation(anim);
			set.addAnimation(alp);
			set.setFillAfter(true);
			((View) tipsTextView.getParent()).startAnimation(set);

			// Each show schedules its own hide 3500 ms later through titleBar's handler, so a
			// message shown less than 3500 ms after an earlier one is hidden by the earlier timer.
			titleBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideTipsBar();
				}
			}, 3500);
		}
	}

	/**
	 * 显示基本的提示信息对话框
	 * 
	 * @param message
	 *            提示语言
	 */
	public void showInfoDialog(int message) {
		// Only one info dialog is kept; a dialog still showing is closed before the new one is
		// built.
		if (null != infoDialog && infoDialog.isShowing()) {
			infoDialog.dismiss();
			infoDialog.cancel();
			infoDialog = null;
		}
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(message));
		builder.setPositiveButton(R.string.suredesc,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
						// Clearing the field lets the next call skip the close step.
						infoDialog = null;
					}
				});
		infoDialog = builder.create();
		infoDialog.show();
	}

	/**
	 * 显示基本的提示信息对话框
	 * 
	 * @param message
	 *            提示语言
	 */
	public void showInfoDialog(String message) {
		// Any exception while building or showing the dialog is printed and otherwise ignored.
		try {
			if (null != infoDialog && infoDialog.isShowing()) {
				infoDialog.dismiss();
				infoDialog.cancel();
				infoDialog = null;
			}
			if (getActivity() != null) {
				MyDialog.Builder builder = new MyDialog.Builder(getActivity());
				builder.setMessage(message);
				builder.setPositiveButton(R.string.suredesc,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								infoDialog = null;
							}
						});
				infoDialog = builder.create();
				infoDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows only the confirm button.
	 */
	public void showInfoDialog(String message, DialogInterface.OnClickListener positive) {
		showInfoDialog(message, positive, false);
	}

	/**
	 * 显示基本的提示信息对话框
	 * 
	 * @param message
	 *            提示语言
	 * @param positive
	 *            确定
	 * @param isExitBox
	 *            是否显示取消按钮
	 */
	public void showInfoDialog(String message, DialogInterface.OnClickListener positive,
			boolean isExitBox) {
		try {
			if (null != infoDialog && infoDialog.isShowing()) {
				infoDialog.dismiss();
				infoDialog.cancel();
				infoDialog = null;
			}
			// A null listener is replaced by one that closes the dialog and clears the field.
			if (positive == null)
				positive = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						infoDialog = null;
					}
				};

			MyDialog.Builder builder = new MyDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setPositiveButton(R.string.suredesc, positive);
			// The optional cancel button only dismisses the dialog; the isShowing check above
			// covers the field it leaves set.
			if (isExitBox) {
				builder.setNegativeButton(R.string.exitdesc,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}
			infoDialog = builder.create();
			infoDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dialog showWaitingDialog(int resId) {
		return showWaitingDialog(getResources().getString(resId));
	}

	public Dialog showWaitingDialog(String msg) {
		// Only one waiting dialog exists; a showing one is dismissed first.
		dismissWaitingDialog();
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.waiting_dialog, null);
		TextView waitingMsg = (TextView) view.findViewById(R.id.waitingmsg);
		waitingMsg.setText(msg);
		waitingDialog = new Dialog(getActivity(), R.style.MyDialog);
		waitingDialog.setContentView(view);
		waitingDialog.setCancelable(true);
		// The back key cancels the dialog, and the cancel listener then finishes the activity;
		// touching outside does nothing.
		waitingDialog.setCanceledOnTouchOutside(false);
		// 取消等待框时关闭当前界面
		waitingDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if (getActivity() != null)
							getActivity().finish();
					}
				});
		waitingDialog.show();
		return waitingDialog;
	}

	public void dismissWaitingDialog() {
		// A dialog that is no longer showing keeps its reference until the next call.
		if (isWaitingDialogShowing()) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}

	public boolean isWaitingDialogShowing() {
		return waitingDialog != null && waitingDialog.isShowing();
	}

	/**
	 * Returns false by default; subclasses may handle back themselves and return true.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * 异步方式加载图片
	 * 
	 * @param uri
	 * @param imageView
	 */
	public static void loadImage(String uri, ImageView imageView) {
		// Uses the shared default options built by getDisplayImageOptions.
		loadImage(uri, imageView, getDisplayImageOptions());
	}

	/**
	 * 异步方式加载图片
	 * 
	 * @param uri
	 * @param imageView
	 * @param options
	 */
	public static void loadImage(String uri, ImageView imageView,
			DisplayImageOptions options) {
		loadImage(uri, imageView, options, null);
	}

	/**
	 * 加载图片
	 * 
	 * @param uri
	 * @param imageView
	 * @param options
	 * @param imageLoadingListener
	 */
	public static void loadImage(String uri, ImageView imageView,
			DisplayImageOptions options,
			ImageLoadingListener imageLoadingListener) {
		try {
		// 非http地址且路径第二段为空时按空地址处理
		if (!StringUtil.isEmptyString(uri)&&!StringUtil.isHttpUrl(uri)) {
			// split drops trailing empty strings, so "photos/" gives one element and "a//b.jpg"
			// gives an empty second element; both become "" and show the empty-uri image, while
			// "a/b.jpg" is kept.
			String[] strs = uri.split("/");
			if (strs != null && (strs.length <= 1
					|| StringUtil.isEmptyString(strs[1])))
				uri = "";
		}} catch (Exception e) {
			e.printStackTrace();
			// If the check throws, no image is requested at all.
			return;
		}
		imageLoader.displayImage(uri, imageView, options, imageLoadingListener);
	}

	/**
	 * 获取图片加载option
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		if (options == null) {
			// Shows one drawable while loading and another for empty URIs, and caches in memory
			// and on disk; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.mbm_default_photo)
					.showImageForEmptyUri(R.drawable.limit_show_head_bg)
					.cacheInMemory(true).cacheOnDisc(true)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return options;
	}

	public void addAsyncTack(int taskId, String url,
			RestfulHelper.RequestMethod method) {
		// Requests are dropped while detached or when the URL is empty.
		if (getActivity() != null) {
			// 判断下载任务URL是否为空 不进行下载
			if (!StringUtil.isEmptyString(url)) {
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "创建新的下载任务");
				MbmAsyncTask task = new MbmAsyncTask(taskId, method, this);
				task.execute(url);
				// After onDestroy the list is null, so the task still runs but is not cancelled
				// later.
				if (taskList != null) {
					taskList.add(task);
				}
			} else {
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "传入的url非法：" + url);
			}
		}
	}

	@Override
	public void preRequest() {
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		// A null result shows the network-error tips bar, but only while attached.
		if (result == null) {
			if (getActivity() != null)
				showTipsBar(R.string.system_desc4, R.drawable.mbm_net_error);
		} else if (JsonUtil.getCode(result) != 4 && result != null) {
			hideTipsBar();
		}
	}

	/**
	 * 添加自定义view作为当前界面Title右侧按钮位置的控件
	 * 
	 * @param rightView
	 */
	protected void addRightLayoutContent(View rightView) {
		// rightLayout is null after onDetach, so this must run after initView.
		rightLayout.addView(rightView);
	}
	
	/**
	 * 设置右侧按钮位置是否显示
	 * 
	 * @param isVisible
	 */
	protected void setRightLayoutVisible(boolean isVisible) {
		rightLayout.setVisibility(isVisible? View.VISIBLE:View.GONE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dialogs belong to the departing activity's window, so they are closed before the
		// references are dropped.
		closeProgress();
		dismissWaitingDialog();
		if (infoDialog != null && infoDialog.isShowing())
			infoDialog.dismiss();
		progressDialog = null;
		waitingDialog = null;
		infoDialog = null;
		// Since the instance is retained, clearing these keeps it from holding the old activity's
		// views; initView refills them.
		titleBar = null;
		titleView = null;
		baseback = null;
		baseBtn = null;
		tipsTextView = null;
		tipsIcon = null;
		titleLoadView = null;
		rightLayout = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt running tasks; the list is then dropped.
		if (taskList != null) {
			for (MbmAsyncTask task : taskList) {
				task.cancel(true);
			}
			taskList.clear();
			taskList = null;
		}
	}

}

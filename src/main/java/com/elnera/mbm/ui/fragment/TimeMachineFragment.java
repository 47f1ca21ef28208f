/*
 * Shows a user's old photos in a grid after fetching the list from the server (request 0), and
 * handles taps in one of three ways. In upload mode a tap returns the photo name to the caller;
 * otherwise a tap opens a full-size viewer. In edit mode a tap toggles the photo's selection for
 * deletion. Confirming sends one delete request (request 1) for all selected names, and every
 * server reply goes to handleNetWorkData keyed by its request flag. The adapter is built from
 * oldPhotoList and delOldPhotoList and is usually recreated after they change.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.adapter.TimeMachineAdapter;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TimeMachineFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/** 老照片列表*/
	private List<String> oldPhotoList = new ArrayList<String>();
	
	private LinearLayout normalLayout;
	/** 视图*/
	private TextView totalOldPhotoView, recycleOldPhotoView,cancelView, sureView;
	/** 删除老照片选框 菜单按钮*/
	private LinearLayout oldPhotoDelLayout, oldPhotoMenuLayout;
	/** 网格视图*/
	private GridView gridView;
	/** 时光机适配器*/
	private TimeMachineAdapter timeMachineAdapter;
	/** 进度框*/
	private ProgressDialog progressDialog;
	/** 是否时光机上传 */
	private boolean upload;
	/** 用户ID*/
	private int userID;
	/** 是否是编辑状态*/
	public static boolean editOldFlag = false;
	/** 删除的老照片*/
	private List<String> delOldPhotoList = new ArrayList<String>();
	/**
	 * Reused for every confirmation; cleared before each join of the selected names.
	 */
	private StringBuffer delPhotoBuffer = new StringBuffer();
	private LinearLayout loadingLayout;
	/**
	 * Request code for the full-size viewer, matched again in onActivityResult.
	 */
	private final int RESULT_SHOW_BIG_IMG = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTitleBar(R.string.recycle_detail, true, 0);
		View v = inflater.inflate(R.layout.timemachine_fragment_ui, container, false);
		initView(v);
		return v;
	}
	
	public void initView(View v) {
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		gridView = (GridView) v.findViewById(R.id.gridview);
		loadingLayout = (LinearLayout) v.findViewById(R.id.loadLayout);
		totalOldPhotoView = (TextView) v.findViewById(R.id.totalOldPhotoView);
		recycleOldPhotoView = (TextView) v.findViewById(R.id.recycleOldPhotoView);
		oldPhotoDelLayout = (LinearLayout) v.findViewById(R.id.oldPhotoDelLayout);
		oldPhotoMenuLayout = (LinearLayout) v.findViewById(R.id.oldPhotoMenuLayout);
		cancelView = (TextView) v.findViewById(R.id.cancelView);
		sureView = (TextView) v.findViewById(R.id.sureView);
		normalLayout = (LinearLayout) v.findViewById(R.id.normalLayout);
		
		upload = getActivity().getIntent().getBooleanExtra("upload", false);
		// Falls back to the logged-in user's ID when the starting intent carries no "userID", so
		// by default the user sees their own photos.
		userID = getActivity().getIntent().getIntExtra("userID", getUser().getUserID());
		// The edit button stays hidden until a non-empty list arrives and the viewer is the owner.
		recycleOldPhotoView.setVisibility(View.GONE);
		initData();
		timeMachineAdapter = new TimeMachineAdapter(getActivity(), userID, oldPhotoList, delOldPhotoList);
		gridView.setAdapter(timeMachineAdapter);
		
		recycleOldPhotoView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		sureView.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
	}
	
	private void initData() {
		// The user ID is filled into the path's %d, e.g. user 42 gives ".../mbm/user/oldphoto/42".
		String url = Url.getUri("/mbm/user/oldphoto/%d");
		url = String.format(url, userID);
		addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
	}
	
	/**
	 * 删除老照片
	 * @param delPhoto
	 */
	private void delOldPhotoData(String delPhoto) {
		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.system_desc15));
		progressDialog.setCancelable(true);
		// The names arrive already joined with "-" by onClick and are appended straight to the
		// path.
		String url = Url.getUri("/mbm/user/deloldphoto/") + delPhoto;
		addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		switch (id) {
			/** 编辑*/
			case R.id.recycleOldPhotoView:
				if (!upload) {
					// Upload mode never enters edit mode. Each press flips the static flag and
					// rebuilds the adapter with the same lists.
					editOldFlag = !editOldFlag;
					timeMachineAdapter = new TimeMachineAdapter(getActivity(), userID, oldPhotoList, delOldPhotoList);
					gridView.setAdapter(timeMachineAdapter);
					timeMachineAdapter.notifyDataSetChanged();
					// While editing, the photo-count bar is hidden and the cancel/confirm menu is
					// shown; leaving edit mode reverses this.
					oldPhotoDelLayout.setVisibility(editOldFlag ? View.GONE : View.VISIBLE);
					oldPhotoMenuLayout.setVisibility(editOldFlag ? View.VISIBLE : View.GONE);
				}
				break;
			/** 取消*/
			case R.id.cancelView:
				editOldFlag = false;
				oldPhotoDelLayout.setVisibility(View.VISIBLE);
				oldPhotoMenuLayout.setVisibility(View.GONE);
				// Cancelling drops every pending selection, so the rebuilt adapter shows nothing
				// marked.
				delOldPhotoList.clear();
				timeMachineAdapter = new TimeMachineAdapter(getActivity(), userID, oldPhotoList, delOldPhotoList);
				gridView.setAdapter(timeMachineAdapter);
				timeMachineAdapter.notifyDataSetChanged();
				break;
			/** 确定 */
			case R.id.sureView:
				// The empty check matters: with no names, lastIndexOf("-") would be -1 and
				// substring would throw.
				if (delOldPhotoList.isEmpty())
					break;
				delPhotoBuffer.setLength(0);
				for(String delPhoto : delOldPhotoList)
					delPhotoBuffer.append(delPhoto + "-");
				// Cuts off the trailing separator, e.g. ["a.jpg","b.jpg"] becomes "a.jpg-b.jpg-"
				// and then "a.jpg-b.jpg".
				String delPhoto = delPhotoBuffer.substring(0, delPhotoBuffer.lastIndexOf("-")).toString();
				delOldPhotoData(delPhoto);
				break;
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// The progress dialog is closed on every reply, success or failure, before the result is
		// examined.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
		
		/** 返回数据为空 或者 应为没有activity 导致的*/
		if(StringUtil.isEmptyString(result) || getActivity() == null)
			return;
		
		int resultCode = JsonUtil.getCode(result);
		if(resultCode == 0) {
			if(requestFlag == 0) {
				loadingLayout.setVisibility(View.GONE);
				String resultJson = JsonUtil.getString(result, "photoList");
				// Replaces the list object, which is why a new adapter is built below instead of
				// only notifying the old one.
				oldPhotoList = (List<String>) JsonUtil.json2List(resultJson, String.class);
				if(oldPhotoList != null && oldPhotoList.size() > 0) {
					timeMachineAdapter = new TimeMachineAdapter(getActivity(), userID, oldPhotoList, delOldPhotoList);
					gridView.setAdapter(timeMachineAdapter);
					timeMachineAdapter.notifyDataSetChanged();
					oldPhotoDelLayout.setVisibility(View.VISIBLE);
					// Only the owner of the photos gets the edit button.
					recycleOldPhotoView.setVisibility(userID == getUser().getUserID() ? View.VISIBLE : View.GONE);
					totalOldPhotoView.setText(oldPhotoList.size() + "张");
				}
				else {
					normalLayout.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
					oldPhotoDelLayout.setVisibility(View.VISIBLE);
					recycleOldPhotoView.setVisibility(View.GONE);
					totalOldPhotoView.setText("0张");
				}
			}
			else if(requestFlag == 1) {
				showCurrentDialog("成功删除选中照片");
				// Deleted names leave the visible list and the selection is emptied. The current
				// adapter is then notified rather than rebuilt.
				oldPhotoList.removeAll(delOldPhotoList);
				delOldPhotoList.clear();
				timeMachineAdapter.notifyDataSetChanged();
				totalOldPhotoView.setText(oldPhotoList.size() + "张");
			}
			else if(requestFlag == 2) {
				showCurrentDialog("您的照片信息已更新");
			}
		}	
		else {
			// Only a failed delete is reported; a failed list fetch leaves the loading view in
			// place.
			if(requestFlag == 1)
				showCurrentDialog("删除照片失败");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		if(upload) {
			Intent intent = new Intent();
			// Upload mode returns the tapped file name under "oldFileName" and closes the
			// activity.
			intent.putExtra("oldFileName", oldPhotoList.get(position));
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
		else {
			if(!editOldFlag) {
				Intent intent = new Intent(getActivity(), ShowImgUi.class);
				ArrayList<String> list = new ArrayList<String>();
				for(String oldPhoto : oldPhotoList) 
					list.add(userID + File.separator + oldPhoto);
				
				intent.putStringArrayListExtra("fileNameList", list);
				intent.putExtra("isShare", 0);
				// 0 marks the viewer as the photos' owner, 1 as another user.
				intent.putExtra("loginUser", userID == getUser().getUserID() ? 0 : 1);
				intent.putExtra("isTimeMachinePhoto", true);
				intent.putExtra("index", position);
				startActivityForResult(intent, RESULT_SHOW_BIG_IMG);
			}
			else {
				inDelPhotoSelect(position);
			}
		}
	}
	
	/**
	 * Toggles one photo's selection: if its name is already in delOldPhotoList it is removed,
	 * otherwise it is added. For example, tapping "a.jpg" twice leaves the selection as it was.
	 * The adapter is rebuilt afterwards so the grid shows the new marks.
	 */
	private void inDelPhotoSelect(int arg2) {
		if (delOldPhotoList.size() != 0) {
			boolean flag = false;
			for (int i = 0; i < delOldPhotoList.size(); i++) {
				String oldPhoto = delOldPhotoList.get(i);
				if (oldPhoto.equals(oldPhotoList.get(arg2))) {
					delOldPhotoList.remove(i);
					flag = true;
					break;
				}
			}
			if (!flag)
				delOldPhotoList.add(oldPhotoList.get(arg2));
		}
		else
			delOldPhotoList.add(oldPhotoList.get(arg2));

		timeMachineAdapter = new TimeMachineAdapter(getActivity(), userID, oldPhotoList, delOldPhotoList);
		gridView.setAdapter(timeMachineAdapter);
		timeMachineAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case RESULT_SHOW_BIG_IMG:
					// The viewer can report a photo it deleted under "delFileName"; an empty value
					// means nothing changed.
					String delFileName = data.getStringExtra("delFileName");
					if(!StringUtil.isEmptyString(delFileName)) {
						int size = oldPhotoList.size();
						// Scans from the end and removes only the last matching entry, then
						// refreshes the count.
						for(int i = size - 1; i >= 0; i--) {
							if(delFileName.equals(oldPhotoList.get(i))) {
								oldPhotoList.remove(i);
								break;
							}
						}
						timeMachineAdapter.notifyDataSetChanged();
						totalOldPhotoView.setText(oldPhotoList.size() + "张");
					}
					break;
			}
		}
	}
	
	private void showCurrentDialog(String message) {
		((BaseActivity) getActivity()).showAlertDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dialog.cancel();
			}
		}, null, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		editOldFlag = false;
	}
}

/*
 * Full-screen photo viewer that pages through image paths given in the launching intent and lets
 * the user share or delete the photo on screen. Each gallery selection updates the "n/total"
 * counter and sharePath, whose part before the first slash is used as a user ID and the part after
 * as the photo name. Share taps fetch share settings (request 1) and open OnekeyShare with links
 * carrying both parts in Base64. Delete taps send request 0 or 2 and, on success, hand the deleted
 * name back to the caller. Intent extras and the user's check list decide which buttons show; a
 * single tap or the left title button finishes the activity.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.ShareInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.adapter.MsgPixGalleryAdapter;
import com.elnera.mbm.ui.view.ShowMsgImgGallery;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.ShareSdk;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowImgFragment extends BaseFragment implements ShowMsgImgGallery.MyGallerySingleTapListener{
	//初始化
	private ShowMsgImgGallery gallery;
	private MsgPixGalleryAdapter adapter;
	private List<String> dataSourceList;
	private TextView photoCount;
	/**
	 * Optional ordering from the "orderType" extra, passed to the adapter only when present.
	 */
	private ArrayList<Integer> orderType;
	private ImageView shareImageBtn,delPicImageBtn;
	private LinearLayout loadingLayout;
	private boolean isShowBottomBtn = true,isTimeMachinePhoto = false,isVipImg = false;
	private ProgressDialog progressDialog;
	/**
	 * Nonzero means share only: disposeShareView shows the share button and hides delete.
	 */
	private int isShare;
	private int isLoginUser;//当前登录用户
	/**
	 * Set on every gallery selection; for example "42/abc.jpg" gives user ID "42" and photo
	 * "abc.jpg" wherever it is split.
	 */
	private String sharePath ;//需要分享或删除的图片路径
	private User loginUser;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Starting index from the "index" extra, applied with setSelection at the end of initView.
	 */
	private int firstPosition = 0;
	private boolean tempFadeInState = false;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.show_image, container,false);
		loginUser = getUser();
		// Preferences file named by the logged-in user's ID, private to the app.
		settings = getActivity().getSharedPreferences(String.valueOf(loginUser.getUserID()), Context.MODE_PRIVATE);
		editor = settings.edit();
		this.initView(view);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void initView(View view) {
		initTitleBar(0, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);
		gallery = (ShowMsgImgGallery) view.findViewById(R.id.myGallery);
		photoCount = (TextView) view.findViewById(R.id.photoCount);
		shareImageBtn = (ImageView) view.findViewById(R.id.shareView);
		delPicImageBtn = (ImageView) view.findViewById(R.id.delPicView);

		// An exception stops reading at that point, so the remaining fields keep their declared
		// defaults.
		try {
			Intent intent = getActivity().getIntent();
			dataSourceList = intent.getStringArrayListExtra("fileNameList");
			orderType = intent.getIntegerArrayListExtra("orderType");
			isShare = intent.getIntExtra("isShare", 0);
			isLoginUser = intent.getIntExtra("loginUser", 0);
			isShowBottomBtn = intent.getBooleanExtra("isShowBottomBtn", true);
			isTimeMachinePhoto = intent.getBooleanExtra("isTimeMachinePhoto", false);
			isVipImg = intent.getBooleanExtra("isVipImg", false);
			firstPosition = intent.getIntExtra("index", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the extras are read because it decides button visibility from isShare,
		// isLoginUser and isShowBottomBtn.
		disposeShareView();
		adapter = new MsgPixGalleryAdapter(getActivity(), dataSourceList);
		gallery.setAdapter(adapter);
		if(orderType != null){//为了排序
			adapter.setImagePosition(orderType);
		}
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// File.separator is "/" on Android, so position 0 of 5 photos shows "1/5".
				photoCount.setText((position + 1) +File.separator+ dataSourceList.size());
				sharePath = dataSourceList.get(position);
				// The check-list test depends on which photo is shown, so it reruns on each
				// selection.
				showShareViewByLoginUser();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		//去掉消除边界
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		//单击画廊时的回调
		gallery.setOnMyGallerySingleTapListener(this);
		// Selecting the starting item fires onItemSelected, which fills sharePath and the counter.
		gallery.setSelection(firstPosition);
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void clickShare(){
		shareImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String api = Url.getUri("/mbm/config/shareinfo/");
				// Flag 1 routes the reply to the share branch of handleNetWorkData.
				addAsyncTack(1,api, RestfulHelper.RequestMethod.GET);
			}
		});
	}
	
	private void clickDelPic(){
		delPicImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.system_desc15));
				progressDialog.setCancelable(true);
				// Time-machine photos append the photo name to the path and use flag 2; other
				// photos fill the %s of the VIP or normal delete path, e.g. "42/abc.jpg" gives
				// ".../delphoto/abc.jpg", and use flag 0.
				if(isTimeMachinePhoto){
					String api = Url.getUri("/mbm/user/deloldphoto/")+sharePath.split("/")[1];
					addAsyncTack(2,api, RestfulHelper.RequestMethod.GET);
				}else{
					String url;
					if(isVipImg){
						url = Url.getUri("/mbm/user/delvipimg/%s") ;
					}else{
						url = Url.getUri("/mbm/user/delphoto/%s") ;
					}
					url = String.format(url, sharePath.split("/")[1]);
					addAsyncTack(0,url, RestfulHelper.RequestMethod.GET);
				}
			}
		});
	}
	
	private void showShareViewByLoginUser(){
		// Walks the check list only for the logged-in user's own photos with buttons enabled. A
		// photo name equal to an entry hides share and returns, while each non-matching entry
		// before that shows both buttons and rebinds the delete click, so a match after earlier
		// misses leaves delete visible. An empty list changes nothing.
		if(isLoginUser == 0 && loginUser.getCheckList() != null && isShowBottomBtn){
			for(int i=0;i<loginUser.getCheckList().length;i++){
				if(sharePath.split("/")[1].equals(loginUser.getCheckList()[i])){
					shareImageBtn.setVisibility(View.GONE);
					return;
				}else{
					shareImageBtn.setVisibility(View.VISIBLE);
					delPicImageBtn.setVisibility(View.VISIBLE);
					delPicImageBtn.setBackgroundResource(R.drawable.btn_delpic_info);
					clickDelPic();
				}
			}
		}
	}
	/**isShowBottomBtn  底部是否显示按钮**/
	private void disposeShareView(){
		// isShare 0 shows both buttons only for the logged-in user with bottom buttons enabled and
		// hides both otherwise; any other isShare shows share alone.
		if(isShare == 0){
			if (isLoginUser == 0 && isShowBottomBtn) {
				delPicImageBtn.setVisibility(View.VISIBLE);
				shareImageBtn.setVisibility(View.VISIBLE);
				clickShare();
				clickDelPic();
			} else {
				shareImageBtn.setVisibility(View.GONE);
				delPicImageBtn.setVisibility(View.GONE);
			}
		}else{
			shareImageBtn.setVisibility(View.VISIBLE);
			delPicImageBtn.setVisibility(View.GONE);
			clickShare();
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Empty reply or detached fragment: nothing is done, and any open progress dialog stays.
		if(StringUtil.isEmptyString(result) || getActivity() == null){
			
		}else{
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog.cancel();
				progressDialog = null;
			}
			int resultCode = JsonUtil.getCode(result);
			if(resultCode == 0){
				// Both delete requests end the same way: the photo name goes back as "delFileName"
				// with RESULT_OK.
				if(requestFlag == 0 || requestFlag == 2){
					Intent intent = new Intent();
					intent.putExtra("delFileName", sharePath.split("/")[1]);
					getActivity().setResult(Activity.RESULT_OK,intent);
					getActivity().finish();
				}else if(requestFlag == 1){
					String dataString = JsonUtil.getString(result, "info");
					ShareInfo shareInfo = (ShareInfo) JsonUtil.json2bean(dataString, ShareInfo.class);
					// Example: sharePath "42/abc.jpg" gives "userID=42&photo=abc.jpg", which is
					// Base64-encoded into the t parameter.
					String shareReqParams = "userID="+sharePath.split("/")[0] + "&photo="+sharePath.split("/")[1];
					String shareStr = Base64.encodeToString(shareReqParams.getBytes(),Base64.DEFAULT);
					String describe = "http"+shareInfo.getShareother().split("http")[1]+"?t="+Base64.encodeToString(shareReqParams.getBytes(),Base64.DEFAULT);
					String url = "";
					// Own photos (isLoginUser 0) link to the share-self page, others to the
					// share-other page, each with the same t parameter.
					if(isLoginUser == 0){
						url = shareInfo.getShareself()+"?t="+shareStr;
					}else{
						url = shareInfo.getShareother()+"?t="+shareStr;
					}
					// The shared image is the image loader's disk-cache file for this path.
					File cacheFile = imageLoader.getDiscCache().get(sharePath);
					OnekeyShare onekeyShare = ShareSdk.showShare(getActivity(),false,null,url,cacheFile.getAbsolutePath(),describe);
					// Each callback posts a toast through runOnUiThread and skips it once the
					// fragment has detached.
					onekeyShare.setCallback(new PlatformActionListener() {
						
						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							System.out.println("分享失败====================");
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						
						@Override
						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							System.out.println("分享成功====================");
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						
						@Override
						public void onCancel(Platform arg0, int arg1) {
							System.out.println("分享取消====================");
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getActivity(), "分享取消", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public boolean onMyGallerySingleTap(MotionEvent e) {
		if(getActivity() != null){
			getActivity().finish();
		}
		return true;
	}

}

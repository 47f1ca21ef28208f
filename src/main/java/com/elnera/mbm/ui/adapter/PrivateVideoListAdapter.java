/*
 * Shows private-video entries as rows with a thumbnail, the sender's avatar, name and time. The
 * constructor flag fixes for the adapter's whole life whether thumbnails are plain with a play
 * icon or blurred with a different centre icon. getView reuses row views through a tag-held holder
 * and reads the model's public fields directly. refreshListView swaps in a new list and triggers a
 * redraw.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.mbm.R;
import com.elnera.mbm.model.PrivateVideoInfo;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrivateVideoListAdapter extends BaseAdapter{

	private List<PrivateVideoInfo> list = new ArrayList<PrivateVideoInfo>();
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Chosen once in the constructor. When true, thumbnails load plain with the play icon; when
	 * false, they load through the blur options with the centre icon.
	 */
	private boolean isLoginUser = true;
	
	public PrivateVideoListAdapter(Context context, boolean isLoginUser){
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.isLoginUser = isLoginUser;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the PrivateVideoInfo entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.private_video_listview_item, null);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.videoImage = (ImageView) convertView.findViewById(R.id.videoImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.centerImageView = (ImageView) convertView.findViewById(R.id.centerIconImageView);
			holder.createTimeText = (TextView) convertView.findViewById(R.id.createTime);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final PrivateVideoInfo info = list.get(position);
		if(info != null){
			if(isLoginUser){
				// The thumbnail path is fromUserID, "/", then img; for fromUserID 7 and img
				// "v.jpg" that is "7/v.jpg".
				BaseFragment.loadImage(String.valueOf(info.fromUserID) + "/" + info.img, holder.videoImage);
				holder.centerImageView.setImageResource(R.drawable.video_play_icon);
			}else{
				BaseFragment.loadImage(String.valueOf(info.fromUserID) + "/" + info.img, holder.videoImage, getDisplayImageOptions());
				holder.centerImageView.setImageResource(R.drawable.video_center_icon);
			}
			// The avatar also comes from the sender's folder, so every visible part of the row
			// describes fromUserID.
			BaseFragment.loadImage(String.valueOf(info.fromUserID) + File.separator + info.fromUserHeadImg, holder.headImage);
			// Reset on each bind so a recycled row opens the profile of the sender now shown.
			holder.headImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DetailUi.class);
					intent.putExtra("userID", info.fromUserID);
	 				intent.putExtra("uname", info.fromUserName);
	 				mContext.startActivity(intent);
				}
			});
			
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, info.fromUserName));
			holder.createTimeText.setText(TimeUtil.convertTimeToStr(info.createTime));
		}
		return convertView;
	}
	
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mbm_default_photo)
				.showImageForEmptyUri(R.drawable.mbm_default_photo).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.postProcessor(new BitmapProcessor() {
					
					@Override
					public Bitmap process(Bitmap bmp) {
						return GaussianBlur.bitmapBlurFilter(bmp, false);
					}
				}).build();
		return displayImageOptions;
	}

	private class ViewHolder {
		
		private ImageView headImage;
		private ImageView videoImage;
		private TextView name;
		private TextView createTimeText;
		private ImageView centerImageView;
	}
	
	public void refreshListView(List<PrivateVideoInfo> list) {
		if(list != null){
			// Keeps the given list object; a null argument is ignored.
			this.list = list;
			notifyDataSetChanged();
		}
	}
}

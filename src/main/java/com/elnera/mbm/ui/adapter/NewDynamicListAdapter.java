/*
 * Binds a list of activity-feed entries to list rows, choosing for each entry type which picture,
 * icons and label text appear. getView reuses row views through a holder kept in the view tag. It
 * first hides every view that some types toggle, then turns on only what the current entry's type
 * needs. Pictures load from path strings built from a user ID and a file name, and
 * getDisplayImageOptions supplies the blurred variant for some cases. refreshListView swaps in the
 * caller's list and triggers a rebind, and getCount and getView both read that same list.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.mbm.R;
import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.NewDynamicInfo;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewDynamicListAdapter extends BaseAdapter{

	private List<NewDynamicInfo> list = new ArrayList<NewDynamicInfo>();
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * ID of the logged-in user, read once in the constructor. Type 5 entries sent by this user get
	 * the plain thumbnail and play icon; entries from anyone else get the blurred thumbnail.
	 */
	private int mUserID;
	
	public NewDynamicListAdapter(Context context){
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		mUserID = MbmApplication.getInstance().getUser_2().getUserID();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the entry, so code that needs the NewDynamicInfo must
		// index the list it passed to refreshListView.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			// Inflating with no parent leaves the new row without layout params until the list
			// view attaches it, so the height step at the end of getView is skipped on this first
			// bind.
			convertView = inflater.inflate(R.layout.new_dynamic_listview_item, null);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.createTimeText = (TextView) convertView.findViewById(R.id.createTime);
			holder.contentText = (TextView) convertView.findViewById(R.id.content);
			holder.contentImage = (ImageView) convertView.findViewById(R.id.contentImg);
			holder.typeText = (TextView) convertView.findViewById(R.id.typeText);
			holder.typeImage = (ImageView) convertView.findViewById(R.id.typeImage);
			holder.giftImage = (ImageView) convertView.findViewById(R.id.giftImage);
			holder.videoTag = convertView.findViewById(R.id.videoTopLeftTag);
			holder.centerIconImageView = (ImageView) convertView.findViewById(R.id.centerIconImageView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();			
		}
		
		final NewDynamicInfo info = list.get(position);
		if(info != null){
			// A recycled row may still show the video tag and centre icon from an earlier entry,
			// so both are hidden first and only type 5 turns them back on.
			holder.videoTag.setVisibility(View.GONE);
			holder.centerIconImageView.setVisibility(View.GONE);
			
			if(!StringUtil.isEmptyString(info.getImg())){
				holder.contentImage.setVisibility(View.VISIBLE);
				
				// Type 5 thumbnails sit under the sender's ID folder. When the sender is the
				// current user the thumbnail is shown plain with the play icon; otherwise it is
				// blurred and the other centre icon is used.
				if(info.getType() == 5){
					holder.videoTag.setVisibility(View.VISIBLE);
					holder.centerIconImageView.setVisibility(View.VISIBLE);
					 
					if(info.getFromUserID() == mUserID){
						BaseFragment.loadImage(String.valueOf(info.getFromUserID()) + File.separator + info.getImg(), holder.contentImage);
						holder.centerIconImageView.setImageResource(R.drawable.video_play_icon);
					}else{
						BaseFragment.loadImage(String.valueOf(info.getFromUserID()) + File.separator + info.getImg(), holder.contentImage, getDisplayImageOptions());
						holder.centerIconImageView.setImageResource(R.drawable.video_center_icon);
					}
				}else{
					// Type 3 uses img as the whole path and always blurs it. Every other type
					// builds the path from the entry's userID: userID 42 and img "a.jpg" give
					// "42/a.jpg" on Android, where the separator is '/'.
					if(info.getType() == 3){
						BaseFragment.loadImage(info.getImg(), holder.contentImage, getDisplayImageOptions());
					}else{
						BaseFragment.loadImage(String.valueOf(info.getUserID()) + File.separator + info.getImg(), holder.contentImage);
					}
				}
			}else{
				holder.contentImage.setVisibility(View.GONE);
			}
			
			BaseFragment.loadImage(String.valueOf(info.getUserID()) + File.separator + info.getHeadImg(), holder.headImage);
			// A new listener is set on each bind, so a recycled row opens DetailUi for the entry
			// it shows now, not the one it first held.
			holder.headImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DetailUi.class);
					intent.putExtra("userID", info.getUserID());
					intent.putExtra("uname", info.getUname());
					mContext.startActivity(intent);
				}
			});
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, info.getUname()));
			
			// Only types 2 and 3 get a badge icon; the else branch hides it so a recycled row
			// drops an old badge.
			if(info.getType() == 2){
				holder.typeImage.setVisibility(View.VISIBLE);
				holder.typeImage.setImageResource(R.drawable.limit_read_icon);
			}else if(info.getType() == 3){
				holder.typeImage.setVisibility(View.VISIBLE);
				holder.typeImage.setImageResource(R.drawable.limit_time_icon);
				
			}else{
				holder.typeImage.setVisibility(View.GONE);
			}
			holder.createTimeText.setText(TimeUtil.convertTimeToStr(info.getCreateTime()));
			if(!StringUtil.isEmptyString(info.getContent())){
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentText.setText(info.getContent());
			}else{
				holder.contentText.setVisibility(View.GONE);
			}
			// Hidden here so that only type 4 rows, which turn it back on below, show a gift
			// picture.
			holder.giftImage.setVisibility(View.GONE);
			switch (info.getType()) {
			
			case 1:
				holder.typeText.setText("上线提醒");
				break;
				
			case 2:
				holder.typeText.setText("上传了新照片");
				break;
				
			case 3:
				holder.typeText.setText("发布了限量秀");
				break;
				
			case 4:
				// If the lookup returns null, getName throws and the catch keeps the default label
				// set just above. The same giftInfo is still passed to getGiftImgUrl afterwards.
				GiftInfo giftInfo = LoginConfigUtil.getInstance().getGiftInfo(info.getGiftID());
				String giftName = "礼物";
				try{
					giftName = giftInfo.getName();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				holder.typeText.setText("收到一个" + giftName);
				holder.giftImage.setVisibility(View.VISIBLE);
				
				BaseFragment.loadImage(LoginConfigUtil.getInstance().getGiftImgUrl(giftInfo), holder.giftImage);
				break;
				
			case 5:
				// The label depends on whether the entry's user is also its sender.
				if(info.getUserID() == info.getFromUserID()){
					holder.typeText.setText("发送了一个专属秀");
				}else{
					holder.typeText.setText("收到了一个专属秀");
				}
				break;
				
			// Any type outside 1 to 5 gets a generic label that asks the user to update.
			default:
				holder.typeText.setText("有未知新动态，请更新版本");
				break;
			}
			
			// The row is measured with no size limit, and its height is then pinned to that
			// measured height. The cast expects params assigned by the list view.
			AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
			
			if(layoutParams != null){
				convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
	                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				
				layoutParams.height = convertView.getMeasuredHeight();
	            convertView.setLayoutParams(layoutParams);
			}
		}
		return convertView;
	}
	
	/**
	 * Builds new options on every call. The post-processor blurs a copy of each bitmap before
	 * display, as in the other adapters, so the memory cache keeps only the plain copy.
	 */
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
		private TextView name;
		private TextView createTimeText;
		private TextView typeText;
		private ImageView typeImage;
		private TextView contentText;
		private ImageView contentImage;
		private ImageView giftImage;
		private ImageView centerIconImageView;
		private View videoTag;
	}
	
	public void refreshListView(List<NewDynamicInfo> list) {
		if(list != null){
			// Keeps the caller's list object itself, not a copy. A null argument is ignored and
			// the current list stays.
			this.list = list;
			notifyDataSetChanged();
		}
	}
}

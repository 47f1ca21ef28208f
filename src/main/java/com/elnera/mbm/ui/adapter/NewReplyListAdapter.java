/*
 * Fills reply rows for limit-show posts. Each row shows the always-blurred post picture, the
 * replier's avatar and name, the time, and the reply text. When the reply targets another user, a
 * colored prefix naming that user is added to the text. getView reuses rows through a tag-held
 * holder. refreshListView replaces the backing list and asks the list view to redraw.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.mbm.R;
import com.elnera.mbm.model.LimitShowReplyInfo;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewReplyListAdapter extends BaseAdapter{

	private Context mContext;
	private List<LimitShowReplyInfo> list = new ArrayList<LimitShowReplyInfo>();
	private LayoutInflater inflater;
	
	
	public NewReplyListAdapter(Context context){
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the LimitShowReplyInfo at that position.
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
			// Inflated without a parent; the list view supplies layout params when it attaches the
			// row.
			convertView = inflater.inflate(R.layout.new_reply_listview_item, null);
			holder.headImage = (ImageView)convertView.findViewById(R.id.headImage);
			holder.limitShowImage = (ImageView)convertView.findViewById(R.id.limitShowImg);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.contentText = (TextView)convertView.findViewById(R.id.content);
			holder.createTimeText = (TextView)convertView.findViewById(R.id.createTime);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final LimitShowReplyInfo info = list.get(position);
		if(info != null){
			// img is used as the full path and is always shown through the blur options. The
			// avatar path is replyUserID, the separator, then the head-image file name.
			BaseFragment.loadImage(info.getImg(), holder.limitShowImage, getDisplayImageOptions());
			BaseFragment.loadImage(String.valueOf(info.getReplyUserID()) + File.separator + info.getReplyUserHeadImg(), holder.headImage);
			// Replaced on every bind so a recycled row opens the profile of the replier now shown.
			holder.headImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DetailUi.class);
					intent.putExtra("userID", info.getReplyUserID());
					intent.putExtra("uname", info.getReplyUserName());
					mContext.startActivity(intent);		
				}
			});
			
			holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, info.getReplyUserName()));
			final String replyLeftText = "回复";
			final String replyRightText = ":";
			// A positive userID marks a reply aimed at another user. The content is then prefixed
			// with the reply label, that user's name and a colon, and only the prefix is colored.
			// For userName "Ann" the prefix is the two-character label plus "Ann:", six characters
			// in all, so the span covers 0 to 6.
			if(info.getUserID() > 0){
				String replyName = replyLeftText + info.getUserName() + replyRightText;
				SpannableStringBuilder spannable = new SpannableStringBuilder(replyName + info.getContent());
				spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_light_blue)), 0, replyName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				
				holder.contentText.setText(spannable);
			}else{
				holder.contentText.setText(info.getContent());
			}
			// Set on every bind, whichever branch ran above, so recycled rows never keep an old
			// time.
			holder.createTimeText.setText(TimeUtil.convertTimeToStr(info.getCreateTime()));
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
		ImageView headImage;
		ImageView limitShowImage;
		TextView name;
		TextView contentText;
		TextView createTimeText;
		private String headSign = "";
		private String contentSign = "";
	}
	
	public void refreshListView(List<LimitShowReplyInfo> list) {
		if(list != null){
			// Stores the caller's list by reference; a null list leaves the current data as it is.
			this.list = list;
			notifyDataSetChanged();
		}
	}
}

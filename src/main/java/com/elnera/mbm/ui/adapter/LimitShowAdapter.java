/*
 * Binds a list of posts into rows showing the author's head photo and name, a blurred content
 * image, the text, read and reply counts and a remaining count. Publish type 1 marks a row as
 * video, with two overlay icons and a video type badge; any other type gets the image badge.
 * Tapping the head photo opens DetailUi for that author. Content images load through options built
 * on each bind, with a random placeholder background and a Gaussian blur post-processor.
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
import com.elnera.mbm.model.LimitShowInfo;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.flowview.ScaleImageView;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.GaussianBlur;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LimitShowAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<LimitShowInfo> list = new ArrayList<LimitShowInfo>();
	/**
	 * Placeholder backgrounds; getRandomBg picks one of these five at random.
	 */
	private static Integer[] itemBgs = { R.drawable.limit_show_item_bg1,
			R.drawable.limit_show_item_bg2, R.drawable.limit_show_item_bg3,
			R.drawable.limit_show_item_bg4, R.drawable.limit_show_item_bg5, };

	public LimitShowAdapter(Context mContext) {
		this.mContext = mContext;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// Never null: it starts empty, and refreshListView ignores null.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the LimitShowInfo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.limit_show_listview_item,
					null);

			holder.headImage = (ImageView) convertView
					.findViewById(R.id.headImage);
			holder.contentImage = (ScaleImageView) convertView
					.findViewById(R.id.contentImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.contentText);
			holder.readNumText = (TextView) convertView
					.findViewById(R.id.readNumber);
			holder.replyText = (TextView) convertView.findViewById(R.id.reply);
			holder.remainNumText = (TextView) convertView
					.findViewById(R.id.remainNumber);
			holder.typeImage = (ImageView) convertView
					.findViewById(R.id.typeImage);
			holder.videoTopLeftIcon = convertView
					.findViewById(R.id.videoTopLeftIcon);
			holder.videoCenterIcon = convertView
					.findViewById(R.id.videoCenterIcon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the click listener below can capture this row's item.
		final LimitShowInfo info = list.get(position);
		if (info != null) {
			// An empty image name skips loading and leaves the view's current image as it is.
			if (!StringUtil.isEmptyString(info.getImg())) {
				BaseFragment.loadImage(info.getImg(),
						holder.contentImage, getDisplayImageOptions());
			}
			BaseFragment.loadImage(info.getUserID() + File.separator
							+ info.getHeadImg(), holder.headImage);

			// Both video icons are hidden again in the else branch because rows are recycled.
			if (info.getPublishType() == 1) {
				holder.videoTopLeftIcon.setVisibility(View.VISIBLE);
				holder.videoCenterIcon.setVisibility(View.VISIBLE);
				holder.typeImage
						.setImageResource(R.drawable.limit_show_video_type_icon);
			} else {
				holder.videoTopLeftIcon.setVisibility(View.GONE);
				holder.videoCenterIcon.setVisibility(View.GONE);
				holder.typeImage
						.setImageResource(R.drawable.limit_show_img_type_icon);
			}

			holder.contentImage.setImageWidth(200);
			holder.contentImage.setImageHeight(info.getHeight());
			// A new listener is set on every bind, so a recycled row opens its current author and
			// not the one the row was built for.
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
			holder.contentText.setText(info.getContent());
			// Prefixing an empty string makes the count into text; an int alone would be taken as
			// a resource id.
			holder.readNumText.setText("" + info.getReadTimes());
			holder.replyText.setText("" + info.getReplyCount());
			// Example: 3 remaining shows "<5", while 5 or more shows the exact number.
			if(info.getRemainTimes() < 5) {
				holder.remainNumText.setText("<5");
			} else {
				holder.remainNumText.setText("" + info.getRemainTimes());
			}
		}

		return convertView;
	}

	// 内容图片先做高斯模糊再显示
	private DisplayImageOptions getDisplayImageOptions() {
		// New options are built on each call, so each row gets its own random placeholder.
		DisplayImageOptions options = null;
		// The postProcessor blurs a copy after the memory cache, so the cached copy stays plain and
		// is never shown unblurred here.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(getRandomBg())
				.cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.postProcessor(new BitmapProcessor() {
					public Bitmap process(Bitmap bmp) {
						return GaussianBlur.bitmapBlurFilter(bmp, false);
					}
				})
				.build();
		return options;
	}

	public int getRandomBg() {
		int baseSize = itemBgs.length;
		// Math.random stays below 1, so the index stays in 0 to length-1; with five images, 0.99
		// gives index 4.
		int randomNum = (int) (Math.random() * baseSize);
		int result = itemBgs[randomNum];
		return result;
	}

	public void refreshListView(List<LimitShowInfo> list) {
		if (list != null) {
			// The list is kept by reference; null input is ignored, so the current rows stay.
			this.list = list;
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		ImageView headImage;
		ScaleImageView contentImage;
		TextView name;
		TextView contentText;
		TextView readNumText;
		TextView replyText;
		TextView remainNumText;
		ImageView typeImage;
		View videoTopLeftIcon;
		View videoCenterIcon;
	}

}

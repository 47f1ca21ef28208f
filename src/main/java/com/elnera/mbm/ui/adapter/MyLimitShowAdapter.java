/*
 * Lists posts, each with a blurred content image, an avatar that opens DetailUi for the poster, a
 * name, text, and read, reply and praise counts. getView reuses rows through a ViewHolder stored
 * in the tag and binds one LimitShowInfo per position. A null entry leaves the recycled row's old
 * contents in place. The list starts empty and is replaced only through refreshListView, which
 * ignores null.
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
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.GaussianBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyLimitShowAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount returns 0 before the first refreshListView call.
	 */
	private List<LimitShowInfo> list = new ArrayList<LimitShowInfo>();

	private Context mContext;
	private LayoutInflater inflater;

	public MyLimitShowAdapter(Context context){
		super();
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView != null) {
		    holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.limit_show_myself_item, null);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.contentImage = (ImageView) convertView.findViewById(R.id.contentImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
			holder.readNumText = (TextView) convertView.findViewById(R.id.readNumber);
			holder.replyText = (TextView) convertView.findViewById(R.id.reply);
			holder.praiseText = (TextView) convertView.findViewById(R.id.praise);
			holder.videoLeftIcon = convertView.findViewById(R.id.videoTopLeftIcon);
			holder.videoCenterIcon = convertView.findViewById(R.id.videoCenterIcon);
			convertView.setTag(holder);
		}


		final LimitShowInfo info = list.get(postion);
		if (info != null) {
			// The content image uses the blur options below, so every bind builds a fresh options
			// object; the avatar uses default options and the userID/headImg path.
			BaseFragment.loadImage(info.getImg(), holder.contentImage, getDisplayImageOptions());
			BaseFragment.loadImage(info.getUserID() + File.separator +info.getHeadImg(), holder.headImage);

			// A new listener is set on each bind so a recycled row opens the detail screen for the
			// post it now shows, passing userID and uname extras.
			holder.headImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DetailUi.class);
					intent.putExtra("userID", info.getUserID());
					intent.putExtra("uname",info.getUname());
					mContext.startActivity(intent);
				}
			});

			if (info.getPublishType() == 1) { //类型是视频，其他只有照片
				holder.videoLeftIcon.setVisibility(View.VISIBLE);
				holder.videoCenterIcon.setVisibility(View.VISIBLE);
			} else {
				// Hidden here as well, because a recycled row may still show the icons of an
				// earlier video post.
				holder.videoLeftIcon.setVisibility(View.GONE);
				holder.videoCenterIcon.setVisibility(View.GONE);
			}


			holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext,info.getUname()));
			holder.contentText.setText(info.getContent());
			holder.readNumText.setText(String.format(mContext.getString(R.string.limit_read_number), info.getReadTimes()));
			// Labels are built inline, e.g. a reply count of 3 gives 评论(3).
			holder.praiseText.setText("求更多(" + info.getPraiseCount() + ")");
			holder.replyText.setText("评论(" + info.getReplyCount() + ")");

		}
		

		return convertView;
	}

	/**
	 * Builds a new options object on every call. The blur runs in the post-processor, so the
	 * original is cached and a blurred copy is shown. RGB_565 has no alpha channel and uses
	 * half the memory of ARGB_8888.
	 */
	private DisplayImageOptions getDisplayImageOptions() {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mbm_default_photo) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.mbm_default_photo) // 设置图片Uri为空或是错误的时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)  //考虑图片的EXIF旋转信息
				.bitmapConfig(Bitmap.Config.RGB_565)
				.postProcessor(new BitmapProcessor() {  //Bitmap processed before display.
					@Override
					public Bitmap process(Bitmap bitmap) {
						// Only the decoded bitmap passes through here; the placeholder drawables
						// set above are shown unblurred.
						return GaussianBlur.bitmapBlurFilter(bitmap, false);
					}
				})
				.build();

		return options;
	}

	public void refreshListView(List<LimitShowInfo> showInfos) {
		if (showInfos != null) {
			// The caller's list is held directly, so later changes to it appear after the next
			// notifyDataSetChanged.
			this.list = showInfos;
			notifyDataSetChanged();
		}
	}


	 private class ViewHolder {
		private ImageView headImage;
		private ImageView contentImage;
		private TextView name;
		private TextView contentText;
		private TextView readNumText;
		private TextView replyText;
		private TextView praiseText;
		private View videoLeftIcon;
		 private View videoCenterIcon;
	}

}

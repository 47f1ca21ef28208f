/*
 * Shows photo cells from a list of image URI strings and reuses each inflated cell through a
 * holder kept in the view's tag. getView can tag the image view with a per-position integer, given
 * through setImagePosition. It then starts an asynchronous image load and hides the cell's loading
 * indicator once the image arrives.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elnera.mbm.R;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.ui.view.MyImageView;

import java.util.List;

/** 相册适配器 */
public class MsgPixGalleryAdapter extends BaseAdapter {
	private List<String> dataSource;
	private Context mContext;
	/**
	 * Optional list; when it is set, entry pos goes onto the image view under the R.id.myImageView
	 * tag key, so it must be at least as long as dataSource.
	 */
	private List<Integer> imagePosition;

	public MsgPixGalleryAdapter(Context c, List<String> list) {
		mContext = c;
		dataSource = list;
	}
	
	public void setImagePosition(List<Integer> imagePosition) {
		this.imagePosition = imagePosition;
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int pos) {
		return dataSource.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		MyViewHolder myViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_photo_item_ui, null);
			myViewHolder = new MyViewHolder();
			myViewHolder.imageView = (MyImageView) convertView.findViewById(R.id.myImageView);
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (MyViewHolder) convertView.getTag();
		}
		if (imagePosition != null) {
		  myViewHolder.imageView.setTag(R.id.myImageView, imagePosition.get(pos));
		}

		// Looked up on every call instead of being held in the holder, and captured by the
		// listener so the indicator hidden is the one inside this cell.
		final View loadingImage = convertView.findViewById(R.id.loading_image);
		BaseFragment.loadImage(dataSource.get(pos), myViewHolder.imageView,
				BaseFragment.getDisplayImageOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadingImage.setVisibility(View.GONE);
			}
		});
		return convertView;
	}

	public class MyViewHolder {
		private MyImageView imageView;
	}
}

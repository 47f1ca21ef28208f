/*
 * Feeds a grid of received gifts. refreshListView supplies an array of gift IDs, and getView looks
 * each ID up in LoginConfigUtil to show that gift's name and image. Row views are reused through a
 * ViewHolder stored as the view's tag.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.LoginConfigUtil;

/**
 * 个人主页收到的礼物：每格一个礼物的图片和名称。
 */
public class DetailGiftAdapter extends BaseAdapter {

	private Context mContext;

	/** 礼物ID，refreshListView 之前为 null，即没有条目 */
	private Integer[] gifts;

	public DetailGiftAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return gifts != null ? gifts.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Throws if called before refreshListView, because gifts is still null; getCount is 0 in
		// that state.
		return gifts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views cached once, and recycled rows fetch the
		// cached holder instead of searching the view tree again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.detail_gift_item, null);
			holder = new ViewHolder();
			holder.giftIcon = (ImageView) convertView.findViewById(R.id.ditailGiftIcon);
			holder.giftName = (TextView) convertView.findViewById(R.id.ditailGiftName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each bind resolves the ID afresh, so the name and image follow whatever LoginConfigUtil
		// holds at that moment.
		GiftInfo giftInfo = LoginConfigUtil.getInstance().getGiftInfo(gifts[position]);
		holder.giftName.setText(giftInfo.getName());
		BaseFragment.loadImage(LoginConfigUtil.getInstance().getGiftImgUrl(giftInfo), holder.giftIcon);
		return convertView;
	}

	/**
	 * Keeps the caller's array by reference and redraws the list; passing null empties the adapter
	 * again.
	 */
	public void refreshListView(Integer[] gifts) {
		this.gifts = gifts;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		ImageView giftIcon;
		TextView giftName;
	}
}

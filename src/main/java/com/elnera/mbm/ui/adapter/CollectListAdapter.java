/*
 * Adapter for a list of users. Each row shows the name with face codes converted, a merged age,
 * height and distance line, a head photo and a row of mark icons. Rows are recycled through a
 * tag-stored holder, and the mark container is cleared and refilled on each bind. refreshListView
 * swaps in a new list by reference, and getUserList returns that same list.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class CollectListAdapter extends BaseAdapter {
	private Context myContext;
	private ArrayList<User> userList;
	private android.widget.LinearLayout.LayoutParams imageViewParams;
	private boolean checkBoxState = false;
	/**
	 * 是否滚动过
	 * */
	private boolean isSlide = false;

	public CollectListAdapter(Context c) {
		myContext = c;
		// Starts with an empty list, so getCount returns zero until the first refresh.
		userList = new ArrayList<User>();
		inflater = LayoutInflater.from(myContext);
	}

	private LayoutInflater inflater;

	public int getCount() {
		return userList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		User userData = userList.get(position);
		MyViewHolder myViewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.collect_item_ui, null);
			myViewHolder = new MyViewHolder();
			myViewHolder.nameView = (TextView) convertView
					.findViewById(R.id.name);
			myViewHolder.age_height_dis = (TextView) convertView
					.findViewById(R.id.age_height_dis);
			myViewHolder.headLogView = (ImageView) convertView
					.findViewById(R.id.headLog);
			myViewHolder.markContainer = (LinearLayout) convertView
					.findViewById(R.id.markContainer);
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (MyViewHolder) convertView.getTag();
		}
		myViewHolder.nameView.setText(ExpressionUtil.convetAllFaceToStr(myContext, userData.getUname()));

		myViewHolder.age_height_dis.setText(Utils.mergeUserBaseInfo(userData
				.getAge(), userData.getHeight(), (int) userData.getDis()));
		// Selecting the view lets its text run as a marquee if the layout enables one.
		myViewHolder.age_height_dis.setSelected(true);
		// Recycled rows still hold the previous user's mark icons, so these are removed before the
		// container is rebuilt.
		myViewHolder.markContainer.removeAllViews();
		String[] marks = userData.getMark();
		for (String markName : marks) {
			ImageView imageView = new ImageView(myContext);
			imageView.setLayoutParams(getImageViewLayoutParams());
			// Empty mark names are skipped; names missing from markIconMap are still added, just
			// with no image set.
			if (!StringUtil.isEmptyString(markName)) {
				Integer markImgId = ImageMappingTable.markIconMap.get(markName);
				if (markImgId != null) {
					imageView.setImageResource(markImgId);
				}
				myViewHolder.markContainer.addView(imageView);
			}
		}
		if (!StringUtil.isEmptyString(userData.getImg())) {
			// The photo path passed to loadImage is the userID, a separator, then the image name.
			BaseFragment.loadImage(userData.getUserID() + File.separator + userData.getImg(), myViewHolder.headLogView);
		} else {
			myViewHolder.headLogView.setImageResource(R.drawable.mbm_default_photo);
		}
		return convertView;
	}

	public void refreshListView(ArrayList<User> userList) {
		if (userList != null) {
			// The list is kept by reference, so later changes to it show after the next notify.
			this.userList = userList;
			notifyDataSetChanged();
		}
	}

	private android.widget.LinearLayout.LayoutParams getImageViewLayoutParams() {
		// Built lazily once, then reused for every mark icon in all rows, bottom-aligned in the
		// container.
		if (imageViewParams == null) {
			imageViewParams = new android.widget.LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			imageViewParams.gravity = Gravity.BOTTOM;
		}
		return imageViewParams;
	}

	public ArrayList<User> getUserList() {
		return userList;
	}

	private class MyViewHolder {
		private LinearLayout markContainer;
		public TextView nameView;
		public TextView age_height_dis;
		public ImageView headLogView;
	}

	public void setCheckBoxState(boolean checkBoxState) {
		this.checkBoxState = checkBoxState;
	}

	public boolean getCheckBoxState() {
		return this.checkBoxState;
	}

}

/*
 * Grid adapter for one page of face icons. The constructor copies this page's slice of list, and
 * getView picks the drawable from faceList at the same absolute index, so both lists must share
 * one order. Every icon is forced to a square num pixels wide.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elnera.mbm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map> mList;
	
	private List<Integer> faceList;
	private int page = 0;
	private int facePageSize = 20;// 每页faceitem个数

	public FaceAdapter(Context context, List<Map> list, int page,
			List<Integer> faceList, int pagesize,int type, int num) {
		mContext = context;
		mList = new ArrayList<Map>();
		this.page = page;
		this.faceList = faceList;
		this.facePageSize = pagesize;
		// Example: page 2 with pagesize 20 copies entries 40 to 59, or fewer if the list ends
		// sooner.
		int start = (this.page * this.facePageSize);
		int end = start + this.facePageSize;

		int size = list.size();
		for (int i = start; i < size && i < end; i++) {
			mList.add(list.get(i));
		}
		
		this.itemSize = num;

	}
	private int itemSize = 0;

	public int getCount() {
		return mList.size();

	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Absolute index: page 1, size 20, position 3 reads faceList index 23.
		int resId = faceList.get(page * facePageSize + position);
		FaceItem item;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.app_item, null);
			item = new FaceItem();
			item.faceIcon = (ImageView) (convertView
					.findViewById(R.id.imgdetail));
			ViewGroup.LayoutParams vp = item.faceIcon.getLayoutParams();
			// If the icon has no layout params, new ones are created before the size is forced.
			if (vp == null) {
				vp = new ViewGroup.LayoutParams(itemSize, itemSize);
			}
			vp.width = itemSize;
			vp.height = itemSize;
			item.faceIcon.setLayoutParams(vp);
			convertView.setTag(item);
		} else {
			item = (FaceItem) convertView.getTag();
		}

		item.faceIcon.setImageResource(resId);

		return convertView;
	}

	class FaceItem {
		ImageView faceIcon;

	}
}

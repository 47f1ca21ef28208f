/*
 * Binds a caller-owned list of Content rows, each shown with an icon, a name and an optional
 * letter header. The header test and the SectionIndexer methods both use the first character of
 * each row's letter. Because getPositionForSection scans the list from the start, binding each row
 * costs a pass over the list up to the first row with that letter.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.model.Content;

import java.util.List;

/**
 * 车标列表（按首字母排好序）。每个字母的第一行显示字母标题；R.id.title 的 tag 为车标代码。
 * 以字母的 char 值为 section，供 SideBar 跳转。
 */
public class MyAdapter extends BaseAdapter implements SectionIndexer {

	private List<Content> list;
	private Context mContext;

	public MyAdapter(Context context, List<Content> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item, null);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Content content = list.get(position);
		// 每个字母的第一行显示字母标题
		if (position == getPositionForSection(content.getLetter().charAt(0))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(content.getLetter());
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.icon.setImageResource(content.getIconRes());
		holder.title.setText(content.getNameRes());
		// The code name rides on the title view's tag, so a click handler can read it from the row
		// without the list.
		holder.title.setTag(content.getCodeName());
		return convertView;
	}

	/** 以 section 字母开头的第一行，没有则为 -1 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getLetter().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the letter's char code rather than an index, which is the value
		// getPositionForSection expects as input.
		return list.get(position).getLetter().charAt(0);
	}

	@Override
	public Object[] getSections() {
		// No section objects are provided, so callers must pass letter chars straight to
		// getPositionForSection.
		return null;
	}

	private static class ViewHolder {
		TextView catalog;
		ImageView icon;
		TextView title;
	}
}

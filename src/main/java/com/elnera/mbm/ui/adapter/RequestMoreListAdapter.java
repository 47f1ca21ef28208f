/*
 * Lists the users who asked for more. refreshListView swaps in a new list of RequestMoreInfo
 * records, and getView shows each user's avatar and nickname, with face codes converted through
 * ExpressionUtil. The adapter starts with an empty list, so it can be attached before any data
 * arrives.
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
import com.elnera.mbm.model.RequestMoreInfo;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.ExpressionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 求更多列表：每行显示求更多的用户头像和昵称。
 */
public class RequestMoreListAdapter extends BaseAdapter {

	private Context mContext;
	private List<RequestMoreInfo> list = new ArrayList<RequestMoreInfo>();
	private LayoutInflater inflater;

	public RequestMoreListAdapter(Context context) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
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
			// A new row is inflated and its views cached in a holder tag, and recycled rows reuse
			// that holder.
			convertView = inflater.inflate(R.layout.request_more_listview_item, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RequestMoreInfo info = list.get(position);
		// The image path is the asking user's ID and the image name joined by the file separator;
		// for example, 12 and a.jpg give 12/a.jpg.
		BaseFragment.loadImage(info.getAskUserID() + File.separator + info.getHeadImg(), holder.headImage);
		// The nickname may hold expression codes, and the TextView shows the converted text.
		holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, info.getUname()));
		return convertView;
	}

	/** 列表按引用保存，null 时保留原有数据 */
	public void refreshListView(List<RequestMoreInfo> list) {
		if (list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		ImageView headImage;
		TextView name;
	}
}

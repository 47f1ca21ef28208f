/*
 * Renders User rows for a message list: name, a summary or last message, avatar, unread badge,
 * selection indicator and a row of mark icons. Rows reuse views through a holder kept in the view
 * tag, so getView resets every field for each position. Users with an ID above 100000 get the
 * summary text and an avatar click that opens DetailUi. Other users show their last message and
 * have no avatar listener. refreshListView swaps in a new list and redraws.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.ui.fragment.MsgUserFragment;
import com.elnera.mbm.ui.view.CircleImageView;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MsgUserListAdapter extends BaseAdapter {
	private List<User> userList = new ArrayList<User>();
	private Context myContext;
	/**
	 * Created lazily by getImageViewParams and then shared by every mark icon in every row.
	 */
	private LinearLayout.LayoutParams params;

	public MsgUserListAdapter(Context c, List<User> lisdata) {
		myContext = c;
		userList = lisdata;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		MyViewHolder myViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(myContext).inflate(R.layout.msg_user_item_ui, null);
			myViewHolder = new MyViewHolder();
			myViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			myViewHolder.headLogView = (CircleImageView) convertView.findViewById(R.id.headLog);
			myViewHolder.msgView = (TextView) convertView.findViewById(R.id.lastmsg);
			myViewHolder.unreadMsgView = (TextView) convertView.findViewById(R.id.unreadCount);
			myViewHolder.checkBox = (ImageView) convertView.findViewById(R.id.cbselect);
			myViewHolder.markContainer = (LinearLayout) convertView.findViewById(R.id.markContainer);
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (MyViewHolder) convertView.getTag();
		}
		final User userData = userList.get(pos);
		myViewHolder.nameView.setText(ExpressionUtil.convetAllFaceToStr(myContext,userData.getUname()));
		// For example, ID 100001 shows age, height and distance truncated to int, while ID 100000
		// shows the last message text.
		if (userData.getUserID()>100000) {
			myViewHolder.msgView.setText(Utils.mergeUserBaseInfo(userData.getAge(), userData.getHeight(), (int)userData.getDis()));
		} else {
			myViewHolder.msgView.setText(userData.getLastMsg());
		}
		// Visibility follows the static MsgUserFragment.msgCheckboxState flag; the image set below
		// follows the user's isUserState value.
		myViewHolder.checkBox.setVisibility(MsgUserFragment.msgCheckboxState?View.VISIBLE:View.GONE);
		// Avatar path is userID, the file separator, then the image name, e.g. "100001/a.jpg" on
		// Android.
		BaseFragment.loadImage(userData.getUserID()+File.separator+userData.getImg(), myViewHolder.headLogView);
		myViewHolder.checkBox.setImageResource(userData.isUserState()?R.drawable.mbm_del_select:R.drawable.mbm_normal);
		
		if (userData.getUnreadCount() > 0) {
			myViewHolder.unreadMsgView.setVisibility(View.VISIBLE);
			myViewHolder.unreadMsgView.setText(""+userData.getUnreadCount());
		} else {
			myViewHolder.unreadMsgView.setVisibility(View.INVISIBLE);
		}
		if (userData.getUserID()>100000) {
		  myViewHolder.headLogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(myContext, DetailUi.class);
				intent.putExtra("userID", userData.getUserID());
				intent.putExtra("uname", userData.getUname());
				myContext.startActivity(intent);
			}
		  });
		} else {
	      // Clearing is needed because a recycled row may still carry the click handler of the
	      // previous user shown in it.
	      myViewHolder.headLogView.setOnClickListener(null);			
		}
		myViewHolder.markContainer.removeAllViews(); //先清除之前的标签
		String [] marks = userData.getMark();
		for (String markName : marks) {
		    ImageView imageView = new ImageView(myContext);
		    imageView.setLayoutParams(getImageViewParams());;
			// Empty names add nothing; a name missing from markIconMap still adds a blank
			// ImageView to the container.
			if (!StringUtil.isEmptyString(markName)) { //设置图标
				Integer markImgId = ImageMappingTable.markIconMap.get(markName);
	    		if (markImgId!=null) {
	        		imageView.setImageResource(markImgId);
	        	}
	    		myViewHolder.markContainer.addView(imageView);
			}
		}
		
		return convertView;
	}

	/**
	 * 刷新界面
	 */
	public void refreshListView(List<User> newList) {
		// A null list is ignored, keeping the current data and skipping the redraw.
		if (newList != null) {
			this.userList = newList;
			notifyDataSetChanged();
		}
	}
	
	private LinearLayout.LayoutParams getImageViewParams() {
		if (params == null) {
			params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
			);
			params.gravity = Gravity.BOTTOM;
		}
		return params;
	}
	
	public class MyViewHolder {
		public TextView nameView;
		public CircleImageView headLogView;
		public TextView msgView;
		public TextView unreadMsgView;
		public ImageView checkBox;
		public LinearLayout markContainer;
	}

}

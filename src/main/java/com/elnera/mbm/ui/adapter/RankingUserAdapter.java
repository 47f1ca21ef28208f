/*
 * Lays out ranked users in a grid below the top three. Grid position p maps to list index p + 3,
 * and getRankUserOnList returns null past the end. SpecialGridAdapter calls createItemView for a
 * blank cell and getGridView to fill it. getGridView keeps a TempView holder in the cell's tag,
 * shows the rank number, and can show a value prefixed by valueStr. setValueStr and
 * setShowValueView change later binds, and refreshView updates this class's list and the
 * superclass's together.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.model.RankUser;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.fragment.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RankingUserAdapter extends SpecialGridAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Same list object that is handed to the superclass; the index mapping below reads this field.
	 */
	private List<RankUser> rankUserList = new ArrayList<RankUser>();
	
	private boolean isShowValueView = true;
	private String valueStr = "";
	
	public RankingUserAdapter(Context context, List<RankUser> list) {
		super(context, list);
		this.context = context;
		// Holds the same reference given to super, so both sides index one list until refreshView
		// replaces it.
		this.rankUserList = list;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void refreshView(List<RankUser> list){
		if(list != null){
			this.rankUserList = list;
			// The superclass gets the new list too, keeping its view of the data in step with
			// rankUserList.
			setArrayList(list);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// One less than the superclass count.
		return super.getCount() - 1;
	}

	@Override
	public int getNormalListSize() {
		// Number of users outside the top three; 10 users give 7.
		return rankUserList.size() - 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns the shifted index as a number, not the RankUser.
		return position - 1;
	}

	@Override
	public long getItemId(int position) {
		return position - 1;
	}

	@Override
	public View createItemView() {
		View itemView = inflater.inflate(R.layout.ranking_user_item_ui, null);
		return itemView;
	}

	@Override
	public void getGridView(final int position, View contentView, ViewGroup parent) {
		final RankUser rankUser = getRankUserOnList(position);
		
		if(rankUser == null){
			return;
		}
		
		TempView tempView = null;
		// Cells from createItemView start with no tag, so the holder is built on the first fill
		// and reused after that.
		if(contentView.getTag() == null){
			tempView = new TempView();
			tempView.userHeadImage = (ImageView)contentView.findViewById(R.id.userHeadImage);
			tempView.userNameView = (TextView)contentView.findViewById(R.id.userNameView);
			tempView.powerView = (TextView)contentView.findViewById(R.id.powerView);
			tempView.valueTextView = (TextView)contentView.findViewById(R.id.valueTextView);
			contentView.setTag(tempView);
		}else{
			tempView = (TempView)contentView.getTag();
		}
		tempView.userNameView.setText(rankUser.getUname());
		
		// The first three users are shown separately, so grid positions start at rank 4
		tempView.powerView.setText(position + 4 + "");
		
		// valueStr is prepended to the user's getRank value, so the label can change without
		// touching each user.
		if(isShowValueView){
			tempView.valueTextView.setVisibility(View.VISIBLE);
			tempView.valueTextView.setText(valueStr + rankUser.getRank());
		}else{
			tempView.valueTextView.setVisibility(View.GONE);
		}
		BaseFragment.loadImage(String.valueOf(rankUser.getUserID()) + File.separator + rankUser.getImg(), tempView.userHeadImage);
		// Set on each fill so the click always opens the profile of the user the cell currently
		// shows.
		tempView.userHeadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailUi.class);
				intent.putExtra("userID", rankUser.getUserID());
				intent.putExtra("uname", rankUser.getUname());
				context.startActivity(intent);			
			}
		});
	}

	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}

	public void setShowValueView(boolean isShowValueView) {
		this.isShowValueView = isShowValueView;
	}
	
	private RankUser getRankUserOnList(int position) {
		// Index p + 3 skips the first three users. With 5 users, positions 0 and 1 map to indices
		// 3 and 4, and position 2 gives null, so getGridView leaves the cell as it is.
		if (rankUserList == null || position + 3 >= rankUserList.size()) {
			return null;
		}

		return rankUserList.get(position + 3);
	}

	public class TempView {
		private ImageView userHeadImage;
		private TextView userNameView;
		private TextView powerView;
		private TextView valueTextView;
	}
}

/*
 * Adapter for a list of gifts; each row shows an icon, a name, the exchange price and a glamour
 * bonus line. The list stays null until refreshListView supplies a non-null one, so getCount
 * reports zero before then. Row views are recycled through a ViewHolder stored in the row tag.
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

import java.util.List;

public class BuyGiftAdapter extends BaseAdapter {
	private Context mContext;
	private List<GiftInfo> list;
	
	public BuyGiftAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the GiftInfo, so callers must look up the item
		// elsewhere.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHoler = null;
		if(view == null) {
			viewHoler = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.buy_gift_item, null);
			viewHoler.giftIcon = (ImageView) view.findViewById(R.id.buyGiftIcon);
			viewHoler.giftName = (TextView) view.findViewById(R.id.buyGiftName);
			viewHoler.giftPrice = (TextView) view.findViewById(R.id.buyGiftPrice);
			viewHoler.giftGlamour = (TextView) view.findViewById(R.id.buyGiftGlamour);
			view.setTag(viewHoler);
		} else {
			viewHoler = (ViewHolder) view.getTag();
		}
		
		GiftInfo giftInfo = list.get(position);
		if(giftInfo != null) {
			BaseFragment.loadImage(LoginConfigUtil.getInstance().getGiftImgUrl(giftInfo), viewHoler.giftIcon);
			
			viewHoler.giftName.setText(giftInfo.getName());
			// Appending an empty string turns the numeric exchange value into text; passing an int
			// straight to setText would be read as a resource id.
			viewHoler.giftPrice.setText(giftInfo.getExchange() + "");
			viewHoler.giftGlamour.setText("魅力+" + giftInfo.getGlamour());
		}
		
		return view;
	}
	
	public void refreshListView(List<GiftInfo> list) {
		// A null list is ignored, and the current rows stay.
		if(list != null) {
			this.list = list;
			notifyDataSetChanged();
		}
		
	}

	static final class ViewHolder {
		ImageView giftIcon;
		TextView giftName;
		TextView giftPrice;
		TextView giftGlamour;
	}

}

/*
 * Feeds a horizontal gallery of user cards, each built from a map with the keys img, uname,
 * profile, badge and userID. Cells are inflated once and sized to the screen width minus two 12.5%
 * margins. They are then reused through a holder in the view tag. getView fills the name, profile
 * text and badge icons, and loads the avatar from userID/img. Any exception during binding is
 * swallowed, and the partly bound view is returned.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.ui.view.MyGallery;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MyGalleryAdapter extends SimpleAdapter {
	private List<Map<String, Object>> dataSource;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Public so callers can set it; when non-zero and equal to the parent gallery's selected
	 * position, a newly inflated cell shows its profileLine view.
	 */
	public int loadingIndex = 0;

	/**
	 * Static cache of the computed cell width, shared by all instances; zero means not yet
	 * computed.
	 */
	private static int s_defaultWidth = 0;

	public MyGalleryAdapter(Context context, List<Map<String, Object>> data, int resource,
							String[] from, int[] to) {
		super(context, data, resource, from, to);
        mContext = context;
        dataSource = data;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
	        // Positions past the end of the data get an empty ImageView instead of an index error.
	        if (position >= dataSource.size()) {
	        	return new ImageView(mContext);
	        }

	        Map<String,Object> data = dataSource.get(position);
	        MyViewHolder myViewHolder;
	        if(convertView == null) {
	        	convertView = inflater.inflate(R.layout.encounters_item, null);
				myViewHolder = new MyViewHolder();
				myViewHolder.imageView = (ImageView)convertView.findViewById(R.id.img);
				myViewHolder.nameTextView = (TextView)convertView.findViewById(R.id.name);			
				myViewHolder.profileTextView = (TextView)convertView.findViewById(R.id.profile);
				myViewHolder.badge = (LinearLayout)convertView.findViewById(R.id.badge);
                // The cast expects the parent to be a MyGallery; this check runs only when a cell
                // is inflated, not when one is reused.
                if (loadingIndex != 0 && loadingIndex == ((MyGallery) parent).getSelectedItemPosition()) {
                    convertView.findViewById(R.id.profileLine).setVisibility(View.VISIBLE);
                }
				Gallery.LayoutParams params = new Gallery.LayoutParams(
						getImageViewWidth(), Gallery.LayoutParams.FILL_PARENT);
				convertView.setLayoutParams(params);

				ViewGroup.LayoutParams imgLayoutParams = myViewHolder.imageView.getLayoutParams();
				// The image is made square, both sides equal to the cell width.
				imgLayoutParams.width = getImageViewWidth();
				imgLayoutParams.height = getImageViewWidth();
				myViewHolder.imageView.setLayoutParams(imgLayoutParams);

				convertView.setTag(myViewHolder);
			}
	        else {
	        	myViewHolder = (MyViewHolder)convertView.getTag();
	        }
	        
	        String imgFileName = (String)data.get("img");
			myViewHolder.nameTextView.setText(ExpressionUtil.convetAllFaceToStr(mContext,data.get("uname").toString()));

			myViewHolder.profileTextView.setText((CharSequence) data.get("profile"));

			String [] badgeImgNames = (String [])data.get("badge");
			myViewHolder.badge.removeAllViews();
			if (badgeImgNames != null) {
				for (String badgeImgName : badgeImgNames) {
		    		ImageView badgeImgView = new ImageView(mContext);
					// Empty names are skipped; unknown names still add an ImageView with no
					// background.
					if (!StringUtil.isEmptyString(badgeImgName)) { //设置图标
						Integer markImgId = ImageMappingTable.markIconMap.get(badgeImgName);
			    		if (markImgId!=null) {
			    			badgeImgView.setBackgroundResource(markImgId);
			        	}
			    		myViewHolder.badge.addView(badgeImgView);
					}
				}
			}

	        BaseFragment.loadImage(data.get("userID") + File.separator + imgFileName,
					myViewHolder.imageView);
		} catch (Exception e) {
			// fall through and return whatever view was built so far
		}
		return convertView;
	}
	
	private int getImageViewWidth() {
		if (s_defaultWidth == 0) {
			// For example, a 720-pixel screen gives 720 - 90*2 = 540; each margin is truncated to
			// int before it is doubled.
			s_defaultWidth = Constant.screenWidth-(int)(Constant.screenWidth*0.125)*2;
		}
		return s_defaultWidth;
	}

	//圖庫listview Item set
	public class MyViewHolder {
	    private ImageView imageView;
	    private TextView nameTextView;
	    private TextView profileTextView;
        private LinearLayout badge;
    }

}

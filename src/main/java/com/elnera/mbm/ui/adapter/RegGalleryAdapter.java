/*
 * Shows a horizontal gallery of cards sized from the screen width, one card per map in the list.
 * getView inflates a card once and caches its child views in a holder stored as the card's tag. On
 * every call it fills the name, profile text, badge icons and image from the map at that position.
 * The map keys read are "uname", "profile", "badge" (a String array) and "img". The public
 * loadingIndex is set from outside; when it is nonzero, it affects only cards that are being newly
 * inflated.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.ui.view.MyGallery;
import com.elnera.mbm.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * 注册界面时时显示的adapter;
 * GalleryView的数据适配器
 *
 */
public class RegGalleryAdapter extends SimpleAdapter {

    private Context mContext;
    /**
     * The same list is given to the superclass, but getView reads rows from this reference
     * directly instead of using the superclass's key-to-view binding.
     */
    private List<Map<String, Object>> dataSource;
    private LayoutInflater layoutInflater;
    /**
     * Zero turns the check off. Any other value is compared with the gallery's selected position
     * when a card is first inflated.
     */
    public int loadingIndex = 0;

    @SuppressWarnings("deprecation")
    public RegGalleryAdapter(Context context,
                             List<Map<String, Object>> data, int resource, String[] from,
                             int[] to) {
        super(context, data, resource, from, to);

        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        dataSource = data;
    }

    /**
     * Caches the card's child views so a recycled card skips the findViewById lookups.
     */
    public class MyViewHolder {
        private ImageView imageView;
        private TextView nameTextView;
        private TextView profileTextView;
        private LinearLayout badge;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> data = dataSource.get(position);
        MyViewHolder myViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.encounters_item, null);
            myViewHolder = new MyViewHolder();
            myViewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.img);
            myViewHolder.nameTextView = (TextView) convertView
                    .findViewById(R.id.name);
            myViewHolder.profileTextView = (TextView) convertView.findViewById(R.id.profile);

            myViewHolder.badge = (LinearLayout) convertView.findViewById(R.id.badge);
            // This runs only at inflation, so a recycled card keeps the profile-line visibility it
            // was created with. The cast requires the parent to be a MyGallery.
            if (loadingIndex != 0) {
                if (((MyGallery) parent).getSelectedItemPosition() == loadingIndex) {
                    convertView.findViewById(R.id.profileLine).setVisibility(View.VISIBLE);
                }
            }
            // The card width is the screen width minus two margins of one eighth each, each margin
            // truncated. For a 1080 px screen, 1080 * 0.125 = 135, so wi = 1080 - 270 = 810.
            int wi = Constant.screenWidth - (int) (Constant.screenWidth * 0.125) * 2;
            Gallery.LayoutParams params = new Gallery.LayoutParams(wi, Gallery.LayoutParams.MATCH_PARENT);
            convertView.setLayoutParams(params);

            // The image is made square, with each side equal to the card width.
            ViewGroup.LayoutParams lp = myViewHolder.imageView.getLayoutParams();
            lp.width = wi;//设置图片宽
            lp.height = wi;//设置图片高
            myViewHolder.imageView.setLayoutParams(lp);

            ((ProgressBar) convertView.findViewById(R.id.loading_image)).setVisibility(View.GONE);
            convertView.setTag(myViewHolder);

        } else {
            myViewHolder = (MyViewHolder) convertView.getTag();
        }
        myViewHolder.nameTextView.setText((CharSequence) data.get("uname"));
        myViewHolder.profileTextView.setText((CharSequence) data.get("profile"));

        String[] nameArray = (String[]) data.get("badge");
        // Badges are cleared first, so a recycled card never keeps icons from its previous row.
        myViewHolder.badge.removeAllViews();
        if (nameArray != null) {
            for (String name : nameArray) {

                ImageView view = new ImageView(mContext);

                // Empty names add nothing. A name missing from markIconMap still adds an
                // ImageView, but with no background.
                if (!StringUtil.isEmptyString(name)) {
                    Integer markImgId = ImageMappingTable.markIconMap.get(name);
                    if (markImgId != null)
                        view.setBackgroundResource(markImgId);
                    myViewHolder.badge.addView(view);
                }
            }
        }
        // "img" must hold an integer resource id, either as a number or as its string form. A
        // missing key throws NullPointerException, and non-numeric text throws
        // NumberFormatException.
        myViewHolder.imageView.setImageResource(Integer.parseInt(data.get("img").toString()));
        return convertView;
    }

}

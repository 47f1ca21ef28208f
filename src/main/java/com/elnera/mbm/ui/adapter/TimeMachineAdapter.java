/*
 * Shows one cell per photo name in oldPhotoList and loads each image from a path built from the
 * user id and the name. Names that also appear in delOldPhotoList get a delete marker. Both lists
 * are kept as the references passed in, so edits the caller makes to them show on the next redraw
 * once the adapter is notified.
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
import com.elnera.mbm.ui.fragment.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TimeMachineAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * These empty lists are replaced by the constructor's arguments. A null oldPhotoList would
     * make getCount throw.
     */
    private List<String> oldPhotoList = new ArrayList<String>();

    private List<String> delOldPhotoList = new ArrayList<String>();

    private int userID;

    public TimeMachineAdapter(Context context, int userID, List<String> oldPhotoList, List<String> delOldPhotoList) {
        this.context = context;

        this.oldPhotoList = oldPhotoList;
        this.delOldPhotoList = delOldPhotoList;

        this.userID = userID;
    }

    @Override
    public int getCount() {
        return oldPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        return oldPhotoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TempView tempView;
        if (convertView == null) {
            // The inflater is fetched only when a new cell is needed. Recycled cells reuse the
            // holder kept in their tag.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.timemachine_item_ui, null);

            tempView = new TempView();
            tempView.delOldView = (TextView) convertView.findViewById(R.id.delOldView);
            tempView.userHeadImage = (ImageView) convertView.findViewById(R.id.userHeadImage);

            convertView.setTag(tempView);
        } else {
            tempView = (TempView) convertView.getTag();
        }

        // The path is userID, the platform file separator, then the photo name: user 42 and
        // "a.jpg" give "42/a.jpg" on Android.
        BaseFragment.loadImage(userID + File.separator + oldPhotoList.get(position), tempView.userHeadImage);

        // Photos named in delOldPhotoList get the delete marker shown, the others none.
        tempView.delOldView.setVisibility(delOldPhotoList.contains(oldPhotoList.get(position)) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    public class TempView {
        public TextView delOldView;
        public ImageView userHeadImage;
    }

}

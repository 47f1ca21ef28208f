/*
 * Shows gift entries in the three-column grid of SpecialGridAdapter. For each visible cell, the
 * base calls getGridView, which caches the cell's child views in a holder on its tag and fills the
 * gift name, count and image. Rows exist only after refreshListView supplies a list. When userID
 * differs from the current app user, tapping the gift image opens BuyGiftUi for userID with
 * request code 1.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.model.UserGift;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.LoginConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人主页  聊天会话的礼物列表
 */
public class UserGiftCountAdapter extends SpecialGridAdapter implements RefreshImpl {

    /**
     * Holds the same constructor argument as the base's mContext.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Starts empty, so getNormalListSize is 0 and the grid has no rows before refreshListView.
     */
    private List<UserGift> userGiftList = new ArrayList<UserGift>();

    private int userID;

    public UserGiftCountAdapter(Context context, int userID) {
        super(context);

        this.context = context;
        this.userID = userID;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Gives ceil(size / 3) rows for the list passed to setArrayList.
        return super.getCount();
    }

    @Override
    public int getNormalListSize() {
        // Limits which of the three cells in each row are filled. After refreshListView it equals
        // the base list's size.
        return userGiftList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View createItemView() {
        // Called once per cell, so the base calls it three times for each new row.
        return inflater.inflate(R.layout.user_gift_count_item, null);
    }

    @Override
    public void getGridView(int position, View view, ViewGroup parent) {
        final UserGift userGift = userGiftList.get(position);
        if (userGift != null) {
            ViewHolder viewHolder = null;
            // The cell's own tag holds its holder. The row's TableLayout carries a separate tag,
            // so the two never clash.
            if (view.getTag() == null) {

                viewHolder = new ViewHolder();
                viewHolder.giftIcon = (ImageView) view.findViewById(R.id.giftIcon);
                viewHolder.countText = (TextView) view.findViewById(R.id.countText);
                viewHolder.giftNameText = (TextView) view.findViewById(R.id.giftNameText);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            UserGift userGift2 = userGiftList.get(position);
            if (userGift2 != null) {
                final User user = userGift2.getFromUser();
                // The sender's image goes into giftIcon here, and the gift image is loaded into
                // the same ImageView below.
                BaseFragment.loadImage(userGift2.getFromUserID() + File.separator + user.getImg(), viewHolder.giftIcon);

                GiftInfo giftInfo = LoginConfigUtil.getInstance().getGiftInfo(userGift2.getGiftID());

                viewHolder.giftNameText.setText(giftInfo.getName());
                // The count followed by "个": 3 becomes "3个".
                viewHolder.countText.setText(userGift2.getCount() + "个");


                String url = LoginConfigUtil.getInstance().getGiftImgUrl(giftInfo);
                BaseFragment.loadImage(url, viewHolder.giftIcon);
                if (userID != MbmApplication.getInstance().getUser_2().getUserID()) {
                    viewHolder.giftIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Uses the base's mContext, which must be a FragmentActivity for the
                            // cast that follows.
                            Intent intent = new Intent(mContext, BuyGiftUi.class);
                            intent.putExtra("userID", userID);
                            ((FragmentActivity) mContext).startActivityForResult(intent, 1);
                        }
                    });
                }
            }

        }
    }

    @Override
    public void refreshListView(List t) {

        // t is stored without copying, and the base gets the same reference, which keeps the row
        // count and getNormalListSize in step.
        if (userGiftList != null) {
            userGiftList = t;
            setArrayList(userGiftList);
            // 数据发生变化
            this.notifyDataSetChanged();
        }

    }

    /**
     * Caches a cell's child views on its tag between binds.
     */
    public class ViewHolder {
        private ImageView giftIcon;

        private TextView countText, giftNameText;
    }

}

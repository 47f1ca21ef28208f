/*
 * Lists UserGift entries, one row each, showing the sender's picture, name, gift name, time and
 * gift image. Data arrives only through refreshListView, which replaces the list and notifies the
 * view; until then getCount is 0. Tapping a sender's picture opens DetailUi for that sender. When
 * userID differs from the current app user, tapping the gift image opens BuyGiftUi for userID with
 * request code 1.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.model.UserGift;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.TimeUtil;

import java.io.File;
import java.util.List;

/**
 * 送礼物对话列表
 */
public class UserGiftAdapter extends BaseAdapter implements RefreshImpl {

    /**
     * Null until refreshListView is called. getCount checks for this, so the list shows empty
     * instead of failing.
     */
    private List<UserGift> list;

    private Context mContext;

    /**
     * Compared with the user from MbmApplication's getUser_2 to decide whether the gift image gets
     * a click listener.
     */
    private int userID;

    public UserGiftAdapter(Context context, int userID) {
        mContext = context;
        this.userID = userID;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the UserGift.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.user_gift_item, null);
            viewHolder.headIcon = (ImageView) view.findViewById(R.id.headIcon);
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.contentText = (TextView) view.findViewById(R.id.contentText);
            viewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
            viewHolder.giftIcon = (ImageView) view.findViewById(R.id.giftIcon);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A null entry skips all binding, so a recycled row keeps whatever content it showed
        // before.
        final UserGift userGift = list.get(position);
        if (userGift != null) {
            // The sender must be non-null, since the image path, the name text and the click
            // listener all dereference it.
            final User user = userGift.getFromUser();
            BaseFragment.loadImage(userGift.getFromUserID() + File.separator + user.getImg(), viewHolder.headIcon);

            // A new listener is set on every bind, so the captured sender always matches the
            // current row.
            viewHolder.headIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent2 = new Intent(mContext, DetailUi.class);
                    intent2.putExtra("userID", user.getUserID());
                    intent2.putExtra("uname", user.getUname());
                    mContext.startActivity(intent2);
                }
            });

            viewHolder.nameText.setText(user.getUname());

            // Gift metadata is looked up in the login config by gift id. The content text is
            // "赠送了一个" followed by the gift name.
            GiftInfo giftInfo = LoginConfigUtil.getInstance().getGiftInfo(userGift.getGiftID());
            viewHolder.contentText.setText("赠送了一个" + giftInfo.getName());
            viewHolder.timeText.setText(TimeUtil.convertTimeToStr(userGift.getCreateTime()));

            String url = LoginConfigUtil.getInstance().getGiftImgUrl(giftInfo);
            BaseFragment.loadImage(url, viewHolder.giftIcon);
            if (userID != MbmApplication.getInstance().getUser_2().getUserID()) {
                viewHolder.giftIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast requires the adapter's context to be a FragmentActivity, and
                        // the result returns to it with request code 1.
                        Intent intent = new Intent(mContext, BuyGiftUi.class);
                        intent.putExtra("userID", userID);
                        ((FragmentActivity) mContext).startActivityForResult(intent, 1);
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void refreshListView(List t) {
        this.list = t;
        notifyDataSetChanged();
    }

    static final class ViewHolder {

        ImageView headIcon, giftIcon;

        TextView nameText, contentText, timeText;
    }

}

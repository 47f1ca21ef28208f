/*
 * Builds the message tab from three fixed entry rows, created from the parallel TOP_ arrays, and a
 * list of users with chat history, read from the local message store in pages of PAGE_SIZE.
 * loadMsgUsers fetches the id list and requests profiles missing locally with flag 1; showMsgUsers
 * draws what is stored, and handleNetWorkData saves fetched profiles and redraws. The static
 * msgCheckboxState switches the list into delete mode, which the title buttons, back and hiding
 * toggle. A static Handler, set in onCreateView and cleared in onDestroy, lets other code report a
 * new message for one user.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.service.UserService;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.NewDynamicUi;
import com.elnera.mbm.ui.activity.NewReplyUi;
import com.elnera.mbm.ui.activity.RequestMoreUi;
import com.elnera.mbm.ui.adapter.MsgUserListAdapter;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息标签：最新动态、最新评论、求更多入口，及有聊天记录的用户列表<br/>
 * 点击用户进入单聊，标题右侧按钮进入删除模式
 */
public class MsgUserFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * 删除模式，列表每行显示选择框
	 */
	public static boolean msgCheckboxState = false;

	/**
	 * Static so that getHandler can reach the live instance; it is null before onCreateView and
	 * after onDestroy, so callers must check it.
	 */
	private static Handler handler;

	private static final int PAGE_SIZE = 20;

	/** 顶部入口：图标、名称、EncountersFragment保存的数量键、打开的界面 */
	private static final int[] TOP_ICONS = { R.drawable.msg_user_dynamic_icon,
			R.drawable.msg_user_reply_icon, R.drawable.msg_user_request_more_icon };
	/**
	 * Index i of TOP_ICONS, TOP_NAMES, TOP_KEYS and TOP_UIS describes the same entry, and
	 * topCountViews must have as many slots.
	 */
	private static final String[] TOP_NAMES = { "最新动态", "最新评论", "求更多列表" };
	public static final String[] TOP_KEYS = { "preferences.dynamic.num",
			"preferences.reply.num", "preferences.request.num" };
	private static final Class<?>[] TOP_UIS = { NewDynamicUi.class, NewReplyUi.class,
			RequestMoreUi.class };

	private TextView[] topCountViews = new TextView[3];
	private ListView listView;
	private View moreMsgUserView;// 更多用户
	private MsgUserListAdapter adapter;
	private List<User> userList = new ArrayList<User>();
	private String userIds = "";// 当前列表的用户ID，以"-"分隔
	/**
	 * Number of pages shown; the list limit is pageCount * PAGE_SIZE, for example 40 after one tap
	 * on more.
	 */
	private int pageCount = 1;
	private MessageInfoService messageInfoService = MessageInfoService.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.msg_user_main, container, false);
		// The flag is static and outlives the previous instance, so every new view starts outside
		// delete mode.
		msgCheckboxState = false;
		updateTopView();

		LinearLayout headLayout = (LinearLayout) view.findViewById(R.id.msgUserHeadLayout);
		for (int i = 0; i < TOP_ICONS.length; i++) {
			View item = inflater.inflate(R.layout.msg_user_top_item, headLayout, false);
			((ImageView) item.findViewById(R.id.msgImage)).setImageResource(TOP_ICONS[i]);
			((TextView) item.findViewById(R.id.msgTxt)).setText(TOP_NAMES[i]);
			topCountViews[i] = (TextView) item.findViewById(R.id.unreadCount);
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTopItem(index);
				}
			});
			headLayout.addView(item);
		}

		listView = (ListView) view.findViewById(R.id.msgUserListView);
		adapter = new MsgUserListAdapter(getActivity(), userList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		moreMsgUserView = view.findViewById(R.id.moreMsgUserView);
		moreMsgUserView.setOnClickListener(this);

		handler = new MsgUserHandler();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从单聊返回时刷新未读数
		if (!isHidden()) {
			loadMsgUsers();
			refreshTopCount();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			updateTopView();
			loadMsgUsers();
			refreshTopCount();
		} else if (msgCheckboxState) {
			setDeleteMode(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	public static Handler getHandler() {
		return handler;
	}

	private void updateTopView() {
		if (msgCheckboxState) {
			initTitleBar(R.string.msg_title, true, R.drawable.msg_title_delete_btn_bg);
			// In delete mode the left button loses its background and shows the msg_del_close
			// text, and the right button uses the delete drawable.
			baseback.setBackgroundResource(0);
			baseback.setText(R.string.msg_del_close);
		} else {
			initTitleBar(R.string.msg_title, false, R.drawable.msg_right_btn_selector);
		}
		baseBtn.setText("");
	}

	private void setDeleteMode(boolean isDelete) {
		msgCheckboxState = isDelete;
		// Selections are cleared both on entering and on leaving delete mode, so no tick carries
		// over.
		for (User user : userList) {
			user.setUserState(false);
		}
		updateTopView();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 刷新顶部入口的数量
	 */
	public void refreshTopCount() {
		// Skips when the fragment is detached or before onCreateView has filled topCountViews.
		if (getActivity() == null || topCountViews[0] == null) {
			return;
		}
		// Counts live in a preferences file named by the user ID, so each login keeps its own
		// counts.
		SharedPreferences settings = getActivity().getSharedPreferences(
				getUser().getUserID() + "", Activity.MODE_PRIVATE);
		for (int i = 0; i < TOP_KEYS.length; i++) {
			int count = settings.getInt(TOP_KEYS[i], 0);
			topCountViews[i].setText(count + "");
			topCountViews[i].setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void openTopItem(int index) {
		// 查看后清零，并刷新底部消息数
		getActivity().getSharedPreferences(getUser().getUserID() + "", Activity.MODE_PRIVATE)
				.edit().putInt(TOP_KEYS[index], 0).commit();
		if (MainUi.getHandler() != null) {
			MainUi.getHandler().sendEmptyMessage(4);
		}
		startActivity(new Intent(getActivity(), TOP_UIS[index]));
	}

	/**
	 * 从本地消息库读取有聊天记录的用户，本地没有资料的用户去服务器获取
	 */
	private void loadMsgUsers() {
		// Requests pageCount * PAGE_SIZE ids, the same bound showMsgUsers uses to decide whether
		// more may exist.
		userIds = messageInfoService.getUserGroupByLoginID(0, pageCount * PAGE_SIZE);
		if (!StringUtil.isEmptyString(userIds)) {
			String noFillUserIds = UserService.getInstance().getNotInUser(userIds);
			if (!StringUtil.isEmptyString(noFillUserIds)) {
				// Flag 1 matches the branch in handleNetWorkData that saves these users and
				// redraws.
				addAsyncTack(1, Url.getUri("/mbm/user/ubase/") + noFillUserIds,
						RestfulHelper.RequestMethod.GET);
			}
		}
		// Draws at once from local data; users that are still missing appear after the fetch
		// returns.
		showMsgUsers();
	}

	private void showMsgUsers() {
		List<User> newList = new ArrayList<User>();
		if (!StringUtil.isEmptyString(userIds)) {
			String[] ids = userIds.split("-");
			List<User> users = UserService.getInstance().getAllMessageUser(
					userIds.replace("-", ","));
			// 按消息库返回的顺序排列
			for (String id : ids) {
				// Users without a local profile are skipped here, so the list can be shorter than
				// the id count.
				for (User user : users) {
					if (id.equals(user.getUserID() + "")) {
						fillMsgInfo(user);
						newList.add(user);
						break;
					}
				}
			}
			// More is offered when the id count reaches the bound: 20 ids on page one show it, and
			// 19 hide it.
			moreMsgUserView.setVisibility(ids.length >= pageCount * PAGE_SIZE ? View.VISIBLE
					: View.GONE);
		} else {
			moreMsgUserView.setVisibility(View.GONE);
		}
		// The list is replaced and handed to the adapter, so onItemClick indexes the list last
		// given to the adapter.
		userList = newList;
		adapter.refreshListView(userList);
	}

	/**
	 * 填充最后一条消息与未读数
	 */
	private void fillMsgInfo(User user) {
		String toUserID = user.getUserID() + "";
		MessageInfo lastMsg = messageInfoService.getLastMsgByToUserID(toUserID);
		// A user with no stored message gets an empty preview.
		user.setLastMsg(lastMsg == null ? "" : lastMsg.getMsg());
		user.setUnreadCount(messageInfoService.countUnReadMsgByToUserID(toUserID));
	}

	/**
	 * 某用户收到新消息
	 */
	private void refreshUser(String userID) {
		// Updates the first matching row in place; an id not in the list falls through to a full
		// reload.
		for (User user : userList) {
			if ((user.getUserID() + "").equals(userID)) {
				fillMsgInfo(user);
				adapter.notifyDataSetChanged();
				return;
			}
		}
		// 新的聊天用户，重新读取列表
		loadMsgUsers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = userList.get(position);
		// In delete mode a tap toggles the row's selection instead of opening the chat.
		if (msgCheckboxState) {
			user.setUserState(!user.isUserState());
			adapter.notifyDataSetChanged();
		} else {
			gotoChat(user);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.moreMsgUserView) {
			// The next page reloads from the start with a larger limit rather than appending.
			pageCount++;
			loadMsgUsers();
		}
	}

	@Override
	public void onLeftButtonClick() {
		// 返回按钮只在删除模式显示，用于关闭删除模式
		if (msgCheckboxState) {
			setDeleteMode(false);
		}
	}

	@Override
	public void onRightButtonClick() {
		// The first press only enters delete mode; the next press deletes the ticked users after
		// confirmation.
		if (!msgCheckboxState) {
			setDeleteMode(true);
			return;
		}
		final List<Integer> delUserList = new ArrayList<Integer>();
		for (User user : userList) {
			if (user.isUserState()) {
				delUserList.add(user.getUserID());
			}
		}
		if (delUserList.size() == 0) {
			showInfoDialog("请选择要删除的用户");
			return;
		}
		((BaseActivity) getActivity()).showAlertDialog(R.string.del_msg_user,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Deletes the stored messages of the chosen users, then leaves delete mode
						// and reloads so their rows disappear.
						messageInfoService.delMsgByUserList(delUserList);
						setDeleteMode(false);
						loadMsgUsers();
						if (MainUi.getHandler() != null) {
							MainUi.getHandler().sendEmptyMessage(4);
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, true);
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only to leave delete mode; otherwise returning false lets the host
		// handle it.
		if (msgCheckboxState) {
			setDeleteMode(false);
			return true;
		}
		return false;
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Ignores responses once the fragment is detached, or when the code from JsonUtil.getCode
		// is not 0.
		if (getActivity() == null || JsonUtil.getCode(result) != 0) {
			return;
		}
		if (requestFlag == 1) {
			List<User> users = (List<User>) JsonUtil.json2List(
					JsonUtil.getString(result, "user"), User.class);
			if (users != null && users.size() > 0) {
				UserService.getInstance().saveUserList(users);
				showMsgUsers();
			}
		}
	}

	private class MsgUserHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 某用户的新消息
				// Message what 1 carries the sender in the "userID" bundle entry; it is dropped
				// once the fragment is detached.
				if (getActivity() != null) {
					refreshUser(msg.getData().getString("userID"));
				}
				break;
			}
		}
	}
}

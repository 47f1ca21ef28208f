package com.elnera.mbm.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.ui.fragment.AccountFragment;
import com.elnera.mbm.ui.fragment.BaseFragment;
import com.elnera.mbm.ui.fragment.EncountersFragment;
import com.elnera.mbm.ui.fragment.LimitShowListFragment;
import com.elnera.mbm.ui.fragment.MsgUserFragment;
import com.elnera.mbm.ui.fragment.RankingUserListFragment;
import com.elnera.mbm.util.StringUtil;

/**
 * 登录后的主界面：底部标签切换相遇、限量秀、消息、魅力榜、我的<br/>
 * 各标签Fragment只隐藏不移除，切换回来时保持原有状态
 */
public class MainUi extends BaseActivity {

	private static final int TAB_MEET = 0;// 相遇
	private static final int TAB_LIMIT_SHOW = 1;// 限量秀
	private static final int TAB_MSG = 2;// 消息
	private static final int TAB_RANKING = 3;// 魅力榜
	private static final int TAB_ACCOUNT = 4;// 我的

	private static MainHandler handler;

	private View[] tabLayouts = new View[5];
	private View[] tabIcons = new View[5];
	private int[] iconNormal = { R.drawable.meet_icon, R.drawable.limit_show_icon,
			R.drawable.chatmsg_icon, R.drawable.attract_icon, R.drawable.account_icon };
	private int[] iconSelect = { R.drawable.meet_icon_select, R.drawable.limit_show_icon_select,
			R.drawable.chatmsg_icon_select, R.drawable.attract_icon_select,
			R.drawable.account_icon_select };
	private BaseFragment[] fragments = new BaseFragment[5];
	private int currentTab = -1;

	private TextView msgCountView;// 未读消息数
	private View redPointView;// 我的 红点提示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// main_ui 在 base_ui 的标题栏与内容区下面加了底部标签栏，需重新绑定标题栏视图
		setContentView(R.layout.main_ui);
		initBaseUiView(false);
		handler = new MainHandler(getMainLooper());

		View buttomView = findViewById(R.id.buttomView);
		tabLayouts[TAB_MEET] = buttomView.findViewById(R.id.meet_layout);
		tabLayouts[TAB_LIMIT_SHOW] = buttomView.findViewById(R.id.limitShowLayout);
		tabLayouts[TAB_MSG] = buttomView.findViewById(R.id.msg_layout);
		tabLayouts[TAB_RANKING] = buttomView.findViewById(R.id.attract_layuot);
		tabLayouts[TAB_ACCOUNT] = buttomView.findViewById(R.id.account_layuot);
		tabIcons[TAB_MEET] = buttomView.findViewById(R.id.meet_log);
		tabIcons[TAB_LIMIT_SHOW] = buttomView.findViewById(R.id.limitShowIcon);
		tabIcons[TAB_MSG] = buttomView.findViewById(R.id.msg_log);
		tabIcons[TAB_RANKING] = buttomView.findViewById(R.id.attract_log);
		tabIcons[TAB_ACCOUNT] = buttomView.findViewById(R.id.account_log);
		msgCountView = (TextView) buttomView.findViewById(R.id.msg_count);
		redPointView = buttomView.findViewById(R.id.redPointView);
		for (View tab : tabLayouts) {
			tab.setOnClickListener(this);
		}

		// 首次登录后没有其他地方启动聊天服务
		MbmApplication.getInstance().startAppServer();

		showTab(TAB_MEET);
		refreshMsgCount();
		refreshRedPoint();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		for (int i = 0; i < tabLayouts.length; i++) {
			if (v == tabLayouts[i]) {
				showTab(i);
				break;
			}
		}
	}

	/**
	 * 切换标签：隐藏当前Fragment，显示（首次则添加）目标Fragment
	 */
	private void showTab(int index) {
		if (index == currentTab) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentTab >= 0) {
			transaction.hide(fragments[currentTab]);
		}
		if (fragments[index] == null) {
			fragments[index] = createTabFragment(index);
			transaction.add(R.id.content, fragments[index]);
		} else {
			transaction.show(fragments[index]);
		}
		transaction.commit();
		currentTab = index;
		for (int i = 0; i < tabIcons.length; i++) {
			tabIcons[i].setBackgroundResource(i == index ? iconSelect[i] : iconNormal[i]);
		}
	}

	private BaseFragment createTabFragment(int index) {
		switch (index) {
		case TAB_LIMIT_SHOW:
			return new LimitShowListFragment();
		case TAB_MSG:
			return new MsgUserFragment();
		case TAB_RANKING:
			return new RankingUserListFragment();
		case TAB_ACCOUNT:
			return new AccountFragment();
		default:
			return new EncountersFragment();
		}
	}

	/**
	 * 底部消息数：未读聊天消息加上相遇界面保存的新动态、新评论、求更多数
	 */
	private void refreshMsgCount() {
		int count = MessageInfoService.getInstance().countUnReadMsg();
		User user = MbmApplication.getInstance().getUser_2();
		if (user != null) {
			SharedPreferences settings = getSharedPreferences(user.getUserID() + "",
					Activity.MODE_PRIVATE);
			for (String key : MsgUserFragment.TOP_KEYS) {
				count += settings.getInt(key, 0);
			}
		}
		if (count > 0) {
			msgCountView.setText(count + "");
			msgCountView.setBackgroundResource(count < 10 ? R.drawable.mbm_msg_count
					: R.drawable.mbm_msg_count_long);
			msgCountView.setVisibility(View.VISIBLE);
		} else {
			msgCountView.setVisibility(View.GONE);
		}
		if (fragments[TAB_MSG] != null) {
			((MsgUserFragment) fragments[TAB_MSG]).refreshTopCount();
		}
	}

	/**
	 * 资料或第一张照片未完善时 我的 标签显示红点
	 */
	private void refreshRedPoint() {
		redPointView.setVisibility(isSetSelfUserInfo() && isSetFirstPhoto() ? View.GONE
				: View.VISIBLE);
	}

	public static Handler getHandler() {
		return handler;
	}

	/**
	 * 登录用户是否已上传照片（审核通过或审核中）
	 */
	public static boolean isSetFirstPhoto() {
		User user = MbmApplication.getInstance().getUser_2();
		if (user == null) {
			return false;
		}
		return (user.getPhotoList() != null && user.getPhotoList().length > 0)
				|| (user.getCheckList() != null && user.getCheckList().length > 0);
	}

	/**
	 * 登录用户是否已完善个人资料（生日、身高、收入）
	 */
	public static boolean isSetSelfUserInfo() {
		User user = MbmApplication.getInstance().getUser_2();
		if (user == null) {
			return false;
		}
		return !StringUtil.isEmptyString(user.getBirthday()) && user.getHeight() > 0
				&& !StringUtil.isEmptyString(user.getIncome());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 当前标签未处理返回键时询问是否退出
			if (currentTab < 0 || !fragments[currentTab].onBackPressed()) {
				showExitAppDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MainHandler extends Handler {

		public MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:// 刷新未读消息数
				refreshMsgCount();
				break;
			case 5:// 刷新 我的 红点
				refreshRedPoint();
				break;
			}
		}
	}
}

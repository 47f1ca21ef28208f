/*
 * Adds a pull-to-refresh header above the list, driven by a four-state machine in onTouchEvent.
 * While the first item is showing, the downward finger travel divided by RATIO sets the header's
 * top padding. Reaching the header's height switches the header to release-to-refresh, and lifting
 * the finger then enters REFRESHING and calls the listener. changeHeaderViewByState updates the
 * arrow, spinner, text and padding for each state. Callers end a refresh with onRefreshComplete.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnera.mbm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 带下拉刷新头部的 ListView。头部是第一个 header（位置 0）；设了 topHeadPadding 时，
 * 先加一个这么高的空白 header（位置 0），刷新头部在位置 1。
 * 不占用 OnScrollListener（留给使用者），下拉由 onTouchEvent 处理。
 */
public class MyListView extends ListView {

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离与头部拉开距离之比
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headContentHeight;

	/**
	 * The states run DONE to PULL_TO_REFRESH, back and forth with RELEASE_TO_REFRESH, then
	 * REFRESHING, and return to DONE through onRefreshComplete.
	 */
	private int state = DONE;
	/**
	 * Set once startY has been taken for the current gesture.
	 */
	private boolean isRecored;
	private int startY;
	/**
	 * Pulling is ignored until a refresh listener is set.
	 */
	private boolean isRefreshable;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyListView);
		int topHeadPadding = a.getDimensionPixelSize(R.styleable.MyListView_topHeadPadding, 0);
		a.recycle();
		if (topHeadPadding > 0) {
			View paddingView = new View(context);
			paddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, topHeadPadding));
			// Not selectable, so the spacer does not react as a list item.
			addHeaderView(paddingView, null, false);
		}

		headView = LayoutInflater.from(context).inflate(R.layout.messagehead, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		updateLastTime();
		// The header is measured before it is attached, so its natural height is known for hiding
		// it with negative padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		addHeaderView(headView, null, false);
		changeHeaderViewByState();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onRefreshComplete() {
		state = DONE;
		updateLastTime();
		changeHeaderViewByState();
	}

	public boolean isTopRefreshing() {
		return state == REFRESHING;
	}

	/**
	 * 显示头部为刷新中（不回调 onRefresh，由调用者自己请求数据）
	 */
	public void setTopRefreshing() {
		state = REFRESHING;
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			int tempY = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN records the start only when the top is visible. MOVE also records it, for a
				// list that reaches the top in the middle of a gesture.
				if (getFirstVisiblePosition() == 0 && !isRecored) {
					isRecored = true;
					startY = tempY;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting before the threshold hides the header; lifting after it starts a
				// refresh.
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				}
				isRecored = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					// Finger travel is divided by 3. With a 150px header, dragging 450px reaches
					// RELEASE_TO_REFRESH.
					int pull = (tempY - startY) / RATIO;
					// From DONE, only a downward pull starts showing the header, so an upward drag
					// scrolls the list normally.
					if (state == DONE) {
						if (pull > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					} else {
						int newState = pull <= 0 ? DONE : pull >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
						if (newState != state) {
							state = newState;
							changeHeaderViewByState();
						}
					}
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						// Padding rises from -headContentHeight toward 0 and beyond as the pull
						// grows. A pull of 60 with a 150px header gives -90.
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// Always passed on, so the ListView keeps its own scrolling and click handling.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		// The arrow is turned 180 degrees to show that releasing will refresh.
		arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case PULL_TO_REFRESH:
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			tipsTextView.setText(R.string.refreshing);
			break;
		case DONE:
			// Negative top padding equal to the header's height pushes it out of sight.
			headView.setPadding(0, -headContentHeight, 0, 0);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}

	private void updateLastTime() {
		// The current time is formatted as yyyy-MM-dd HH:mm and appended after the prefix string.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		lastUpdatedTextView.setText(getContext().getString(R.string.pull_to_refresh_time) + time);
	}
}

/*
 * List with a pull-to-refresh header and a pull-up load-more footer, driven by the onPull and
 * onPullEnd overrides. While the user drags, onPull grows the header's height or scrolls the
 * content past its bottom, and sets the arrow, progress bar and hint for the normal, ready or
 * loading state. onPullEnd decides whether to fire onRefresh or onLoadMore and snaps the header
 * and the scroll back. mPullRefreshing and mPullLoading mark work in progress until the caller
 * ends it with stopRefresh or stopLoadMore, and load-more stays off until setPullLoadEnable(true).
 */
package com.elnera.mbm.ui.flowview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnera.mbm.R;

/**
 * 瀑布流列表：顶部下拉刷新（头部，位置 0），底部上拉加载更多（尾部）。
 */
public class XListView extends PLA_AbsListView {

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Header and footer share these states: NORMAL shows the pull hint, READY shows the release
	 * hint once the pull is far enough, and LOADING shows the progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	// 拖动距离与头部、尾部拉开距离之比
	private static final float OFFSET_RADIO = 1.8f;
	// 上拉超过这个距离（dp）松手即加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListViewListener;

	private View mHeaderView;
	private int mHeaderContentHeight;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	private boolean mPullRefreshing;

	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Distance in pixels the content is pulled past its bottom; it is zero when the footer is not
	 * being dragged.
	 */
	private float mFooterPull;
	private final int mPullLoadMoreDelta;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		// Full header height, taken from the fixed height in the layout; pulling beyond it arms a
		// refresh, and a running refresh keeps the header at this height.
		mHeaderContentHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		addHeaderView(mHeaderView);
		setHeaderHeight(0);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		addFooterView(mFooterView);
		setPullLoadEnable(false);

		// 50 dp converted to pixels, for example 100 px at density 2.
		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * context.getResources().getDisplayMetrics().density);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 打开或关闭上拉加载更多；关闭时尾部隐藏
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			// Tapping the footer also loads more, but not while a load is running.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mPullLoading) {
						startLoadMore();
					}
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
			mFooterView.setClickable(false);
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			setTopStateNormal();
		}
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
		// Does nothing unless a load is running, so a late or repeated call leaves the footer
		// alone.
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * 显示头部为刷新中（不回调 onRefresh，由调用者自己请求数据）
	 */
	public void setTopRefreshing() {
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		setHeaderHeight(mHeaderContentHeight);
	}

	/**
	 * 头部回到正常状态并收起
	 */
	public void setTopStateNormal() {
		mPullRefreshing = false;
		setHeaderState(STATE_NORMAL);
		setHeaderHeight(0);
	}

	private void startLoadMore() {
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Clamped at zero, so pushing back up past closed leaves the header collapsed instead of
		// negative.
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		if (state == STATE_NORMAL) {
			mHeaderHint.setText(R.string.pull_to_refresh_pull_label);
		} else if (state == STATE_READY) {
			mHeaderHint.setText(R.string.pull_to_refresh_release_label);
		} else {
			mHeaderHint.setText(R.string.pull_to_refresh_refreshing_label);
		}
	}

	private void setFooterState(int state) {
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_NORMAL) {
			mFooterHint.setText(R.string.pull_to_refresh_footer_pull_label);
		} else if (state == STATE_READY) {
			mFooterHint.setText(R.string.pull_to_refresh_footer_release_label);
		} else {
			mFooterHint.setText(R.string.pull_to_refresh_footer_refreshing_label);
		}
	}

	@Override
	protected boolean onPull(float deltaY) {
		// Header branch: the list is at the top and either the header is already open or the
		// finger moves down (positive deltaY); a negative delta while the header is open shrinks
		// it.
		if (getScrollY() <= 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
			// 顶部下拉：拉开头部
			setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
			if (!mPullRefreshing) {
				// During a refresh the loading hint stays; otherwise crossing mHeaderContentHeight
				// switches between the pull and release hints.
				setHeaderState(getHeaderHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
			}
			return true;
		}
		if (mEnablePullLoad && getScrollY() >= getMaxScroll() && (mFooterPull > 0 || deltaY < 0)) {
			// 底部上拉：内容越过底部上移
			mFooterPull = Math.max(0, mFooterPull - deltaY / OFFSET_RADIO);
			scrollTo(0, getMaxScroll() + (int) mFooterPull);
			if (!mPullLoading) {
				setFooterState(mFooterPull > mPullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
			}
			return true;
		}
		// Returns false when neither the header nor the footer took the delta.
		return false;
	}

	@Override
	protected void onPullEnd() {
		int height = getHeaderHeight();
		if (height > 0) {
			// A refresh starts only when the header is released beyond its full height and no
			// refresh is running.
			if (!mPullRefreshing && height > mHeaderContentHeight) {
				mPullRefreshing = true;
				setHeaderState(STATE_LOADING);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			}
			// 刷新中只露出整个头部，否则收起
			if (!mPullRefreshing) {
				setHeaderHeight(0);
			} else if (height > mHeaderContentHeight) {
				setHeaderHeight(mHeaderContentHeight);
			}
		}
		if (mFooterPull > 0) {
			// Load-more fires only past mPullLoadMoreDelta; either way the pull is reset and the
			// content is scrolled back to its bottom.
			if (mFooterPull > mPullLoadMoreDelta && !mPullLoading) {
				startLoadMore();
			}
			mFooterPull = 0;
			scrollTo(0, getMaxScroll());
		}
	}
}

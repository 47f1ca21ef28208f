/*
 * Data flows from the user adapter through fillItemViews, which keeps one child view per item,
 * into onMeasure, which measures every header, item and footer and records their offsets in mLefts
 * and mTops. onLayout then places the children at those offsets and applies any pending selection.
 * Dragging and the OverScroller keep getScrollY between 0 and getMaxScroll, and each scroll change
 * or layout reports the visible position range to the OnScrollListener. Subclasses can take over
 * drag steps through onPull and onPullEnd. The offset arrays are valid only while their length
 * equals the wrapper count, and every method that reads them checks this first.
 */
package com.elnera.mbm.ui.flowview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.elnera.mbm.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 多列瀑布流：头部、尾部占满整行，条目按列排开，每个条目放进当前最短的一列。
 * 列数取 plaColumnNumber（默认 2）。像 ScrollView 一样整体滚动，条目 View 一直保留
 * （数据变化时把原 View 交给 adapter 复用）。
 * 位置（position）从第一个头部算起：头部、条目、尾部依次编号，getAdapter() 返回的
 * adapter 也按此计数。
 */
public class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	/**
	 * Positions passed to onScroll count headers and footers, matching the numbering of
	 * getAdapter().
	 */
	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private final ArrayList<View> mHeaderViews = new ArrayList<View>();
	private final ArrayList<View> mFooterViews = new ArrayList<View>();
	/**
	 * One view per adapter item, in adapter order; mItemTypes holds the view type each view was
	 * bound with and always has the same size.
	 */
	private final ArrayList<View> mItemViews = new ArrayList<View>();
	private final ArrayList<Integer> mItemTypes = new ArrayList<Integer>();
	private final WrapperAdapter mWrapper = new WrapperAdapter();
	private ListAdapter mAdapter;
	/**
	 * Change and invalidation are both handled by rebinding every item in place, so existing views
	 * are offered back as convertView instead of being discarded.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItemViews();
		}

		@Override
		public void onInvalidated() {
			fillItemViews();
		}
	};

	private int mColumnCount;
	// 各位置在内容中的左、上坐标（onMeasure 时算出）
	private int[] mLefts = new int[0];
	private int[] mTops = new int[0];
	/**
	 * Total height including padding from the last measure; getMaxScroll and the bottom jump of
	 * setSelection use it.
	 */
	private int mContentHeight;
	/**
	 * Position to jump to at the next layout, or -1 when there is none.
	 */
	private int mPendingSelection = -1;

	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinVelocity;
	private final int mMaxVelocity;
	private float mDownY;
	private float mLastMotionY;
	private boolean mIsBeingDragged;
	/**
	 * True when the latest drag step was consumed by onPull; it blocks the fling on release.
	 */
	private boolean mPulling;

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		// Values below 1 are raised to 1, so the column width division in onMeasure never divides
		// by zero.
		mColumnCount = Math.max(1, a.getInteger(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2));
		a.recycle();
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * A header added after items still comes first in position order, because numbering follows
	 * the lists, not the child order.
	 */
	protected void addHeaderView(View v) {
		mHeaderViews.add(v);
		addView(v);
	}

	protected void addFooterView(View v) {
		mFooterViews.add(v);
		addView(v);
	}

	@Override
	public ListAdapter getAdapter() {
		return mWrapper;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		for (View v : mItemViews) {
			removeView(v);
		}
		mItemViews.clear();
		mItemTypes.clear();
		fillItemViews();
	}

	/**
	 * Reports the current visible range at once if a measure has already produced the offsets.
	 */
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
		invokeOnScroll();
	}

	/**
	 * Stops any running scroll and defers the jump to onLayout, where the offsets are known; a
	 * position past the end scrolls to the bottom.
	 */
	public void setSelection(int position) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
		}
		mPendingSelection = position;
		requestLayout();
	}

	public void smoothScrollToPosition(int position) {
		int total = mWrapper.getCount();
		// Does nothing until a measure has produced offsets for the current count.
		if (position < 0 || position >= total || mTops.length != total) {
			return;
		}
		// Example: with top padding 10, an item at offset 510 and a current scroll of 100, the
		// target is 500 (if the max scroll allows it), so dy is 400.
		int dy = clampScroll(mTops[position] - getPaddingTop()) - getScrollY();
		mScroller.startScroll(0, getScrollY(), 0, dy);
		// computeScroll reports IDLE once the scroller finishes.
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
		invalidate();
	}

	// 让 adapter 重新绑定每个条目，类型相同的原 View 作为 convertView 交回
	private void fillItemViews() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			View old = i < mItemViews.size() ? mItemViews.get(i) : null;
			// An old view is offered back only when its recorded type equals the new type, so the
			// adapter never receives a view of another layout.
			View view = mAdapter.getView(i, old != null && mItemTypes.get(i) == type ? old : null, this);
			if (old == null) {
				mItemViews.add(view);
				mItemTypes.add(type);
				addView(view);
			} else {
				// If the adapter returned a different view, that view replaces the old child in
				// both the hierarchy and the list.
				if (view != old) {
					removeView(old);
					addView(view);
					mItemViews.set(i, view);
				}
				mItemTypes.set(i, type);
			}
		}
		// A shrunk data set drops its surplus views from the end.
		while (mItemViews.size() > count) {
			removeView(mItemViews.remove(mItemViews.size() - 1));
			mItemTypes.remove(mItemTypes.size() - 1);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Maps a wrapper position to headers, then items, then footers; a position at or beyond the
	 * total throws from the footer list.
	 */
	private View getPositionView(int position) {
		int headerCount = mHeaderViews.size();
		if (position < headerCount) {
			return mHeaderViews.get(position);
		}
		position -= headerCount;
		if (position < mItemViews.size()) {
			return mItemViews.get(position);
		}
		return mFooterViews.get(position - mItemViews.size());
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int columnWidth = innerWidth / mColumnCount;
		int total = mWrapper.getCount();
		if (mTops.length != total) {
			mTops = new int[total];
			mLefts = new int[total];
		}
		int position = 0;
		int y = getPaddingTop();
		for (View v : mHeaderViews) {
			y = place(v, position++, getPaddingLeft(), y, innerWidth);
		}
		// Every column starts at the bottom of the last header.
		int[] columnBottoms = new int[mColumnCount];
		Arrays.fill(columnBottoms, y);
		for (View v : mItemViews) {
			// Picks the column with the lowest bottom, ties going to the leftmost; for example,
			// bottoms of 300 and 250 send the next item to column 1.
			int column = 0;
			for (int c = 1; c < mColumnCount; c++) {
				if (columnBottoms[c] < columnBottoms[column]) {
					column = c;
				}
			}
			columnBottoms[column] = place(v, position++, getPaddingLeft() + column * columnWidth,
					columnBottoms[column], columnWidth);
		}
		// Footers start below the tallest column.
		for (int bottom : columnBottoms) {
			y = Math.max(y, bottom);
		}
		for (View v : mFooterViews) {
			y = place(v, position++, getPaddingLeft(), y, innerWidth);
		}
		mContentHeight = y + getPaddingBottom();
		// The wanted height is the full content height; resolveSize fits it to the parent's spec,
		// and any overflow is reached by scrolling.
		setMeasuredDimension(width, resolveSize(mContentHeight, heightMeasureSpec));
	}

	// 量出 child 并记下位置，返回它的下边
	private int place(View child, int position, int left, int top, int width) {
		mLefts[position] = left;
		mTops[position] = top;
		// A gone view still gets an offset but adds no height, so the next view starts at the same
		// top.
		if (child.getVisibility() == GONE) {
			return top;
		}
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// An exact layout height is honoured; wrap or match heights are measured unconstrained, so
		// the child takes its natural height.
		int heightSpec = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		return top + child.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int total = mWrapper.getCount();
		// Skips layout until onMeasure has sized the offset arrays for the current count.
		if (mTops.length != total) {
			return;
		}
		for (int i = 0; i < total; i++) {
			View v = getPositionView(i);
			if (v.getVisibility() != GONE) {
				v.layout(mLefts[i], mTops[i], mLefts[i] + v.getMeasuredWidth(), mTops[i] + v.getMeasuredHeight());
			}
		}
		if (mPendingSelection >= 0) {
			int position = mPendingSelection;
			// Cleared before scrolling, so the jump happens only once.
			mPendingSelection = -1;
			scrollTo(0, clampScroll(position < total ? mTops[position] - getPaddingTop() : mContentHeight));
		} else if (mScroller.isFinished() && !mIsBeingDragged) {
			scrollTo(0, clampScroll(getScrollY()));
		}
		invokeOnScroll();
	}

	/**
	 * Zero when the content fits the view, which also rules out a fling on release.
	 */
	protected int getMaxScroll() {
		return Math.max(0, mContentHeight - getHeight());
	}

	private int clampScroll(int y) {
		return Math.max(0, Math.min(y, getMaxScroll()));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		invokeOnScroll();
	}

	private void invokeOnScroll() {
		int total = mWrapper.getCount();
		if (mOnScrollListener == null || mTops.length != total) {
			return;
		}
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int last = -1;
		for (int i = 0; i < total; i++) {
			View v = getPositionView(i);
			int h = v.getVisibility() == GONE ? 0 : v.getMeasuredHeight();
			// A zero-height view counts as visible when its top lies within the viewport, edges
			// included; taller views must overlap the viewport.
			boolean visible = h > 0 ? mTops[i] < bottom && mTops[i] + h > top : mTops[i] >= top && mTops[i] <= bottom;
			if (visible) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		// When nothing is visible, the listener gets a first position of 0 and a count of 0.
		mOnScrollListener.onScroll(this, Math.max(first, 0), first < 0 ? 0 : last - first + 1, total);
	}

	/**
	 * Only real state changes reach the listener.
	 */
	private void reportScrollStateChange(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/**
	 * 拖动时每次移动先交给子类（下拉刷新、上拉加载），返回 true 表示已处理、不滚动列表
	 */
	protected boolean onPull(float deltaY) {
		return false;
	}

	/**
	 * 手指抬起或取消时调用
	 */
	protected void onPullEnd() {
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// Each gesture starts with fresh velocity samples.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void startDrag(float y) {
		mIsBeingDragged = true;
		mLastMotionY = y;
		// Stops the parents from intercepting the rest of this gesture.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastMotionY = ev.getY();
			mIsBeingDragged = false;
			if (!mScroller.isFinished()) {
				// 滚动中按下：停住，不当作点击
				mScroller.abortAnimation();
				startDrag(ev.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Once movement passes the touch slop, the gesture is taken away from the children.
			if (!mIsBeingDragged && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDrag(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastMotionY = y;
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				startDrag(y);
			}
			// Consumes the down event so that later moves and the up reach this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(y - mDownY) > mTouchSlop) {
				startDrag(y);
			}
			if (mIsBeingDragged) {
				// The delta is truncated to whole pixels, and mLastMotionY advances only by the
				// applied amount, so fractions carry into the next move.
				int deltaY = (int) (y - mLastMotionY);
				if (deltaY != 0) {
					mLastMotionY += deltaY;
					mPulling = onPull(deltaY);
					if (!mPulling) {
						// Moving the finger down shows earlier content, so the scroll decreases by
						// deltaY.
						scrollTo(0, clampScroll(getScrollY() - deltaY));
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				onPullEnd();
				mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
				int velocity = (int) mVelocityTracker.getYVelocity();
				// A fling starts only after a plain drag, for a release faster than the minimum
				// velocity, and only when there is room to scroll.
				if (!mPulling && Math.abs(velocity) > mMinVelocity && getMaxScroll() > 0) {
					// Velocity is negated because an upward swipe is negative but has to increase
					// the scroll.
					mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScroll());
					reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
					invalidate();
				} else {
					reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else {
				// A release without a drag becomes an item click at content coordinates.
				performItemClickAt((int) ev.getX() + getScrollX(), (int) y + getScrollY());
			}
			mIsBeingDragged = false;
			mPulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				onPullEnd();
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			}
			mIsBeingDragged = false;
			mPulling = false;
			break;
		}
		return true;
	}

	/**
	 * Clicks the first visible child that contains the point; positions are wrapper positions, so
	 * headers and footers can be clicked too, with id -1.
	 */
	private void performItemClickAt(int x, int y) {
		int total = mWrapper.getCount();
		for (int i = 0; i < total; i++) {
			View v = getPositionView(i);
			if (v.getVisibility() == VISIBLE && x >= v.getLeft() && x < v.getRight() && y >= v.getTop()
					&& y < v.getBottom()) {
				performItemClick(v, i, mWrapper.getItemId(i));
				return;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Clamped because the content may shrink while the scroller runs.
			scrollTo(0, clampScroll(mScroller.getCurrY()));
			if (mScroller.isFinished()) {
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * 头部 + 条目 + 尾部，位置与本列表一致
	 */
	private class WrapperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mHeaderViews.size() + mItemViews.size() + mFooterViews.size();
		}

		@Override
		public Object getItem(int position) {
			int index = position - mHeaderViews.size();
			return index >= 0 && index < mItemViews.size() ? mAdapter.getItem(index) : null;
		}

		@Override
		public long getItemId(int position) {
			int index = position - mHeaderViews.size();
			return index >= 0 && index < mItemViews.size() ? mAdapter.getItemId(index) : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getPositionView(position);
		}
	}
}

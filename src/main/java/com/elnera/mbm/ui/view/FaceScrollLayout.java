/*
 * Lays its children side by side, each one exactly as wide as the view, and pages between them
 * horizontally. onInterceptTouchEvent takes over a gesture once horizontal movement passes the
 * touch slop. onTouchEvent then scrolls with the finger and, on release, picks a target page from
 * the fling velocity or the nearest page. snapToScreen starts a Scroller animation that
 * computeScroll advances frame by frame. mCurScreen is the shared page index, and both listeners
 * hear about changes only when they go through snapToScreen.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页的表情面板：每个子 View 占一屏，左右滑动翻页。翻到另一屏时通知
 * OnScreenChangeListener（页码指示）和 OnScreenChangeListenerDataLoad（数据加载）。
 */
public class FaceScrollLayout extends ViewGroup {

	/** 超过这个速度（像素/秒）的快速滑动直接翻页 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mIsBeingDragged = false;

	private OnScreenChangeListener onScreenChangeListener;
	private OnScreenChangeListenerDataLoad onScreenChangeListenerDataLoad;

	public FaceScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Uses the exact height when the parent fixes it; otherwise it uses the tallest child's
		// height.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans [i*width, (i+1)*width), so page n starts at scrollX n*width. With
			// width 720, page 2 starts at 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// The scroll position is re-pinned only when no snap animation is running, so a relayout
		// in the middle of a snap does not cut the animation short.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	public int getCurrentScreenIndex() {
		return mCurScreen;
	}

	/** 直接显示第 index 屏，不通知监听者 */
	public void setCurrentScreenIndex(int index) {
		// Clamped to the valid page range. With no children, min gives -1 and max raises it to 0.
		mCurScreen = Math.max(0, Math.min(index, getChildCount() - 1));
		// Stopping any running snap keeps computeScroll from moving the view away from the newly
		// set page.
		mScroller.forceFinished(true);
		scrollTo(mCurScreen * getWidth(), 0);
	}

	/** 滚动到第 whichScreen 屏，屏号改变时通知监听者 */
	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// This is the distance from the current position to the target page, and the duration in
		// ms equals that distance in pixels: 360px away animates for 360 ms.
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// Listeners fire when the animation starts, not when it ends, and they do not fire when
		// the view snaps back to the same page.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (onScreenChangeListener != null) {
				onScreenChangeListener.onScreenChange(mCurScreen);
			}
			if (onScreenChangeListenerDataLoad != null) {
				onScreenChangeListenerDataLoad.onScreenChange(mCurScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs. Each frame moves to the Scroller's position and
		// requests another draw until the animation is finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands during a snap is intercepted at once, so the user can catch the
			// moving page.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance is checked, so purely vertical movement stays with the
			// children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is created on the first event of a gesture and recycled on release.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Aborting the animation stops the page where it is, so the drag continues from the
			// current position.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// When the finger moves left, x shrinks and deltaX is positive, which scrolls toward
			// the next page.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second. A positive value means the finger moved right, so
			// the view goes to the previous page.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else if (getWidth() > 0) {
				// Otherwise the view rounds to the nearest page: with width 720 and scrollX 400,
				// (400+360)/720 = 1. The width check avoids dividing by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Consuming every event keeps the whole gesture, through UP, coming to this view.
		return true;
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		onScreenChangeListener = listener;
	}

	public void setOnScreenChangeListenerDataLoad(OnScreenChangeListenerDataLoad listener) {
		onScreenChangeListenerDataLoad = listener;
	}

	/** 翻页时通知页码指示 */
	public interface OnScreenChangeListener {
		void onScreenChange(int currentIndex);
	}

	/** 翻页时通知数据加载 */
	public interface OnScreenChangeListenerDataLoad {
		void onScreenChange(int currentIndex);
	}
}

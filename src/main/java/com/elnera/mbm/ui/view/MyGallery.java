/*
 * Records the raw screen coordinates of every touch event before normal dispatch, so a caller
 * reading the public fields during an item click sees where the finger was.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery 记录最后一次触摸点的屏幕坐标，点击条目时调用方据此判断是否点在头像上。
 */
public class MyGallery extends Gallery {

	/** 最后一次触摸点的屏幕坐标 */
	public int mLastMotionX;
	public int mLastMotionY;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mLastMotionX = (int) ev.getRawX();
		mLastMotionY = (int) ev.getRawY();
		return super.dispatchTouchEvent(ev);
	}
}

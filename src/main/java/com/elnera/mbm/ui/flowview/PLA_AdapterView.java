/*
 * Base ViewGroup for the waterfall list that keeps a single item click listener and fires it
 * through performItemClick; subclasses supply the typed adapter through getAdapter and setAdapter.
 */
package com.elnera.mbm.ui.flowview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 瀑布流的 AdapterView 基类：持有条目点击监听。
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * 条目点击监听，position 含头部（第一个头部为 0）
	 */
	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Plays the click sound and calls the listener only when one is set; it returns true then and
	 * false otherwise, so callers can tell whether the click was handled.
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener != null) {
			playSoundEffect(android.view.SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, view, position, id);
			return true;
		}
		return false;
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);
}

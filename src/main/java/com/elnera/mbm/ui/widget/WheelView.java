/*
 * Adds nothing to View beyond a constructor taking only a Context.
 */
package com.elnera.mbm.ui.widget;

import android.content.Context;
import android.view.View;

/**
 * 滚轮选择控件。现有代码只在 OnWheelChangedListener、OnWheelScrollListener 中用到这个类型。
 */
public class WheelView extends View {

	public WheelView(Context context) {
		super(context);
	}
}

/*
 * Adds no behaviour of its own; it inherits the full-content-height measuring from
 * GridViewInScrollView.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 按全部条目的高度展开的 GridView，同 GridViewInScrollView。
 */
public class ExpandableHeightGridView extends GridViewInScrollView {

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

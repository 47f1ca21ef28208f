/*
 * Wraps a FaceScrollLayout and, once bindScrollViewGroup is called, passes each screen change of
 * the given layout to generatePageControl with the new index.
 */
package com.elnera.mbm.util;

import com.elnera.mbm.ui.view.FaceScrollLayout;

public class DataLoading {
	public FaceScrollLayout scrollLayout;
	private int count;

	public DataLoading(FaceScrollLayout scrollLayout) {
		this.scrollLayout = scrollLayout;
	}

	public void bindScrollViewGroup(FaceScrollLayout scrollViewGroup) {
		// The child count is read once here, so screens added after binding are not counted.
		this.count = scrollViewGroup.getChildCount();
		scrollViewGroup
				.setOnScreenChangeListenerDataLoad(new FaceScrollLayout.OnScreenChangeListenerDataLoad() { // 选定放哪个屏
					public void onScreenChange(int currentIndex) {
						generatePageControl(currentIndex);
					}
				});
	}

	// 生成页面指示器
	private void generatePageControl(int currentIndex) {
		// True only on the last screen: with 3 children, index 2.
		if (count == (currentIndex + 1)) {
		}

	}
}

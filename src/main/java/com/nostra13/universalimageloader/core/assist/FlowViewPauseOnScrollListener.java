/*
 * Pauses the image loader while a waterfall list is dragged or flung, as the two flags allow,
 * resumes it when scrolling stops, and then passes each event on to an optional outer listener.
 */
package com.nostra13.universalimageloader.core.assist;

import com.elnera.mbm.ui.flowview.PLA_AbsListView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 瀑布流（PLA_AbsListView）滚动时暂停图片加载，停止滚动时恢复；
 * 滚动事件再转给传入的监听器（可为 null）。
 */
public class FlowViewPauseOnScrollListener implements PLA_AbsListView.OnScrollListener {

	private final ImageLoader imageLoader;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final PLA_AbsListView.OnScrollListener externalListener;

	public FlowViewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
			PLA_AbsListView.OnScrollListener customListener) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		this.externalListener = customListener;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		// Idle always resumes, even with both flags off, so a pause made elsewhere is lifted too.
		if (scrollState == SCROLL_STATE_IDLE) {
			imageLoader.resume();
		} else if ((scrollState == SCROLL_STATE_TOUCH_SCROLL && pauseOnScroll)
				|| (scrollState == SCROLL_STATE_FLING && pauseOnFling)) {
			imageLoader.pause();
		}
		if (externalListener != null) {
			externalListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Scroll positions aren't used here, only forwarded.
		if (externalListener != null) {
			externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}

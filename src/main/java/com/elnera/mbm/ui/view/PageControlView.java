/*
 * Shows page dots for a FaceScrollLayout. Binding stores the layout's child count and redraws the
 * dots on each screen change. The dots come in windows of six, with arrow images when earlier or
 * later windows exist. The count is read only at bind time.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnera.mbm.R;

public class PageControlView extends LinearLayout {
    private Context context;
    private int count;

    public void bindScrollViewGroup(FaceScrollLayout scrollViewGroup) {
        this.count = scrollViewGroup.getChildCount();
        generatePageControl(scrollViewGroup.getCurrentScreenIndex());
        scrollViewGroup.setOnScreenChangeListener(new FaceScrollLayout.OnScreenChangeListener() {
            @Override
            public void onScreenChange(int currentIndex) {
                PageControlView.this.generatePageControl(currentIndex);
            }
        });
    }

    public PageControlView(Context context) {
        super(context);
        init(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    /**
     * Example: index 7 with 14 pages gives pageNo 8 and startNum 6. That shows a left arrow, dots
     * for pages 7–12 with page 8 focused, and a right arrow because 14 > 12. Index 5 gives pageNo
     * 6 and start 0, so there is no left arrow.
     */
    private void generatePageControl(int currentIndex) {
        removeAllViews();
        int onePageSize = 6;
        int pageNo = currentIndex + 1;
        int sum = this.count;
        // Zero or one page leaves the view empty.
        if (sum > 1) {
            int modPage = pageNo % 6;
            int modPageNum = modPage == 0 ? pageNo / 6 - 1 : pageNo / 6;
            int startNum = modPageNum * 6;
            if (startNum < 0) {
                startNum = 0;
            }
            if (pageNo > 6) {
                ImageView el = new ImageView(this.context);
                el.setImageResource(R.drawable.b_left_arrwo);
                addView(el);
            }
            for (int i = 0; i < onePageSize && startNum + i + 1 <= sum && sum >= 2; i++) {
                ImageView el2 = new ImageView(this.context);
                if (startNum + i + 1 == pageNo) {
                    el2.setImageResource(R.drawable.b_page_indicator_focused);
                } else {
                    el2.setImageResource(R.drawable.page_indicator);
                }
                // The minimum width is in pixels, not dp.
                el2.setMinimumWidth(20);
                addView(el2);
            }
            if (sum > startNum + 6) {
                ImageView el3 = new ImageView(this.context);
                el3.setImageResource(R.drawable.you);
                addView(el3);
            }
        }
    }
}

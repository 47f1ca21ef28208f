/*
 * ImageView whose measured height follows its measured width times the image aspect ratio. It uses
 * the sizes given to setImageWidth and setImageHeight when both are positive, and the drawable's
 * intrinsic size otherwise.
 */
package com.elnera.mbm.ui.flowview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 宽度随布局，高度按图片宽高比算出的 ImageView。
 * 设了 setImageWidth/setImageHeight 时按这两个值算，否则按当前图片的宽高算。
 */
public class ScaleImageView extends ImageView {

	private int imageWidth;
	private int imageHeight;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int w) {
		imageWidth = w;
		requestLayout();
	}

	public void setImageHeight(int h) {
		imageHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = imageWidth;
		int h = imageHeight;
		if (w <= 0 || h <= 0) {
			Drawable d = getDrawable();
			w = d == null ? 0 : d.getIntrinsicWidth();
			h = d == null ? 0 : d.getIntrinsicHeight();
		}
		// Example: a width spec of 300 and an image of 400x600 give a height of 300 * 600 / 400 =
		// 450; with no usable size or an UNSPECIFIED width it measures as a plain ImageView.
		if (w > 0 && h > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, width * h / w);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

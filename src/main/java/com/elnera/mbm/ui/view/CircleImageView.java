/*
 * Draws the image clipped to a circle centred in the padded content area. The clip path is rebuilt
 * on every draw, so changes to size or padding take effect, and the canvas is saved and restored
 * around the parent's drawing.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成内切圆显示。
 */
public class CircleImageView extends ImageView {

	private Path clipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		clipPath.reset();
		// The radius is half the shorter side. For example, 100x60 content gives a 30px circle
		// centred at (paddingLeft+50, paddingTop+30).
		clipPath.addCircle(getPaddingLeft() + width / 2, getPaddingTop() + height / 2,
				Math.min(width, height) / 2, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}

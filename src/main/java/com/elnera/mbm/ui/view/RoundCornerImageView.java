/*
 * Clips the image drawing to a rounded rectangle covering the whole view, rebuilt on each draw.
 * The corner radii come from layout attributes.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnera.mbm.R;

/**
 * 圆角图片，圆角大小取自 roundWidth、roundHeight 属性（默认 5dp）。
 */
public class RoundCornerImageView extends ImageView {

	private float roundWidth;
	private float roundHeight;
	private Path clipPath = new Path();
	private RectF rect = new RectF();

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 5dp converted to pixels, for example 15px at density 3.
		float defaultRound = 5 * context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, defaultRound);
		roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, defaultRound);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Uses the full view bounds, so padding is not excluded from the rounded area.
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}

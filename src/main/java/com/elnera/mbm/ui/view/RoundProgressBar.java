/*
 * Draws a ring progress indicator in three layers: an optional grey base ring, then the progress
 * as a stroked arc or a filled wedge starting at the top, then centred text. setText and
 * setProgress store their value and request a redraw. Styling is read once from attributes in the
 * constructor.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elnera.mbm.R;

/**
 * 圆形进度条，中间显示文字。属性：max 最大进度，fill 是否画实心扇形（否则画圆弧），
 * Paint_Width 圆环宽度，Paint_Color 进度颜色，Show_Bottom 是否画底部圆环，
 * Inside_Interval 实心扇形与圆环的间距。
 */
public class RoundProgressBar extends View {

	private static final int BOTTOM_COLOR = 0xffe0e0e0;
	private static final int TEXT_COLOR = 0xff444444;

	private int max;
	private boolean fill;
	private float paintWidth;
	private int paintColor;
	private boolean showBottom;
	private float insideInterval;

	private int progress;
	private String text = "";
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		fill = a.getBoolean(R.styleable.RoundProgressBar_fill, false);
		paintWidth = a.getDimension(R.styleable.RoundProgressBar_Paint_Width, 10);
		paintColor = a.getColor(R.styleable.RoundProgressBar_Paint_Color, 0xffff6699);
		showBottom = a.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, true);
		insideInterval = a.getDimension(R.styleable.RoundProgressBar_Inside_Interval, 0);
		a.recycle();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// The radius is pulled in by half the stroke so the ring stays inside the view. A 200x200
		// view with stroke 10 gives radius 95.
		float radius = Math.min(centerX, centerY) - paintWidth / 2;

		// 底部圆环
		if (showBottom) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(paintWidth);
			paint.setColor(BOTTOM_COLOR);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}

		// 进度：从正上方顺时针
		float sweep = max > 0 ? 360f * Math.max(0, Math.min(progress, max)) / max : 0;
		// The sweep above clamps progress to [0, max]: with max 100 and progress 25 it is 90
		// degrees, and a max of 0 or less gives 0. The same paint is reused for every layer, so
		// each layer sets its own style and colour.
		paint.setColor(paintColor);
		if (fill) {
			// The wedge sits inside the ring's inner edge, less insideInterval: 95 - 5 - 0 = 90.
			float r = radius - paintWidth / 2 - insideInterval;
			oval.set(centerX - r, centerY - r, centerX + r, centerY + r);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, -90, sweep, true, paint);
		} else {
			oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(paintWidth);
			canvas.drawArc(oval, -90, sweep, false, paint);
		}

		// 中间的文字
		if (text != null && text.length() > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(TEXT_COLOR);
			// The text size is half the radius, so it scales with the view.
			paint.setTextSize(radius / 2);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Because ascent is negative, shifting by half of ascent plus descent centres the
			// glyphs vertically on centerY.
			canvas.drawText(text, centerX, centerY - (fm.ascent + fm.descent) / 2, paint);
		}
	}
}

/*
 * Draws a rounded track, green when on and grey when off, with a white knob at the matching end,
 * and toggles when the finger lifts inside its bounds. The listener receives the name given at
 * registration together with the new state.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关按钮。点击切换开/关并通知 OnChangedListener；setChecked 只改状态，不通知。
 */
public class SlipButton extends View {

	private static final int ON_COLOR = 0xff4cd964;
	private static final int OFF_COLOR = 0xffcccccc;
	private static final int KNOB_COLOR = 0xffffffff;

	private boolean isChecked = false;
	private String strName;
	private OnChangedListener listener;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable makes the base touch handling accept DOWN, so the later UP reaches
		// onTouchEvent.
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void SetOnChangedListener(String name, OnChangedListener l) {
		strName = name;
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Toggling only on an UP inside the bounds lets the user slide off to cancel.
		if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() <= getWidth()
				&& event.getY() >= 0 && event.getY() <= getHeight()) {
			isChecked = !isChecked;
			invalidate();
			if (listener != null) {
				listener.OnChanged(strName, isChecked);
			}
		}
		// The base handling keeps the pressed state and standard click behaviour.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 52x30 dp; resolveSize respects exact or at-most limits from the
		// parent.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		float radius = height / 2;
		paint.setStyle(Paint.Style.FILL);

		// 底座：开为绿色，关为灰色
		paint.setColor(isChecked ? ON_COLOR : OFF_COLOR);
		rect.set(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// 滑块：开在右，关在左
		float margin = height / 15;
		// The knob's centre sits one radius in from the end, and the height/15 margin leaves a
		// rim: a height of 90 gives radius 45, knob radius 39.
		float knobX = isChecked ? width - radius : radius;
		paint.setColor(KNOB_COLOR);
		canvas.drawCircle(knobX, radius, radius - margin, paint);
	}

	public interface OnChangedListener {
		void OnChanged(String strName, boolean CheckState);
	}
}

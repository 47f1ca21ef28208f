/*
 * Draws the 26 letters evenly down its height and maps each touch's y position to one of them.
 * While pressed, it shades its background, shows the letter in the attached TextView and moves the
 * attached ListView to that section. Any other action clears the press. Both targets are optional.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A-Z 字母索引条。按住某个字母时在 TextView 中显示该字母，并让 ListView 跳到以它开头的第一项
 * （ListView 的适配器须实现 SectionIndexer，以字母的 char 值为 section）。
 */
public class SideBar extends View {

	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final int TEXT_COLOR = 0xff666666;
	private static final int PRESSED_BG_COLOR = 0x40000000;

	private ListView listView;
	private TextView textView;
	private boolean pressed = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y as a fraction of the height, times 26: y 150 on a 520px bar gives index 7, which is
		// 'H'. The clamp covers fingers that move above or below the bar.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			pressed = true;
			if (textView != null) {
				textView.setText(String.valueOf(LETTERS[index]));
				textView.setVisibility(View.VISIBLE);
			}
			if (listView != null && listView.getAdapter() instanceof SectionIndexer) {
				// The letter's char value is passed as the section. A result of -1 leaves the list
				// where it is.
				int position = ((SectionIndexer) listView.getAdapter()).getPositionForSection(LETTERS[index]);
				if (position != -1) {
					listView.setSelection(position);
				}
			}
			break;
		// UP, CANCEL and any other action end the press and hide the letter.
		default:
			pressed = false;
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			canvas.drawColor(PRESSED_BG_COLOR);
		}
		float itemHeight = (float) getHeight() / LETTERS.length;
		paint.setColor(TEXT_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size is bounded by both the slot height and the bar width.
		paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		Paint.FontMetrics fm = paint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			// Each letter is centred in its slot: a 520px bar has 20px slots, and letter 3 is
			// centred at 70.
			float centerY = itemHeight * i + itemHeight / 2;
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, centerY - (fm.ascent + fm.descent) / 2, paint);
		}
	}
}

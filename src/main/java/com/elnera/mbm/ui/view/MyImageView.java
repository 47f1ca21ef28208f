/*
 * Displays an image through a matrix that fitScreen rebuilds whenever a drawable is set: the image
 * is scaled to fit Constant.screenWidth by screenHeight and centred. zoomTo rescales the current
 * matrix about a point and then re-centres it. The timed variants post a runnable every 16 ms that
 * interpolates by elapsed time until the duration has passed. mMatrix holds the current scale and
 * offset, and getScale reads the scale back from it.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnera.mbm.data.Constant;

/**
 * 可缩放的图片。图片载入后按屏幕大小缩放并居中，这个比例即 getScaleRate；之后由
 * ShowMsgImgGallery 通过 zoomTo、postTranslate 缩放和拖动。
 */
public class MyImageView extends ImageView {

	/** 动画每帧的间隔（毫秒） */
	private static final int FRAME_MS = 16;

	// 不带初值：父类构造时已可能调用 setImageDrawable
	private Matrix mMatrix;
	/**
	 * The fit-to-screen factor, or 1 when there is no drawable with a usable size.
	 */
	private float scaleRate;
	private int imageWidth;
	private int imageHeight;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		fitScreen(getDrawable());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitScreen(drawable);
	}

	/** 按屏幕大小缩放图片并居中 */
	private void fitScreen(Drawable drawable) {
		mMatrix = new Matrix();
		// A missing drawable, or one with no positive intrinsic size, gets an identity matrix.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			imageWidth = 0;
			imageHeight = 0;
			scaleRate = 1f;
		} else {
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
			// The smaller ratio keeps the whole image visible. A 2000x1000 image on a 1080x1920
			// screen gives min(0.54, 1.92) = 0.54, so it is drawn 1080x540 and offset by (0, 690).
			scaleRate = Math.min((float) Constant.screenWidth / imageWidth,
					(float) Constant.screenHeight / imageHeight);
			mMatrix.setScale(scaleRate, scaleRate);
			mMatrix.postTranslate((Constant.screenWidth - imageWidth * scaleRate) / 2,
					(Constant.screenHeight - imageHeight * scaleRate) / 2);
		}
		setImageMatrix(mMatrix);
	}

	/** 当前缩放比例（相对原图） */
	public float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** 适合屏幕的缩放比例 */
	public float getScaleRate() {
		return scaleRate;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/** 以 (centerX, centerY) 为中心缩放到 scale */
	public void zoomTo(float scale, float centerX, float centerY) {
		// Turns the absolute target into a factor relative to the current scale: going from 0.5 to
		// 1.0 applies 2.0 about the given point.
		float deltaScale = scale / getScale();
		mMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		// Re-centring after every zoom keeps the image from drifting off screen or leaving gaps.
		center();
		setImageMatrix(mMatrix);
	}

	/** 在 durationMs 毫秒内逐步缩放到 scale */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		// The change is linear. Going from 0.5 to 1.5 over 200 ms is 0.005 per ms, so the scale is
		// 1.0 at 100 ms.
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = SystemClock.uptimeMillis();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Frames follow elapsed time, so a late frame catches up instead of slowing the
				// animation. The clamp makes the last frame land exactly on the target.
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					postDelayed(this, FRAME_MS);
				}
			}
		}, FRAME_MS);
	}

	public void postTranslate(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	/** 在 durationMs 毫秒内把图片上下移动 dy */
	public void postTranslateDur(final float dy, final float durationMs) {
		final long startTime = SystemClock.uptimeMillis();
		postDelayed(new Runnable() {
			private float moved = 0;

			@Override
			public void run() {
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				// Each frame applies only the difference from what has already moved. With dy 300
				// over 150 ms, the target is 200 at 100 ms.
				float target = dy * currentMs / durationMs;
				postTranslate(0, target - moved);
				moved = target;
				if (currentMs < durationMs) {
					postDelayed(this, FRAME_MS);
				}
			}
		}, FRAME_MS);
	}

	/** 图片小于屏幕的方向居中，大于屏幕的方向不留空边 */
	private void center() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		float width = imageWidth * values[Matrix.MSCALE_X];
		float height = imageHeight * values[Matrix.MSCALE_Y];
		float left = values[Matrix.MTRANS_X];
		float top = values[Matrix.MTRANS_Y];
		float deltaX = 0;
		float deltaY = 0;
		// On each axis, an image smaller than the screen is centred, and a larger one is pushed
		// back so no gap shows at either edge. For example, width 1200 at left 50 on a 1080 screen
		// moves by -50.
		if (width < Constant.screenWidth) {
			deltaX = (Constant.screenWidth - width) / 2 - left;
		} else if (left > 0) {
			deltaX = -left;
		} else if (left + width < Constant.screenWidth) {
			deltaX = Constant.screenWidth - (left + width);
		}
		if (height < Constant.screenHeight) {
			deltaY = (Constant.screenHeight - height) / 2 - top;
		} else if (top > 0) {
			deltaY = -top;
		} else if (top + height < Constant.screenHeight) {
			deltaY = Constant.screenHeight - (top + height);
		}
		mMatrix.postTranslate(deltaX, deltaY);
	}
}

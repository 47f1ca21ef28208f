/*
 * Shows a scratch-off ticket image. The ticket drawable is decoded, downsampled if it is large,
 * and given a transparent mask bitmap of the same size that is drawn into through mCanvas. Touch
 * moves stroke thick black paths into the mask. onDraw then combines the image and the mask with
 * XOR in an offscreen layer, so stroked areas turn transparent. prepare() must be called before
 * touches arrive, because the path and paint stay null until then. A move inside a zone near the
 * image's top centre sends message 1 to the handler.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.elnera.mbm.R;
import com.elnera.mbm.util.ExpressionUtil;

public class ImageEraser extends View {
    private Context context;
    private Handler handler;
    private int height;
    private Canvas mCanvas;
    private Bitmap mEraseMaskBitmap;
    private Path mErasePath;
    private Paint mErasePaint;
    private float mX;
    private float mY;
    private Bitmap mImgBitmap = null;
    private int width;

    public ImageEraser(Context context, Handler handler) {
        super(context);
        this.mEraseMaskBitmap = null;
        this.mErasePath = null;
        this.mErasePaint = null;
        this.mCanvas = null;
        this.handler = handler;
        this.context = context;
        // initBmpMask reads the image size, so decoding must happen first.
        decodeBitmap();
        // The fixed 260x320 dp sizes, rather than the measured view size, place the image: it is
        // centred horizontally and its top sits at half the height.
        this.width = ExpressionUtil.dip2px(context, 260.0f);
        this.height = ExpressionUtil.dip2px(context, 320.0f);
        initBmpMask();
    }

    /**
     * The first decode reads only the bounds. It returns false when the height is not positive or
     * when the real decode returns null or throws.
     */
    public boolean decodeBitmap() {
        Resources res = getContext().getResources();
        int max_bitmapWidth = 1000;
        int max_bitmapHeight = 1000;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, R.drawable.ticket, options);
        if (options.outHeight <= 0) {
            return false;
        }
        if (max_bitmapWidth < options.outWidth || max_bitmapHeight < options.outHeight) {
            int sampleSizeW = options.outWidth / max_bitmapWidth;
            int sampleSizeH = options.outHeight / max_bitmapHeight;
            // The sample size is taken from the larger side plus one. For example, 2400x1600 gives
            // 2400/1000 = 2, so 3, which decodes to about 800x533. A 1200-high portrait gives 1 +
            // 1 = 2. Sizes up to 1000x1000 are not scaled.
            options.inSampleSize = (options.outWidth > options.outHeight ? sampleSizeW : sampleSizeH) + 1;
        }
        options.inJustDecodeBounds = false;
        try {
            this.mImgBitmap = BitmapFactory.decodeResource(res, R.drawable.ticket, options);
            if (this.mImgBitmap != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mImgBitmap != null) {
            Paint mPaintXOR = new Paint();
            // The layer covers exactly the image rectangle, and 31 equals Canvas.ALL_SAVE_FLAG.
            // With XOR, pixels where the mask is opaque cancel the ticket, which leaves holes.
            int layerId = canvas.saveLayer((this.width / 2) - (this.mImgBitmap.getWidth() / 2), this.height / 2, (this.width / 2) + (this.mImgBitmap.getWidth() / 2), (this.height / 2) + this.mImgBitmap.getHeight(), null, 31);
            mPaintXOR.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            canvas.drawBitmap(this.mImgBitmap, (this.width / 2) - (this.mImgBitmap.getWidth() / 2), this.height / 2, (Paint) null);
            canvas.drawBitmap(this.mEraseMaskBitmap, (this.width / 2) - (this.mImgBitmap.getWidth() / 2), this.height / 2, mPaintXOR);
            mPaintXOR.setXfermode(null);
            canvas.restoreToCount(layerId);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int state = event.getAction();
        float ex = event.getX();
        float ey = event.getY();
        // Touches less than 60 dp from the view's top, or more than 40 dp below the image's
        // bottom, return false so the event is not consumed.
        if (event.getY() < ExpressionUtil.dip2px(this.context, 60.0f) || ey - (this.height / 2 + this.mImgBitmap.getHeight()) > ExpressionUtil.dip2px(this.context, 40.0f)) {
            return false;
        }
        // Subtracts the image origin so that the coordinates match the mask bitmap.
        float x = ex - ((int) ((this.width / 2) - (this.mImgBitmap.getWidth() / 2)));
        float y = ey - (this.height / 2);
        switch (state) {
            // 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE.
            case 0:
                this.mErasePath.reset();
                this.mErasePath.moveTo(x, y);
                this.mX = x;
                this.mY = y;
                invalidate();
                break;
            case 1:
                // On release, the path is closed to the last point and committed to the mask, then
                // cleared for the next stroke.
                this.mErasePath.lineTo(this.mX, this.mY);
                this.mCanvas.drawPath(this.mErasePath, this.mErasePaint);
                this.mErasePath.reset();
                invalidate();
                break;
            case 2:
                float dx = Math.abs(x - this.mX);
                float dy = Math.abs(y - this.mY);
                // Movements under 4 px on both axes are ignored. Otherwise the curve runs to the
                // midpoint for smoothing, and the growing path is redrawn onto the mask.
                if (dx >= 4.0f || dy >= 4.0f) {
                    this.mErasePath.quadTo(this.mX, this.mY, (this.mX + x) / 2.0f, (this.mY + y) / 2.0f);
                    this.mX = x;
                    this.mY = y;
                    this.mCanvas.drawPath(this.mErasePath, this.mErasePaint);
                }
                // The target zone is within 30 dp of the image's centre line and 10–60 dp below
                // its top. A message is sent for every move event inside the zone.
                if (x > (this.mImgBitmap.getWidth() / 2) - ExpressionUtil.dip2px(this.context, 30.0f) && x < (this.mImgBitmap.getWidth() / 2) + ExpressionUtil.dip2px(this.context, 30.0f) && y > ExpressionUtil.dip2px(this.context, 10.0f) && y < ExpressionUtil.dip2px(this.context, 60.0f)) {
                    Message msg = new Message();
                    msg.what = 1;
                    this.handler.sendMessage(msg);
                }
                invalidate();
                break;
        }
        return true;
    }

    private void initBmpMask() {
        if (this.mEraseMaskBitmap == null) {
            // The mask starts fully transparent, so the whole ticket is visible until it is
            // scratched.
            this.mEraseMaskBitmap = Bitmap.createBitmap(this.mImgBitmap.getWidth(), this.mImgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            this.mEraseMaskBitmap.eraseColor(0);
        }
        if (this.mEraseMaskBitmap != null) {
            this.mCanvas = new Canvas(this.mEraseMaskBitmap);
        }
    }

    private void initErasePaint() {
        this.mErasePaint = new Paint();
        this.mErasePaint.setAntiAlias(true);
        this.mErasePaint.setDither(true);
        // Opaque black, 0xFF000000. Its alpha is what drives the XOR.
        this.mErasePaint.setColor(-16777216);
        this.mErasePaint.setStyle(Paint.Style.STROKE);
        this.mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        this.mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        this.mErasePaint.setStrokeWidth(ExpressionUtil.dip2px(this.context, 20.0f));
    }

    /**
     * Must be called before any touch, since onTouchEvent uses mErasePath and mErasePaint without
     * null checks.
     */
    public void prepare() {
        this.mErasePath = new Path();
        initErasePaint();
    }
}

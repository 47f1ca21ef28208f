/*
 * Shows a gallery whose selected item holds a zoomable MyImageView, looked up by the myImageView
 * id on each event and kept in the imageView field. Pinch zoom runs in a touch listener that only
 * the (Context, AttributeSet) constructor installs. Double and single taps come from a
 * GestureDetector that onTouchEvent feeds first. onScroll pans an image larger than the screen and
 * hands the drag to the Gallery only once an edge is reached, and on ACTION_UP the vertical edges
 * are pulled back to the screen.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;

public class ShowMsgImgGallery extends Gallery{

	private GestureDetector gestureScanner;
	private MyGallerySingleTapListener singleTapListener;//单击图片事件
	private MyImageView imageView;
	
	public ShowMsgImgGallery(Context context) {
		super(context);
		gestureScanner = new GestureDetector(new MySimpleGesture());
	}

	public ShowMsgImgGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureScanner = new GestureDetector(new MySimpleGesture());
	}

	public ShowMsgImgGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureScanner = new GestureDetector(new MySimpleGesture());
		
		// Returning false lets the Gallery's onTouchEvent still receive every event, so tap
		// detection and scrolling run after the pinch handling.
		setOnTouchListener(new OnTouchListener() {
			float beforeLenght = 0.0f;
			float afterLenght = 0.0f;
			boolean isScale = false;
			float originalScale;
						
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = getSelectedView().findViewById(R.id.myImageView);
				if(view instanceof MyImageView)
				{
					imageView = (MyImageView)view;
					// Masking the action strips the pointer index, so a second finger going down
					// matches ACTION_POINTER_DOWN whichever pointer it is.
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
						originalScale = imageView.getScale();
						beforeLenght = spacing(event);
						// A pinch starts only when the two fingers land more than 5 pixels apart,
						// which also keeps the later division away from near-zero spacings.
						if (beforeLenght > 5f) {           
							isScale = true;
						}           
					} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
						if (isScale) {
							afterLenght = spacing(event);
							if(afterLenght > 5f) {
								float gapLenght = afterLenght - beforeLenght;
								// The spacing must change by more than 5 pixels before zooming,
								// which filters finger jitter.
								if (Math.abs(gapLenght) > 5f) {
									try{
										float dx = event.getX(0) - event.getX(1);
										float dy = event.getY(0) - event.getY(1);
										// The zoom is relative to the scale when the second finger
										// landed: spacing 100 then 150 gives 1.5, so a starting
										// scale of 0.8 becomes 1.2; the centre, getX(1) plus dx,
										// works out to the first pointer's position.
										float scale = afterLenght / beforeLenght;
										imageView.zoomTo(originalScale * scale, event.getX(1) + dx, event.getY(1) + dy);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						}
					} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
						// A pinch that leaves the image below scale 1 is reset to getScaleRate
						// about the screen centre.
						if(imageView.getScale() < 1){
							imageView.zoomTo(imageView.getScaleRate(), Constant.screenWidth/2, Constant.screenHeight/2);
						}
						isScale = false;   
					}
				}
				return false;
			}
		});
	}
    /*计算两个触点距离*/
    private float spacing(MotionEvent event) {
    	float spacing = 0.0f;
		// If the event has no second pointer this lookup throws, and the catch leaves 0, which
		// fails every 5-pixel check.
		try{
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        spacing = FloatMath.sqrt(x * x + y * y);
		}
		catch(Exception e){
			e.printStackTrace();
		}
        return spacing;
    }

    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{
    	public boolean onDoubleTap(MotionEvent e){
    		View view = getSelectedView().findViewById(R.id.myImageView);
    		if(view instanceof MyImageView)
    		{
				imageView = (MyImageView)view;
				// Double tap toggles: above the base rate the image returns to getScaleRate,
				// otherwise it zooms to twice that rate, both about the screen centre with a 200
				// duration argument.
				if(imageView.getScale() > imageView.getScaleRate()){
					imageView.zoomTo(imageView.getScaleRate(), Constant.screenWidth/2, Constant.screenHeight/2, 200);
				}
				else{
					imageView.zoomTo(imageView.getScaleRate()*2, Constant.screenWidth/2, Constant.screenHeight/2, 200);
				}
    		}
    		return true;
    	}

    	public boolean onSingleTapConfirmed(MotionEvent e){
    		// The listener is called without a null check, so setOnMyGallerySingleTapListener must
    		// run before a single tap can be confirmed.
    		return singleTapListener.onMyGallerySingleTap(e);
    	}

    }

	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returning false without calling super skips the Gallery's own fling handling.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View view = getSelectedView().findViewById(R.id.myImageView);
		if(view instanceof MyImageView)
		{
			imageView = (MyImageView)view;
			float[] values = new float[9];
			Matrix matrix = imageView.getImageMatrix();
			matrix.getValues(values);
			float currentWidth = imageView.getImageWidth() * imageView.getScale();
			float currentHeight = imageView.getImageHeight() * imageView.getScale();
			
			// Panning applies only when the scaled image exceeds the screen in width or height; an
			// image that fits lets the Gallery scroll between items.
			if((int)currentWidth > Constant.screenWidth || (int)currentHeight > Constant.screenHeight){
				//判断左右边界
				float start = values[Matrix.MTRANS_X];
				float end = start + currentWidth;
				Rect local =new Rect();
				imageView.getGlobalVisibleRect(local);
				
				//向左划
				if(distanceX > 0){
					if(local.left > 0){
						super.onScroll(e1, e2, distanceX, distanceY);
					}
					else if(end < Constant.screenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
					}
					else{
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}
				//向右划
				else if(distanceX < 0){
					
					if(local.right < Constant.screenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
					}
					else if(start > 0){
						super.onScroll(e1, e2, distanceX, distanceY);
					}
					else{
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}
			}
			else{
				super.onScroll(e1, e2, distanceX, distanceY);
			}
		}
		else{
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureScanner.onTouchEvent(event);
        switch(event.getAction()){
        	case MotionEvent.ACTION_UP:
        		View view = getSelectedView().findViewById(R.id.myImageView);
        		if(view instanceof MyImageView)
        		{
        			imageView = (MyImageView)view;
        			//判断上下边界
        			float currentWidth = imageView.getImageWidth() * imageView.getScale();
        			float currentHeight = imageView.getImageHeight() * imageView.getScale();
        			if((int)currentWidth > Constant.screenWidth || (int)currentHeight > Constant.screenHeight){
        				float[] values = new float[9];
        				Matrix matrix = imageView.getImageMatrix();
        				matrix.getValues(values);
        				float start = values[Matrix.MTRANS_Y];
        				float end = currentHeight + start;
        				// Gaps are closed against the screen height: with screenHeight 800, a top
        				// edge at 50 moves up by 50, and a bottom edge at 700 moves down by 100.
        				if(start > 0){
        					imageView.postTranslateDur(-start, 200);
        				}
        				
        				if(end < Constant.screenHeight){
        					imageView.postTranslateDur(Constant.screenHeight - end, 200);
        				}
        			}
        		}
        		break;
        }
		return super.onTouchEvent(event);
	}
	
	
	public void setOnMyGallerySingleTapListener(MyGallerySingleTapListener listener){
		singleTapListener = listener;
	}
	
	//callback when my gallery's single tap
	public interface MyGallerySingleTapListener{
		boolean onMyGallerySingleTap(MotionEvent e);
	}

}

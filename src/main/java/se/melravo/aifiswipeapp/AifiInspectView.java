/*
 * Draws a title and two image boxes laid out from a 640-pixel-wide reference, and turns taps on
 * the boxes into calls on the hosting InspectUnitActivity. onDraw recomputes the box geometry
 * whenever the canvas size changes, then skips drawing until the shared bitmap cache reports
 * ready. A tap runs down, move, release: down picks a box and arms the gesture, move clears the
 * still-inside flag once the finger leaves that box, and release acts only if the flag survived.
 * After acting, release clears the selection, redraws and asks the activity to hide its controls
 * after 3000 ms.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AifiInspectView extends View {

	/**
	 * Set by casting the constructor's context, so the view only works inside an
	 * InspectUnitActivity; any other context makes the cast throw ClassCastException.
	 */
	private InspectUnitActivity activity = null;
	
	/**
	 * 0 means no box, 1 the left box, 2 the right box; onDraw paints the highlight behind the
	 * matching box.
	 */
	private int selectedBox;
	private boolean touchActive;
	/**
	 * Only set true on touch down and cleared by move, so dragging out of the box and back in
	 * still cancels the tap.
	 */
	private boolean touchStillInside;

	/**
	 * Zero until the first draw, so the first canvas with a real size makes updateLayout compute
	 * every box coordinate.
	 */
	private float viewWidth;
	private float viewHeight;
	
	private float box1Left;
	private float box1Top;
	private float boxWidth;
	private float boxHeight;
	private float box2Left;
	private float box2Top;
	
	private float titleTextSize;
	private float titleY;
	
	// Objects used for drawing
	private Paint outlinePaint;
	private Paint textPaint;
	private Paint highlightPaint;
	
	private Rect imageSrcRect;
	private Rect destRect;
	
	public AifiInspectView(Context context) {
		super(context);
		initialize(context);
	}

	public AifiInspectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AifiInspectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	
	private void initialize(Context context) {
		activity = (InspectUnitActivity)context;

		viewWidth = 0;
		viewHeight = 0;
		
		selectedBox = 0;
		touchActive = false;
		
		// Set up paints
		outlinePaint = new Paint();
		outlinePaint.setARGB(255, 109, 255, 230);
		outlinePaint.setStyle(Paint.Style.STROKE);
		
		textPaint = new Paint();
		textPaint.setARGB(255, 109, 255, 230);
		
		highlightPaint = new Paint();
		highlightPaint.setARGB(255, 80,80,80);
		
		// Samples the top-left 192 by 192 pixels of each bitmap; drawBitmap scales that square to
		// fit destRect.
		imageSrcRect = new Rect(0, 0, 192, 192);
		destRect = new Rect();
	}
	
	
	private void drawCenteredTitle(Canvas c, String str) {
		
		textPaint.setTextSize(titleTextSize);
		
	    float textWidth = textPaint.measureText(str);
	    float xpos = (viewWidth - textWidth) / 2.0f;

	    c.drawText(str, xpos, titleY, textPaint);
	}
	
	
	private boolean onTouchRelease() {
		boolean handled;
		
		handled = false;
		
		// A release with no armed gesture returns false and leaves the activity's hide timer
		// untouched.
		if (touchActive == true) {
			touchActive = false;
			
			if (touchStillInside == true) {
				if (selectedBox == 1) {
					// Tapped first box
					activity.finishWithResult(true);
				}
				else if (selectedBox == 2) {
					// Tapped second box
					activity.sendEmail();
					
				}
			}
			
			selectedBox = 0;
			invalidate();
			
			activity.hideControlsAfter(3000);		/* 3 s */
			
			handled = true;
		}

		return handled;
	}
	
	
	private boolean updateLayout(float width, float height) {
		
		// Example: a 1280-pixel-wide canvas gives f = 2, so box 1 spans x 20 to 180 and box 2
		// spans x 1100 to 1260, with 20-pixel margins on both sides.
		if ((width != viewWidth) || (height != viewHeight)) {	

			// Reference size, basic scale factor
			float f = width/640.0f;
			
			// Calculate layout
			box1Left = f*10;
			box1Top = f*10;
			boxWidth = f*80;
			boxHeight = f*80;
			titleY = f*70;
			titleTextSize = f*38;
			
			box2Left = f*550;
			box2Top = f*10;
			
			// Save current width and height
			this.viewWidth = width;
			this.viewHeight = height;
		}
		
		return true;
	}
	
	
	private boolean onTouchDown(float x, float y) {
		boolean handled;
		
		handled = false;

		// Reset before test
		selectedBox = 0;
		
		// Check whether one of the boxes was touched - if so save it
		touchActive = false;
		
		// Edges count as inside; box 1 is tested first, though the two boxes never overlap at any
		// scale.
		if ((x >= box1Left) && (x <= box1Left + boxWidth)
				&& (y >= box1Top) && (y <= box1Top + boxHeight)) {
			selectedBox = 1;
		}
		else if ((x >= box2Left) && (x <= box2Left + boxWidth)
				&& (y >= box2Top) && (y <= box2Top + boxHeight)) {
			selectedBox = 2;
		}
		
		// Returning false for a touch outside both boxes means the view is not sent the rest of
		// that gesture.
		if (selectedBox != 0) {
			// Only if a box was selected
			invalidate();

			touchActive = true;
			touchStillInside = true;
			handled = true;
		}

		
		return handled;
	}
	
	
	private boolean onTouchMove(float x, float y) {
		boolean handled;
		
		handled = false;
		
		// No redraw happens here, so the highlight stays visible until release even after the
		// finger leaves.
		if (touchActive == true) {
			if (selectedBox == 1) {
				if ((x < box1Left) || (x > box1Left + boxWidth)
						|| (y < box1Top) || (y > box1Top + boxHeight)) {
					touchStillInside = false;
				}
			}
			else if (selectedBox == 2) {
				if ((x < box2Left) || (x > box2Left + boxWidth)
						|| (y < box2Top) || (y > box2Top + boxHeight)) {
					touchStillInside = false;
				}
			}
			
			handled = true;
		}

		return handled;	
	}
	
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Update layout parameters in case view size has changed
		if (updateLayout(canvas.getWidth(), canvas.getHeight()) == false) {
			return;
		}
		
		// Check if bitmap cache is ready
		if (AifiApplication.bitmapCache.ready == false) {
			return;/* <- Skip drawing */
		}
		
		drawCenteredTitle(canvas,"aiFi unit details");
		
		// Draw first box
		
		destRect.set((int)box1Left, (int)box1Top, (int)(box1Left+boxWidth), (int)(box1Top+boxHeight));
		// Order matters: the highlight fill comes first, then the bitmap, then the outline drawn
		// on top.
		if (selectedBox == 1) {
			// Highlight image box if selected
			canvas.drawRect(destRect, highlightPaint);
		}
		
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(19), imageSrcRect, destRect, null);
		
		canvas.drawRect(destRect, outlinePaint);
		
		
		// Draw second box
		destRect.set((int)box2Left, (int)box2Top, (int)(box2Left+boxWidth), (int)(box2Top+boxHeight));
		if (selectedBox == 2) {
			// Highlight image box if selected
			canvas.drawRect(destRect, highlightPaint);
		}
		
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(20), imageSrcRect, destRect, null);
		
		canvas.drawRect(destRect, outlinePaint);
		
	}

	
	
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			return onTouchDown(event.getX(),event.getY());
    		case MotionEvent.ACTION_MOVE:
    			return onTouchMove(event.getX(),event.getY());
    		case MotionEvent.ACTION_UP:
    			return onTouchRelease();
    	}
 
    	return super.onTouchEvent(event);
    }
}

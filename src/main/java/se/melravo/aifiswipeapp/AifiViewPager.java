package se.melravo.aifiswipeapp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager whose swiping depends on the touch's raw screen Y, not on a position within the view.
 */
public class AifiViewPager extends ViewPager {

    /**
     * Static, so all instances share it. Each constructor overwrites it with the display height in
     * pixels.
     */
    public static int screenHeight;
    
    public AifiViewPager(Context context) {
        super(context);
        getScreenInfo();
    }

    public AifiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        getScreenInfo();
    }
    
    
    /**
     * Returns true only on pages 0 and 1, and only for a Y strictly between 25% and 70% of the
     * display height. On a 1920-pixel display that is 480 < y < 1344. Every other page always
     * returns false.
     */
    private boolean isInPageBand(float rawY) {

        boolean inPageBand;
        int currentItem = this.getCurrentItem();
        
        inPageBand = true;	/* init */
        
        switch(currentItem) {
        	case 0:
        		/* Calculate bands (by Y-dimension) */
        		// 1) Top area (top 25%) = false
        		// 2) Middle area (25% < middle < 70%) = true
        		// 3) Lower area (lower 30%) = false
        	
        		if (rawY >= 0.7 * screenHeight) {
        			inPageBand = false;
        		}
        	
        		if (rawY <= 0.25 * screenHeight) {
        			inPageBand = false;  
        		}     		
	        	break;
        	case 1:
        		/* Calculate bands (by Y-dimension) */
        		// 1) Top area (top 25%) = false
        		// 2) Middle area (25% < middle < 70%) = true
        		// 3) Lower area (lower 30%) = false
        	
        		if (rawY >= 0.7 * screenHeight) {
        			inPageBand = false;
        		}
        	
        		if (rawY <= 0.25 * screenHeight) {
        			inPageBand = false;  
        		}     		
	        	break;
	        case 2:
	        	inPageBand = false;
	        	break;
	        default:
	        	inPageBand = false;
	        	break;
        }
        
    	return(inPageBand);    	
    }

     
     // Get screen dimensions
     private void getScreenInfo() {
    	 screenHeight = getResources().getDisplayMetrics().heightPixels;
     }
    

	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent event) {
	    boolean result = false;	/* Default for Android */
	    
	    // Only intercept outside the middle band
	    if (this.isInPageBand(event.getRawY()) == false) {
            // An exception from the base intercept is swallowed and treated as not intercepting.
            try {
            	result = super.onInterceptTouchEvent(event);
            } catch (Exception e) {
            	result = false;
            }
	    }

	    return(result);
	 }
	 
	    
	    
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		// Only pass the event to the pager outside the middle band
		 if (this.isInPageBand(event.getRawY()) == false) {
	        boolean handled = super.onTouchEvent(event);
	        // ViewPager keeps the whole gesture and never clicks: a release that left the page
	        // where it was is a tap, and goes to the click listener.
	        if (event.getAction() == MotionEvent.ACTION_UP && getScrollX() == getCurrentItem() * getWidth()) {
	            performClick();
	        }
	        return handled;
		 }

	    // Inside the middle band the pager reports the event as not handled.
	    return false;
	 }
}

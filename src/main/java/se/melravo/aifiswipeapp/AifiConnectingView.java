package se.melravo.aifiswipeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws one of four screens chosen by screenState and turns taps on its boxes into calls on the
 * host activity. The context must be a ConnectingActivity, because initialize casts it.
 */
public class AifiConnectingView extends View {
	
	private ConnectingActivity activity = null;
	
	// Animation state
	private int frameCounter = 0;
	
	/**
	 * Changed only through the show methods below, each of which also requests a redraw.
	 */
	private int screenState = 0;		/* 0 = connecting */
										/* 1 = open bluetooth settings */
										/* 2 = no data link */
										/* 3 = new version */
										
	// Special, general, adaptable view variables
	private float buttonTextSize;		/* 32f = large */
	
	private float lineTextSize;			/* 26f = slightly smaller */
	
	private float lineHeight;			/* 24f = the line difference */
										/* in height per text line */
	
	private float lineSpacing;
	private float firstLineY;			/* 470f = vertical position of first line on screen */
	
	private float titleTextSize;		/* 18f = normal */

	
	// Coordinates, sizes and distances
	private float viewWidth;
	private float viewHeight;
	private float imageWidth;
	private float imageHeight;
	private float buttonLeftX;
	
	private float imageOffsetY;
	private float buttonRowOffsetY;
	private float videoButtonOffsetY;
	private float touchPadding;
	private float headerTextY;
	
	// Animation dots dimensions: center, radius
	private float dotCenterY;
	private float dot1CenterX;
	private float dot1Radius;
	private float dot2CenterX;
	private float dot2Radius;
	private float dot3CenterX;
	private float dot3Radius;
	private float dot4CenterX;
	private float dot4Radius;
	
	// Objects used for drawing
	private Paint dotPaintDim;
	private Paint dotPaintMid;
	private Paint dotPaintBright;
	private Paint outlinePaint;
	private Paint textPaint;
	private Paint highlightPaint;
	
	
	// Specific fields
	private int selectedButton;
	private boolean touchActive;
	private boolean buttonHighlighted;

	
	// Strings
	private Context context;
	
	private String evolveButtonText;
	private String skipButtonText;
	private String videoButtonText;

	
	
	// Update function (timer)
	private Handler handler;
	/**
	 * A single instance, so removeCallbacks can cancel the redraw that is already pending.
	 */
	private final Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
	
	
	
	// Constructors called by Android
	
	public AifiConnectingView(Context context) {
		super(context);
		initialize(context);
	}

	public AifiConnectingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AifiConnectingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	
	private void initialize(Context context) {
		activity = (ConnectingActivity)context;
		// Posts run on the main thread, where invalidate() may be called.
		handler = new Handler(Looper.getMainLooper());
		this.context = context;
		viewWidth = 0;
		viewHeight = 0;
		selectedButton = 0;
		touchActive = false;
		
		// Initiate texts
		evolveButtonText = context.getString(R.string.evolveBtnText);
		skipButtonText = context.getString(R.string.skipBtnText);
		videoButtonText = context.getString(R.string.videoBtnText);
	}

	
	private void drawConnectingText(Canvas c) {
		String str1;
		String str2;
		
		drawCenteredHeader(c,context.getString(R.string.letsConnect));
		
		str1 = context.getString(R.string.openBluetooth1);
		drawNumberedLine(c, 1, str1);
		
		str2 = context.getString(R.string.openBluetooth2);
		drawNumberedLine(c, 2, str2);		
	}

	
	private void drawTextAt(Canvas c, float y, float x, String text) {
		
		// Start by setting text size
		textPaint.setTextSize(titleTextSize);
		
		// Measure text
	    float textWidth = textPaint.measureText(text);

	    // Text output params for drawText(), start from left
	    float outX = 0;
	    float outY = y;

	    // Depending on input parameters, center the text horizontally
		if (x==-1000) {
			outX = (viewWidth - textWidth) / 2.0f;
		}
		else {
			outX = x;
		}
		
	    // Output text
		c.drawText(text, outX, outY, textPaint);		// Finally output the text on canvas
	}
	
	
	/**
	 * Each state is 0 dim, 1 mid or 2 bright. Any other value leaves that dot undrawn.
	 */
	private void drawDotStates(Canvas c, int state1, int state2, int state3, int state4) {
		// Draw dim dots first
		if (state1 == 0) {
			c.drawCircle(dot1CenterX,dotCenterY,dot1Radius,dotPaintDim);
		}
		if (state2 == 0) {
			c.drawCircle(dot2CenterX,dotCenterY,dot2Radius,dotPaintDim);
		}
		if (state3 == 0) {
			c.drawCircle(dot3CenterX,dotCenterY,dot3Radius,dotPaintDim);
		}
		if (state4 == 0) {
			c.drawCircle(dot4CenterX,dotCenterY,dot4Radius,dotPaintDim);
		}

		// Draw mid-bright dots second
		if (state1 == 1) {
			c.drawCircle(dot1CenterX,dotCenterY,dot1Radius,dotPaintMid);
		}
		if (state2 == 1) {
			c.drawCircle(dot2CenterX,dotCenterY,dot2Radius,dotPaintMid);
		}
		if (state3 == 1) {
			c.drawCircle(dot3CenterX,dotCenterY,dot3Radius,dotPaintMid);
		}
		if (state4 == 1) {
			c.drawCircle(dot4CenterX,dotCenterY,dot4Radius,dotPaintMid);
		}

		// Draw bright dots last
		if (state1 == 2) {
			c.drawCircle(dot1CenterX,dotCenterY,dot1Radius,dotPaintBright);
		}
		if (state2 == 2) {
			c.drawCircle(dot2CenterX,dotCenterY,dot2Radius,dotPaintBright);
		}
		if (state3 == 2) {
			c.drawCircle(dot3CenterX,dotCenterY,dot3Radius,dotPaintBright);
		}
		if (state4 == 2) {
			c.drawCircle(dot4CenterX,dotCenterY,dot4Radius,dotPaintBright);
		}
	}

	
	private void drawNumberedLine(Canvas c, int lineNumber, String str) {
		
		textPaint.setTextSize(lineTextSize);
		
		// Calculate Y position per line number
		float lineY = firstLineY + lineSpacing*(lineNumber-1);
		
		// Center text horizontally
	    float textWidth = textPaint.measureText(str);
	    float xpos = (viewWidth - textWidth) / 2.0f;

	    c.drawText(str, xpos, lineY, textPaint);
	}
	
	private void drawCenteredHeader(Canvas c, String str) {
		
		textPaint.setTextSize(buttonTextSize);
		
		// Calculate Y position, hard-coded to be below animation
		float lineY = headerTextY;
		
		// Center text horizontally
	    float textWidth = textPaint.measureText(str);
	    float xpos = (viewWidth - textWidth) / 2.0f;

	    c.drawText(str, xpos, lineY, textPaint);
	}
	
	/**
	 * Rebuilds every size and paint only when the canvas size differs from the last one seen. The
	 * 0/0 start values force this on the first sized draw. Everything scales from a 640-pixel-wide
	 * reference: on a 1080-wide canvas f is 1.6875 and the first dot centre is at x 352.7. Always
	 * returns true.
	 */
	private boolean updateLayout(float width, float height) {
	
		if ((width != viewWidth) || (height != viewHeight)) {	

			// Reference size, basic scale factor
			float f = width/640.0f;
			
			// Calculate layout
			dotCenterY = f*280; 
			dot1CenterX = f*209; 
			dot1Radius = f*19;
			dot2CenterX = f*283;
			dot2Radius = f*30;
			dot3CenterX = f*357;
			dot3Radius = f*24;
			dot4CenterX = f*429;
			dot4Radius = f*13;
			
			// Image basic size
			imageWidth = f*100.0f;
			imageHeight = f*100.0f;
			
			// Left position of the evolve button (and right margin of the skip button)
			buttonLeftX = f*150;

			this.imageOffsetY = f*310;
			this.buttonRowOffsetY = f*380;
			this.videoButtonOffsetY = f*300;
			this.touchPadding = f*15;
			
			
			// Calculate text sizes and line height			
			this.buttonTextSize = f*32;
			this.lineTextSize = f*26;
			
			this.headerTextY = f*425;
			this.firstLineY = f*470;
			this.lineSpacing = f*35.0f;
			
			
			// Text size for the lines below the Bluetooth settings image
			this.titleTextSize = f*18;
			
			// Calculate line height
			lineHeight = f*24;
			
			// Initiate drawing objects
			dotPaintDim = new Paint(Paint.ANTI_ALIAS_FLAG);
			dotPaintMid = new Paint(Paint.ANTI_ALIAS_FLAG);
			dotPaintBright = new Paint(Paint.ANTI_ALIAS_FLAG);
			outlinePaint = new Paint();
			textPaint = new Paint();
			highlightPaint = new Paint();

			// Set drawing object colors
			dotPaintDim.setARGB(255, 70,70,70);
			dotPaintMid.setARGB(255,180,180,180);
			dotPaintBright.setARGB(255, 255,255,255);
			outlinePaint.setARGB(255,109,255,230);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeWidth((float)2);
			textPaint.setARGB(255,109,255,230);
			highlightPaint.setARGB(255,80,80,80);
			
			// Save current width and height
			this.viewWidth = width;
			this.viewHeight = height;
		}
		return true;
	}
	
	
	private void drawNoDataScreen(Canvas canvas) {
		
		String str;
		
		drawCenteredHeader(canvas, context.getString(R.string.noDataLink));
		
		str = context.getString(R.string.noDataLink1);
		drawNumberedLine(canvas, 1, str);
		
		str = context.getString(R.string.noDataLink2);
		drawNumberedLine(canvas, 2, str);
		
		str = context.getString(R.string.noDataLink3);
		drawNumberedLine(canvas, 3, str);
		
		str = context.getString(R.string.noDataLink4);
		drawNumberedLine(canvas, 4, str);
		
		str = context.getString(R.string.noDataLink6);
		drawNumberedLine(canvas, 6, str);
		
		str = context.getString(R.string.noDataLink7);
		drawNumberedLine(canvas, 7, str);	
	}
	
	
	/**
	 * The hit area is the bitmap plus the three text lines under it, widened by touchPadding on
	 * every side. It is the same rectangle drawBluetoothSettingsScreen outlines, anchored
	 * imageOffsetY above the bottom edge.
	 */
	private boolean isInsideImageBox(float x, float y) {
		
		float upperLeftX;
		float upperLeftY;
		float lowerRightX;
		float lowerRightY;
		
		upperLeftX = (viewWidth - imageWidth)/2.0f;
		upperLeftY = (viewHeight - imageOffsetY);
		lowerRightX = upperLeftX + imageWidth;
		lowerRightY = upperLeftY + imageHeight + 3*lineHeight;
		
		return ((x >= upperLeftX-touchPadding) && (x <= lowerRightX+touchPadding)
			 && (y >= upperLeftY-touchPadding) && (y <= lowerRightY+touchPadding));
	}
	
	private void drawNewVersionScreen(Canvas canvas) {
		
		String str;
		
		drawCenteredHeader(canvas, AifiApplication.deviceController.newVersionTitle);
		
		str = context.getString(R.string.newVersion1);
		drawNumberedLine(canvas, 1, str);
		
		str = context.getString(R.string.newVersion2);
		drawNumberedLine(canvas, 2, str);
		
		str = context.getString(R.string.newVersion3);
		drawNumberedLine(canvas, 3, str);
		
		str = context.getString(R.string.newVersion4);
		drawNumberedLine(canvas, 4, str);
		
		str = context.getString(R.string.newVersion6);
		drawNumberedLine(canvas, 6, str);
		
		str = context.getString(R.string.newVersion7);
		drawNumberedLine(canvas, 7, str);
	}
	
	
	
	/**
	 * Measures with textPaint's current size. This matches the drawn width only because
	 * drawButtonRow is the last to set that size, to buttonTextSize, on the new version screen.
	 */
	private boolean isInsideEvolveButton(float x, float y) {
		
		float upperLeftX;
		float upperLeftY;
		float lowerRightX;
		float lowerRightY;
		
		// Calculate upper left coordinates
		upperLeftX = buttonLeftX;
		upperLeftY = viewHeight - buttonRowOffsetY; 
		
		// Measure text, select as right position
		float textWidth = textPaint.measureText(evolveButtonText);
		lowerRightX = upperLeftX + textWidth;
		lowerRightY = upperLeftY + lineHeight*1.0f;
		
		return ((x >= upperLeftX-touchPadding) && (x <= lowerRightX+touchPadding)
			 && (y >= upperLeftY-touchPadding) && (y <= lowerRightY+touchPadding));
	}

	

	
	/**
	 * The panel is anchored to the bottom. On a 640x1136 canvas (f = 1) its top is 1136 - 310 =
	 * 826, and the outline runs from 811 down to 826 + 100 + 72 + 15 = 1013. The highlight is
	 * drawn before the bitmap and text so it stays behind them. The outline is drawn last, on top.
	 */
	private void drawBluetoothSettingsScreen(Canvas canvas) {
		
		float offsetX;
		float offsetY;
		offsetX = (viewWidth - imageWidth)/2.0f; 
		offsetY = viewHeight - imageOffsetY; 
		
		if ((selectedButton == 1) && buttonHighlighted) {
			canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+imageWidth+touchPadding, 
					offsetY+imageHeight+3*lineHeight+touchPadding, highlightPaint);
		}
		
		// Draw bitmap
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(18), offsetX, offsetY, null);
		
		// Draw the three instruction lines below the image
		String str;
		float tmpOffsetY;
		tmpOffsetY = offsetY + imageHeight + lineHeight*1;
		str = context.getString(R.string.btSettings1);
		drawTextAt(canvas, tmpOffsetY, -1000, str);
		
		tmpOffsetY = offsetY + imageHeight + lineHeight*2;
		str = context.getString(R.string.btSettings2);
		drawTextAt(canvas, tmpOffsetY, -1000, str);
		
		tmpOffsetY = offsetY + imageHeight + lineHeight*3;
		str = context.getString(R.string.btSettings3);
		drawTextAt(canvas, tmpOffsetY, -1000, str);
		
		// Draw outline
		canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+imageWidth+touchPadding, 
				offsetY+imageHeight+3*lineHeight+touchPadding, outlinePaint);		
	}
	
	
	/**
	 * Right-aligned: the box's right edge sits buttonLeftX in from the right border, mirroring the
	 * evolve button. At f = 1 on a 640-wide view, that edge is at 490.
	 */
	private boolean isInsideSkipButton(float x, float y) {
		
		float upperLeftX;
		float upperLeftY;
		float lowerRightX;
		float lowerRightY;
		
		// Set upper left coordinates for Skip button
		upperLeftY = viewHeight - buttonRowOffsetY; 
		
		// Measure text, calculate as left position
		float textWidth = textPaint.measureText(skipButtonText);
		upperLeftX = viewWidth - buttonLeftX - textWidth;
		
		// Set coordinates
		lowerRightX = upperLeftX + textWidth;
		lowerRightY = upperLeftY + lineHeight*1.0f;
		
		return ((x >= upperLeftX-touchPadding) && (x <= lowerRightX+touchPadding)
			 && (y >= upperLeftY-touchPadding) && (y <= lowerRightY+touchPadding));
	}


	/**
	 * Evolve and skip share one row at viewHeight - buttonRowOffsetY. The video button sits 80
	 * units lower at f = 1 (300 versus 380 above the bottom). Each text baseline is one lineHeight
	 * below its box top. The highlight goes under the text and the outline over it.
	 */
	private void drawButtonRow(Canvas canvas) {

		float offsetX;
		float offsetY;
		
		// Initiate all text according to large button size
		textPaint.setTextSize(buttonTextSize);		

		// 1. EVOLVE MESSAGE BUTTON
		
		offsetX = buttonLeftX;
		offsetY = viewHeight - buttonRowOffsetY; 
		
		// Measure text
		float textWidth = textPaint.measureText(evolveButtonText);
		
		// First, draw highlight if selected
		if ((selectedButton == 2) && buttonHighlighted) {
			canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+textWidth+touchPadding, offsetY+lineHeight*1.0f+touchPadding, highlightPaint);
		}
		
		// Draw text
		canvas.drawText(evolveButtonText, offsetX, offsetY+lineHeight*1, textPaint);
		
		// Draw outline
		canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+textWidth+touchPadding, offsetY+lineHeight*1.0f+touchPadding, outlinePaint);
		

		
		// 2. SKIP BUTTON
		
		// Set upper left coordinates for Skip button
		offsetY = viewHeight - buttonRowOffsetY; 
		
		// Measure text, calculate as left position
		textWidth = textPaint.measureText(skipButtonText);
		offsetX = viewWidth - buttonLeftX - textWidth;
		
		// First, draw highlight if selected
		if ((selectedButton == 3) && buttonHighlighted) {
			canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+textWidth+touchPadding, offsetY+lineHeight*1.0f+touchPadding, highlightPaint);
		}
		
		// Draw text
		canvas.drawText(skipButtonText, offsetX, offsetY+lineHeight*1, textPaint);
		
		// Draw outline
		canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+textWidth+touchPadding, offsetY+lineHeight*1.0f+touchPadding, outlinePaint);
		
		
		// 3. VIDEO BUTTON
		// Set upper left coordinates for Video button
		offsetY = viewHeight - videoButtonOffsetY; 
		
		// Measure text, calculate as left position
		textWidth = textPaint.measureText(videoButtonText);
		offsetX = (viewWidth - textWidth) / 2.0f;
		
		// First, draw highlight if selected
		if ((selectedButton == 4) && buttonHighlighted) {
			canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+textWidth+touchPadding, offsetY+lineHeight*1.0f+touchPadding, highlightPaint);
		}
		
		// Draw text
		canvas.drawText(videoButtonText, offsetX, offsetY+lineHeight*1, textPaint);
		
		// Draw outline
		canvas.drawRect(offsetX-touchPadding, offsetY-touchPadding, offsetX+textWidth+touchPadding, offsetY+lineHeight*1.0f+touchPadding, outlinePaint);
	}

	
	
	
	/**
	 * An action runs only if the finger stayed on the button since touch down. Selection is always
	 * cleared, the view redrawn and the 3 s hide timer restarted. Always returns false.
	 */
	private boolean onTouchRelease() {
		
		boolean handled;
		
		handled = false;
		
		touchActive = false;

		// buttonHighlighted is still true only if no move left the button after touch down.
		if (selectedButton == 1) {
			if (buttonHighlighted == true) {
				// Request to open Bluetooth settings
				activity.openBluetoothSettings();
			}
		}
		else if (selectedButton == 2) {
			if (buttonHighlighted == true) {
				activity.openFirmwareUpdate();
			}
		}
		else if (selectedButton == 3) {
			if (buttonHighlighted == true) {
				activity.openMainActivity();
			}
		}
		else if (selectedButton == 4) {
			if (buttonHighlighted == true) {
				activity.openHelpPage();
			}
		}
		
		selectedButton = 0;
		invalidate();	/* Redraw */

		activity.scheduleHideUi(3000);

		return handled;
	}
	
	
	private boolean isInsideVideoButton(float x, float y) {
		
		float upperLeftX;
		float upperLeftY;
		float lowerRightX;
		float lowerRightY;
		
		// Set upper left coordinates for Video button
		upperLeftY = viewHeight - videoButtonOffsetY; 
		
		// Measure text, calculate as left position
		float textWidth = textPaint.measureText(videoButtonText);
		upperLeftX = (viewWidth - textWidth) / 2.0f;
		
		// Set coordinates
		lowerRightX = upperLeftX + textWidth;
		lowerRightY = upperLeftY + lineHeight*1.0f;
		
		return ((x >= upperLeftX-touchPadding) && (x <= lowerRightX+touchPadding)
			 && (y >= upperLeftY-touchPadding) && (y <= lowerRightY+touchPadding));
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// All other actions, including cancel, go to View's default handling.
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
	
	
	/**
	 * Each call advances the frame and posts one more invalidate 80 ms later, so the dots keep
	 * redrawing themselves. One cycle is 36 frames, about 2.9 s: frames 1-19 all dim, 20-23 light
	 * up left to right, 24-31 all bright, 32-35 fade left to right, and 36 draws dim and resets to
	 * 0.
	 */
	private void drawDotAnimation(Canvas canvas) {
		
		frameCounter++;
		if (frameCounter < 20) {
			drawDotStates(canvas,0,0,0,0);
		}
		else if (frameCounter < 21) {
			drawDotStates(canvas,1,0,0,0);
		}
		else if (frameCounter < 22) {
			drawDotStates(canvas,2,1,0,0);
		}
		else if (frameCounter < 23) {
			drawDotStates(canvas,2,2,1,0);
		}

		else if (frameCounter < 24) {
			drawDotStates(canvas,2,2,2,1);
		}
		else if (frameCounter < 32) {
			drawDotStates(canvas,2,2,2,2);
		}
		
		else if (frameCounter < 33) {
			drawDotStates(canvas,1,2,2,2);
		}
		else if (frameCounter < 34) {
			drawDotStates(canvas,0,1,2,2);
		}
		else if (frameCounter < 35) {
			drawDotStates(canvas,0,0,1,2);
		}
		else if (frameCounter < 36) {
			drawDotStates(canvas,0,0,0,1);
		}
		else {
			drawDotStates(canvas,0,0,0,0);
			frameCounter = 0;
		}

		if (handler != null) {
			// Removing the pending post first keeps at most one redraw queued, so invalidate calls
			// from touches do not speed up the cycle.
			handler.removeCallbacks(invalidateRunnable);	
			handler.postDelayed(invalidateRunnable, 80);	// 80=Default speed
		}
	}
	
	
	/**
	 * Selection codes are 0 none, 1 image panel, 2 evolve, 3 skip and 4 video. The connecting
	 * screen has no buttons. Only a hit returns true and claims the gesture. On a miss the hide
	 * timer is restarted here, because no release follows.
	 */
	private boolean onTouchDown(float x, float y) {
		boolean handled;
		
		handled = false;
		
		// Make reset
		touchActive = false;
		selectedButton = 0;
		
		// When touch down, first get the current screen state
		// Depending on screen state test correct buttons
		switch (screenState) {
			case 1: 
				handled = false;
				{
					if (isInsideImageBox(x,y)) {
						selectedButton = 1;
					}
				}
				break;
			case 2: /* No-data screen */
				if (isInsideImageBox(x,y)) {
					selectedButton = 1;
				}
				break;
			case 3: /* New version screen */
				
				// Check all three buttons
				if (isInsideEvolveButton(x, y) == true) {
					selectedButton = 2;
				}
				
				if (isInsideSkipButton(x, y) == true) {
					selectedButton = 3;
				}
				
				if (isInsideVideoButton(x, y) == true) {
					selectedButton = 4;
				}
				break;
			default:
				break;
		}
		
		if (selectedButton == 0) {
			// No button was touched, reset UI hide time
			activity.scheduleHideUi(3000);	/* 3 s */
		}
		else {
			// Button was touched, start highlighted action
			invalidate();
		
			touchActive = true;
			buttonHighlighted = true;
			handled = true;
		}
		return handled;
	}
	
	
	/**
	 * The highlight is only ever cleared here, never restored. Sliding back onto the button does
	 * not re-arm its action.
	 */
	private boolean onTouchMove(float x, float y) {
		
		boolean handled;
		
		handled = false;
		
		if (touchActive == true) {
			
			// Drop the highlight once the finger leaves the selected button
			if (selectedButton == 1) {
				if (isInsideImageBox(x, y) == false) {
					buttonHighlighted = false;
				}
			}
			else if (selectedButton == 2) {
				if (isInsideEvolveButton(x, y) == false) {
					buttonHighlighted = false;
				}
			}
			else if (selectedButton == 3) {
				if (isInsideSkipButton(x, y) == false) {
					buttonHighlighted = false;
				}
			}
			else if (selectedButton == 4) {
				if (isInsideVideoButton(x, y) == false) {
					buttonHighlighted = false;
				}
			}

			invalidate();

			handled = true;
		}

		return handled;
	}
	
	
	void showNoDataLink() {
		screenState = 2;
		invalidate();	// Trigger re-draw
	}
	
	
	void showOpenBluetooth() {
		screenState = 1;
		invalidate();	// Trigger re-draw
	}
	
	
	void showNewVersion() {
		screenState = 3;
		invalidate();	// Trigger re-draw
	}
	
	
	void showConnecting() {
		screenState = 0;
		invalidate();	// Trigger re-draw
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Update layout parameters in case view size has changed
		if (updateLayout(canvas.getWidth(), canvas.getHeight()) == false) {
			return;
		}
		
		// Nothing is drawn until the shared bitmap cache is ready. The dot timer is not posted
		// here either, so the next frame must come from another invalidate.
		if (AifiApplication.bitmapCache.ready == false) {
			return;	/* <- Skip drawing */
		}
		
		switch (screenState) {
			case 0:	/* Connecting */
				drawDotAnimation(canvas);
				break;
			case 1:	/* Open Bluetooth instructions */
				drawDotAnimation(canvas);
				drawBluetoothSettingsScreen(canvas);	
				drawConnectingText(canvas);
				break;
			case 2:	/* No data link */
				drawDotAnimation(canvas);
				
				drawBluetoothSettingsScreen(canvas);
				drawNoDataScreen(canvas);
				break;
			// This screen never calls drawDotAnimation, so the 80 ms redraw chain stops here and
			// redraws come only from touches and the show methods.
			case 3:	/* New version */
				drawNewVersionScreen(canvas);
				// Draw button row
				drawButtonRow(canvas);
				break;
			default:
				break;
		}
	}
}

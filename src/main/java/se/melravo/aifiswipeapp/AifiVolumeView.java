/*
 * Draws a remote-control screen with five buttons, four text lines and a volume dial, and turns
 * touches on them into calls on AifiApplication.deviceController. All positions are fixed
 * coordinates for a 640-pixel-wide canvas. updateLayout rescales them when the canvas size
 * changes, and both onDraw and the hit tests read the scaled values. handleTouchDown picks a
 * target, handleTouchMove cancels a button press that leaves its rectangle or turns the dial, and
 * handleTouchUp runs the button's action only if the press was not cancelled. Status comes from
 * shared application state, so the public show methods only request a redraw.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AifiVolumeView extends View
{
	// MainActivity
	private MainActivity mainActivity = null;

	// Display cache
	private float viewWidth, viewHeight;

	// Touch
	private int touchTarget;
	/**
	 * True only from a down that hit a target until the next up; move and up events return false
	 * while it is false.
	 */
	private boolean touching;
	/**
	 * Cleared by handleTouchMove when the finger leaves the pressed button's rectangle, so
	 * releasing elsewhere does nothing; dial drags never clear it.
	 */
	private boolean touchActive;

	// Paint
	private Paint accentPaint;
	private Paint labelPaint;
	private Paint blackPaint;
	private Paint highlightPaint;
	private Paint arcPaint;
	private Paint knobPaint;

	// Metrics
	private float arcMinRadius;
	/**
	 * Dial touches count only between arcMinRadius and arcMaxRadius from the dial centre (100 to
	 * 230 at a 640 width), a wider ring than the arc drawn at arcRadius.
	 */
	private float arcMaxRadius;
	private float arcRadius;

	private float touchHighlightRadius;
	private float knobHighlightRadius;
	private float strokeWidth;

	/**
	 * Angle of the last dial reading in degrees: 0 straight below the centre, growing clockwise on
	 * screen, so 90 is left, 180 above and 270 right.
	 */
	private double touchAngle;
	/**
	 * Dial position in degrees from 0 to 270, equal to volume times 2.7, so volume 100 is the full
	 * 270-degree sweep.
	 */
	private double dialValue;
	private float dialCenterY;

	private float volumeButtonX;
	private float volumeButtonY;
	private float playButtonX;
	private float playButtonY;
	private float nextButtonX;
	private float nextButtonY;
	private float backButtonX;
	private float backButtonY;
	private float menuButtonX;
	private float menuButtonY;
	private float titleY;

	private float knobRadius;
	private float knobOffset;
	private float logoSize;

	private float buttonWidth;
	private float buttonHeight;
	private float smallButtonWidth;
	private float smallButtonHeight;
	private float titleTextSize;
	private float labelTextSize;
	private float firstLabelY;
	private float secondLabelY;
	private float labelSpacing;

	public AifiVolumeView(Context context)
	{
		super(context);
		init(context);
	}

	public AifiVolumeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public AifiVolumeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		// The Context must be a MainActivity; any other host makes this cast throw
		// ClassCastException.
		mainActivity = (MainActivity) context;

		// Zero never matches a real canvas size, so the first onDraw always computes the metrics.
		viewWidth = 0.0f;
		viewHeight = 0.0f;

		touchTarget = 0;
		touching = false;

		accentPaint = new Paint();

		blackPaint = new Paint();
		blackPaint.setARGB(0xFF, 0x00, 0x00, 0x00);

		highlightPaint = new Paint();
		highlightPaint.setARGB(0x50, 0x00, 0x00, 0x00);

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);

		labelPaint = new Paint();
		labelPaint.setARGB(0xFF, 0x6D, 0xFF, 0xE6);

		knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobPaint.setARGB(0xFF, 0x5E, 0x5E, 0x5E);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		// The touch handlers hit-test against the fields set in updateLayout, so their rectangles
		// only match what is shown after a first draw.
		if (!updateLayout(canvasWidth, canvasHeight))
			return;

		// While the bitmap cache is not ready nothing is drawn, not even the labels.
		if (!AifiApplication.bitmapCache.ready)
			return;

		// Both paints take the current hue on every frame, so a colour change shows on the next
		// redraw.
		accentPaint.setColor(AifiApplication.deviceController.getHueColor());

		arcPaint.setColor(AifiApplication.deviceController.getHueColor());

		// Paint background
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(1), 0.0f, 0.0f, null);

		// Paint labels
		drawLabel(canvas, 0, AifiApplication.connectionText);
		drawLabel(canvas, 1, AifiApplication.playingText);
		drawLabel(canvas, 2, AifiApplication.subtitleText);
		drawLabel(canvas, 3, AifiApplication.extraText);

		// Paint buttons with colored background
		if (AifiApplication.deviceController.ready) {
			// These fills come before the button bitmaps below, which are drawn over them. Nothing
			// is filled until deviceController is ready.
			if (AifiApplication.deviceController.isSuspended()) {
				canvas.drawRect(playButtonX, playButtonY, playButtonX + buttonWidth, playButtonY + buttonHeight, accentPaint);
			}
			if (AifiApplication.deviceController.isVolumeEnabled()) {
				canvas.drawRect(volumeButtonX, volumeButtonY, volumeButtonX + buttonWidth, volumeButtonY + buttonHeight, accentPaint);
			}
			if (AifiApplication.deviceController.isAtTarget()) {
				// Next button
				if (AifiApplication.deviceController.autoNext) {
					canvas.drawRect(nextButtonX, nextButtonY, nextButtonX + buttonWidth, nextButtonY + buttonHeight, accentPaint);
				}
				// Back and menu are filled whenever this unit is the source. Only next depends on
				// autoNext.
				canvas.drawRect(backButtonX, backButtonY, backButtonX + smallButtonWidth, backButtonY + smallButtonHeight, accentPaint);
				canvas.drawRect(menuButtonX, menuButtonY, menuButtonX + smallButtonWidth, menuButtonY + smallButtonHeight, accentPaint);
			}
		}

		// Paint buttons without background
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(3), playButtonX, playButtonY, null);
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(3), volumeButtonX, volumeButtonY, null);
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(3), nextButtonX, nextButtonY, null);
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(5), backButtonX, backButtonY, null);
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(5), menuButtonX, menuButtonY, null);

		// Paint darker shade over play button corner
		canvas.drawRect(playButtonX + buttonWidth - 2 * strokeWidth / 3, playButtonY + buttonHeight - 2 * strokeWidth / 3, playButtonX + buttonWidth + 1, playButtonY
				+ buttonHeight + 1, blackPaint);

		// A volume of 1 or less draws no arc at all.
		float volume = AifiApplication.deviceController.volume;

		// Paint arc
		if (volume > 1.0f) {
			// Android arcs start at 3 o'clock and sweep clockwise, so 135 degrees is lower left;
			// volume 50 sweeps 135 degrees up to the top and volume 100 sweeps 270 to lower right.
			canvas.drawArc(viewWidth / 2 - arcRadius, dialCenterY - arcRadius, viewWidth / 2 + arcRadius, dialCenterY + arcRadius, 135.0f, volume * 270.0f / 100.0f,
					false, arcPaint);
		}

		// Paint divider
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(0), 0.0f, 0.0f, null);

		// Paint logo
		canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(2), (viewWidth - logoSize) / 2, dialCenterY - logoSize / 2, null);

		// Paint knob
		drawKnob(canvas, viewWidth / 2, titleY);

		// TOUCH_DIAL has no highlight.
		switch (touchTarget) {
			case TOUCH_PLAY:
				// Paint button highlight
				canvas.drawCircle(playButtonX + buttonWidth / 2, playButtonY + buttonHeight / 2, touchHighlightRadius, highlightPaint);
				break;
			case TOUCH_VOLUME:
				// Paint button highlight
				canvas.drawCircle(volumeButtonX + buttonWidth / 2, volumeButtonY + buttonHeight / 2, touchHighlightRadius, highlightPaint);
				break;
			case TOUCH_NEXT:
				// Paint button highlight
				canvas.drawCircle(nextButtonX + buttonWidth / 2, nextButtonY + buttonHeight / 2, touchHighlightRadius, highlightPaint);
				break;
			case TOUCH_BACK:
				// Paint button highlight
				canvas.drawCircle(backButtonX + smallButtonWidth / 2, backButtonY + smallButtonHeight / 2, knobHighlightRadius, highlightPaint);
				break;
			case TOUCH_MENU:
				// Paint button highlight
				canvas.drawCircle(menuButtonX + smallButtonWidth / 2, menuButtonY + smallButtonHeight / 2, knobHighlightRadius, highlightPaint);
				break;
		}
	}

	private boolean updateLayout(float canvasWidth, float canvasHeight)
	{
		if (canvasWidth != viewWidth || canvasHeight != viewHeight) {
			// A 1080-pixel-wide canvas gives 1.6875, so the arc radius becomes 283.5 and the play
			// button's x 182.25. Only the width sets the scale; a height change recomputes but
			// moves nothing.
			float scale = canvasWidth / WIDTH_FACTOR;

			arcMinRadius = 100.0f * scale;
			arcMaxRadius = 230.0f * scale;
			arcRadius = 168.0f * scale; // Actual arc radius

			touchHighlightRadius = 40.0f * scale;
			knobHighlightRadius = 28.0f * scale;
			strokeWidth = 26.0f * scale;
			dialCenterY = 549.0f * scale;

			volumeButtonX = 24.0f * scale;
			volumeButtonY = 455.0f * scale;
			playButtonX = 108.0f * scale;
			playButtonY = 310.0f * scale;
			nextButtonX = 265.0f * scale;
			nextButtonY = 780.0f * scale;
			backButtonX = 176.0f * scale;
			backButtonY = 772.0f * scale;
			menuButtonX = 373.0f * scale;
			menuButtonY = 772.0f * scale;

			titleY = 950.0f * scale;

			knobRadius = 7.0f * scale;
			knobOffset = 30.0f * scale;

			logoSize = 320.0f * scale;

			buttonWidth = 112.0f * scale;
			buttonHeight = 101.0f * scale;
			smallButtonWidth = 91.0f * scale;
			smallButtonHeight = 85.0f * scale;

			titleTextSize = 32.0f * scale;
			labelTextSize = 26.0f * scale;
			firstLabelY = 75.0f * scale;
			secondLabelY = 132.0f * scale;
			labelSpacing = 35.0f * scale;

			// The stroke width is held by the paint, so it is reset here whenever the scale
			// changes.
			arcPaint.setStrokeWidth(strokeWidth);

			// The cached size is what the next draw compares against; viewWidth / 2 is also the x
			// centre of the dial and labels.
			viewWidth = canvasWidth;
			viewHeight = canvasHeight;
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// getAction is compared whole, so events such as extra-pointer downs fall to the default
		// branch and the superclass.
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return handleTouchDown(e.getX(), e.getY());

			case MotionEvent.ACTION_MOVE:
				return handleTouchMove(e.getX(), e.getY());

			case MotionEvent.ACTION_UP:
				return handleTouchUp();

			default:
				return super.onTouchEvent(e);
		}
	}

	/**
	 * Tests the five button rectangles in order and takes the first match, then the dial ring.
	 * Where rectangles overlap the earlier one wins: at a 640 width, (266, 800) lies in both next
	 * and back and picks next. Returning false when nothing is hit means the view gets no further
	 * events of that gesture.
	 */
	private boolean handleTouchDown(float x, float y)
	{
		// Touch seq started
		touching = false;

		// Target
		touchTarget = TOUCH_NONE;

		if (x >= playButtonX && x <= playButtonX + buttonWidth && y >= playButtonY && y <= playButtonY + buttonHeight) {
			touchTarget = TOUCH_PLAY;
		} else if (x >= volumeButtonX && x <= volumeButtonX + buttonWidth && y >= volumeButtonY && y <= volumeButtonY + buttonHeight) {
			touchTarget = TOUCH_VOLUME;
		} else if (x >= nextButtonX && x <= nextButtonX + buttonWidth && y >= nextButtonY && y <= nextButtonY + buttonHeight) {
			touchTarget = TOUCH_NEXT;
		} else if (x >= backButtonX && x <= backButtonX + smallButtonWidth && y >= backButtonY && y <= backButtonY + smallButtonHeight) {
			touchTarget = TOUCH_BACK;
		} else if (x >= menuButtonX && x <= menuButtonX + smallButtonWidth && y >= menuButtonY && y <= menuButtonY + smallButtonHeight) {
			touchTarget = TOUCH_MENU;
		} else {
			// Distance to centre
			double dx = x - viewWidth / 2;
			double dy = y - dialCenterY;

			double d = Math.sqrt(dx * dx + dy * dy);
			if (d >= arcMinRadius && d <= arcMaxRadius) {
				// Radians to degrees
				touchAngle = (360.0 - Math.toDegrees(Math.atan2(dx, dy) + Math.PI) + 180.0) % 360.0;
				// The drag starts from the current volume, so moves add to it instead of jumping
				// to the touched angle.
				dialValue = AifiApplication.deviceController.volume * 2.7;

				touchTarget = TOUCH_DIAL;
			}
		}

		if (touchTarget == TOUCH_NONE) {
			// A touch outside every target only reschedules hiding of the controls; nothing is
			// redrawn.
			mainActivity.hideControlsAfter(3000);
		} else {
			invalidate();
			touching = true;
			touchActive = true;
		}

		return touchTarget != TOUCH_NONE;
	}

	/**
	 * Does anything only inside a gesture that hit a target, and then always returns true to keep
	 * receiving its events.
	 */
	private boolean handleTouchMove(float x, float y)
	{
		// Touch seq in progress
		if (touching) {
			if (touchTarget == TOUCH_PLAY) {
				// Target
				if (x < playButtonX || x > playButtonX + buttonWidth || y < playButtonY || y > playButtonY + buttonHeight) {
					// Forget it
					touchActive = false;
				}
			} else if (touchTarget == TOUCH_VOLUME) {
				// Target
				if (x < volumeButtonX || x > volumeButtonX + buttonWidth || y < volumeButtonY || y > volumeButtonY + buttonHeight) {
					// Forget it
					touchActive = false;
				}
			} else if (touchTarget == TOUCH_NEXT) {
				// Target
				if (x < nextButtonX || x > nextButtonX + buttonWidth || y < nextButtonY || y > nextButtonY + buttonHeight) {
					// Forget it
					touchActive = false;
				}
			} else if (touchTarget == TOUCH_BACK) {
				// Target
				if (x < backButtonX || x > backButtonX + smallButtonWidth || y < backButtonY || y > backButtonY + smallButtonHeight) {
					// Forget it
					touchActive = false;
				}
			} else if (touchTarget == TOUCH_MENU) {
				// Target
				if (x < menuButtonX || x > menuButtonX + smallButtonWidth || y < menuButtonY || y > menuButtonY + smallButtonHeight) {
					// Forget it
					touchActive = false;
				}
			} else if (touchTarget == TOUCH_DIAL) {
				// Same angle formula as handleTouchDown, so both readings share one scale.
				double dx = x - viewWidth / 2.f;
				double dy = y - dialCenterY;

				// Radians to degrees
				double angle = (360.0 - Math.toDegrees(Math.atan2(dx, dy) + Math.PI) + 180.0) % 360.0;

				// Differences in values
				if (angle - touchAngle > -10.0 && angle - touchAngle < 10.0) {
					// Steps of 10 degrees or more either way are ignored, which drops the jump
					// between 359 and 0 at the bottom. Example: touchAngle 100 and angle 104 add 4
					// degrees.
					dialValue += (angle - touchAngle);

					// The clamps keep the dial between empty and the 270-degree full sweep.
					if (dialValue < 0.0)
						dialValue = 0.0;
					if (dialValue > 270.0)
						dialValue = 270.0;

					// Update volume
					int r = (int) (dialValue / 2.7);
					// The cast truncates, so dialValue 134.9 gives 49 and 136 gives 50; the device
					// is only called and the view redrawn when that integer changes.
					if (AifiApplication.deviceController.volume != r) {
						AifiApplication.deviceController.setVolume(r);
						invalidate();
					}
				}

				// Stored even after an ignored step, so the filter always compares consecutive
				// readings and the next small step counts again.
				touchAngle = angle;
			}

			return true;
		}

		return false;
	}

	private boolean handleTouchUp()
	{
		// Touch seq in progress
		if (touching) {
			// Touch seq ended
			touching = false;

			// Only a press that never left its button acts; a dial drag has no branch below, so
			// its release only ends the gesture.
			if (touchActive) {
				if (touchTarget == TOUCH_PLAY) {
					// Each tap flips between suspended and resumed.
					if (AifiApplication.deviceController.isSuspended()) {
						AifiApplication.deviceController.resume();
					} else {
						AifiApplication.deviceController.suspend();
					}
				} else if (touchTarget == TOUCH_VOLUME) {
					if (AifiApplication.deviceController.isVolumeEnabled()) {
						AifiApplication.deviceController.requestSource();
					}
				} else if (touchTarget == TOUCH_BACK) {
					// Back, next and menu act only while isAtTarget holds, the same condition
					// under which onDraw fills them.
					if (AifiApplication.deviceController.isAtTarget()) {
						AifiApplication.deviceController.sendPrevious();
						notifyActivity("ChangeTitle");
					}
				} else if (touchTarget == TOUCH_NEXT) {
					if (AifiApplication.deviceController.isAtTarget()) {
						// The flag is flipped here before toggleAutoNext is called; onDraw fills
						// the next button from this flag.
						AifiApplication.deviceController.autoNext = !AifiApplication.deviceController.autoNext;
						AifiApplication.deviceController.toggleAutoNext();
					}
				} else if (touchTarget == TOUCH_MENU) {
					if (AifiApplication.deviceController.isAtTarget()) {
						AifiApplication.deviceController.sendNext();
						notifyActivity("ChangeTitle");
					}
				}
			}

			// Clearing the target removes the highlight on the redraw that follows.
			touchTarget = TOUCH_NONE;

			invalidate();
			mainActivity.hideControlsAfter(3000);

			return true;
		}
		return false;
	}

	/**
	 * Hands the action string to MainActivity's handleSettingsAction.
	 */
	private void notifyActivity(String action)
	{
		mainActivity.handleSettingsAction(action);
	}

	/**
	 * Each of these only requests a redraw; onDraw reads the status afresh from application state.
	 */
	public void showConnecting()
	{
		invalidate();
	}

	public void showConnected()
	{
		invalidate();
	}

	public void showDisconnected()
	{
		invalidate();
	}

	public void refreshStatus()
	{
		invalidate();
	}

	/**
	 * Three dots knobOffset apart centred on (cx, cy); the left one uses the accent colour, the
	 * other two the grey knob paint.
	 */
	private void drawKnob(Canvas canvas, float cx, float cy)
	{
		// Paint knob
		// Before
		canvas.drawCircle(cx - knobOffset, cy, knobRadius, accentPaint);
		// Middle
		canvas.drawCircle(cx, cy, knobRadius, knobPaint);
		// After
		canvas.drawCircle(cx + knobOffset, cy, knobRadius, knobPaint);
	}

	/**
	 * Label 0 is the larger title at firstLabelY; labels 1 to 3 use the smaller size, stacked from
	 * secondLabelY in labelSpacing steps (132, 167 and 202 at a 640 width). Each line is centred
	 * by measuring its width, and the size is set on the shared paint on every call, so labels can
	 * be drawn in any order.
	 */
	private void drawLabel(Canvas canvas, int labelIndex, String label)
	{
		float y;

		if (labelIndex == 0) {
			labelPaint.setTextSize(titleTextSize);
			y = firstLabelY;
		} else {
			labelPaint.setTextSize(labelTextSize);
			y = secondLabelY + labelSpacing * (labelIndex - 1);
		}

		float textWidth = labelPaint.measureText(label);
		canvas.drawText(label, (viewWidth - textWidth) / 2.0f, y, labelPaint);
	}

	// Touch Logic
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_PLAY = 2;
	private static final int TOUCH_VOLUME = 3;
	private static final int TOUCH_NEXT = 4;
	private static final int TOUCH_BACK = 5;
	private static final int TOUCH_MENU = 6;
	private static final int TOUCH_DIAL = 7;

	// Scaling
	private static final float WIDTH_FACTOR = 640;
}

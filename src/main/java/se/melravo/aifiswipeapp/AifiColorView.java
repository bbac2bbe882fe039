/*
 * Draws a colour control (a rotating hue ring, a vertical brightness slider, three preset swatches
 * and a preview) and turns touches on it into calls on the shared device controller. updateLayout
 * scales every position from a 1280-pixel-wide reference on the first draw or after a size change,
 * so the hit-test bounds stay zero until a draw has happened. A touch down records which region
 * was hit in touchedRegion; move events then drag the slider or ring, and the up event commits the
 * value or loads a preset. Holding a swatch for 1200 ms instead stores the current colour and
 * level in it. The ring angle hueAngle maps to HSV hue as (630 - hueAngle) mod 360.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AifiColorView extends View {

    /**
     * Cleared when the finger leaves the touched swatch or the gesture is cancelled; while it is
     * false, neither the release nor the hold timer uses the swatch.
     */
    private boolean canSelect;
    private Handler handler;

    // used to mark onTouch-down as active touch
    private boolean isTouching = false;

    private Paint swatch1Paint;
    private Paint swatch2Paint;
    private Paint swatch3Paint;
    private float rect1Left;
    private float rect1Top;
    private float rect1Right;
    private float rect1Bottom;
    private float rect2Left;
    private float rect2Top;
    private float rect2Right;
    private float rect2Bottom;
    private float rect3Left;
    private float rect3Top;
    private float rect3Right;
    private float rect3Bottom;
    private float previewLeft;
    private float previewTop;
    private float previewRight;
    private float previewBottom;
    private float sliderLeft;
    private float sliderTop;
    private float sliderRight;
    private float sliderBottom;
    private float hueCircleY;
    private Matrix bitmapMatrix;
    private Paint previewPaint;
    private float centerX;
    private float centerY;
    private float rectSize;
    private float knobSize;
    private float markerRadius;
    private float dotRadius;
    private float dotOffset;

    // main-view current bitmap hue rotation angle
    private float hueAngle;

    private float viewWidth = 0;
    private float viewHeight = 0;
    private float innerRadius;
    private float outerRadius;

    /**
     * Finger angle (degrees clockwise from straight up, 0 to 360) and hueAngle, both captured at a
     * ring touch-down; moves rotate the ring relative to them.
     */
    private double startAngle;
    private double startHue;
    // circle marker over a selected preset
    private Paint markerPaint;

    private float sliderWidth;

    private Paint huePaint;
    // View won't handle hold, there is a timer after pointerDown
    private Runnable holdRunnable;

    // What did the user touch?
    private int touchedRegion;

    private MainActivity activity = null;

    public AifiColorView(Context context) {
        super(context);
        initialize(context);
    }

    public AifiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AifiColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // The cast throws ClassCastException if the view is created with any context that is not a
        // MainActivity.
        this.activity = (MainActivity) context;
        handler = new Handler(Looper.getMainLooper());
        // will be set on next onDraw event
        viewWidth = 0;
        viewHeight = 0;
        hueAngle = 0.0f;

        // 0 means nothing was hit; 1 to 3 are the swatches, 4 the slider and 5 the ring.
        touchedRegion = 0;
        isTouching = false;
    }

    private void drawHueKnob(Canvas canvas, float x, float y) {
        // 0-359 hsv.Hue, 100% sat, 100% bright
        float[] hsv = {0, 1.0f, 1.0f};

        // The view's hue mapping: hueAngle 0 gives hue 270 and hueAngle 270 gives hue 0; adding
        // 360 keeps the operand positive while hueAngle stays within one turn of zero.
        hsv[0] = (270 + 360 - hueAngle) % 360;
        huePaint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(x, y, dotRadius, huePaint);

        // The two grey side dots are drawn dotOffset to the left and right of the coloured centre
        // dot.
        huePaint.setARGB(255, 94, 94, 94);
        canvas.drawCircle(x - dotOffset, y, dotRadius, huePaint);
        canvas.drawCircle(x + dotOffset, y, dotRadius, huePaint);
    }

    // true means draw is ok

    private boolean updateLayout(float viewWidth, float viewHeight) {
        // Comparing with the stored size means the layout and Paint objects are rebuilt only on
        // the first draw or after a size change; the method returns true either way.
        if (viewWidth != this.viewWidth || viewHeight != this.viewHeight) {

            // Layout depends on correct canvas size
            // Positions are given for a reference width of 1280 pixels
            float scale = viewWidth / 1280f;

            // These depends on view size
            centerX = viewWidth / 2.0f;
            // Example: a 640-pixel-wide canvas gives scale 0.5, so the ring centre sits at y 417
            // with radii 70 and 220.
            centerY = scale * 834;

            innerRadius = scale * 140;
            outerRadius = scale * 440;
            markerRadius = scale * 84;

            // Side of the square overlay that onDraw centres on the ring.
            rectSize = scale * 317 * 2;

            // Half-width of the slider's touch band on each side of its centre line; onDraw also
            // uses it to place the knob bitmap.
            sliderWidth = 76 * scale * 2;
            knobSize = 44f * scale * 4f;

            rect1Left = 152f * scale;
            rect1Top = 1375 * scale;
            rect1Right = 374f * scale;
            rect1Bottom = 1593f * scale;

            rect2Left = 528f * scale;
            rect2Top = 1502f * scale;
            rect2Right = 750f * scale;
            rect2Bottom = 1721f * scale;

            rect3Left = 908f * scale;
            rect3Top = 1375 * scale;
            rect3Right = 1126f * scale;
            rect3Bottom = 1593f * scale;

            previewLeft = 458f * scale;
            previewTop = 256f * scale;
            previewRight = 821f * scale;
            previewBottom = 408f * scale;

            sliderLeft = 126f * scale;
            sliderTop = 488f * scale;
            sliderRight = 151f * scale;
            sliderBottom = 1190f * scale;

            hueCircleY = scale * 1900f;
            dotRadius = scale * 14f;
            dotOffset = scale * 60f;

            // measure done

            // create the drawing objects once per view size
            bitmapMatrix = new Matrix();

            swatch1Paint = new Paint();
            swatch2Paint = new Paint();
            swatch3Paint = new Paint();

            markerPaint = new Paint();
            markerPaint.setARGB(80, 0, 0, 0);

            previewPaint = new Paint();
            huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // The size is stored only after every value above is computed, so a later size change
            // is still detected.
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }
        return true;
    }

    /**
     * Returns true only when a control was hit; when a down event returns false, Android sends no
     * further events of that gesture to this view.
     */
    private boolean handleTouchDown(float x, float y) {
        isTouching = false;
        touchedRegion = 0;
        // what was touched?
        if (x >= rect1Left && x <= rect1Right && y >= rect1Top && y <= rect1Bottom) {
            touchedRegion = 1;
        } else {
            if (x >= rect2Left && x <= rect2Right && y >= rect2Top && y <= rect2Bottom) {
                touchedRegion = 2;
            } else {
                if (x >= rect3Left && x <= rect3Right && y >= rect3Top && y <= rect3Bottom) {
                    touchedRegion = 3;
                } else {
                    // The slider's hit area is wider than the drawn bar: sliderWidth on each side
                    // of its centre x, over its full height.
                    if (x >= (sliderLeft + ((sliderRight - sliderLeft) / 2f)) - sliderWidth && x <= (sliderLeft + ((sliderRight - sliderLeft) / 2f)) + sliderWidth && y >= sliderTop && y <= sliderBottom) {
                        touchedRegion = 4;
                    } else {
                        double dx = x - centerX;
                        double dy = y - centerY;
                        double distance = Math.sqrt((dx * dx + dy * dy));
                        if (distance >= innerRadius && distance <= outerRadius) {
                            // atan2 with swapped arguments, followed by the 360-minus step, gives
                            // degrees clockwise from straight up: a finger above the centre gives
                            // 0, to the right 90, below 180.
                            double theta = Math.atan2(dx, dy);
                            startAngle = 360 - Math.toDegrees(theta + Math.PI);
                            startHue = hueAngle;
                            touchedRegion = 5;
                        }
                    }
                }
            }
        }

        // check answer
        if (touchedRegion == 0) {
            // outside our controls
            activity.hideControlsAfter(3000);
        } else {
            // touched relevant region
            if (touchedRegion == 1 || touchedRegion == 2 || touchedRegion == 3) {
                // touched the colors, start hold timer
                if (holdRunnable != null) {
                    // A timer left from an earlier gesture is removed so that only one hold can
                    // fire.
                    handler.removeCallbacks(holdRunnable);
                }
                holdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onHoldTimeout();
                    }
                };
                // This redraw shows the marker circle over the swatch, because touchedRegion is
                // now set.
                handler.postDelayed(holdRunnable, 1200);
                invalidate();
            }
            // isTouching lets move events act; canSelect starts true for every hit, the slider and
            // ring included.
            isTouching = true;
            canSelect = true;
            return true;
        }
        return false;
    }

    /**
     * Removing the hold timer here means a release before 1200 ms loads the preset instead of
     * storing it, unless the finger left the swatch.
     */
    private boolean handleTouchUp() {
        isTouching = false;
        if (holdRunnable != null) {
            handler.removeCallbacks(holdRunnable);
        }
        holdRunnable = null;
        float[] hsv = {0, 1.0f, 1.0f};
        // On release the ring sends its final hue with true; moves send it with false.
        if (touchedRegion == 5) {
            // end hueAngle rotation
            hsv[0] = (270 + 360 - hueAngle) % 360;
            AifiApplication.deviceController.setHue(Color.HSVToColor(hsv), true);
            activity.refreshViews();
        } else {
            // If the hold timer has already stored this swatch, canSelect is still true, so the
            // release also applies the values that were just stored.
            if (touchedRegion == 1 && canSelect) {
                // just set hueAngle to match preset 1
                Color.RGBToHSV((AifiApplication.deviceController.colorPreset1 & 0xFF0000) >> 16, (AifiApplication.deviceController.colorPreset1 & 0xFF00) >> 8, (AifiApplication.deviceController.colorPreset1 & 0xFF), hsv);
                // Inverts the hue mapping so that the ring shows the preset: hue 0 gives hueAngle
                // 270, and hue 300 gives -30, which maps back to 300.
                hueAngle = -hsv[0] + 270;
                AifiApplication.deviceController.setHue(AifiApplication.deviceController.colorPreset1, true);
                AifiApplication.deviceController.setAmount(AifiApplication.deviceController.intensityPreset1, true);
                activity.refreshViews();

            } else {
                if (touchedRegion == 2 && canSelect) {
                    // just set hueAngle to match preset 2
                    Color.RGBToHSV((AifiApplication.deviceController.colorPreset2 & 0xFF0000) >> 16, (AifiApplication.deviceController.colorPreset2 & 0xFF00) >> 8, (AifiApplication.deviceController.colorPreset2 & 0xFF), hsv);
                    hueAngle = -hsv[0] + 270;
                    AifiApplication.deviceController.setHue(AifiApplication.deviceController.colorPreset2, true);
                    AifiApplication.deviceController.setAmount(AifiApplication.deviceController.intensityPreset2, true);
                    activity.refreshViews();

                } else {
                    if (touchedRegion == 3 && canSelect) {
                        // just set hueAngle to match preset 3
                        Color.RGBToHSV((AifiApplication.deviceController.colorPreset3 & 0xFF0000) >> 16, (AifiApplication.deviceController.colorPreset3 & 0xFF00) >> 8, (AifiApplication.deviceController.colorPreset3 & 0xFF), hsv);
                        hueAngle = -hsv[0] + 270;
                        AifiApplication.deviceController.setHue(AifiApplication.deviceController.colorPreset3, true);
                        AifiApplication.deviceController.setAmount(AifiApplication.deviceController.intensityPreset3, true);
                        activity.refreshViews();

                    } else {
                        if (touchedRegion == 4) {
                            // While dragging, the slider sent each step with false; the release
                            // resends the current level with true.
                            AifiApplication.deviceController.setAmount(AifiApplication.deviceController.amount, true);
                        }
                    }
                }
            }

        }

        // Clearing the region removes the swatch marker on the redraw below.
        touchedRegion = 0;
        invalidate();
        activity.hideControlsAfter(3000);
        return false;
    }

    private boolean handleTouchMove(float x, float y) {
        // Moves that follow a down outside every control are ignored.
        if (!isTouching) {
            return false;
        }

        if (touchedRegion == 1) {
            // moved outside the preset 1 swatch?
            if (x < rect1Left || x > rect1Right || y < rect1Top || y > rect1Bottom) {
                // clear selection
                canSelect = false;
            }
        } else {
            if (touchedRegion == 2) {
                if (x < rect2Left || x > rect2Right || y < rect2Top || y > rect2Bottom) {
                    // clear selection
                    canSelect = false;
                }
            } else {
                if (touchedRegion == 3) {
                    if (x < rect3Left || x > rect3Right || y < rect3Top || y > rect3Bottom) {
                        // clear selection
                        canSelect = false;
                    }
                } else {
                    if (touchedRegion == 4) {
                        // amount slider
                        float amount = (y - sliderTop) * 100 / (sliderBottom - sliderTop);
                        if (amount < 0) {
                            amount = 0;
                        }
                        if (amount > 100) {
                            amount = 100;
                        }
                        int newLevel = (int) (100 - amount);
                        // Only whole-level changes reach the controller, which limits the calls
                        // made during a drag.
                        if (newLevel != AifiApplication.deviceController.amount) {
                            AifiApplication.deviceController.setAmount(newLevel, false);
                            invalidate();
                        }
                    } else {
                        if (touchedRegion == 5) {
                            float dx = x - centerX;
                            float dy = y - centerY;
                            double theta = Math.atan2(dx, dy);
                            // The same clockwise-from-up angle as at touch-down.
                            double angle = 360 - Math.toDegrees(theta + Math.PI);
                            // The ring turns by the finger's angular change since the down event,
                            // added to the hue angle at that moment, kept within one turn.
                            float newAngle = (float) ((angle - startAngle + startHue) % 360);
                            // do we need to correct?
                            if ((int) hueAngle != (int) newAngle) {
                                // Updates only when the integer part of the angle changes, so
                                // sub-degree jitter sends nothing. Example: a down at angle 90
                                // with hueAngle 270, and the finger now at 120, gives newAngle
                                // 300.
                                hueAngle = newAngle;
                                // set hsv
                                float[] hsv = {0, 1.0f, 1.0f};
                                hsv[0] = (270 + 360 - hueAngle) % 360;
                                AifiApplication.deviceController.setHue(Color.HSVToColor(hsv), false);
                                invalidate();
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private void onHoldTimeout() {
        // No preset is stored once the finger has slid off the swatch; the timer still fires,
        // because moves do not remove it.
        if (!canSelect) {
            return;
        }

        // store new preset
        float[] hsv = {0, 1.0f, 1.0f};
        // The preset stores the ring colour at full saturation and value; its brightness is kept
        // separately, taken from the current amount.
        hsv[0] = (270 + 360 - hueAngle) % 360;

        if (touchedRegion == 1) {
            // store preset 1
            AifiApplication.deviceController.colorPreset1 = Color.HSVToColor(hsv);
            AifiApplication.deviceController.intensityPreset1 = AifiApplication.deviceController.amount;
        } else if (touchedRegion == 2) {
            // store preset 2
            AifiApplication.deviceController.colorPreset2 = Color.HSVToColor(hsv);
            AifiApplication.deviceController.intensityPreset2 = AifiApplication.deviceController.amount;
        } else if (touchedRegion == 3) {
            // store preset 3
            AifiApplication.deviceController.colorPreset3 = Color.HSVToColor(hsv);
            AifiApplication.deviceController.intensityPreset3 = AifiApplication.deviceController.amount;
        }
        // store presets -> vibrate
        activity.savePresets();
        // Vibrates for 50 ms to confirm the store while the finger is still down.
        vibrate();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        int duration = 50;
        vibrator.vibrate(duration);
    }

    public void syncHue() {
        // Inverse of the hue mapping: controller hue h shows as hueAngle 270 - h, so hue 90 gives
        // 180.
        hueAngle = -AifiApplication.deviceController.hue + 270;
        invalidate();
    }

    public void refreshHue() {
        hueAngle = -AifiApplication.deviceController.hue + 270;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must run first, because every position and Paint used below is created there.
        if (!updateLayout(canvas.getWidth(), canvas.getHeight())) {
            return;
        }

        // Nothing is drawn until the shared cache reports its bitmaps as loaded, because the code
        // below reads several of them.
        if (!AifiApplication.bitmapCache.ready) {
            // still loading bitmaps, wait...
            return;
        }

        // color swatches
        swatch1Paint.setColor(AifiApplication.deviceController.colorPreset1);
        swatch2Paint.setColor(AifiApplication.deviceController.colorPreset2);
        swatch3Paint.setColor(AifiApplication.deviceController.colorPreset3);

        Bitmap colorWheelBitmap = AifiApplication.bitmapCache.getBitmap(7);

        // The wheel bitmap is rotated by hueAngle about its own centre, then moved so that centre
        // lands on the ring centre.
        bitmapMatrix.setRotate(hueAngle, colorWheelBitmap.getWidth() / 2, colorWheelBitmap.getHeight() / 2);
        bitmapMatrix.postTranslate(centerX - colorWheelBitmap.getWidth() / 2, centerY - colorWheelBitmap.getHeight() / 2);
        canvas.drawBitmap(colorWheelBitmap, bitmapMatrix, null);
        canvas.drawRect(rect1Left, rect1Top, rect1Right, rect1Bottom, swatch1Paint);
        canvas.drawRect(rect2Left, rect2Top, rect2Right, rect2Bottom, swatch2Paint);
        canvas.drawRect(rect3Left, rect3Top, rect3Right, rect3Bottom, swatch3Paint);

        // current color preview
        // 0-359 hsv.Hue, 100% sat, 100% bright
        float[] hsv = {0, 1.0f, 1.0f};
        // The preview shows the ring's current hue at full saturation and value.
        hsv[0] = (270f + 360f - hueAngle) % 360f;
        previewPaint.setColor(Color.HSVToColor(hsv));
        canvas.drawRect(previewLeft, previewTop, previewRight, previewBottom, previewPaint);

        // brightness slider
        float sliderHeight = sliderBottom - sliderTop;
        // Fifty bands, each 2% of the slider's height, fade the value from 1 at the top to 0.02 at
        // the bottom; the top matches level 100.
        for (int bri = 0; bri < 100; bri += 2) {
            hsv[2] = 1 - bri / 100f;
            previewPaint.setColor(Color.HSVToColor(hsv));
            canvas.drawRect(sliderLeft, sliderTop + bri * sliderHeight / 100f, sliderRight, sliderTop + (bri + 2f) * sliderHeight / 100f, previewPaint);
        }

        // surrounding frames
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(11), previewLeft - 20, previewTop - 10, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(10), rect1Left - 10, rect1Top - 10, null);

        // main bitmap and the overlay centered on the hue dial
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(6), 0, 0, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(8),
                (AifiApplication.bitmapCache.getBitmap(6).getWidth() - rectSize) / 2,
                centerY - rectSize / 2,
                null);
        // brightness knob
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(9),
                sliderLeft + ((sliderRight - sliderLeft) / 2f) - sliderWidth / 2,
                sliderTop - knobSize / 2 + ((sliderBottom - sliderTop) * (100 - AifiApplication.deviceController.amount)) / 100,
                null);

        // draw new hue-knob
        drawHueKnob(canvas, viewWidth / 2.0f, hueCircleY);

        // was a preset color selected?
        if (touchedRegion != 0) {
            // Darkens the held swatch with a translucent circle for as long as the finger stays
            // down.
            switch (touchedRegion) {
                case 1:
                    canvas.drawCircle(rect1Left + (rect1Right - rect1Left) / 2f, rect1Top + (rect1Bottom - rect1Top) / 2f, markerRadius, markerPaint);
                    break;
                case 2:
                    canvas.drawCircle(rect2Left + (rect2Right - rect2Left) / 2f, rect2Top + (rect2Bottom - rect2Top) / 2f, markerRadius, markerPaint);
                    break;
                case 3:
                    canvas.drawCircle(rect3Left + (rect3Right - rect3Left) / 2f, rect3Top + (rect3Bottom - rect3Top) / 2f, markerRadius, markerPaint);
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Only down, move, up and cancel are handled here; any other action value goes to the base
        // View.
        if (action == MotionEvent.ACTION_DOWN) {
            return handleTouchDown(event.getX(), event.getY());
        }

        if (action == MotionEvent.ACTION_MOVE) {
            return handleTouchMove(event.getX(), event.getY());
        }

        if (action == MotionEvent.ACTION_UP) {
            return handleTouchUp();
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture selects no swatch; ending it removes the hold timer.
            canSelect = false;
            return handleTouchUp();
        }

        return super.onTouchEvent(event);
    }
}

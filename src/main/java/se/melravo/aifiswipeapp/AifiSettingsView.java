/*
 * Draws the settings screen on one custom View and turns its touches into actions on the shared
 * device controller: menu 0 shows a grid of units, menu 1 a list of queue entries, menu 2 a name
 * field and power-save selector, menu 3 registration and update text. Four top buttons pick the
 * menu, and a five-button pad moves focus through selectionState and subSelection, with onSelect
 * acting on whatever has focus. A touch passes through onPress, onDrag and onRelease: onPress
 * records hitZone, onDrag clears touchValid once the finger leaves that zone, and onRelease acts
 * only if the press is still valid. Runnables on a main-thread handler drive list holds, the grid
 * long-press, button flashes, the brightness pulse and the timeouts that end color and battery
 * modes. All layout fields stay zero until onDraw runs fitLayout, so hit tests before the first
 * draw match nothing useful.
 */
package se.melravo.aifiswipeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AifiSettingsView extends View
{
    /**
     * The hosting activity, taken from the constructor's context; it performs what this view
     * cannot do itself, such as inspect, hiding controls, disconnecting and opening the firmware
     * update.
     */
    private MainActivity activity;
    /**
     * Layout params of nameEdit inside the settings frame; kept after createNameEditor so
     * showNameEditor can reset the margins each time the field is shown.
     */
    FrameLayout.LayoutParams editLayoutParams;
    /**
     * Indices 0 to 3 are the top menu buttons, 4 and 5 belong to menu 1, 6 and 7 to menu 0, 8 to
     * menu 2, and 9 to 11 to menu 3. initView fills every slot, and fitLayout and clearFlashes
     * loop over all of them.
     */
    TouchButton[] menuButtons = new TouchButton[12];
    /**
     * Holds the three power-save options; its selectedIndex mirrors deviceController.powerSave in
     * both directions.
     */
    ScrollList powerSaveSelector = null;
    /**
     * Created lazily the first time menu 2 opens while the device is ready, so every use checks
     * for null.
     */
    BackAwareEditText nameEdit;
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread, where invalidate
     * and widget calls are allowed.
     */
    private Handler handler;
    /**
     * Pending hold callback for a list press; replaced on each list press and removed on release
     * or once a drag starts scrolling.
     */
    private Runnable holdRunnable;
    /**
     * Size last passed to fitLayout; zero until the first draw, so any change in either value
     * reruns the layout.
     */
    private float viewWidth;
    private float viewHeight;

    private float textSize;
    /**
     * Pad button sizes: first for button 1, second for buttons 2 and 3, wide for buttons 4 and 5.
     */
    private float firstWidth, firstHeight;
    private float secondWidth, secondHeight;
    private float wideWidth, wideHeight;
    /**
     * Top-left corners of the five pad buttons; onPress, onDrag and onDraw all test and draw them
     * with the matching sizes above.
     */
    private float firstButtonX, firstButtonY;
    private float secondButtonX, secondButtonY;
    /**
     * Bounding boxes of the oval shading onDraw paints over pressed pad buttons 2 to 5; button 1
     * gets a circle of highlightRadius instead.
     */
    private float secondHighlightLeft, secondHighlightTop;
    private float secondHighlightRight, secondHighlightBottom;
    private float thirdButtonX, thirdButtonY;
    private float thirdHighlightLeft, thirdHighlightTop;
    private float thirdHighlightRight, thirdHighlightBottom;
    private float fourthButtonX, fourthButtonY;
    private float fourthHighlightLeft, fourthHighlightTop;
    private float fourthHighlightRight, fourthHighlightBottom;
    private float fifthButtonX, fifthButtonY;
    private float fifthHighlightLeft, fifthHighlightTop;
    private float fifthHighlightRight, fifthHighlightBottom;
    private float dotRadius, dotOffset;
    private float bottomTextY;
    private float highlightRadius;
    /**
     * Left and right edges of the content area; the top menu row, list frame, grid and
     * right-aligned buttons all sit between them.
     */
    private float leftMargin, rightEdge;
    private float aiFiOffsetX;
    private float editLabelY;
    private float editX, editY;
    private float editTextSize;
    private float powerSaveY;
    private float selectorWidth, selectorHeight;
    private Paint shadowPaint;
    private Paint titlePaint;
    private Paint fillPaint;
    private Paint borderPaint;
    private Paint labelPaint;
    private Paint cyanStrokePaint;
    private Paint outlinePaint;
    private Paint stackPaint;
    private Paint cellFillPaint;
    private Paint cellInnerPaint;
    /**
     * Offset that centers the grid on the axis with spare room; set by updateGridLayout each
     * frame.
     */
    private float gridOffsetX, gridOffsetY;
    /**
     * Size of the whole grid rather than one cell; callers divide by grid.width or grid.height to
     * get a single cell.
     */
    private float gridCellWidth, gridCellHeight;
    private float strokeWidth;
    private float innerStrokeWidth;
    private float iconWidth, iconHeight;
    private float cornerRadius;
    private float knobRadius, knobOffset;
    private float knobInnerRadius;
    private Paint knobPaint;
    private Paint knobLightPaint;
    private Paint knobHighlightPaint;
    private Paint knobRingPaint;
    private Paint gridTextPaint;
    private Paint dotPaint;
    /**
     * Scratch rectangle shared by every getTextBounds call, so it only holds valid bounds right
     * after such a call.
     */
    private Rect textBounds;
    private Rect bitmapRect;
    private float captionY;
    private float lineSpacing;
    private float statusY;
    private float titleY;
    private float listTop;
    private float listBottom;
    private float itemHeight;
    private float listPadding;
    /**
     * Y of the press that began a list gesture; onDrag measures the drag from it and maps it back
     * to a row.
     */
    private float touchY;
    /**
     * scrollOffset at that press, so a drag moves the list relative to where it was.
     */
    private float scrollStart;
    /**
     * Pixels the list is scrolled down; drawItemsScrolling moves it toward scrollTarget by one
     * step per frame.
     */
    private float scrollOffset;
    /**
     * Where scrolling should come to rest; a drag keeps it between 0 and maxScroll, and
     * drawListItem keeps it at 0 or more.
     */
    private float scrollTarget;
    /**
     * True while a drag scrolls the list; drawListItem skips its auto-scroll then, and
     * drawItemsScrolling clears it once the offset reaches the target.
     */
    private boolean dragging;
    private int selectedIndex;
    /**
     * Counts presses that land on the row that already had focus; only above zero may a release or
     * hold act on that row. A press or drag onto another row resets it to 0.
     */
    private int holdCount;
    /**
     * Stays true while the finger remains inside the zone it pressed; onRelease and performInspect
     * act only when it is true.
     */
    private boolean touchValid;
    /**
     * Shown menu, 0 to 3; setActiveMenu keeps it within that range.
     */
    private int activeMenu;
    /**
     * Focus depth: 0 is the top menu row, 1 the menu's content, 2 the lower buttons or, in menu 2,
     * the power-save selector. Menu 3 goes no deeper than 1.
     */
    private int selectionState;
    /**
     * Which of two side-by-side controls has focus, 0 left or 1 right; the left and right pad
     * buttons keep it within those two values.
     */
    private int subSelection;
    /**
     * Zone of the current press, coded as listed at onPress, or 0 when no press is active; onDraw
     * also uses it to shade a pressed pad button.
     */
    private int hitZone;
    /**
     * True from a press that hit a zone until its release; onDrag and onRelease do nothing without
     * it.
     */
    private boolean hasTouch;
    private float partyTextSize;
    private float secondColumnOffset;
    private float textPadding;
    /**
     * While true, each stack redraw queues pulseBrightness 50 ms later, and that step redraws
     * again, so the pulse repeats until resetView clears the flag.
     */
    private boolean animating;
    /**
     * Alpha for pulsing cells, swinging between 128 and 255.
     */
    private int alpha;
    private boolean alphaFadingIn;
    /**
     * Battery mode replaces cell colors with battery categories and adds per-cell level labels;
     * color mode pulses the unit at the controller's position.
     */
    private boolean batteryMode;
    private boolean colorMode;
    /**
     * Queued pulse step; replaced on every stack redraw so only one is pending.
     */
    private Runnable blinkRunnable;
    /**
     * Queued resetView that ends color or battery mode; replaced whenever a mode starts or battery
     * mode is extended.
     */
    private Runnable timeoutRunnable;
    /**
     * Queued long-press inspect for a grid cell, posted when hitGrid selects a cell.
     */
    private Runnable inspectRunnable;

    /**
     * All three constructors run the same initView, so the view behaves the same whether it is
     * built in code or inflated from layout XML.
     */
    public AifiSettingsView(Context context)
    {
        super(context);
        initView(context);
    }

    public AifiSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public AifiSettingsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Ends the pulse and both display modes, restores full alpha so cells stop fading, and clears
     * the grid's mark flags; run by timeoutRunnable.
     */
    private void resetView()
    {
        animating = false;
        alpha = 255;
        batteryMode = false;
        colorMode = false;
        AifiApplication.deviceController.grid.clearMarkFlags();
        invalidate();
    }

    /**
     * Runs after the grid cursor moves or a grid cell is released on. It asks for the unit name
     * when the cursor's note is empty and redraws; in battery mode it also restarts the 4 second
     * timeout so the battery view lasts while the cursor keeps moving. In any other mode it
     * returns after the redraw.
     */
    private void scheduleReset()
    {
        if (AifiApplication.deviceController.grid.isCurrentNoteEmpty())
        {
            requestCursorUnitName();
        }

        invalidateStack();

        if (batteryMode)
        {
            animating = true;
            batteryMode = true;
        }
        else
        {
            return;
        }

        // Removing the older timeout first means only the newest 4 second window counts.
        if (timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);

        timeoutRunnable = new Runnable() { public void run() { resetView(); } };
        handler.postDelayed(timeoutRunnable, 4000);
    }

    /**
     * Runs 3 seconds after a grid press. hitZone is still 20 only if the finger has not lifted,
     * since onRelease resets it, and touchValid means it stayed on the pressed cell; only then
     * does it vibrate and send the inspect action.
     */
    private void performInspect()
    {
        if (hitZone == 20 && touchValid)
        {
            vibrate();
            activity.handleSettingsAction("Inspect");
        }
    }

    /**
     * The context must be a MainActivity, or the cast throws. The order of the power-save items
     * matches the setting: 0 Never, 1 10 minutes, 2 30 minutes.
     */
    private void initView(Context context)
    {
        animating = false;
        alpha = 255;
        alphaFadingIn = false;
        batteryMode = false;
        colorMode = false;
        activity = (MainActivity) context;
        handler = new Handler(Looper.getMainLooper());
        holdRunnable = null;
        nameEdit = null;
        viewWidth = 0.0F;
        viewHeight = 0.0F;
        hitZone = 0;
        hasTouch = false;
        activeMenu = 0;
        selectionState = 0;
        subSelection = 0;
        selectedIndex = 0;
        holdCount = 0;
        scrollOffset = 0.0F;
        scrollTarget = 0.0F;
        dragging = false;
        // fillPaint gets its color in every onDraw from the controller's hue color.
        fillPaint = new Paint();
        cyanStrokePaint = new Paint();
        // Cyan paint is shared by titles, captions, the list frame and the focused-row box;
        // callers set its text size and stroke width before use.
        cyanStrokePaint.setARGB(255, 0, 255, 255);
        cyanStrokePaint.setStyle(Paint.Style.STROKE);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setARGB(255, 0, 255, 255);
        titlePaint = new Paint();
        titlePaint.setARGB(255, 0, 255, 255);
        shadowPaint = new Paint();
        shadowPaint.setARGB(80, 0, 0, 0);
        outlinePaint = new Paint();
        outlinePaint.setARGB(255, 255, 0, 0);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setARGB(255, 0, 0, 0);
        outlinePaint.setStyle(Paint.Style.STROKE);
        borderPaint = new Paint();
        borderPaint.setARGB(255, 100, 100, 100);
        borderPaint.setStyle(Paint.Style.STROKE);
        // stackPaint's color is set per cell by setCellColor and its width by updateGridLayout.
        stackPaint = new Paint();
        stackPaint.setStyle(Paint.Style.STROKE);
        cellFillPaint = new Paint();
        cellInnerPaint = new Paint();
        knobPaint = new Paint();
        knobPaint.setARGB(255, 160, 160, 160);
        knobLightPaint = new Paint();
        knobLightPaint.setARGB(255, 200, 200, 200);
        knobHighlightPaint = new Paint();
        knobHighlightPaint.setARGB(255, 240, 240, 240);
        knobRingPaint = new Paint();
        knobRingPaint.setStyle(Paint.Style.STROKE);
        knobRingPaint.setARGB(255, 40, 40, 40);
        gridTextPaint = new Paint();
        gridTextPaint.setARGB(255, 255, 255, 255);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setARGB(255, 94, 94, 94);
        textBounds = new Rect();
        bitmapRect = new Rect();
        menuButtons[1] = new TouchButton(activity.getString(R.string.partyQBtn));
        menuButtons[0] = new TouchButton(activity.getString(R.string.configBtn));
        menuButtons[2] = new TouchButton(activity.getString(R.string.settingsBtn));
        menuButtons[3] = new TouchButton(activity.getString(R.string.infoBtn));
        menuButtons[4] = new TouchButton(activity.getString(R.string.skipBtn));
        menuButtons[5] = new TouchButton(activity.getString(R.string.restoreQBtn));
        menuButtons[6] = new TouchButton(activity.getString(R.string.blinkMeBtn));
        menuButtons[7] = new TouchButton(activity.getString(R.string.batteryBtn));
        menuButtons[8] = new TouchButton(activity.getString(R.string.editBtn));
        menuButtons[9] = new TouchButton(activity.getString(R.string.evolveAifiBtn));
        menuButtons[10] = new TouchButton(activity.getString(R.string.evolveBtn));
        menuButtons[11] = new TouchButton(activity.getString(R.string.cancelBtn));
        powerSaveSelector = new ScrollList();
        powerSaveSelector.items.add("Never");
        powerSaveSelector.items.add("10 minutes");
        powerSaveSelector.items.add("30 minutes");
        // Starts from the controller's stored setting; syncPowerSave refreshes it later.
        powerSaveSelector.selectedIndex = AifiApplication.deviceController.powerSave;
    }

    /**
     * Draws the four top buttons, then the body of the active menu, or a not-connected message
     * while the device is not ready. For each top button the second flag is set only for the
     * active menu while focus is below the menu row; the third marks the active menu at any depth.
     */
    private void drawMenu(Canvas canvas)
    {
        menuButtons[1].draw(canvas, selectionState > 0 && activeMenu == 1, activeMenu == 1);
        menuButtons[0].draw(canvas, selectionState > 0 && activeMenu == 0, activeMenu == 0);
        menuButtons[2].draw(canvas, selectionState > 0 && activeMenu == 2, activeMenu == 2);
        menuButtons[3].draw(canvas, selectionState > 0 && activeMenu == 3, activeMenu == 3);

        if (AifiApplication.deviceController.ready)
        {
            switch (activeMenu)
            {
                case 0:
                    drawStackView(canvas);
                    break;

                case 1:
                    drawSelectMenu(canvas);
                    break;

                case 2:
                    drawEditMenu(canvas);
                    break;

                case 3:
                    drawInfoMenu(canvas);
                    break;
            }
        }
        else
        {
            drawNotConnected(canvas);
        }
    }

    /**
     * Draws three dots dotOffset apart around the center; the two left ones are gray and the right
     * one uses fillPaint, which holds the hue color set in onDraw.
     */
    private void drawDots(Canvas canvas, float centerX, float centerY)
    {
        canvas.drawCircle(centerX - dotOffset, centerY, dotRadius, dotPaint);
        canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
        canvas.drawCircle(centerX + dotOffset, centerY, dotRadius, fillPaint);
    }

    /**
     * Paints one unit in layers, each over the last: dark fill with a colored inner border, a gray
     * border, a black outline, a rounded panel in the middle and two knobs near the top corners.
     * Colors come from setCellColor and drawStackView, and sizes from updateGridLayout, so both
     * must run first.
     */
    private void drawCell(Canvas canvas, float left, float top, float right, float bottom)
    {
        // Strokes are centered on their rectangle, so insetting by half the width keeps the gray
        // border inside the cell; the inner rectangle sits past it by a full border plus half its
        // own width.
        float borderHalf = strokeWidth / 2.0F;
        float innerOffset = strokeWidth + innerStrokeWidth / 2.0F;
        float knobRadiusHalf = knobRadius / 2.0F;
        float knobInnerRadiusHalf = knobInnerRadius / 2.0F;
        canvas.drawRect(left + innerOffset, top + innerOffset, right - innerOffset, bottom - innerOffset, cellFillPaint);
        canvas.drawRect(left + innerOffset, top + innerOffset, right - innerOffset, bottom - innerOffset, stackPaint);
        canvas.drawRect(left + borderHalf, top + borderHalf, right - borderHalf, bottom - borderHalf, borderPaint);
        canvas.drawRect(left, top, right, bottom, outlinePaint);
        // The panel is iconWidth by iconHeight and centered; its left is left plus half the cell
        // width left over after the panel.
        canvas.drawRoundRect(left + (right - left - iconWidth) / 2.0F, top + (bottom - top - iconHeight) / 2.0F, left + (right - left + iconWidth) / 2.0F, top + (bottom - top + iconHeight) / 2.0F, cornerRadius, cornerRadius, cellInnerPaint);
        canvas.drawRect(left, top, right, bottom, outlinePaint);
        // Each knob is a disc of half knobRadius with a 60 degree light wedge from 15 degrees and
        // a 30 degree brighter wedge from 30 degrees, measured clockwise from 3 o'clock, then an
        // inner disc with a dark ring and two small highlights offset up and left.
        canvas.drawCircle(left + knobOffset, top + knobOffset, knobRadiusHalf, knobPaint);
        canvas.drawCircle(right - knobOffset, top + knobOffset, knobRadiusHalf, knobPaint);
        canvas.drawArc(left + knobOffset - knobRadiusHalf, top + knobOffset - knobRadiusHalf, left + knobOffset + knobRadiusHalf, top + knobOffset + knobRadiusHalf, 15.0F, 60.0F, true, knobLightPaint);
        canvas.drawArc(left + knobOffset - knobRadiusHalf, top + knobOffset - knobRadiusHalf, left + knobOffset + knobRadiusHalf, top + knobOffset + knobRadiusHalf, 30.0F, 30.0F, true, knobHighlightPaint);
        canvas.drawArc(right - knobOffset - knobRadiusHalf, top + knobOffset - knobRadiusHalf, right - knobOffset + knobRadiusHalf, top + knobOffset + knobRadiusHalf, 15.0F, 60.0F, true, knobLightPaint);
        canvas.drawArc(right - knobOffset - knobRadiusHalf, top + knobOffset - knobRadiusHalf, right - knobOffset + knobRadiusHalf, top + knobOffset + knobRadiusHalf, 30.0F, 30.0F, true, knobHighlightPaint);
        canvas.drawCircle(left + knobOffset, top + knobOffset, knobInnerRadiusHalf, knobPaint);
        canvas.drawCircle(right - knobOffset, top + knobOffset, knobInnerRadiusHalf, knobPaint);
        canvas.drawCircle(left + knobOffset, top + knobOffset, knobInnerRadiusHalf, knobRingPaint);
        canvas.drawCircle(right - knobOffset, top + knobOffset, knobInnerRadiusHalf, knobRingPaint);
        canvas.drawCircle(left + knobOffset - knobInnerRadiusHalf / 5.0F, top + knobOffset - knobInnerRadiusHalf / 5.0F, knobInnerRadiusHalf / 2.0F, knobLightPaint);
        canvas.drawCircle(left + knobOffset - knobInnerRadiusHalf / 4.0F, top + knobOffset - knobInnerRadiusHalf / 4.0F, knobInnerRadiusHalf / 5.0F, knobHighlightPaint);
        canvas.drawCircle(right - knobOffset - knobInnerRadiusHalf / 5.0F, top + knobOffset - knobInnerRadiusHalf / 5.0F, knobInnerRadiusHalf / 2.0F, knobLightPaint);
        canvas.drawCircle(right - knobOffset - knobInnerRadiusHalf / 4.0F, top + knobOffset - knobInnerRadiusHalf / 4.0F, knobInnerRadiusHalf / 5.0F, knobHighlightPaint);
    }

    /**
     * Centers text horizontally by subtracting the bounds' center from the view's middle; row N
     * sits N lineSpacing below captionY. It uses cyanStrokePaint at whatever size the caller set.
     */
    private void drawCenteredText(Canvas canvas, int row, String text)
    {
        cyanStrokePaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, viewWidth / 2.0F - textBounds.exactCenterX(), captionY + row * lineSpacing, cyanStrokePaint);
    }

    /**
     * Draws one queue row, the target unit's row in bold at 1.2× size. It can also change
     * scrollTarget to bring the selected row into view.
     */
    private void drawListItem(Canvas canvas, int index, float left, float top, float right, float bottom)
    {
        // Auto-scroll runs only when no drag is in progress, so it does not fight the finger.
        if (!dragging)
        {
            // If the focused row starts above the padded top, scrollTarget moves so its top lands
            // 1 pixel below the padding; e.g. offset 100, top 120 and padded top 130 give 100 - 10
            // - 1 = 89. The row is not drawn this frame.
            if (top < listTop + listPadding && index == selectedIndex && selectionState == 1)
            {
                scrollTarget = scrollOffset - (listTop + listPadding - top) - 1.0F;

                // Clamped at 0 because the list cannot scroll above its first row.
                if (scrollTarget < 0.0F)
                {
                    scrollTarget = 0.0F;
                }

                return;
            }

            // Mirror case for a focused row hanging below the padded bottom; e.g. offset 60,
            // bottom 485 and padded bottom 470 give 60 + 15 + 1 = 76.
            if (bottom > listBottom - listPadding && index == selectedIndex && selectionState == 1)
            {
                scrollTarget = scrollOffset + (bottom - (listBottom - listPadding)) + 1.0F;
                return;
            }
        }

        // Rows crossing the list's outer edges are skipped entirely rather than clipped.
        if (top < listTop || bottom > listBottom)
            return;

        String text;
        // The row whose cell matches the controller's target gets a " > " marker in bold at 12/10
        // size; labelPaint is reset on every row because it is shared.
        if (isTargetEntry(index))
        {
            text = " > " + getItemLabel(index);
            labelPaint.setFakeBoldText(true);
            labelPaint.setTextSize(textSize * 12.0F / 10.0F);
        }
        else
        {
            text = getItemLabel(index);
            labelPaint.setFakeBoldText(false);
            labelPaint.setTextSize(textSize);
        }

        // The focus box appears only at home, where the list can be acted on.
        if (index == selectedIndex && selectionState == 1 && AifiApplication.deviceController.isAtHome())
        {
            canvas.drawRect(left, top, right, bottom, cyanStrokePaint);
        }

        labelPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The baseline is the row's middle minus the text's vertical center offset, which centers
        // the glyphs; text starts two paddings in from the row's left.
        canvas.drawText(text, left + listPadding * 2.0F, top + (bottom - top) / 2.0F - textBounds.exactCenterY(), labelPaint);
    }

    /**
     * Returns how many pixels to move per frame toward the scroll target, so scrolling is fast
     * over long gaps and slows near the end. E.g. a gap of 150 moves 25, 30 moves 4, 5 moves 1;
     * drawItemsScrolling caps the last step so it never passes the target.
     */
    private float scrollStep(float distance)
    {
        if (distance > 100.0F)
        {
            return 25.0F;
        }
        if (distance > 40.0F)
        {
            return 10.0F;
        }
        if (distance > 16.0F)
        {
            return 4.0F;
        }
        if (distance > 12.0F)
        {
            return 3.0F;
        }
        if (distance > 8.0F)
        {
            return 2.0F;
        }

        return 1.0F;
    }

    /**
     * When expanded, the chosen option is applied and stored as the power-save setting. Otherwise
     * the selector expands.
     */
    private void commitPowerSave(boolean applyChanges)
    {
        // applyChanges is passed on to collapse: a touch release passes true and the select button
        // false. In both cases the selector's index after collapsing is sent to the controller.
        if (powerSaveSelector.expanded)
        {
            powerSaveSelector.collapse(applyChanges);
            AifiApplication.deviceController.setPowerSave(powerSaveSelector.selectedIndex);
        }
        else
        {
            powerSaveSelector.expand();
        }
    }

    // All layout values are designed for a 640 pixel wide screen and scaled to the actual width.
    private boolean fitLayout(float width, float height)
    {
        // Recomputes only when the size changes and always returns true, so in onDraw only the
        // bitmap cache can stop drawing.
        if (width != viewWidth || height != viewHeight)
        {
            // E.g. a 1080 pixel wide view gives scale 1.6875, so textSize 25 becomes about 42.2
            // and listTop 120 becomes 202.5. Height is only compared, never used for the scale.
            float scale = width / 640.0F;
            highlightRadius = 40.0F * scale;
            firstWidth = 113.0F * scale;
            firstHeight = 105.0F * scale;
            secondWidth = 84.0F * scale;
            secondHeight = 105.0F * scale;
            wideWidth = 113.0F * scale;
            wideHeight = 84.0F * scale;
            firstButtonX = 71.0F * scale;
            firstButtonY = 592.0F * scale;
            secondButtonX = 278.0F * scale;
            secondButtonY = 624.0F * scale;
            thirdButtonX = 278.0F * scale;
            thirdButtonY = 806.0F * scale;
            fourthButtonX = 172.0F * scale;
            fourthButtonY = 725.0F * scale;
            fifthButtonX = 353.0F * scale;
            fifthButtonY = 725.0F * scale;
            secondHighlightLeft = 291.0F * scale;
            secondHighlightTop = 642.0F * scale;
            secondHighlightRight = 348.0F * scale;
            secondHighlightBottom = 711.0F * scale;
            thirdHighlightLeft = 291.0F * scale;
            thirdHighlightTop = 823.0F * scale;
            thirdHighlightRight = 348.0F * scale;
            thirdHighlightBottom = 894.0F * scale;
            fourthHighlightLeft = 194.0F * scale;
            fourthHighlightTop = 739.0F * scale;
            fourthHighlightRight = 264.0F * scale;
            fourthHighlightBottom = 797.0F * scale;
            fifthHighlightLeft = 377.0F * scale;
            fifthHighlightTop = 739.0F * scale;
            fifthHighlightRight = 446.0F * scale;
            fifthHighlightBottom = 797.0F * scale;
            bottomTextY = 950.0F * scale;
            dotRadius = 7.0F * scale;
            dotOffset = 30.0F * scale;
            leftMargin = 40.0F * scale;
            float menuRowY = 35.0F * scale;
            rightEdge = 601.0F * scale;
            float bottomRowY = 529.0F * scale;
            textSize = 25.0F * scale;
            titleY = 110.0F * scale;
            listTop = 120.0F * scale;
            listBottom = 480.0F * scale;
            itemHeight = 40.0F * scale;
            listPadding = 10.0F * scale;
            statusY = 517.0F * scale;
            captionY = 200.0F * scale;
            lineSpacing = 35.0F * scale;
            editTextSize = 30.0F * scale;
            editX = 175.0F * scale;
            editY = 188.0F * scale;
            aiFiOffsetX = 120.0F * scale;
            editLabelY = 220.0F * scale;
            float editButtonY = 192.0F * scale;
            powerSaveY = 310.0F * scale;
            selectorWidth = 340.0F * scale;
            selectorHeight = 45.0F * scale;
            textPadding = 10.0F * scale;
            secondColumnOffset = 205.0F * scale;
            partyTextSize = 23.0F * scale;

            // Buttons size themselves from the scale, and their widths are read just below, so
            // this must come before positioning.
            for (int i = 0; i < menuButtons.length; ++i)
            {
                menuButtons[i].setScale(scale);
            }

            powerSaveSelector.setScale(scale);

            // Free space shared between the four menu buttons in the top row
            float gap = rightEdge - leftMargin - menuButtons[1].width - menuButtons[0].width - menuButtons[2].width - menuButtons[3].width;
            // E.g. at scale 1 with buttons 0 to 3 being 100, 120, 110 and 90 wide: gap = 561 - 420
            // = 141, so they start at x 40, 187, 354 and 511, and the last ends exactly at 601.
            menuButtons[0].setPosition(leftMargin, menuRowY);
            menuButtons[1].setPosition(leftMargin + menuButtons[0].width + gap / 3.0F, menuRowY);
            menuButtons[2].setPosition(leftMargin + menuButtons[1].width + menuButtons[0].width + 2.0F * gap / 3.0F, menuRowY);
            menuButtons[3].setPosition(gap + (menuButtons[0].width + (leftMargin + menuButtons[1].width) + menuButtons[2].width), menuRowY);
            // Pairs 4 and 5, 6 and 7, and 9 to 11 share the bottom row; each menu draws and
            // hit-tests only its own buttons there, so the overlap never competes.
            menuButtons[4].setPosition(leftMargin, bottomRowY - menuButtons[4].height);
            menuButtons[5].setPosition(rightEdge - menuButtons[5].width, bottomRowY - menuButtons[5].height);
            menuButtons[6].setPosition(leftMargin, bottomRowY - menuButtons[6].height);
            menuButtons[7].setPosition(rightEdge - menuButtons[7].width, bottomRowY - menuButtons[7].height);
            menuButtons[8].setPosition(rightEdge - menuButtons[8].width, editButtonY);
            menuButtons[9].setPosition(rightEdge - menuButtons[9].width, bottomRowY - menuButtons[9].height);
            menuButtons[10].setPosition(leftMargin, bottomRowY - menuButtons[10].height);
            menuButtons[11].setPosition(rightEdge - menuButtons[11].width, bottomRowY - menuButtons[11].height);
            powerSaveSelector.setSize(selectorWidth, selectorHeight);
            // The selector is right-aligned at powerSaveY, level with the label drawEditMenu
            // places at the left margin.
            powerSaveSelector.setPosition(rightEdge - powerSaveSelector.width, powerSaveY);
            viewWidth = width;
            viewHeight = height;
        }

        return true;
    }

    /**
     * Maps a touch to a grid cell by dividing its offset from the grid's corner by one cell's
     * size, returning false outside the grid. With selectOnly true it moves the cursor there,
     * focuses the grid and schedules performInspect after 3 seconds; with false it only reports
     * whether the touch is still on the cursor's cell, which onDrag uses.
     */
    private boolean hitGrid(boolean selectOnly, float touchX, float touchY)
    {
        float localX = touchX - leftMargin - gridOffsetX;
        float localY = touchY - listTop - gridOffsetY;
        // E.g. a grid 561 wide with 3 columns has 187 pixel cells, so localX 200 gives 1.07,
        // column 1.
        float cellX = localX / (gridCellWidth / AifiApplication.deviceController.grid.width);
        float cellY = localY / (gridCellHeight / AifiApplication.deviceController.grid.height);

        // Checking the float before truncating matters: (int) of -0.5 is 0 and would otherwise
        // pass as column 0.
        if (cellX < 0.0F || cellX >= AifiApplication.deviceController.grid.width)
            return false;

        if (cellY < 0.0F || cellY >= AifiApplication.deviceController.grid.height)
            return false;

        if (!selectOnly)
        {
            return (AifiApplication.deviceController.grid.cursorX == (int) cellX) && (AifiApplication.deviceController.grid.cursorY == (int) cellY);
        }

        // cursorY is a screen row counted from the top, the same way drawStackView places cells.
        AifiApplication.deviceController.grid.cursorX = (int) cellX;
        AifiApplication.deviceController.grid.cursorY = (int) cellY;
        selectionState = 1;

        if (inspectRunnable != null)
            handler.removeCallbacks(inspectRunnable);

        inspectRunnable = new Runnable() { public void run() { performInspect(); } };
        handler.postDelayed(inspectRunnable, 3000);
        invalidate();
        return true;
    }

    /**
     * Fits the grid into the content area keeping each cell at a 180 by 60 design ratio, then
     * sizes knobs, strokes and text by how much that design was scaled. It runs every frame, so
     * grid size changes show on the next draw.
     */
    private void updateGridLayout()
    {
        gridCellWidth = 0.0F;
        gridCellHeight = 0.0F;
        gridOffsetX = 0.0F;
        gridOffsetY = 0.0F;
        int cols = AifiApplication.deviceController.grid.width;
        int rows = AifiApplication.deviceController.grid.height;
        float targetRatio = cols * 180.0F;
        float targetHeight = rows * 60.0F;
        float maxWidth = rightEdge - leftMargin;
        float maxHeight = listBottom - listTop;

        // Compares aspect ratios: if the area is relatively narrower than the grid, width limits
        // it and it is centered vertically, otherwise height limits it and it is centered
        // horizontally. E.g. at scale 1, 3 by 4 units want 540 by 240; the area is 561 by 360, and
        // 1.56 < 2.25, so the grid is 561 by about 249.3 with 55.3 above it.
        if (maxWidth / maxHeight < targetRatio / targetHeight)
        {
            gridCellWidth = maxWidth;
            gridCellHeight = gridCellWidth * targetHeight / targetRatio;
            gridOffsetY = (maxHeight - gridCellHeight) / 2.0F;
        }
        else
        {
            gridCellHeight = maxHeight;
            gridCellWidth = gridCellHeight * targetRatio / targetHeight;
            gridOffsetX = (maxWidth - gridCellWidth) / 2.0F;
        }

        // Both branches keep the design ratio, so the width alone gives the factor; e.g. 561 / 540
        // is about 1.039.
        float scale = gridCellWidth / targetRatio;
        knobOffset = 30.0F * scale;
        knobRadius = 35.0F * scale;
        knobInnerRadius = 19.0F * scale;
        strokeWidth = 2.0F * scale;
        innerStrokeWidth = 2.0F * scale;
        iconWidth = 53.0F * scale;
        iconHeight = 35.0F * scale;
        cornerRadius = 4.0F * scale;
        borderPaint.setStrokeWidth(strokeWidth);
        stackPaint.setStrokeWidth(innerStrokeWidth);
        knobRingPaint.setStrokeWidth(1.0F * scale);
        gridTextPaint.setTextSize(18.0F * scale);
    }

    /**
     * Centers the message both ways inside the list area, using the same bounds-center method as
     * the other centered text.
     */
    private void drawNotConnected(Canvas canvas)
    {
        String text = activity.getString(R.string.notConnected);
        cyanStrokePaint.setTextSize(textSize);
        cyanStrokePaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, viewWidth / 2.0F - textBounds.exactCenterX(), listTop + (listBottom - listTop) / 2.0F - textBounds.exactCenterY(), cyanStrokePaint);
    }

    /**
     * Sets hitZone on touch-down. The checks run in a fixed order: the five-button pad first, then
     * the four top menu buttons, then controls that exist only in the active menu. The first match
     * wins, so buttons that share a screen spot only compete inside their own menu. Zone codes: 1
     * to 5 are pad buttons, 6 to 9 menus 0 to 3, 10 and 11 buttons 4 and 5, 12 and 13 buttons 6
     * and 7, 14 button 8, 15 the power-save selector, 16, 18 and 19 buttons 9 to 11, 17 a list
     * row, 20 a grid cell.
     */
    private boolean onPress(float touchX, float touchY)
    {
        boolean handled = false;
        // An expanded power-save selector collapses on any press except pad buttons 1 to 3 or the
        // selector itself. That lets the pad step through its options.
        boolean collapseAllowed = powerSaveSelector.expanded;
        hasTouch = false;
        hitZone = 0;

        // Pad boxes include their edges; buttons 2 and 3 share secondWidth and secondHeight.
        if (touchX >= firstButtonX && touchX <= firstButtonX + firstWidth &&
                touchY >= firstButtonY && touchY <= firstButtonY + firstHeight)
        {
            hitZone = 1;
            collapseAllowed = false;
        }
        else if (touchX >= secondButtonX && touchX <= secondButtonX + secondWidth &&
                touchY >= secondButtonY && touchY <= secondButtonY + secondHeight)
        {
            hitZone = 2;
            collapseAllowed = false;
        }
        else if (touchX >= thirdButtonX && touchX <= thirdButtonX + secondWidth &&
                touchY >= thirdButtonY && touchY <= thirdButtonY + secondHeight)
        {
            hitZone = 3;
            collapseAllowed = false;
        }
        else if (touchX >= fourthButtonX && touchX <= fourthButtonX + wideWidth &&
                touchY >= fourthButtonY && touchY <= fourthButtonY + wideHeight)
        {
            hitZone = 4;
        }
        else if (touchX >= fifthButtonX && touchX <= fifthButtonX + wideWidth &&
                touchY >= fifthButtonY && touchY <= fifthButtonY + wideHeight)
        {
            hitZone = 5;
        }
        else if (menuButtons[1].containsPoint(touchX, touchY))
        {
            hitZone = 7;
        }
        else if (menuButtons[0].containsPoint(touchX, touchY))
        {
            hitZone = 6;
        }
        else if (menuButtons[2].containsPoint(touchX, touchY))
        {
            hitZone = 8;
        }
        else if (menuButtons[3].containsPoint(touchX, touchY))
        {
            hitZone = 9;
        }
        else if (activeMenu == 1 && menuButtons[4].containsPoint(touchX, touchY))
        {
            hitZone = 10;
        }
        else if (activeMenu == 1 && menuButtons[5].containsPoint(touchX, touchY))
        {
            hitZone = 11;
        }
        else if (activeMenu == 0 && menuButtons[6].containsPoint(touchX, touchY))
        {
            hitZone = 12;
        }
        else if (activeMenu == 0 && menuButtons[7].containsPoint(touchX, touchY))
        {
            hitZone = 13;
        }
        else if (activeMenu == 0 && hitGrid(true, touchX, touchY))
        {
            hitZone = 20;
        }
        else if (activeMenu == 2 && menuButtons[8].containsPoint(touchX, touchY))
        {
            hitZone = 14;
        }
        else if (activeMenu == 2 && powerSaveSelector.isTouching(touchX, touchY))
        {
            hitZone = 15;
            collapseAllowed = false;
        }
        else if (activeMenu == 3 && menuButtons[9].containsPoint(touchX, touchY) && AifiApplication.infoPage == 0)
        {
            hitZone = 16;
        }
        else if (activeMenu == 3 && menuButtons[10].containsPoint(touchX, touchY) && AifiApplication.infoPage == 1)
        {
            hitZone = 18;
        }
        else if (activeMenu == 3 && menuButtons[11].containsPoint(touchX, touchY) && AifiApplication.infoPage == 1)
        {
            hitZone = 19;
        }
        else if (activeMenu == 1 && touchX >= leftMargin && touchX <= rightEdge &&
                touchY >= listTop && touchY <= listBottom && AifiApplication.deviceController.isAtHome())
        {
            int visibleIndex = 0;
            hitZone = 17;
            this.touchY = touchY;
            scrollStart = scrollOffset;
            selectionState = 1;
            int itemCount = AifiApplication.deviceController.queue.countActive();

            // Scrollable rows are itemHeight tall and shifted by scrollOffset; e.g. at scale 1,
            // offset 60 and touchY 200 give (200 - 130 + 60) / 40 = 3.25, row 3. A list that fits
            // spreads its rows over the padded height as drawItemsStatic does: 4 rows get 85
            // pixels each, so touchY 300 gives row 2.
            if (isListScrollable())
            {
                visibleIndex = (int) ((touchY - listTop - listPadding + scrollOffset) / itemHeight);
            }
            else if (itemCount > 0)
            {
                float rowHeight = (listBottom - listTop - listPadding * 2.0F) / itemCount;
                visibleIndex = (int) ((touchY - listTop - listPadding) / rowHeight);
            }

            // A press on the row that already has focus counts up holdCount so that row can be
            // acted on; a press on another row only moves focus.
            if (selectedIndex == visibleIndex)
            {
                holdCount++;
            }
            else
            {
                holdCount = 0;
            }

            selectedIndex = visibleIndex;

            if (holdRunnable != null)
                handler.removeCallbacks(holdRunnable);

            // After 2 seconds onHoldReady sends a hold if the finger is still down on the same
            // row.
            holdRunnable = new Runnable() { public void run() { onHoldReady(); } };
            handler.postDelayed(holdRunnable, 2000);
        }

        if (collapseAllowed)
        {
            powerSaveSelector.expanded = false;
            invalidate();
        }

        // A press outside every zone returns false, so Android delivers no further events of this
        // gesture here, and the controls hide after 3 seconds.
        if (hitZone == 0)
        {
            activity.hideControlsAfter(3000);
        }
        else
        {
            invalidate();
            hasTouch = true;
            touchValid = true;
            handled = true;
        }

        return handled;
    }

    /**
     * True when an entry exists at index and its x and y equal the controller's target cell.
     */
    private boolean isTargetEntry(int index)
    {
        DeviceSlot entry = AifiApplication.deviceController.queue.entryAt(index);
        return entry != null && entry.x == AifiApplication.deviceController.targetX && entry.y == AifiApplication.deviceController.targetY;
    }

    /**
     * The format is name (detail - description), name (detail) or name (description), depending
     * on which fields are non-empty. A missing entry gives "".
     */
    private String getItemLabel(int index)
    {
        DeviceSlot entry = AifiApplication.deviceController.queue.entryAt(index);

        if (entry == null)
            return "";

        // E.g. detail "B" and description "C" give withPrefix(name) + " (B - C)"; null and empty
        // fields are treated alike.
        String label = AifiApplication.deviceController.withPrefix(entry.name);
        if (entry.detail != null && entry.detail.length() > 0)
        {
            if (entry.description != null && entry.description.length() > 0)
            {
                label = label + " (" + entry.detail + " - " + entry.description + ")";
            }
            else
            {
                label = label + " (" + entry.detail + ")";
            }
        }
        else if (entry.description != null && entry.description.length() > 0)
        {
            label = label + " (" + entry.description + ")";
        }

        return label;
    }

    /**
     * Draws menu 1: title, queue rows, list frame and the join-or-skip and resend buttons. At home
     * in party mode with fewer than 2 active entries it shows the party questions instead and
     * stops there.
     */
    private void drawSelectMenu(Canvas canvas)
    {
        cyanStrokePaint.setTextSize(textSize);
        String title;

        if (AifiApplication.deviceController.isAtHome())
        {
            if (AifiApplication.deviceController.isPartyMode() && AifiApplication.deviceController.queue.countActive() < 2)
            {
                drawPartyQuestions(canvas);
                return;
            }

            title = activity.getString(R.string.chooseSomeone);
        }
        else
        {
            title = activity.getString(R.string.viewOnly);
        }

        canvas.drawText(title, leftMargin, titleY, cyanStrokePaint);

        if (isListScrollable())
        {
            drawItemsScrolling(canvas);
        }
        else
        {
            drawItemsStatic(canvas);
        }

        // Button 4's label follows inQueue, and updateWidth runs after every change so its size
        // matches the new text.
        if (AifiApplication.deviceController.inQueue)
        {
            menuButtons[4].text = activity.getString(R.string.skipBtn);
        }
        else
        {
            menuButtons[4].text = activity.getString(R.string.joinBtn);
        }

        menuButtons[4].updateWidth();
        // Repaints background image 13 over the strip right of the list's inner edge; list text is
        // never clipped, so this hides any that runs past the frame.
        bitmapRect.left = (int)(rightEdge - listPadding + 1.0F);
        bitmapRect.top = (int)listTop;
        bitmapRect.right = (int)viewWidth;
        bitmapRect.bottom = (int)listBottom;
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(13), bitmapRect, bitmapRect, null);
        // The shared paint is widened for the frame and set back to 0, a hairline, so later text
        // and outlines are not thickened.
        cyanStrokePaint.setStrokeWidth(2.0F);
        canvas.drawRect(leftMargin, listTop, rightEdge, listBottom, cyanStrokePaint);
        cyanStrokePaint.setStrokeWidth(0.0F);

        // When a resend is possible, the two buttons split focus by subSelection; otherwise the
        // single button has focus whenever selectionState is 2.
        if (AifiApplication.deviceController.queue.needsResend())
        {
            menuButtons[4].draw(canvas, false, selectionState == 2 && subSelection == 0);
            menuButtons[5].draw(canvas, false, selectionState == 2 && subSelection == 1);
        }
        else
        {
            menuButtons[4].draw(canvas, false, selectionState == 2);
        }
    }

    /**
     * Tracks the finger during a press: for buttons and the grid it clears touchValid once the
     * finger leaves the pressed zone, so the release does nothing, and for the list it turns a
     * long enough move into scrolling. It returns true whenever a press is active, consuming the
     * move.
     */
    private boolean onDrag(float touchX, float touchY)
    {
        boolean handled = false;

        if (hasTouch)
        {
            if (hitZone == 1)
            {
                if (touchX < firstButtonX || touchX > firstButtonX + firstWidth ||
                        touchY < firstButtonY || touchY > firstButtonY + firstHeight)
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 2)
            {
                if (touchX < secondButtonX || touchX > secondButtonX + secondWidth ||
                        touchY < secondButtonY || touchY > secondButtonY + secondHeight)
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 3)
            {
                if (touchX < thirdButtonX || touchX > thirdButtonX + secondWidth ||
                        touchY < thirdButtonY || touchY > thirdButtonY + secondHeight)
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 4)
            {
                if (touchX < fourthButtonX || touchX > fourthButtonX + wideWidth ||
                        touchY < fourthButtonY || touchY > fourthButtonY + wideHeight)
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 5)
            {
                if (touchX < fifthButtonX || touchX > fifthButtonX + wideWidth ||
                        touchY < fifthButtonY || touchY > fifthButtonY + wideHeight)
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 7)
            {
                if (!menuButtons[1].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 6)
            {
                if (!menuButtons[0].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 8)
            {
                if (!menuButtons[2].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 9)
            {
                if (!menuButtons[3].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 10)
            {
                if (!menuButtons[4].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 11)
            {
                if (!menuButtons[5].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 12)
            {
                if (!menuButtons[6].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 13)
            {
                if (!menuButtons[7].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 20)
            {
                if (!hitGrid(false, touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 14)
            {
                if (!menuButtons[8].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 15)
            {
                if (!powerSaveSelector.isTouching(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 16)
            {
                if (!menuButtons[9].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 18)
            {
                if (!menuButtons[10].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 19)
            {
                if (!menuButtons[11].containsPoint(touchX, touchY))
                {
                    touchValid = false;
                }
            }
            else if (hitZone == 17 && isListScrollable() &&
                    (this.touchY - touchY < -itemHeight || this.touchY - touchY > itemHeight))
            {
                // Starting to scroll cancels the pending hold.
                if (holdRunnable != null)
                    handler.removeCallbacks(holdRunnable);

                // Moving the finger up increases the offset; e.g. press at 300, finger at 200 and
                // start offset 40 give 140. Only the target is clamped, and drawItemsScrolling
                // then eases the offset to it.
                scrollOffset = scrollStart + (this.touchY - touchY);
                scrollTarget = scrollOffset;

                if (scrollTarget < 0.0F)
                {
                    scrollTarget = 0.0F;
                }

                if (scrollTarget > maxScroll())
                {
                    scrollTarget = maxScroll();
                }

                // The row now under the original press point gets focus, clamped to the list's
                // rows; moving to a new row resets holdCount so the release does not act on it.
                int visibleIndex = (int) ((this.touchY - listTop - listPadding + scrollOffset) / itemHeight);

                if (visibleIndex < 0)
                {
                    visibleIndex = 0;
                }

                int itemCount = AifiApplication.deviceController.queue.countActive();

                if (visibleIndex >= itemCount)
                {
                    visibleIndex = itemCount - 1;
                }

                if (visibleIndex != selectedIndex)
                {
                    selectedIndex = visibleIndex;
                    holdCount = 0;
                }

                dragging = true;
                invalidate();
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Left-column text for an info row, or null for a blank. Page 0 has captions on rows 0 and 6;
     * page 1 has text on rows 0 to 12 except 3, with row 0 ending in the major.minor version.
     */
    private String getSideCaption(int row)
    {
        if (AifiApplication.infoPage == 0)
        {
            if (row == 0)
            {
                return activity.getString(R.string.registrationSideCaption);
            }

            if (row == 6)
            {
                return activity.getString(R.string.messageSideCaption);
            }
        }

        if (AifiApplication.infoPage == 1)
        {
            switch (row)
            {
                case 0:
                    return activity.getString(R.string.evolvePageText1) + AifiApplication.deviceController.versionMajor + "." + AifiApplication.deviceController.versionMinor;

                case 1:
                    return activity.getString(R.string.evolvePageText2);

                case 2:
                    return activity.getString(R.string.evolvePageText3);

                case 4:
                    return activity.getString(R.string.evolvePageText4);

                case 5:
                    return activity.getString(R.string.evolvePageText5);

                case 6:
                    return activity.getString(R.string.evolvePageText6);

                case 7:
                    return activity.getString(R.string.evolvePageText7);

                case 8:
                    return activity.getString(R.string.evolvePageText8);

                case 9:
                    return activity.getString(R.string.evolvePageText9);

                case 10:
                    return activity.getString(R.string.evolvePageText10);

                case 11:
                    return activity.getString(R.string.evolvePageText11);

                case 12:
                    return activity.getString(R.string.evolvePageText12);
            }
        }

        return null;
    }

    /**
     * Six centered lines from captionY down, one lineSpacing apart, at the size set just before.
     */
    private void drawPartyQuestions(Canvas canvas)
    {
        cyanStrokePaint.setTextSize(textSize);
        drawCenteredText(canvas, 0, activity.getString(R.string.partyQ1));
        drawCenteredText(canvas, 1, activity.getString(R.string.partyQ2));
        drawCenteredText(canvas, 2, activity.getString(R.string.partyQ3));
        drawCenteredText(canvas, 3, activity.getString(R.string.partyQ4));
        drawCenteredText(canvas, 4, activity.getString(R.string.partyQ5));
        drawCenteredText(canvas, 5, activity.getString(R.string.partyQ6));
    }

    /**
     * Right-column text for info page 0 only: rows 0 to 4 fixed text, row 6 an update or
     * up-to-date message, row 7 the version change when an update is possible. Other rows, and
     * every row on page 1, give null.
     */
    private String getRegistrationText(int row)
    {
        if (AifiApplication.infoPage != 0)
        {
            return null;
        }

        switch (row)
        {
            case 0:
                return activity.getString(R.string.registrationText1);
            case 1:
                return activity.getString(R.string.registrationText2);
            case 2:
                return activity.getString(R.string.registrationText3);
            case 3:
                return activity.getString(R.string.registrationText4);
            case 4:
                return activity.getString(R.string.registrationText5);
            case 6:
                return canEvolve() ? activity.getString(R.string.messageTextEvolve) : activity.getString(R.string.messageTextUpToDate);
            case 7:
                return canEvolve() ? getEvolveText() : null;
        }

        return null;
    }

    /**
     * Lays rows out every itemHeight from the padded top, shifted up by scrollOffset, then moves
     * the offset one scrollStep toward scrollTarget. Each step calls invalidate, so frames keep
     * coming until the two match, and only then is dragging cleared.
     */
    private void drawItemsScrolling(Canvas canvas)
    {
        float itemSpan = itemHeight;
        int itemCount = AifiApplication.deviceController.queue.countActive();

        for (int index = 0; index < itemCount; ++index)
        {
            float itemTop = listTop + listPadding + index * itemSpan - scrollOffset;
            float itemBottom = listTop + listPadding + (index + 1) * itemSpan - scrollOffset;
            drawListItem(canvas, index, leftMargin + listPadding, itemTop, rightEdge - listPadding, itemBottom);
        }

        if (scrollOffset > scrollTarget)
        {
            scrollOffset -= scrollStep(scrollOffset - scrollTarget);

            // Snapping to the target ends the animation exactly instead of overshooting back and
            // forth.
            if (scrollOffset < scrollTarget)
            {
                scrollOffset = scrollTarget;
            }

            invalidate();
        }
        else if (scrollOffset < scrollTarget)
        {
            scrollOffset += scrollStep(scrollTarget - scrollOffset);

            if (scrollOffset > scrollTarget)
            {
                scrollOffset = scrollTarget;
            }

            invalidate();
        }
        else
        {
            dragging = false;
        }
    }

    /**
     * Used when all rows fit: the padded height is split evenly, e.g. 340 pixels over 4 rows gives
     * 85 each, so rows grow to fill the frame. With no rows nothing is drawn and no division by
     * zero occurs.
     */
    private void drawItemsStatic(Canvas canvas)
    {
        int itemCount = AifiApplication.deviceController.queue.countActive();

        if (itemCount > 0)
        {
            float rowHeight = (listBottom - listTop - listPadding * 2.0F) / itemCount;

            for (int index = 0; index < itemCount; ++index)
            {
                float itemTop = listTop + listPadding + index * rowHeight;
                float itemBottom = listTop + listPadding + (index + 1) * rowHeight;
                drawListItem(canvas, index, leftMargin + listPadding, itemTop, rightEdge - listPadding, itemBottom);
            }
        }
    }

    /**
     * row counts data rows and gridRow counts screen rows. The grid accessors take the data row.
     * cursorY and the drawing position use the screen row.
     */
    private void drawStackView(Canvas canvas)
    {
        cyanStrokePaint.setTextSize(textSize);
        String label = activity.getString(R.string.stackConfiguration);
        // While the grid has focus, the title names the mode being shown instead of the screen.
        if (selectionState == 1)
        {
            if (batteryMode)
            {
                label = activity.getString(R.string.batteryBtn);
            }
            else
            {
                label = activity.getString(R.string.unitName);
            }
        }

        if (label.length() > 0)
        {
            cyanStrokePaint.getTextBounds(label, 0, label.length(), textBounds);
            canvas.drawText(label, viewWidth / 2.0F - textBounds.exactCenterX(), titleY, cyanStrokePaint);
        }

        for (int row = 0; row < AifiApplication.deviceController.grid.height; ++row)
        {
            for (int col = 0; col < AifiApplication.deviceController.grid.width; ++col)
            {
                // Rows are drawn bottom-up
                int gridRow = AifiApplication.deviceController.grid.height - row - 1;

                // Cells with a value of 0 or less are empty and not drawn.
                if (AifiApplication.deviceController.grid.getCell(col, row) <= 0)
                    continue;

                setCellColor(col, row);

                // The cursor's cell is drawn lighter while the grid has focus.
                if (selectionState == 1 && col == AifiApplication.deviceController.grid.cursorX && gridRow == AifiApplication.deviceController.grid.cursorY)
                {
                    cellFillPaint.setARGB(255, 80, 80, 80);
                    cellInnerPaint.setARGB(255, 60, 60, 60);
                }
                else
                {
                    cellFillPaint.setARGB(255, 40, 40, 40);
                    cellInnerPaint.setARGB(255, 32, 32, 32);
                }

                // Edges come from col and col + 1 times the cell size, so neighboring cells share
                // exact edges with no rounding gap.
                float cellLeft = leftMargin + gridOffsetX + col * gridCellWidth / AifiApplication.deviceController.grid.width;
                float cellTop = listTop + gridOffsetY + gridRow * gridCellHeight / AifiApplication.deviceController.grid.height;
                float cellRight = leftMargin + gridOffsetX + (col + 1) * gridCellWidth / AifiApplication.deviceController.grid.width;
                float cellBottom = listTop + gridOffsetY + (gridRow + 1) * gridCellHeight / AifiApplication.deviceController.grid.height;
                drawCell(canvas, cellLeft, cellTop, cellRight, cellBottom);

                if (batteryMode)
                {
                    int batteryLevel = AifiApplication.deviceController.grid.computeHeight(col, row);
                    String batteryLabel = "";
                    // Above 5, category 3 or more reads LOW, otherwise the number up to 100; 5 or
                    // below, or above 100 in a lower category, leaves the cell blank. E.g. 42 in
                    // category 1 prints "42 %".
                    if (batteryLevel > 5 && AifiApplication.deviceController.grid.getCategory(col, row) >= 3)
                    {
                        batteryLabel = "LOW";
                    }
                    else if (batteryLevel > 5 && batteryLevel <= 100)
                    {
                        batteryLabel = batteryLevel + " %";
                    }

                    gridTextPaint.getTextBounds(batteryLabel, 0, batteryLabel.length(), textBounds);
                    // Width and height of this one cell, as the difference of its two edges.
                    float cellWidth = (col + 1) * gridCellWidth / AifiApplication.deviceController.grid.width - col * gridCellWidth / AifiApplication.deviceController.grid.width;
                    float cellHeight = (gridRow + 1) * gridCellHeight / AifiApplication.deviceController.grid.height - gridRow * gridCellHeight / AifiApplication.deviceController.grid.height;
                    canvas.drawText(batteryLabel, cellLeft + cellWidth / 2.0F - textBounds.exactCenterX(), cellTop + cellHeight / 2.0F - textBounds.exactCenterY(), gridTextPaint);
                }
            }
        }

        String statusText;
        if (selectionState == 1)
        {
            if (batteryMode)
            {
                // cursorY counts from the top, so it is turned into a data row before reading
                // the battery.
                int gridRow = AifiApplication.deviceController.grid.height - 1 - AifiApplication.deviceController.grid.cursorY;
                int batteryLevel = AifiApplication.deviceController.grid.computeHeight(AifiApplication.deviceController.grid.cursorX, gridRow);

                // The status line clamps to 0 to 100 and shows any value from 1 up, while cell
                // labels need more than 5.
                if (batteryLevel < 0)
                {
                    batteryLevel = 0;
                }

                if (batteryLevel > 100)
                {
                    batteryLevel = 100;
                }

                if (batteryLevel >= 1 && AifiApplication.deviceController.grid.getCategory(AifiApplication.deviceController.grid.cursorX, gridRow) >= 3)
                {
                    statusText = "LOW";
                }
                else if (batteryLevel >= 1)
                {
                    statusText = batteryLevel + " %";
                }
                else
                {
                    statusText = "";
                }
            }
            else if (AifiApplication.deviceController.grid.isCurrentNoteEmpty())
            {
                // With no note yet for the cursor's unit, the name is requested and the line stays
                // blank this frame.
                requestCursorUnitName();
                statusText = "";
            }
            else
            {
                statusText = "aiFi " + AifiApplication.deviceController.grid.getCurrentNote();
            }
        }
        else
        {
            // Without grid focus the status line shows the pattern name.
            statusText = AifiApplication.deviceController.grid.getPatternName();
        }

        if (statusText != null && statusText.length() > 0)
        {
            cyanStrokePaint.getTextBounds(statusText, 0, statusText.length(), textBounds);
            canvas.drawText(statusText, viewWidth / 2.0F - textBounds.exactCenterX(), statusY, cyanStrokePaint);
        }

        menuButtons[6].draw(canvas, false, selectionState == 2 && subSelection == 0);
        menuButtons[7].draw(canvas, false, selectionState == 2 && subSelection == 1);

        // Each redraw while animating replaces the queued pulse with a new one 50 ms out, so only
        // one step is ever pending.
        if (animating)
        {
            if (blinkRunnable != null)
                handler.removeCallbacks(blinkRunnable);

            blinkRunnable = new Runnable() { public void run() { pulseBrightness(); } };
            handler.postDelayed(blinkRunnable, 50);
        }
    }

    /**
     * Converts the cursor's screen row to a data row before asking for the name; e.g. height 4 and
     * cursorY 0 ask for row 3.
     */
    private void requestCursorUnitName()
    {
        int gridRow = AifiApplication.deviceController.grid.height - 1 - AifiApplication.deviceController.grid.cursorY;
        AifiApplication.deviceController.requestUnitName(AifiApplication.deviceController.grid.cursorX, gridRow);
    }

    /**
     * Draws the name label with a faded "aiFi" beside it, the name button focused at
     * selectionState 1, and the power-save label and selector focused at 2. The text field itself
     * is a separate widget placed by showNameEditor.
     */
    private void drawEditMenu(Canvas canvas)
    {
        titlePaint.setTextSize(editTextSize);
        canvas.drawText(activity.getString(R.string.nameEdit), leftMargin, editLabelY, titlePaint);
        titlePaint.setAlpha(180);
        canvas.drawText("aiFi", leftMargin + aiFiOffsetX, editLabelY, titlePaint);
        // Alpha goes back to full so the power-save label below is opaque.
        titlePaint.setAlpha(255);
        menuButtons[8].draw(canvas, false, selectionState == 1);
        canvas.drawText(activity.getString(R.string.PowerSave), leftMargin, powerSaveY, titlePaint);
        powerSaveSelector.draw(canvas, selectionState == 2);
    }

    /**
     * Draws two text columns, lineStep apart, for as long as the next line stays above listBottom;
     * at the 640 design width that is rows 0 to 9 on both pages. Then it draws the evolve buttons
     * when an update is possible.
     */
    private void drawInfoMenu(Canvas canvas)
    {
        float lineStep = partyTextSize * 12.0F / 10.0F;
        cyanStrokePaint.setTextSize(partyTextSize);

        int shift = 0;
        for (int row = 0; captionY - shift + (row + 1) * lineStep < listBottom; ++row)
        {
            // On page 1, left-column rows after 3 move up by two thirds of a line, e.g. (int)(2 ×
            // 27.6 / 3) = 18 at scale 1; the right column is not shifted.
            if (AifiApplication.infoPage == 1 && row > 3)
            {
                shift = (int)(2.0F * lineStep / 3.0F);
            }

            String sideText = getSideCaption(row);
            String infoText = getRegistrationText(row);

            if (sideText != null)
            {
                canvas.drawText(sideText, leftMargin + textPadding, captionY - shift + row * lineStep, cyanStrokePaint);
            }

            if (infoText != null)
            {
                canvas.drawText(infoText, leftMargin + secondColumnOffset + textPadding, captionY + row * lineStep, cyanStrokePaint);
            }
        }

        if (canEvolve())
        {
            if (AifiApplication.infoPage == 0)
            {
                menuButtons[9].draw(canvas, false, selectionState == 1);
            }
            else if (AifiApplication.infoPage == 1)
            {
                menuButtons[10].draw(canvas, false, selectionState == 1 && subSelection == 0);
                menuButtons[11].draw(canvas, false, selectionState == 1 && subSelection == 1);
            }
        }
    }

    /**
     * The list scrolls when its rows, itemHeight each, are taller than the padded frame. All
     * values scale alike, so this holds from 9 active entries at any width: 8 × 40 = 320 fits in
     * 340, 9 × 40 = 360 does not.
     */
    private boolean isListScrollable()
    {
        float itemsHeight = itemHeight * AifiApplication.deviceController.queue.countActive();
        float visibleHeight = listBottom - listTop - listPadding * 2.0F;

        if (itemsHeight > visibleHeight)
        {
            return true;
        }

        return false;
    }

    /**
     * Largest offset that still fills the frame; e.g. 10 entries give 400 - 340 = 60. It is only
     * called after isListScrollable is true, where the result is positive.
     */
    private float maxScroll()
    {
        return itemHeight * AifiApplication.deviceController.queue.countActive() - (listBottom - listTop - listPadding * 2.0F);
    }

    /**
     * Finishes a press. Only a press still valid acts, according to its zone; either way the press
     * ends, the controls hide after 3 seconds and the event is consumed.
     */
    private boolean onRelease()
    {
        boolean handled = false;

        if (hasTouch)
        {
            if (touchValid)
            {
                if (hitZone == 1)
                {
                    onSelect();
                }
                else if (hitZone == 5)
                {
                    // Zone 5 goes to the next menu from the menu row, moves the grid cursor right
                    // in the grid, and elsewhere shifts focus to the right-hand control.
                    if (selectionState == 0)
                    {
                        setActiveMenu(activeMenu + 1);
                    }
                    else if (selectionState == 1 && activeMenu == 0)
                    {
                        AifiApplication.deviceController.grid.moveCursorRight();
                        scheduleReset();
                    }
                    else
                    {
                        ++subSelection;

                        if (subSelection > 1)
                        {
                            subSelection = 1;
                        }
                    }
                }
                else if (hitZone == 4)
                {
                    // Zone 4 mirrors zone 5: previous menu, cursor left, or the left-hand control.
                    if (selectionState == 0)
                    {
                        setActiveMenu(activeMenu - 1);
                    }
                    else if (selectionState == 1 && activeMenu == 0)
                    {
                        AifiApplication.deviceController.grid.moveCursorLeft();
                        scheduleReset();
                    }
                    else
                    {
                        --subSelection;

                        if (subSelection < 0)
                        {
                            subSelection = 0;
                        }
                    }
                }
                else if (hitZone == 3)
                {
                    // Zone 3 moves focus downward, with rules per menu.
                    int itemCount;
                    if (activeMenu == 1)
                    {
                        // Away from home the list cannot take focus, so focus jumps straight to
                        // the buttons.
                        if (!AifiApplication.deviceController.isAtHome())
                        {
                            selectionState = 2;
                        }

                        if (selectionState == 1)
                        {
                            ++selectedIndex;
                            itemCount = AifiApplication.deviceController.queue.countActive();

                            // Past the last row focus stays on it and drops to the buttons; e.g.
                            // with 5 entries row 4 becomes 5 ≥ 5, so it is set back to row 4 with
                            // selectionState 2.
                            if (selectedIndex >= itemCount)
                            {
                                --itemCount;
                                selectedIndex = itemCount;
                                ++selectionState;
                            }
                        }
                        else
                        {
                            ++selectionState;

                            if (selectionState > 2)
                            {
                                selectionState = 2;
                            }
                        }
                    }
                    else if (activeMenu == 0)
                    {
                        if (selectionState == 1)
                        {
                            // moveCursorDown returning true moves focus from the grid to the
                            // buttons below.
                            if (AifiApplication.deviceController.grid.moveCursorDown())
                            {
                                ++selectionState;
                            }

                            scheduleReset();
                        }
                        else
                        {
                            ++selectionState;

                            // Entering the grid from the menu row runs skipEmptyLeft on the
                            // cursor.
                            if (selectionState == 1)
                            {
                                AifiApplication.deviceController.grid.skipEmptyLeft();
                            }

                            if (selectionState > 2)
                            {
                                selectionState = 2;
                            }
                        }
                    }
                    else if (activeMenu == 3)
                    {
                        // The info menu takes focus only when an update is possible, and only one
                        // level deep.
                        if (canEvolve())
                        {
                            ++selectionState;

                            if (selectionState > 1)
                            {
                                selectionState = 1;
                            }
                        }
                    }
                    else if (activeMenu != 2)
                    {
                        ++selectionState;

                        if (selectionState > 1)
                        {
                            selectionState = 1;
                        }
                    }
                    else if (selectionState == 2 && powerSaveSelector.expanded)
                    {
                        // With the selector open in menu 2, down steps through its options rather
                        // than moving focus.
                        powerSaveSelector.moveDown();
                    }
                    else
                    {
                        ++selectionState;

                        if (selectionState > 2)
                        {
                            selectionState = 2;
                        }
                    }
                }
                else if (hitZone == 2)
                {
                    if (activeMenu == 1)
                    {
                        // Away from home, up returns focus straight to the menu row.
                        if (!AifiApplication.deviceController.isAtHome())
                        {
                            selectionState = 0;
                        }

                        if (selectionState == 1)
                        {
                            --selectedIndex;

                            // Going above the first row returns focus to the menu row.
                            if (selectedIndex < 0)
                            {
                                selectedIndex = 0;
                                --selectionState;
                            }
                        }
                        else
                        {
                            --selectionState;

                            if (selectionState < 0)
                            {
                                selectionState = 0;
                            }
                        }
                    }
                    else if (activeMenu == 0)
                    {
                        if (selectionState == 1)
                        {
                            // moveCursorUp returning true lifts focus from the grid back to the
                            // menu row.
                            if (AifiApplication.deviceController.grid.moveCursorUp())
                            {
                                --selectionState;
                            }

                            scheduleReset();
                        }
                        else
                        {
                            --selectionState;

                            // Coming back up from the buttons into the grid also runs
                            // skipEmptyLeft.
                            if (selectionState == 1)
                            {
                                AifiApplication.deviceController.grid.skipEmptyLeft();
                            }

                            if (selectionState < 0)
                            {
                                selectionState = 0;
                            }
                        }
                    }
                    else if (activeMenu == 2)
                    {
                        // While the expanded selector has focus, up moves its selection. When
                        // moveUp returns true, the selector collapses and focus goes up to
                        // the name button.
                        if (selectionState == 2 && powerSaveSelector.expanded)
                        {
                            if (powerSaveSelector.moveUp())
                            {
                                powerSaveSelector.expanded = false;
                                --selectionState;
                            }
                        }
                        else
                        {
                            --selectionState;

                            if (selectionState < 0)
                            {
                                selectionState = 0;
                            }
                        }
                    }
                    else
                    {
                        --selectionState;

                        if (selectionState < 0)
                        {
                            selectionState = 0;
                        }
                    }
                }
                else if (hitZone == 7)
                {
                    // Top buttons switch menu and reset focus to the menu row; the queue menu also
                    // restarts at its first row.
                    setActiveMenu(1);
                    selectionState = 0;
                    selectedIndex = 0;
                }
                else if (hitZone == 6)
                {
                    setActiveMenu(0);
                    selectionState = 0;
                }
                else if (hitZone == 8)
                {
                    setActiveMenu(2);
                    selectionState = 0;
                }
                else if (hitZone == 9)
                {
                    setActiveMenu(3);
                    selectionState = 0;
                }
                else if (hitZone == 10)
                {
                    // Touching a menu's own button moves pad focus onto it, so pad navigation
                    // continues from there.
                    selectionState = 2;
                    flashButton(4);
                    AifiApplication.deviceController.toggleQueue();
                }
                else if (hitZone == 11)
                {
                    if (AifiApplication.deviceController.queue.needsResend())
                    {
                        selectionState = 2;
                        flashButton(5);
                        AifiApplication.deviceController.queue.requestSentIds();
                    }
                }
                else if (hitZone == 12)
                {
                    // The grid buttons set focus and subSelection to match the button, the same
                    // state onSelect uses to start these modes.
                    selectionState = 1;
                    subSelection = 0;
                    startColorMode();
                }
                else if (hitZone == 13)
                {
                    selectionState = 1;
                    subSelection = 1;
                    startBatteryMode();
                }
                else if (hitZone == 20)
                {
                    // Releasing on the grid only runs scheduleReset; the cell was already selected
                    // on press.
                    scheduleReset();
                }
                else if (hitZone == 14)
                {
                    selectionState = 1;
                    flashButton(8);
                    showKeyboard();
                }
                else if (hitZone == 15)
                {
                    selectionState = 2;

                    // The power-save selector responds only at home; elsewhere the touch just
                    // gives it focus.
                    if (AifiApplication.deviceController.isAtHome())
                    {
                        commitPowerSave(true);
                    }
                }
                else if (hitZone == 16)
                {
                    // Opens info page 1 with focus on its right-hand button.
                    AifiApplication.infoPage = 1;
                    selectionState = 1;
                    subSelection = 1;
                }
                else if (hitZone == 18)
                {
                    // Confirms the update: request it, return to page 0, reset the controller,
                    // tell the activity to disconnect, clear focus and flash button 10.
                    AifiApplication.deviceController.requestEvolve();
                    AifiApplication.infoPage = 0;
                    AifiApplication.deviceController.reset();
                    activity.sendDisconnectMessage();
                    selectionState = 0;
                    flashButton(10);
                }
                else if (hitZone == 19)
                {
                    AifiApplication.infoPage = 0;
                    selectionState = 1;
                }
                else if (hitZone == 17)
                {
                    if (holdRunnable != null)
                        handler.removeCallbacks(holdRunnable);

                    // A list release cancels the hold and, at home, acts on the row only if it was
                    // pressed while it already had focus.
                    if (AifiApplication.deviceController.isAtHome() && holdCount > 0)
                    {
                        applyItemSelection();
                    }
                }
            }

            // Cleared even for an invalid press, so the next press starts fresh and onDraw stops
            // shading the pad button.
            hasTouch = false;
            hitZone = 0;
            invalidate();
            activity.hideControlsAfter(3000);
            handled = true;
        }

        return handled;
    }

    /**
     * Action of pad button 1, chosen by menu and focus depth. From the menu row it enters the
     * menu's content, the info menu only when an update is possible.
     */
    private void onSelect()
    {
        if (selectionState == 0)
        {
            if (activeMenu == 3)
            {
                if (canEvolve())
                {
                    selectionState = 1;
                }
            }
            else
            {
                selectionState = 1;
            }

            invalidate();
        }
        else if (activeMenu == 1)
        {
            if (selectionState == 1)
            {
                applyItemSelection();
            }
            else if (AifiApplication.deviceController.queue.needsResend() && subSelection == 1)
            {
                flashButton(5);
                AifiApplication.deviceController.queue.requestSentIds();
            }
            else
            {
                AifiApplication.deviceController.toggleQueue();
                flashButton(4);
            }
        }
        else if (activeMenu == 0)
        {
            if (selectionState == 1)
            {
                // With the grid focused, select asks again for the name of the unit under the
                // cursor.
                requestCursorUnitName();
            }
            else if (selectionState == 2)
            {
                if (subSelection == 0)
                {
                    startColorMode();
                }
                else
                {
                    startBatteryMode();
                }
            }
        }
        else if (activeMenu == 2)
        {
            if (selectionState == 1)
            {
                showKeyboard();
                flashButton(8);
            }
            else if (selectionState == 2 && AifiApplication.deviceController.isAtHome())
            {
                // Power save applies only at home, and this path passes false to collapse.
                commitPowerSave(false);
            }
        }
        else if (activeMenu == 3)
        {
            if (AifiApplication.infoPage == 0)
            {
                // Page 0 with focus opens page 1 with the right-hand button focused.
                if (selectionState == 1)
                {
                    AifiApplication.infoPage = 1;
                    subSelection = 1;
                    invalidate();
                }
            }
            else if (AifiApplication.infoPage == 1)
            {
                // The left button confirms: request the update, return to page 0, reset the
                // controller, clear focus and let the activity open the firmware update. The check
                // below then fails because selectionState is now 0.
                if (selectionState == 1 && subSelection == 0)
                {
                    AifiApplication.deviceController.requestEvolve();
                    AifiApplication.infoPage = 0;
                    AifiApplication.deviceController.reset();
                    invalidate();
                    selectionState = 0;
                    activity.openFirmwareUpdate();
                }

                // The right button returns to page 0 without changing the version.
                if (selectionState == 1 && subSelection == 1)
                {
                    AifiApplication.infoPage = 0;
                    invalidate();
                }
            }
        }
    }

    /**
     * Sends the focused row's cell as the new target; does nothing when no entry exists at that
     * row.
     */
    private void applyItemSelection()
    {
        DeviceSlot entry = AifiApplication.deviceController.queue.entryAt(selectedIndex);

        if (entry != null)
        {
            AifiApplication.deviceController.sendTargetCell(entry.x, entry.y);
        }
    }

    /**
     * Focuses the name field and asks the input method to show the soft keyboard; skipped until
     * the field exists.
     */
    private void showKeyboard()
    {
        if (nameEdit != null)
        {
            nameEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Highlights a button for 300 ms as press feedback. The timer clears every button, so quick
     * flashes on two buttons end with the first timer.
     */
    private void flashButton(int index)
    {
        menuButtons[index].selected = true;
        handler.postDelayed(new Runnable() { public void run() { clearFlashes(); } }, 300);
        invalidate();
    }

    private void clearFlashes()
    {
        for (int i = 0; i < menuButtons.length; ++i)
        {
            menuButtons[i].selected = false;
        }

        invalidate();
    }

    /**
     * Creates the field on first use, places it beside button 8, loads the unit name and shows it.
     * Focus then goes to the frame, so the field is only focused when showKeyboard runs.
     */
    private void showNameEditor()
    {
        if (nameEdit == null)
        {
            createNameEditor();
        }

        if (nameEdit != null)
        {
            if (editLayoutParams != null)
            {
                // The right margin, measured from the frame's right side, is viewWidth - rightEdge
                // + button 8's width, so the field ends at button 8's left edge; the left starts
                // editX past the margin.
                editLayoutParams.setMargins((int) (leftMargin + editX), (int) editY, (int) (viewWidth - rightEdge + menuButtons[8].width), 80);
            }

            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is in raw pixels like the rest of
            // the scaled layout.
            nameEdit.setTextSize(0, editTextSize);

            // The stored name is cut to 11 characters, the field's length limit, so the text and
            // cursor position agree.
            if (AifiApplication.deviceController.unitName.length() > 11)
            {
                AifiApplication.deviceController.unitName = AifiApplication.deviceController.unitName.substring(0, 11);
            }

            nameEdit.setText(AifiApplication.deviceController.unitName);
            nameEdit.setSelection(AifiApplication.deviceController.unitName.length());
            nameEdit.setVisibility(View.VISIBLE);
            FrameLayout frame = (FrameLayout)activity.findViewById(R.id.settings_frame_layout);

            if (frame != null)
            {
                frame.requestFocus();
            }
        }
    }

    /**
     * Builds the name field and adds it to the settings frame; if the frame is not found it
     * returns early and nameEdit stays null.
     */
    private void createNameEditor()
    {
        if (activity == null)
            return;

        Activity act = (Activity)getContext();

        if (act == null)
            return;

        FrameLayout frame = (FrameLayout)activity.findViewById(R.id.settings_frame_layout);

        if (frame == null)
            return;

        nameEdit = new BackAwareEditText(act);
        nameEdit.attach(activity, this);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(11);
        nameEdit.setFilters(filterArray);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margins set in showNameEditor narrow
        // the width.
        editLayoutParams = new FrameLayout.LayoutParams(-1, -2);
        nameEdit.setLayoutParams(editLayoutParams);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        nameEdit.setHeight(80);
        nameEdit.setGravity(Gravity.TOP);
        nameEdit.setTextColor(Color.CYAN);
        nameEdit.setPadding(0, 0, 0, 0);
        frame.addView(nameEdit);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            // On the Done action the name is sent to the controller and the keyboard hidden 50 ms
            // later. Returning false lets the default action handling run too.
            public boolean onEditorAction(TextView textview, int action, KeyEvent event)
            {
                if (action == EditorInfo.IME_ACTION_DONE)
                {
                    AifiApplication.deviceController.setUnitName(nameEdit.getText().toString());
                    scheduleHideKeyboard();
                }
                return false;
            }
        });
    }

    /**
     * Runs 2 seconds after a list press. It sends a hold only while the press is still down on the
     * list, since release resets hitZone, at home, and on a row that already had focus when
     * pressed; then it vibrates.
     */
    private void onHoldReady()
    {
        if (hitZone != 17 || !AifiApplication.deviceController.isAtHome() || holdCount <= 0)
            return;

        DeviceSlot entry = AifiApplication.deviceController.queue.entryAt(selectedIndex);
        if (entry != null)
        {
            AifiApplication.deviceController.sendHold(entry.x, entry.y);
            vibrate();
        }
    }

    /**
     * Hides the field but keeps it for reuse; the keyboard is put away first if the field has
     * focus.
     */
    private void hideNameEditor()
    {
        if (nameEdit != null)
        {
            if (nameEdit.hasFocus())
            {
                hideKeyboard();
            }

            nameEdit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clamps the menu index to 0 to 3, so the left and right pad buttons stop at the ends, and
     * does nothing for the current menu. Entering menu 2 shows the name field when the device is
     * ready; switching to any other menu hides it.
     */
    private void setActiveMenu(int index)
    {
        int newIndex = index;

        if (newIndex > 3)
        {
            newIndex = 3;
        }

        if (newIndex < 0)
        {
            newIndex = 0;
        }

        if (newIndex == activeMenu)
            return;

        activeMenu = newIndex;

        if (newIndex == 2)
        {
            if (AifiApplication.deviceController.ready)
            {
                showNameEditor();
            }
        }
        else
        {
            hideNameEditor();
        }
    }

    /**
     * Calls the activity's hideControls, then moves focus to the frame so the name field loses it.
     */
    private void hideKeyboard()
    {
        activity.hideControls();
        FrameLayout frame = (FrameLayout)activity.findViewById(R.id.settings_frame_layout);

        if (frame != null)
        {
            frame.requestFocus();
        }
    }

    /**
     * True when the reported version is below 1.4.3, and false when major and minor are both 0
     * whatever the patch. E.g. 1.3.9, 1.4.2 and 0.9.1 give true; 1.4.3 and 2.0.0 give false.
     */
    private boolean canEvolve()
    {
        boolean evolve = false;

        if (AifiApplication.deviceController.versionMajor != 0 || AifiApplication.deviceController.versionMinor != 0)
        {
            if (AifiApplication.deviceController.versionMajor < 1)
            {
                evolve = true;
            }
            else if (AifiApplication.deviceController.versionMajor == 1)
            {
                if (AifiApplication.deviceController.versionMinor < 4)
                {
                    evolve = true;
                }
                else if (AifiApplication.deviceController.versionMinor == 4 && AifiApplication.deviceController.versionPatch < 3)
                {
                    evolve = true;
                }
            }
        }

        return evolve;
    }

    /**
     * E.g. version 1.4.2 gives "(v1.4.2 -> v1.4.3)"; the target is the same version canEvolve
     * compares against.
     */
    private String getEvolveText()
    {
        String currentVersion = "v" + AifiApplication.deviceController.versionMajor + "." + AifiApplication.deviceController.versionMinor + "." + AifiApplication.deviceController.versionPatch;
        String targetVersion = "v1.4.3";
        return "(" + currentVersion + " -> " + targetVersion + ")";
    }

    /**
     * A 50 ms buzz, used as feedback for list holds and grid inspect.
     */
    private void vibrate()
    {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    /**
     * One pulse step: alpha moves by 50, or 25 in battery mode, bouncing between 128 and 255. E.g.
     * from 255 by 50: 205, 155, 105 clamped to 128, then 178, 228, 278 clamped to 255. It only
     * invalidates; the redraw queues the next step.
     */
    private void pulseBrightness()
    {
        int step = 50;

        if (batteryMode)
        {
            step = 25;
        }

        if (alphaFadingIn)
        {
            alpha = step + alpha;

            if (alpha > 255)
            {
                alpha = 255;
                alphaFadingIn = false;
            }
        }
        else
        {
            alpha = alpha - step;

            if (alpha < 128)
            {
                alpha = 128;
                alphaFadingIn = true;
            }
        }

        invalidate();
    }

    /**
     * Chooses stackPaint's color for one cell, first match wins: in color mode the unit at the
     * controller's position pulses in the stack color; in battery mode the cell's category
     * decides; a height flag makes it red; other color-mode cells pulse black; otherwise the plain
     * stack color.
     */
    private void setCellColor(int x, int y)
    {
        if (colorMode && AifiApplication.deviceController.posX == x && AifiApplication.deviceController.posY == y)
        {
            int color = AifiApplication.deviceController.getStackColor();
            // Splits 0xRRGGBB so the pulsing alpha replaces the color's own; e.g. 0x3366CC gives
            // red 0x33, green 0x66, blue 0xCC.
            stackPaint.setARGB(alpha, (0xFF0000 & color) >> 16, (0xFF00 & color) >> 8, color & 255);
        }
        else if (batteryMode)
        {
            int level = alpha;

            // Cells not yet visited stay fully opaque; only visited ones pulse.
            if (!AifiApplication.deviceController.grid.isVisited(x, y))
            {
                level = 255;
            }

            // Categories 0 to 3 run green, yellow, orange and red; any other value is drawn opaque
            // black.
            switch (AifiApplication.deviceController.grid.getCategory(x, y))
            {
                case 0:
                    stackPaint.setARGB(level, 80, 180, 80);
                    break;

                case 1:
                    stackPaint.setARGB(level, 180, 180, 80);
                    break;

                case 2:
                    stackPaint.setARGB(level, 240, 180, 80);
                    break;

                case 3:
                    stackPaint.setARGB(level, 240, 80, 80);
                    break;

                default:
                    stackPaint.setARGB(255, 0, 0, 0);
                    break;
            }
        }
        else if (AifiApplication.deviceController.grid.hasHeightFlag(x, y))
        {
            int level = alpha;

            if (!AifiApplication.deviceController.grid.isVisited(x, y))
            {
                level = 255;
            }

            stackPaint.setARGB(level, 255, 0, 0);
        }
        else if (colorMode)
        {
            stackPaint.setARGB(alpha, 0, 0, 0);
        }
        else
        {
            stackPaint.setColor(AifiApplication.deviceController.getStackColor());
        }
    }

    /**
     * Flashes button 6, asks the controller to blink the unit at its position, and pulses that
     * cell for 2 seconds until resetView ends the mode.
     */
    private void startColorMode()
    {
        flashButton(6);
        AifiApplication.deviceController.blinkUnit(AifiApplication.deviceController.posX, AifiApplication.deviceController.posY);
        animating = true;
        colorMode = true;

        if (timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);

        timeoutRunnable = new Runnable() { public void run() { resetView(); } };
        handler.postDelayed(timeoutRunnable, 2000);
    }

    /**
     * Flashes button 7, requests battery levels and shows them for 4 seconds; scheduleReset
     * restarts that window while the cursor moves.
     */
    private void startBatteryMode()
    {
        flashButton(7);
        AifiApplication.deviceController.requestBatteryLevels();
        animating = true;
        batteryMode = true;

        if (timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);

        timeoutRunnable = new Runnable() { public void run() { resetView(); } };
        handler.postDelayed(timeoutRunnable, 4000);
    }

    /**
     * Runs hideKeyboard 50 ms later on the main thread, after the current event has been handled.
     */
    public void scheduleHideKeyboard()
    {
        handler.postDelayed(new Runnable()
        {

            public void run()
            {
                hideKeyboard();
            }
        }, 50);
    }

    /**
     * Public redraw hooks for other parts of the app; each only schedules onDraw.
     */
    public void refreshView()
    {
        invalidate();
    }

    public void redraw()
    {
        invalidate();
    }

    public void invalidateView()
    {
        invalidate();
    }

    /**
     * Reloads the field from the controller and puts the cursor at the end, capped at 11 because
     * the length filter limits the text to 11 characters.
     */
    public void syncNameText()
    {
        if (nameEdit != null)
        {
            nameEdit.setText(AifiApplication.deviceController.unitName);
            int length = AifiApplication.deviceController.unitName.length();

            if (length > 11)
            {
                length = 11;
            }

            nameEdit.setSelection(length);
        }
    }

    /**
     * Copies the controller's power-save setting into the selector and redraws.
     */
    public void syncPowerSave()
    {
        if (powerSaveSelector != null)
        {
            powerSaveSelector.selectedIndex = AifiApplication.deviceController.powerSave;
            invalidate();
        }
    }

    public void invalidateStack()
    {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The canvas size drives the layout, so fitLayout reruns when it changes.
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        boolean sized = fitLayout(width, height);

        // Nothing is drawn until the bitmap cache is ready, since every layer below uses its
        // images.
        if (!sized || !AifiApplication.bitmapCache.ready)
            return;

        // The hue color tints the pad fills and the right-hand dot.
        fillPaint.setColor(AifiApplication.deviceController.getHueColor());
        updateGridLayout();
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(13), 0.0F, 0.0F, null);

        // Pad buttons get a solid hue fill only while connected; their images are drawn on top
        // either way.
        if (AifiApplication.deviceController.ready)
        {
            canvas.drawRect(firstButtonX, firstButtonY, firstButtonX + firstWidth, firstButtonY + firstHeight, fillPaint);
            canvas.drawRect(secondButtonX, secondButtonY, secondButtonX + secondWidth, secondButtonY + secondHeight, fillPaint);
            canvas.drawRect(thirdButtonX, thirdButtonY, thirdButtonX + secondWidth, thirdButtonY + secondHeight, fillPaint);
            canvas.drawRect(fourthButtonX, fourthButtonY, fourthButtonX + wideWidth, fourthButtonY + wideHeight, fillPaint);
            canvas.drawRect(fifthButtonX, fifthButtonY, fifthButtonX + wideWidth, fifthButtonY + wideHeight, fillPaint);
        }

        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(14), firstButtonX, firstButtonY, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(15), secondButtonX, secondButtonY, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(15), thirdButtonX, thirdButtonY, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(16), fourthButtonX, fourthButtonY, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(16), fifthButtonX, fifthButtonY, null);
        // Menu content goes between the pad images and two full-screen overlay images drawn after
        // it.
        drawMenu(canvas);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(17), 0.0F, 0.0F, null);
        canvas.drawBitmap(AifiApplication.bitmapCache.getBitmap(12), 0.0F, 0.0F, null);
        drawDots(canvas, viewWidth / 2.0F, bottomTextY);

        // The pressed pad button is shaded while the finger is down; hitZone returns to 0 on
        // release, which removes the shading.
        switch (hitZone)
        {
            case 0:
                break;

            case 1:
                canvas.drawCircle(firstButtonX + firstWidth / 2.0F, firstButtonY + firstHeight / 2.0F, highlightRadius, shadowPaint);
                break;

            case 2:
                canvas.drawArc(secondHighlightLeft, secondHighlightTop, secondHighlightRight, secondHighlightBottom, 0.0F, 360.0F, true, shadowPaint);
                break;

            case 3:
                canvas.drawArc(thirdHighlightLeft, thirdHighlightTop, thirdHighlightRight, thirdHighlightBottom, 0.0F, 360.0F, true, shadowPaint);
                break;

            case 4:
                canvas.drawArc(fourthHighlightLeft, fourthHighlightTop, fourthHighlightRight, fourthHighlightBottom, 0.0F, 360.0F, true, shadowPaint);
                break;

            case 5:
                canvas.drawArc(fifthHighlightLeft, fifthHighlightTop, fifthHighlightRight, fifthHighlightBottom, 0.0F, 360.0F, true, shadowPaint);
                break;
        }
    }

    /**
     * Only down, move, up and cancel are handled here. Other actions go to View.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN)
        {
            return onPress(event.getX(), event.getY());
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            return onDrag(event.getX(), event.getY());
        }

        if (action == MotionEvent.ACTION_UP)
        {
            return onRelease();
        }

        if (action == MotionEvent.ACTION_CANCEL)
        {
            // Ends the gesture without acting on it, so no hold or inspect follows.
            touchValid = false;
            return onRelease();
        }

        return super.onTouchEvent(event);
    }
}

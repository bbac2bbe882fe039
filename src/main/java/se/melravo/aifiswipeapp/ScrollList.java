/*
 * Draws a drop-down selector on a Canvas. Collapsed, it shows the selected string in a box;
 * expanded, it lists every item, marks the selection with "> " and boxes the cursor row. expand
 * copies the selection into the cursor, moveUp and moveDown move it, and collapse commits either
 * the cursor or the row last hit in isTouching. The paints are static and shared by all lists, and
 * setScale must run before drawing.
 */
package se.melravo.aifiswipeapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class ScrollList {

    // pens and paints
    private static Paint textPaint = null;
    private static Paint borderPaint = null;
    private static Paint fillPaint = null;

    /**
     * Set only by setScale: textSize to 30 × scale and padding to 10 × scale.
     */
    private float textSize;
    private float scale;

    private float padding;
    float   width;
    float   itemHeight;
    private float x;
    private float y;
    /**
     * Last point passed to isTouching; collapse(true) turns touchY into a row index.
     */
    private float touchX;
    private float touchY;

    ArrayList<String> items;

    private Rect textBounds = new Rect();
    /**
     * -1 means nothing is selected, and an empty string is shown.
     */
    int selectedIndex = -1;
    int cursor;
    boolean expanded;
    String currentText = "";

    ScrollList() {
        // every new list starts with a fresh item list of its own
        items = new ArrayList<String>();
        expanded = false;

        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        textPaint.setARGB(0xff, 0, 0xff, 0xff);

        if (borderPaint == null) {
            borderPaint = new Paint();
        }
        borderPaint.setARGB(0xff, 0, 0xff, 0xff);
        borderPaint.setStyle(Paint.Style.STROKE);

        if (fillPaint == null) {
            fillPaint = new Paint();
        }
        fillPaint.setARGB(0xb4, 0, 0xff, 0xff);

    }

    void expand() {
        expanded = true;
        cursor = selectedIndex;
    }

    void setScale(float scale) {
        this.scale = scale;
        textSize = 30 * scale;
        padding = 10 * scale;
        textPaint.setTextSize(textSize);
    }

    void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Recomputes currentText and its bounds every frame, and the bounds height puts the box top
     * above baseline y. Unfocused, only the text is drawn, with no border.
     */
    void draw(Canvas canvas, boolean focused) {

        if ((selectedIndex < 0) || (selectedIndex >= items.size())) {
            currentText = "";
        } else {
            currentText = items.get(selectedIndex);
        }

        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);

        if (focused) {
            if (expanded) {
                // The box grows by itemHeight for each item after the first, matching the row
                // spacing used by drawText below.
                canvas.drawRect(x, y-textBounds.height()-padding, x+width, y+padding+(itemHeight*(items.size()-1)), borderPaint);

                int i = 0;
                for (String s : items) {

                    if (i == selectedIndex) {
                        s = "> " + s;
                        // Fake bold lives on the shared paint, so it is set again on every row.
                        textPaint.setFakeBoldText(true);
                    } else {
                        textPaint.setFakeBoldText(false);
                    }

                    if (i == cursor) {
                        canvas.drawRect(x + 4, (y - textBounds.height() - padding + (i * itemHeight) + 4), x + width - 4, (y + padding + (i * itemHeight) - 4), borderPaint);
                    }

                    canvas.drawText(s, x + padding, y + (i * itemHeight), textPaint);
                    i += 1;
                }
            } else {
                canvas.drawRect(x, y-textBounds.height()-padding, x+width, y+padding, borderPaint);
                canvas.drawText(currentText, x + padding, y, textPaint);
            }
        } else {
            canvas.drawText(currentText, x + padding, y, textPaint);
        }


    }

    /**
     * With pickTouched, the touch is measured down from the top of the first row's text, divided
     * by itemHeight and clamped to 0..size-1. E.g. itemHeight 40 and a touch 95 below that top
     * pick row 2. An empty list yields -1, and textBounds comes from the last draw.
     */
    void collapse(boolean pickTouched) {
        if (pickTouched) {
            touchY -= (y-textBounds.height());
            if (touchY < 0) { touchY = 0; }
            touchY /= itemHeight;
            if (touchY >= items.size()) { touchY = items.size()-1; }
            selectedIndex = (int)touchY;
        } else {
            selectedIndex = cursor;
        }
        expanded = false;
    }

    void setSize(float width, float itemHeight) {
        this.width = width;
        this.itemHeight = itemHeight;
    }

    /**
     * Returns true when the cursor was already at the top and is held at 0.
     */
    boolean moveUp() {
        cursor -= 1;
        if (cursor < 0) {
            cursor = 0;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the cursor passes the end and is held at the last item; an empty list
     * leaves it at -1.
     */
    boolean moveDown() {
        cursor += 1;
        if (cursor < items.size()) {
            return false;
        }

        cursor = items.size() - 1;
        return true;
    }

    /**
     * Stores the point for a later collapse(true); the hit area covers the whole list only while
     * expanded.
     */
    boolean isTouching(float x, float y) {
        touchX = x;
        touchY = y;

        float top = this.y-textBounds.height()-padding;
        //noinspection SimplifiableIfStatement
        float bottom = (expanded) ? (this.y + padding + (itemHeight * (items.size()-1))) : (this.y + padding);

        return (x >= this.x) && (x <= this.x + width) &&
               (y >= top) && (y <= bottom);

    }
}

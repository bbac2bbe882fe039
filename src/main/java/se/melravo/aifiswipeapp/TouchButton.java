/*
 * Draws a text button on a Canvas, sized from its text at the current scale, and tests whether a
 * point falls inside it. setScale must come before drawing and hit tests, since it sets the size.
 * The paints are static and shared by all buttons.
 */
package se.melravo.aifiswipeapp;

import android.graphics.Canvas;
import android.graphics.Paint;

class TouchButton {

    // pens and paints
    private static Paint textPaint = null;
    private static Paint borderPaint = null;
    private static Paint fillPaint = null;

    private float textSize;
    private float scale;

    private float padding;
    String  text;
    float   width;
    float   height;
    boolean selected;
    private float x;
    private float y;

    TouchButton(String text) {
        this.text = text;
        selected = false;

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

    /**
     * Call after changing text, since the width is the measured text plus padding on both sides.
     */
    void updateWidth() {
        width = textPaint.measureText(text) + (padding * 2);
    }

    void setScale(float scale) {
        this.scale = scale;
        textSize = 22 * scale;
        padding = 10 * scale;
        textPaint.setTextSize(textSize);
        height = 40 * scale;
        width = textPaint.measureText(text) + (padding * 2);
    }

    void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A fill flag or selected state draws a filled box with black bold text; otherwise the text is
     * plain cyan. The text paint is shared, so both paths set its colour.
     */
    void draw(Canvas canvas, boolean fillFlag, boolean borderFlag) {

        if (fillFlag || selected) {
            canvas.drawRect(x, y, x + width, y + height, fillPaint);
            textPaint.setARGB(0xff, 0x00, 0x00, 0x00);
            textPaint.setFakeBoldText(true);
        } else {
            textPaint.setARGB(0xff, 0, 0xff, 0xff);
            textPaint.setFakeBoldText(false);
        }

        if (borderFlag) {
            canvas.drawRect(x, y, x + width, y + height, borderPaint);
        }
        textPaint.setTextSize(textSize);

        // The baseline sits at 28/40 of the height, e.g. 28 px down on a 40 px button at scale 1.
        canvas.drawText(text, x + padding, y + (height * 28 / 40), textPaint);
    }

    boolean containsPoint(float px, float py) {
        return  (px >= x) && (px <= x + width) &&
                (py >= y) && (py <= y + height);
    }
}

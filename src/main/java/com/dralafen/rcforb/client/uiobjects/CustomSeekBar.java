/*
 * Seek bar that paints its current progress value as text over the bar, sized to the bar height
 * and kept inside its width. All constructors give textPaint the same fixed fill colour, and
 * setTextColor replaces it.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    private Rect textBounds = new Rect();
    private String text = "";
    private Paint textPaint = new Paint();

    public CustomSeekBar(Context context) {
        super(context);
        textPaint.setColor(Color.parseColor("#ff85d3ef"));
        textPaint.setStyle(Paint.Style.FILL);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.parseColor("#ff85d3ef"));
        textPaint.setStyle(Paint.Style.FILL);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(Color.parseColor("#ff85d3ef"));
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Update the text and centers
        text = Integer.toString(this.getProgress());
        float width = this.getWidth();
        float height = this.getHeight();
        // For example, a bar 40 px high gets text 30 px high.
        textPaint.setTextSize(3f * height/4f); // text takes three quarters of the bar height
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The text starts at x = 10, shifted left by half its measured width, and the start is
        // clamped to 0; if the right edge would pass the view width, the start moves left by the
        // overflow.
        float textXstart = 10f - textBounds.centerX();
        float textXend = 10f + textBounds.centerX();
        if(textXstart < 0)
            textXstart = 0;
        if(textXend > width)
            textXstart -= (textXend - width);
        // Text bounds are measured from the baseline, so subtracting their centre centres the text
        // vertically.
        float textYstart = height/2 - textBounds.centerY();
        // Draw it to the canvas at its new location
        canvas.drawText(text, textXstart, textYstart, textPaint);
    }

    public synchronized void setTextColor(int color) {
        // drawableStateChanged is called around the paint change; the text uses the new colour on
        // the next onDraw.
        super.drawableStateChanged();
        textPaint.setColor(color);
        this.drawableStateChanged();
    }
}

/*
 * Draws a compass-style dial: an outlined circle, a radial pointer at position degrees and the
 * rounded angle in the centre. updateData sets the angle and requests a redraw.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dralafen.rcforb.client.helper.ResolutionConverter;

public class RotatorView extends View {

    /**
     * Angle in degrees: 0 points up and 90 points right, clockwise.
     */
    private float position = 0;
    private Paint paint;
    private String angleText;
    private Context context;

    public RotatorView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RotatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RotatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setTextSize(ResolutionConverter.dpTodx(context, 40));
        // Stroke style makes the circle an outline and also applies to the centre text.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int xPoint = getMeasuredWidth() / 2;
        int yPoint = getMeasuredHeight() / 2;

        angleText = String.valueOf(Math.round(position));
        Rect bounds = new Rect();
        paint.getTextBounds(angleText, 0, angleText.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();

        // The radius is 60% of the larger half-dimension; a 300×200 view gives max(150, 100) × 0.6
        // = 90.
        float radius = (float) (Math.max(xPoint, yPoint) * 0.6);
        canvas.drawCircle(xPoint, yPoint, radius, paint);

        // The pointer runs from half the radius out to the full radius. x uses sin and y subtracts
        // cos because screen y grows downward, so 90 points right and 180 points down.
        canvas.drawLine(
                (float) (xPoint + radius / 2 * Math.sin(position / 180.0 * Math.PI)),
                (float) (yPoint - radius / 2 * Math.cos(position / 180.0 * Math.PI)),
                (float) (xPoint + radius * Math.sin(position / 180.0 * Math.PI)),
                (float) (yPoint - radius * Math.cos(position / 180.0 * Math.PI)),
                paint);

        paint.getStrokeWidth();
        // The measured text bounds centre the number on the dial's midpoint.
        canvas.drawText(angleText, xPoint - (width / 2), yPoint + (height / 2),
                paint);
    }

    /**
     * Calls invalidate(), so it must be called on the UI thread.
     */
    public void updateData(float position) {
        this.position = position;
        invalidate();
    }
}

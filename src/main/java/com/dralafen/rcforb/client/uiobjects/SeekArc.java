/*
 * The rotator dial: an outlined circle with a tick every 10 degrees (longer every 30) and N, E,
 * S, W labels, a pointer at the bearing given to updateData, and the station position set by
 * setMapCenter written in the centre. A touch or drag sets progress to the compass bearing of the
 * finger around the centre (0 at the top, clockwise, 0..360) and reports it to the
 * OnSeekArcChangeListener: ACTION_DOWN starts tracking, DOWN and MOVE report progress, UP
 * and CANCEL stop tracking.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dralafen.rcforb.client.helper.ResolutionConverter;

import java.util.Locale;

public class SeekArc extends View {

    /**
     * Rotator bearing in degrees that the pointer shows: 0 points up and 90 points right.
     */
    private float position = 0;
    /**
     * Station position from setMapCenter: x is the longitude (east positive), y the latitude.
     */
    private double mapCenterX, mapCenterY;
    private boolean hasMapCenter = false;
    private OnSeekArcChangeListener listener;
    private Paint paint;
    private Paint textPaint;
    private Context context;

    public SeekArc(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(ResolutionConverter.dpTodx(context, 14));
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float xPoint = getWidth() / 2f;
        float yPoint = getHeight() / 2f;
        float radius = getRadius();

        canvas.drawCircle(xPoint, yPoint, radius, paint);

        // Bearing marks: sin for x and minus cos for y because screen y grows downward.
        for (int deg = 0; deg < 360; deg += 10) {
            double rad = Math.toRadians(deg);
            float inner = radius * (deg % 30 == 0 ? 0.85f : 0.93f);
            canvas.drawLine(
                    (float) (xPoint + inner * Math.sin(rad)),
                    (float) (yPoint - inner * Math.cos(rad)),
                    (float) (xPoint + radius * Math.sin(rad)),
                    (float) (yPoint - radius * Math.cos(rad)),
                    paint);
        }

        String[] labels = {"N", "E", "S", "W"};
        Rect bounds = new Rect();
        for (int i = 0; i < 4; i++) {
            double rad = Math.toRadians(i * 90);
            float r = radius * 0.72f;
            textPaint.getTextBounds(labels[i], 0, 1, bounds);
            canvas.drawText(labels[i],
                    (float) (xPoint + r * Math.sin(rad)) - bounds.width() / 2f,
                    (float) (yPoint - r * Math.cos(rad)) + bounds.height() / 2f,
                    textPaint);
        }

        // Pointer from the centre to the rim at the rotator's bearing.
        double rad = Math.toRadians(position);
        canvas.drawLine(xPoint, yPoint,
                (float) (xPoint + radius * Math.sin(rad)),
                (float) (yPoint - radius * Math.cos(rad)),
                paint);

        String angleText = String.valueOf(Math.round(position));
        textPaint.getTextBounds(angleText, 0, angleText.length(), bounds);
        canvas.drawText(angleText, xPoint - bounds.width() / 2f, yPoint - radius * 0.25f, textPaint);

        if (hasMapCenter) {
            String centerText = String.format(Locale.US, "%.2f%s %.2f%s",
                    Math.abs(mapCenterY), mapCenterY < 0 ? "S" : "N",
                    Math.abs(mapCenterX), mapCenterX < 0 ? "W" : "E");
            textPaint.getTextBounds(centerText, 0, centerText.length(), bounds);
            canvas.drawText(centerText, xPoint - bounds.width() / 2f,
                    yPoint + radius * 0.25f + bounds.height(), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * Compass bearing of the touch around the centre: the top gives 0, the right 90, the bottom
     * 180 and the left 270.
     */
    private void updateOnTouch(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360;
        }
        if (listener != null) {
            listener.onProgressChanged(this, (int) Math.round(angle), true);
        }
    }

    /**
     * Calls invalidate(), so it must be called on the UI thread.
     */
    public void updateData(float position) {
        this.position = position;
        invalidate();
    }

    /**
     * Keeps the station's position (x longitude, y latitude in degrees) that the dial is centred
     * on and shows it in the middle.
     */
    public void setMapCenter(double x, double y) {
        mapCenterX = x;
        mapCenterY = y;
        hasMapCenter = true;
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        this.listener = l;
    }

    public interface OnSeekArcChangeListener {
        void onStartTrackingTouch(SeekArc seekArc);

        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekArc seekArc);
    }
}

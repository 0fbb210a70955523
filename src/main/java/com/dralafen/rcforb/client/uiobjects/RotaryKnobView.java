/*
 * An image of a jog knob that turns into stepped direction/tick events for a listener. onDraw
 * rotates the canvas by angle before drawing the image. Touches go through a GestureDetector to
 * the gesture callbacks below, which each report a (direction, ticks) pair and change angle.
 * Scrolls track the finger's angle around the centre. A tap in the upper half steps up and one in
 * the lower half steps down; a fast fling steps 10. A long press starts a Timer that steps every
 * 25 ms until ACTION_UP or ACTION_CANCEL cancels it, and the timer's redraws travel through the
 * handler to the UI thread.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dralafen.rcforb.client.R;

import java.util.Timer;
import java.util.TimerTask;

public class RotaryKnobView extends ImageView implements
        GestureDetector.OnGestureListener {
    private RotaryKnobListener listener;
    private GestureDetector gestureDetector;
    /**
     * Number of scroll events swallowed after a touch-down before dragging counts; it is also the
     * fling cutoff.
     */
    private int scrollFlingSanity = 4;
    /**
     * The minimum angle, in degrees, that a drag must move before it produces a step. It is also
     * how far one tap, or one scan step, turns the image.
     */
    private int minKnobRotDegree = 3;
    /**
     * Current drawn rotation, in degrees, applied around the view centre.
     */
    private float angle = 0;
    /**
     * Finger angle at the last scroll event that updated it, used to compute each drag delta.
     */
    private float theta_old = 0.0f;
    float width = 0, height = 0;
    private int knobSanity = 0;
    private int lastKnobDirection = 0;
    private boolean knobStyleJog = false;
    /**
     * Scroll events seen since the last onDown; it counts up during the warm-up period.
     */
    private int beginScroll = 0;
    /**
     * A new Timer is made on each long press and cancelled on the next ACTION_UP or ACTION_CANCEL.
     */
    Timer timer;

    // Redraws the knob whenever the scan task posts a message
    final Handler handler = new Handler() {
        // invalidate() has to run on the UI thread. The timer thread therefore only posts a
        // message, and this handler, created with the view, performs the redraw.
        public void handleMessage(Message msg) {
            // extract the object in msg.obj
            if (msg.obj != null) {
                // force the view to update
                invalidate();
            }
        }
    };

    /**
     * +1 for scanning up, -1 for scanning down; each ScanTask run reads it.
     */
    int timerSign = 1;

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
        // The detector routes gestures back to this view's OnGestureListener methods.
        gestureDetector = new GestureDetector(getContext(), this);
    }

    public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
        gestureDetector = new GestureDetector(getContext(), this);
    }

    public RotaryKnobView(Context context) {
        super(context);
        initialize();
        gestureDetector = new GestureDetector(getContext(), this);
    }

    public void setKnobListener(RotaryKnobListener l) {
        this.listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();
    }

    private float getTheta(float x, float y) {
        float sx = x - (this.width / 2.0f);
        float sy = y - (this.height / 2.0f);

        float length = (float) Math.sqrt(sx * sx + sy * sy);
        float nx = sx / length;
        float ny = sy / length;
        float theta = (float) Math.atan2(ny, nx);
        final float rad2deg = 180.0f / (float) Math.PI;
        float theta2 = theta * rad2deg;

        return theta2 < 0 ? theta2 + 360.0f : theta2;
    }

    public void initialize() {
        setImageResource(R.drawable.jog);
    }

    private void notifyListener(int direction, int ticks) {
        if (listener != null) {
            listener.onKnobChanged(direction, ticks);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating the canvas about the centre before super.onDraw draws the image turned by angle
        // degrees.
        c.rotate(angle, width / 2.0f, height / 2.0f);
        super.onDraw(c);
    }

    private float cartesianToPolar(float x, float y) {
        return (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
    }

    /**
     * Normalises the touch to 0..1 across the view and flips both axes; cartesianToPolar then
     * gives degrees clockwise from the top, in the range -180..180. Worked through: the top centre
     * (0.5, 0) gives 0°, the right centre (1, 0.5) gives 90°, the left centre gives -90° and the
     * bottom centre gives ±180°.
     */
    private float getDegree(MotionEvent e2) {
        float x = e2.getX() / getWidth();
        float y = e2.getY() / getHeight();

        float rotDegrees = cartesianToPolar(1 - x, 1 - y);
        return rotDegrees;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger lift, or a gesture cancelled instead (a parent takes the touch, the view is
        // detached), cancels any long-press scan before the event reaches the detector.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            Log.d("RotaryKnobView", "onTouchEvent UP!");
            if (timer != null) {
                timer.cancel();
            }
        }

        // The detector gets the event first; the superclass sees it only if the detector did not
        // consume it.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        float p = theta_old;
        float d = getDegree(e2);

        // After onDown, the first five scroll events (beginScroll 0 to 4) only record the finger
        // angle; the sixth and later ones rotate the knob.
        if (beginScroll > scrollFlingSanity) {

            angle = d;

            float delta_theta = d - p;
            int direction = 0;
            // A move under 3° returns before theta_old is updated, so slow drags accumulate until
            // they cross the threshold.
            if (delta_theta < 0 && Math.abs(delta_theta) >= minKnobRotDegree) {
                direction = -1;
            } else if (delta_theta > 0
                    && Math.abs(delta_theta) >= minKnobRotDegree) {
                direction = 1;
            } else {
                return true;
            }

            if (delta_theta > 0 && delta_theta < 1) {
                delta_theta = 1;
            }

            if (delta_theta < 0 && delta_theta > -1) {
                delta_theta = -1;
            }

            lastKnobDirection = direction;

            // Jumps of 90 degrees or more (e.g. crossing zero) are ignored.
            if (Math.round(Math.abs(delta_theta)) < 90) {
                notifyListener(direction, Math.round(Math.abs(delta_theta))
                        - (minKnobRotDegree - 1)); // Normalize
            }
            invalidate();
        } else {
            beginScroll++;
        }
        // The angle is recorded during the warm-up and after dropped jumps, so the next delta
        // starts from here.
        theta_old = d;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Each new touch restarts the scroll warm-up count.
        beginScroll = 0;
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // If the Y value was above the middle of the View, this is a scan up,
        // otherwise scan down by clicking.
        boolean upTap = (e.getY() < this.height / 2.0f) ? true : false;

        // One tap is one tick, turning the image by 3° in the matching direction.
        if (upTap) {
            notifyListener(1, 1);
            angle += minKnobRotDegree;
        } else {
            notifyListener(-1, 1); // Down Direction!
            angle -= minKnobRotDegree;
        }
        invalidate();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        // A fling counts only when fewer than 4 scroll events came before it, i.e. a quick swipe.
        // It sends 10 ticks and turns the image by 30°.
        if (beginScroll < scrollFlingSanity) {
            boolean upTap = (e2.getY() < this.height / 2.0f) ? true : false;
            if (upTap) {
                notifyListener(1, 10);
                angle += (minKnobRotDegree * 10);
            } else {
                notifyListener(-1, 10);
                angle -= (minKnobRotDegree * 10);
            }
            invalidate();
        }
        return true;
    }

    // Scan when holding down
    @Override
    public void onLongPress(MotionEvent e) {
        // The scan starts immediately and repeats every 25 ms on the Timer's own thread. The down
        // branch also turns the image back by 3° once.
        timer = new Timer();
        boolean upTap = (e.getY() < this.height / 2.0f) ? true : false;
        if (upTap) {
            Log.d("RotaryKnobView", "onLongPress UP");
            timerSign = 1;
            timer.schedule(new ScanTask(), 0, 25);
        } else {
            Log.d("RotaryKnobView", "onLongPress DWN");
            timerSign = -1;
            timer.schedule(new ScanTask(), 0, 25);
            angle -= minKnobRotDegree;
        }
    }

    /**
     * Runs on the Timer thread, so the listener is called off the UI thread, and angle is changed
     * from that thread too.
     */
    class ScanTask extends TimerTask {

        public void run() {

            notifyListener(timerSign, 1);
            angle += minKnobRotDegree * timerSign;
            if (handler != null) {
                Message msg;
                // ask the handler to redraw the knob
                msg = handler.obtainMessage(1, "XXX");
                // Send the message
                handler.sendMessage(msg);
            }

        }

    }

    /**
     * Receives direction +1 or -1 together with a positive tick count.
     */
    public interface RotaryKnobListener {
        void onKnobChanged(int direction, int ticks);
    }

}

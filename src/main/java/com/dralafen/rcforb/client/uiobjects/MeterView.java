/*
 * Custom view that draws a horizontal bar meter. It draws a baseline with 16 equal divisions along
 * the bottom, a translucent green bar filled from the left to position divisions, and a centred
 * text label. updateData stores the position and text and invalidates, so the next onDraw shows
 * them. onMeasure records the width and height that the drawing uses.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dralafen.rcforb.client.helper.ResolutionConverter;

public class MeterView extends View {
    private Paint paint;
    /**
     * Fill level in sixteenths of the width. For example 9 fills 9/16 and 16 fills the whole
     * width.
     */
    private float position=9;
    /**
     * Holds the measured size. onMeasure overwrites both values before drawing uses them.
     */
    private int widthPx=getMeasuredWidth();
    private int heightPx=getMeasuredHeight();
    private String meterText;
    private Context context;


    public MeterView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public MeterView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context=context;
        init();
    }

    public MeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context);
        this.context=context;
        init();
    }

    private void init() {


        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2f);
        // Sets a 14dp text size, converted to pixels by ResolutionConverter.
        paint.setTextSize(ResolutionConverter.dpTodx(this.context, 14));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#008c17"));
        paint.setAntiAlias(true);
        meterText = "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Save the available height and width decided by the parent View.
        //Mandatory to call the super method else you will get that dreadful
        //View.onMeasure() has not been called exception.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        widthPx=getMeasuredWidth();
        heightPx=getMeasuredHeight();
    }


    @Override protected void onDraw(Canvas canvas) {

        Rect bounds = new Rect();
        // The label's pixel size, used below to centre it.
        paint.getTextBounds(meterText, 0, meterText.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();

        // Baseline of the scale
        canvas.drawLine(0, heightPx, widthPx, heightPx, paint);

        // Tick spacing. For a 320 px wide view this is 20 px, with ticks at 0 through 300 and one
        // more drawn at the right edge.
        float dist = widthPx / 16f;

        for (int i=0; i<16; i++)
            canvas.drawLine(i*dist, heightPx, i*dist, heightPx-5, paint);
        canvas.drawLine(widthPx, heightPx, widthPx, heightPx-5, paint);

        Paint txtPaint = new Paint();
        txtPaint.setStyle(Paint.Style.FILL);
        txtPaint.setColor(Color.BLACK);
        txtPaint.setAntiAlias(true);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/radioland.ttf");
        txtPaint.setTypeface( tf );
        txtPaint.setTextSize(ResolutionConverter.dpTodx(this.context, 14));

        Paint paintRec = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRec.setStyle(Paint.Style.FILL);
        paintRec.setColor(Color.parseColor("#008c17"));
        paintRec.setAlpha(95);
        // The bar stops 6 px above the baseline, one pixel clear of the 5 px ticks. Its width is
        // dist*position, for example 20*9 = 180 px.
        canvas.drawRect(0,0,(dist*position),heightPx-6, paintRec);


        // Centres the text using integer halves of the view size and the text size.
        canvas.drawText(meterText,  widthPx/2-width/2,heightPx/2+height/2,txtPaint);
    }

    public void updateData(float position, String text) {
        this.position=position;
        meterText=text;
        invalidate();
    }
}

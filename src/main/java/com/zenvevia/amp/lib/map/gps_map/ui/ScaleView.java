/*
 * Draws a vertical text label giving the ground distance covered by a fixed indicator height,
 * derived from the map's latitude span. setLatScale stores the span and invalidates, so the next
 * onDraw rebuilds the label.
 */
package com.zenvevia.amp.lib.map.gps_map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.text.DecimalFormat;

public class ScaleView extends ImageView
{
    public static final String TAG = "ScaleView";

    public static final float MILE_TO_FEET = 5280;
    
    public static final float DEGREE_TO_FEET = 364320;

    /**
     * Height in pixels that the label's distance refers to.
     */
    public static final float PIXELS_IN_INDICATOR = 98;

    public int latScale;

    public ScaleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ScaleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public int getLatScale()
    {
        return latScale;
    }

    public void setLatScale(int latScale)
    {
        this.latScale = latScale;
        invalidate();
    }

    public ScaleView(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        redrawScale(canvas);
    }

    private String getScaleText()
    {
        // latScale is in millionths of a degree, e.g. 10000 gives 3643.2 feet over the whole view
        // height.
        float feetOnScreen = (float) (latScale / 1E6) * DEGREE_TO_FEET;
        // Scales down to one indicator: at 98 px high, 3643.2 stays 3643.2 and prints "3643 ft".
        // Results of 5280 or more switch to miles.
        float feetOnScale = feetOnScreen / (getHeight() / PIXELS_IN_INDICATOR);
        
        DecimalFormat df = new DecimalFormat("#.##");

        String scale;

        if (feetOnScale < MILE_TO_FEET)
        {
            scale = df.format((int) (.5 + feetOnScale)) + " ft";
        }
        else
        {
            scale = df.format(feetOnScale / MILE_TO_FEET) + " mi";
        }
        return scale;
    }

    /** Redraws the scale view. */
    private void redrawScale(Canvas canvas)
    {
        Path scalePath = new Path();
        // The path runs bottom to top at the horizontal centre, so the text is drawn rotated and
        // reads upward.
        float startX = getPaddingLeft() + getWidth() / 2;
        float startY = getHeight();
        float endY = 0;
        scalePath.moveTo(startX, startY);
        scalePath.lineTo(startX, endY);

        Paint scalePaint = new Paint();
        scalePaint.setColor(Color.WHITE);
        scalePaint.setTextSize(16f);
        scalePaint.setTextAlign(Paint.Align.CENTER);

        canvas.drawTextOnPath(getScaleText(), scalePath, 0, 0, scalePaint);
    }
    
}

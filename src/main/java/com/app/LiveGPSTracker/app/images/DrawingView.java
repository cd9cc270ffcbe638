package com.app.LiveGPSTracker.app.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the camera preview that draws the focus frame where the preview was touched.
 */
public class DrawingView extends View {

    /**
     * Paint of the focus frame.
     */
    private final Paint paint;

    /**
     * Focus frame in view pixels, null when no frame is shown.
     */
    private Rect focusRect = null;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Show the focus frame at the touched area or hide it.
     * @param haveTouch true to show the frame
     * @param rect frame in view pixels
     */
    public void setHaveTouch(boolean haveTouch, Rect rect) {
        focusRect = haveTouch ? rect : null;
        invalidate();
    }

    /**
     * Set the colour of the frame: white while focusing, then the colour of the focus result.
     * @param color frame colour
     */
    public void setFrameColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusRect != null) {
            canvas.drawRect(focusRect, paint);
        }
    }
}

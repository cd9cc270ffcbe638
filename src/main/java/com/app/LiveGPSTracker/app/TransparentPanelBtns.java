/*
 * A LinearLayout that draws a translucent black fill and a 3 px border in the same colour behind
 * its child views.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanelBtns extends LinearLayout {

    public TransparentPanelBtns(Context context) {
        super(context);
    }

    public TransparentPanelBtns(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Paint p = new Paint();
        Paint p1 = new Paint();
        RectF r = new RectF();

        r.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Alpha 0x96 is 150 of 255, about 59 % opaque black.
        p.setARGB(0x96, 0, 0, 0);
        p1.setARGB(0x96, 0, 0, 0);

        p1.setAntiAlias(true);
        p1.setStyle(Paint.Style.STROKE);
        p1.setStrokeWidth(3); // толщина бордюра

        // Corner radii of 0 give plain rectangles. Both shapes are drawn before super.dispatchDraw
        // so the children appear on top.
        canvas.drawRoundRect(r, 0, 0, p);
        canvas.drawRoundRect(r, 0, 0, p1);

        super.dispatchDraw(canvas);
    }
}

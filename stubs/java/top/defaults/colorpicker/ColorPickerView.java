// Stand-in for the top.defaults.colorpicker library (ColorPickerView), which no package registry
// here serves: own code, a view that picks a colour from a touch on a hue (left to right) and
// brightness (top to bottom) field, with the members Activity_Color uses.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint fieldPaint = new Paint();
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
    }

    public void setInitialColor(int color) {
        setColor(color, false);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
        observer.onColor(color, false, true);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        Shader hue = new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP);
        Shader dark = new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
        fieldPaint.setShader(new ComposeShader(hue, dark, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), fieldPaint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        markPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[0] / 360f * getWidth(), (1f - hsv[2]) * getHeight(), 12, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0)
            return false;
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        // Saturation is always 1 here, so a touch can pick only full-saturation hues and their
        // darker shades, plus black. The library's view, by contrast, picks hue and saturation on
        // a colour wheel and brightness on a separate slider, so it can also give pale colours and
        // greys.
        setColor(Color.HSVToColor(new float[]{x / getWidth() * 360f % 360f, 1f, 1f - y / getHeight()}), true);
        return true;
    }

    private void setColor(int color, boolean fromUser) {
        this.color = color;
        for (ColorObserver observer : observers)
            observer.onColor(color, fromUser, true);
        invalidate();
    }
}

package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * MapView that tells its listener of every touch and of a long press, with the map position
 * under the finger.
 */
public class CustomMapView extends MapView {

    public interface OnLongpressListener {
        void onLongpress(MapView view, GeoPoint longpressLocation);

        boolean onTouch(View view, MotionEvent event);
    }

    private OnLongpressListener longpressListener;
    private final GestureDetector gestureDetector;

    public CustomMapView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (longpressListener != null)
                    longpressListener.onLongpress(CustomMapView.this,
                            (GeoPoint) getProjection().fromPixels((int) e.getX(), (int) e.getY()));
            }
        });
    }

    public void setOnLongpressListener(OnLongpressListener listener) {
        longpressListener = listener;
    }

    @Override
    public MapController getController() {
        return (MapController) super.getController();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (longpressListener != null)
            longpressListener.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }
}

/*
 * Robolectric test of picking a position on the map with a long press. It lays out the map, notes
 * the geo point under a pixel, holds a touch there, then applies the point. It checks the activity
 * result code and that the latitude saved in preferences is that point's latitude rounded up to
 * four places.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = App_Application.class)
public class ActivityMapTest {

    @Test
    public void longPressOnTheMapPicksThePosition() {
        Activity_Map activity = Robolectric.buildActivity(Activity_Map.class).setup().get();
        CustomMapView map = (CustomMapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        // Without a layout the view has no size, and the projection cannot turn pixels into
        // coordinates.
        map.layout(0, 0, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The expected point is taken before the touch, from the same pixel the touch uses.
        IGeoPoint position = map.getProjection().fromPixels(300, 400);
        // Only ACTION_DOWN is sent. Letting two seconds of looper time pass with no ACTION_UP
        // turns the touch into a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.apply_point).performClick();

        assertEquals(10005, shadowOf(activity).getResultCode());
        String lat = PreferenceManager.getDefaultSharedPreferences(activity).getString("lostlat", "");
        // RoundingMode.UP rounds away from zero, so 55.12341 becomes 55.1235. A delta of 0
        // requires the stored string to match exactly.
        assertEquals(new BigDecimal(position.getLatitude()).setScale(4, RoundingMode.UP).doubleValue(), Double.parseDouble(lat), 0);
    }
}

/*
 * Touches the colour picker on the track colour screen and checks that saving stores the touched
 * colour and the default track width, then closes the screen.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.defaults.colorpicker.ColorPickerView;

@RunWith(RobolectricTestRunner.class)
public class Activity_ColorTest {

    @Test
    public void touchedColourIsSavedAsTrackColour() {
        // The "code" extra of "view" opens the screen in its track colour mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Color.class).putExtra("code", "view");
        Activity_Color activity = Robolectric.buildActivity(Activity_Color.class, intent).setup().get();
        ColorPickerView picker = activity.findViewById(R.id.colorPicker);
        // The touch point is computed from the picker's width, so a zero width after setup would
        // put the touch at the left edge.
        assertTrue(picker.getWidth() > 0);

        // top of the field, halfway across: hue 180 at full brightness
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 0, 0));
        activity.findViewById(R.id.saveButton).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Color.CYAN is hue 180 at full saturation and brightness, with full alpha.
        assertEquals(Color.CYAN, prefs.getInt("track_color", 0));
        // The width control was not touched, so the default width is saved.
        assertEquals(Activity_Color.DEFAULT_TRACK_WIDTH, prefs.getInt("track_width", 0));
        assertTrue(activity.isFinishing());
    }
}

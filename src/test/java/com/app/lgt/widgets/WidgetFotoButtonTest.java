/*
 * Checks that the photo widget's button opens the main activity with widget_photo set to true.
 */
package com.app.lgt.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.LiveGPSTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetFotoButtonTest {

    @Test
    public void buttonOpensMainActivityToTakePhoto() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget of this provider with the given layout; getViewFor then gives the view
        // the click is performed on.
        int id = widgets.createWidget(WidgetFotoButton.class, R.layout.widget_foto_layout);

        widgets.getViewFor(id).findViewById(R.id.widget_btn_foto).performClick();
        // Idling lets anything the click posted to the main looper run before the started activity
        // is read.
        shadowOf(app.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveGPSTracker.class.getName(), started.getComponent().getClassName());
        // The default of false means a missing extra fails the check.
        assertTrue(started.getBooleanExtra("widget_photo", false));
    }
}

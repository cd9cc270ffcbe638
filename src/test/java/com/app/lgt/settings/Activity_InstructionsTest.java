/*
 * Checks that the instructions activity loads the asset page passed in its "page" extra into its
 * WebView. It runs this for each of five asset names taken from string resources, and also checks
 * that each named asset can be opened.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity_InstructionsTest {

    @Test
    public void showsEachInstructionPageFromAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int name : new int[]{R.string.intstr_a6_file, R.string.intstr_a7_file, R.string.intstr_a8_file,
                R.string.intstr_manual, R.string.intstr_manual_ru}) {
            String page = "file:///android_asset/" + app.getString(name);
            Intent intent = new Intent(app, Activity_Instructions.class).putExtra("page", page);
            // A fresh activity is built for each page, so every assertion reads a WebView that has
            // loaded only that one URL.
            Activity_Instructions activity = Robolectric.buildActivity(Activity_Instructions.class, intent).setup().get();
            assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.webview_instr)).getLastLoadedUrl());
            // The shadow WebView only records URLs, so the assertion above would pass even for a
            // missing asset. Opening the asset throws an IOException when the file is absent,
            // which makes the loop also prove that each page exists.
            app.getAssets().open(app.getString(name)).close();
        }
    }
}

/*
 * Checks that the About screen shows the app version and that each entry of the versions list
 * opens a dialog with that version's change log string.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutAndVersionsTest {

    @Test
    public void aboutShowsTheAppVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String text = ((TextView) about.findViewById(R.id.about_center)).getText().toString();
        // Passing the text as the message shows the actual About text when the check fails.
        assertTrue(text, text.contains("3.9.1"));
    }

    @Test
    public void versionsListShowsEachVersionsChangeLog() {
        Activity_VersionsList list = Robolectric.buildActivity(Activity_VersionsList.class).setup().get();
        ListView lv = list.getListView();
        for (int i = 0; i < Constants.versions.length; i++) {
            // Each click opens a new dialog, so getLatestDialog reads the one for entry i.
            lv.performItemClick(null, i, i);
            TextView text = ShadowDialog.getLatestDialog().findViewById(com.lorvito.updater.R.id.change_text);
            // The resource name is built from the version with dots as underscores; for example
            // "3.9.1" becomes ver_3_9_1.
            assertEquals(list.getString(list.getResources().getIdentifier("ver_" + Constants.versions[i].replace(".", "_"),
                    "string", list.getPackageName())), text.getText().toString());
        }
    }
}

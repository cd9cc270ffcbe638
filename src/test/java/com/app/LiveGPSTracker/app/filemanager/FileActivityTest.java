/*
 * Drives the export screen's folder picker end to end. It creates a current travel and opens
 * ExportActivity on it. It then captures the picker intent that ExportActivity starts for a result
 * and runs FileActivity from that intent. The picker climbs to the app's external files folder and
 * applies it. The test then hands the picker's result back to the export screen and checks that
 * the screen shows the folder.
 */
package com.app.LiveGPSTracker.app.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.ExportActivity;
import com.app.LiveGPSTracker.app.TravelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    @Test
    public void folderChosenInThePickerBecomesTheExportFolder() {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        // Without the storage permission the export screen and picker would not reach the external
        // files folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName("Altai");
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        app.getTravelManager().addTravel(travel);
        // The id is read back from the travel manager because addTravel assigns it; the Travel
        // object was built without one.
        int id = app.getTravelManager().getCurrentTravel().getId();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, new Intent(app, ExportActivity.class)
                .putExtra("id", id).putExtra("name", "Altai")).setup().get();

        // Tapping the folder row is what launches the picker for a result; the captured
        // IntentForResult keeps the request so the reply can be routed back.
        export.findViewById(R.id.dir_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(export).getNextStartedActivityForResult();
        // Building FileActivity from the captured intent gives it the same extras the export
        // screen sent.
        FileActivity picker = Robolectric.buildActivity(FileActivity.class, pick.intent).setup().get();
        // from the travel's folder up to the app folder, the storage root the picker may choose
        picker.findViewById(R.id.back_button).performClick();
        picker.findViewById(R.id.back_button).performClick();
        picker.findViewById(R.id.apply_button).performClick();

        String folder = app.getExternalFilesDir(null).getAbsolutePath();
        // The picker reports success and puts the chosen path under the "folder" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(folder, shadowOf(picker).getResultIntent().getStringExtra("folder"));
        // receiveResult replays the picker's reply into ExportActivity's result handling, using
        // the original request intent.
        shadowOf(export).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(folder, ((TextView) export.findViewById(R.id.dir_text)).getText().toString());
    }
}

/*
 * Runs CheckVersionTask against the StandIn rule's server for app lgta. An automatic check (type
 * 1) stores what it finds in the default shared preferences, so the test waits for
 * update_available and then reads update_params. A manual check (type 0) starts Ask_Dlg with the
 * apk URL when the installed code is below the server's, and starts nothing when it is above. The
 * helper check waits for the task to reach FINISHED before it asks for the next started activity,
 * so the answer is never read too early.
 */
package com.lorvito.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void updateCheckGetsTheServersVersion() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // automatic check (type 1) of version code 29 against stubs/server/version.properties (3.9.2, code 30)
        new CheckVersionTask(RuntimeEnvironment.getApplication(), 29, 1, false, "", false, 0).execute("lgta");
        StandIn.waitFor(() -> prefs.getBoolean("update_available", false));
        // update_params joins the version name, the apk URL, the size and the version code with
        // '|'. The expected size is the length of target/resources.ap_.
        assertEquals("3.9.2|https://apisite.example/files/LiveGPSTracker.apk|" + new File("target/resources.ap_").length() + "|30",
                prefs.getString("update_params", ""));
    }

    /** First manual check (type 0) of the installed version code against the stand-in's 3.9.2 (code 30). */
    private Intent check(int versionCode) throws InterruptedException {
        CheckVersionTask task = new CheckVersionTask(app, versionCode, 0, false, "/apps", false, 0);
        task.execute("lgta");
        StandIn.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // getNextStartedActivity gives null when the task started nothing, and
        // olderVersionOpensNothing relies on that.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionOpensAskDlg() throws Exception {
        Intent intent = check(29);
        assertEquals(Ask_Dlg.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://apisite.example/files/LiveGPSTracker.apk", intent.getStringExtra("apk_url"));

        // Building Ask_Dlg from the task's intent shows its dialog, whose text joins new_version1
        // and the version name.
        Robolectric.buildActivity(Ask_Dlg.class, intent).setup();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_text);
        assertEquals(app.getString(R.string.new_version1) + " 3.9.2", text.getText().toString());
    }

    @Test
    public void olderVersionOpensNothing() throws Exception {
        // Installed code 31 is above the server's 30, so no activity is started.
        assertNull(check(31));
    }
}

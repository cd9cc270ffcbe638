package com.lorvito.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the ver.php answer to the task as its background step would, for an installed version code 29. */
    private Intent answer(String result) {
        new CheckVersionTask(app, 29, 0, false, "/apps", false, 0).onPostExecute(result);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionOpensAskDlg() {
        Intent intent = answer("3.9.2|https://mainsite.example/lgt.apk|1000|30");
        assertEquals(Ask_Dlg.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://mainsite.example/lgt.apk", intent.getStringExtra("apk_url"));

        Robolectric.buildActivity(Ask_Dlg.class, intent).setup();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_text);
        assertEquals(app.getString(R.string.new_version1) + " 3.9.2", text.getText().toString());
    }

    @Test
    public void downloadedApkOpensTheInstallerThroughTheFileProvider() {
        Intent intent = Updater.create_ask_dlg_intent(app, 2, "", app.getPackageName(), app.getFilesDir().getPath(),
                "https://mainsite.example/lgt.apk", 1000L, false, 0);
        Ask_Dlg dlg = Robolectric.buildActivity(Ask_Dlg.class, intent).setup().get();
        dlg.download_process_finish(1);
        Intent install = shadowOf(dlg).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/lgt.apk"));
    }

    @Test
    public void olderVersionOpensNothing() {
        assertNull(answer("3.9.0|https://mainsite.example/lgt.apk|1000|28"));
    }
}

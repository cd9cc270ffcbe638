/*
 * Follows the update path from the main menu into the update settings. A manual check opens
 * Ask_Dlg with the version the server reports, and the APK download ends in an install intent.
 * Neither the check nor the download finishes within the click, so each step waits with
 * StandIn.waitFor until a started activity is queued before reading it.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.lorvito.updater.Ask_Dlg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class Activity_Settings_UpdatePOTest {

    /**
     * A JUnit rule, so it is set up before each test and taken down after it.
     */
    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void checkNowOpensAskDlgWithTheServersNewVersionAndDownloadHandsTheApkToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScreenFragment settings = SettingsScreenTest.fromTheMainMenu();
        // The click only starts the update screen; the test then builds that screen from the
        // captured intent.
        settings.findPreference("prefs_update_po").performClick();
        Activity_Settings_UpdatePO screen = Robolectric.buildActivity(Activity_Settings_UpdatePO.class,
                shadowOf(settings.requireActivity()).getNextStartedActivity()).setup().get();
        Preference check = screen.findPreference("pref_check_update");
        // The check is started by calling the preference's own click listener with the preference.
        check.getOnPreferenceClickListener().onPreferenceClick(check);

        // peek leaves the intent in the queue so the next line can take it.
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dlg = shadowOf(app).getNextStartedActivity();
        assertEquals(Ask_Dlg.class.getName(), dlg.getComponent().getClassName());
        // The message is the updater's new_version string, a space and the version, here 3.9.2.
        assertEquals(app.getString(com.lorvito.updater.R.string.new_version) + " 3.9.2", dlg.getStringExtra("dlg_message"));

        Ask_Dlg ask = Robolectric.buildActivity(Ask_Dlg.class, dlg).setup().get();
        // Choosing update_from_apk in the shown dialog starts the download.
        ShadowDialog.getLatestDialog().findViewById(com.lorvito.updater.R.id.update_from_apk).performClick();
        StandIn.waitFor(() -> shadowOf(ask).peekNextStartedActivity() != null);
        // The APK is expected as LiveGPSTracker.apk inside the folder stored under
        // prefs_app_folder.
        File apk = new File(PreferenceManager.getDefaultSharedPreferences(app).getString("prefs_app_folder", ""), "LiveGPSTracker.apk");
        // Byte equality with target/resources.ap_ shows the download was written whole.
        assertArrayEquals(Files.readAllBytes(new File("target/resources.ap_").toPath()), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(ask).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent carries a content URI from the app's FileProvider, with the package
        // name plus .fileprovider as authority, not a plain file path.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk), install.getData());
    }
}

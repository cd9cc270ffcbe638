/*
 * Tests the settings activity: moving between its preference screens, the password dialog that
 * guards it, and recreation. Each screen change replaces the fragment in the R.id.settings
 * container, so shown idles the main looper to run the pending transaction before fetching the
 * current fragment. Other test classes also use fromTheMainMenu to reach the settings the way a
 * user does, through the main activity's menu.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.LiveGPSTrackerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SettingsScreenFragment shown(SettingsScreen screen) {
        // Fragment transactions are committed asynchronously; without this idle the previous
        // fragment, or none, would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsScreenFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** The settings as the main screen's menu opens them. */
    public static SettingsScreenFragment fromTheMainMenu() {
        LiveGPSTrackerTest.firstStartDone();
        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The menu click only records the intent, and the settings activity is built from it, so
        // any extras the main activity adds are kept.
        return shown(Robolectric.buildActivity(SettingsScreen.class, shadowOf(main).getNextStartedActivity()).setup().get());
    }

    @Test
    public void eachModeOpensAndMainStoresAChange() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        SettingsScreenFragment main = shown(screen);
        ListPreference autostart = main.findPreference("pref_autostart_new");
        // callChangeListener only asks the listener whether to accept; the value is set separately
        // on the next line, as a real pick does both.
        assertTrue(autostart.callChangeListener("2"));
        autostart.setValue("2");
        assertEquals("2", prefs.getString("pref_autostart_new", ""));
        // The summary is expected to follow the chosen entry, with value "2" showing entry 2 of
        // boot_up_start.
        assertEquals(screen.getResources().getStringArray(R.array.boot_up_start)[2], autostart.getSummary());

        // Opening a nested screen swaps the fragment inside the same activity, and shown then
        // picks up the new one.
        main.findPreference("prefs_api23").performClick();
        SettingsScreenFragment background = shown(screen);
        assertNotNull(background.findPreference("pref_a8_info"));

        background.findPreference("pref_api5").performClick();
        CheckBoxPreference foreground = shown(screen).findPreference("is_foreground");
        // from Android 6 on the foreground switch stays off and a warning is shown
        foreground.performClick();
        // The stored value stays false. The dialog check below is what tells a refusal with a
        // warning apart from a click that did nothing.
        assertFalse(prefs.getBoolean("is_foreground", false));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsPasswordGuardsTheScreen() {
        // The password is stored before the activity is built, because the dialog is already
        // showing right after setup.
        prefs.edit().putString("prefs_setings_password", "1234").commit();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("1234");
        dialog.findViewById(R.id.passwd_sett_button).performClick();
        // With the right password the settings fragment is shown.
        assertNotNull(shown(screen));

        // A fresh instance with the same stored password asks again.
        screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("0000");
        dialog.findViewById(R.id.passwd_sett_button).performClick();
        // A wrong password finishes the activity instead of showing the settings.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotationKeepsOneSettingsScreen() {
        ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
        shown(controller.get());
        // recreate destroys and rebuilds the activity the way a rotation does; the fragment
        // manager restores its back stack.
        controller.recreate();
        shown(controller.get());
        // One entry after recreation means the restored fragment was not added again on top of
        // itself.
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}

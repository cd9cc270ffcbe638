/*
 * Exercises the first-start screens that FirstRunActivity shows for the "flag" extra: country,
 * first screen and policy. Setup forces the device offline so the country spinner uses its
 * built-in list. One test overrides that, going online while stalling the async load. The choose
 * helper checks that picking a language recreates the activity exactly once. The other tests read
 * back the preferences each screen writes.
 */
package com.app.lgt.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // offline: the country list falls back to its two built-in countries
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * setup() takes the activity through create, start and resume, so views and spinners are ready
     * when the test touches them.
     */
    private ActivityController<FirstRunActivity> open(int flag) {
        Intent intent = new Intent(app, FirstRunActivity.class).putExtra("flag", flag);
        return Robolectric.buildActivity(FirstRunActivity.class, intent).setup();
    }

    @Test
    public void storesChosenLanguageAndCountry() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_COUNTRY_SCREEN).get();
        ((Spinner) activity.findViewById(R.id.lang_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.country_spinner)).setSelection(1);
        activity.findViewById(R.id.agree_button).performClick();

        // The stored language is one more than the spinner position. Position 1 gives "2", as
        // position 2 gives "3" and position 3 gives "4" below.
        assertEquals("2", prefs.getString("pref_language", ""));
        // Position 1 of the offline country list is stored as "en".
        assertEquals("en", prefs.getString("pref_country", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileTheCountryListLoadsStoresTheDefaultCountry() {
        // online, but the country list has not come from the server yet
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A no-op executor means the AsyncTask fetching countries never runs, so the list stays in
        // its loading state.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        FirstRunActivity activity = open(FirstRunActivity.FLAG_COUNTRY_SCREEN).get();

        // Leaving during the load shows a confirmation dialog; its positive button accepts and
        // stores the default country.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Without a loaded list the default country is stored as "ru".
        assertEquals("ru", prefs.getString("pref_country", ""));
        assertTrue(activity.isFinishing());
    }

    /** A language chosen on a first-start screen recreates it once, in that language. */
    private static FirstRunActivity choose(ActivityController<FirstRunActivity> screen, int spinner, int position) {
        FirstRunActivity before = screen.get();
        ((Spinner) before.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        FirstRunActivity after = screen.get();
        assertNotSame(before, after);
        // A second idle must not recreate again; a loop of recreations would make the controller's
        // instance change here.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(after, screen.get());
        return after;
    }

    @Test
    public void languageChosenOnTheFirstStartScreensShowsThemInIt() {
        FirstRunActivity spanish = choose(open(FirstRunActivity.FLAG_COUNTRY_SCREEN), R.id.lang_spinner, 2);
        // "Hecho" shows that the recreated screen loaded its strings in the chosen language.
        assertEquals("Hecho", ((Button) spanish.findViewById(R.id.agree_button)).getText().toString());
        spanish.findViewById(R.id.agree_button).performClick();
        assertEquals("3", prefs.getString("pref_language", ""));

        ActivityController<FirstRunActivity> first = open(FirstRunActivity.FLAG_FIRST_SCREEN);
        // The first screen preselects the language saved by the country screen, position 2.
        assertEquals(2, ((Spinner) first.get().findViewById(R.id.lang1_spinner)).getSelectedItemPosition());
        FirstRunActivity estonian = choose(first, R.id.lang1_spinner, 3);
        assertEquals("4", prefs.getString("pref_language", ""));
        assertTrue(((TextView) estonian.findViewById(R.id.description)).getText().toString().contains("Salvesta oma reisid"));
    }

    @Test
    public void storesAcceptedPolicy() throws Exception {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_POLICY).get();
        // The policy WebView comes from the updater library's layout, hence that library's R
        // class.
        WebView web = activity.findViewById(com.lorvito.updater.R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/en_policy.html", page);
        // Opening the asset proves the loaded page exists; open throws an IOException for a
        // missing file.
        app.getAssets().open(page.substring("file:///android_asset/".length())).close();

        ((CheckBox) activity.findViewById(R.id.check_policy)).setChecked(true);
        activity.findViewById(R.id.agree_button).performClick();

        assertTrue(prefs.getBoolean("privacy_policy", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyNotAcceptedAsksBeforeLeaving() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_POLICY).get();
        activity.findViewById(R.id.agree_button).performClick();

        // The read defaults to true, so this passes only if a tap without the checkbox actually
        // writes false.
        assertFalse(prefs.getBoolean("privacy_policy", true));
        // The screen stays open rather than finishing.
        assertFalse(activity.isFinishing());
    }
}

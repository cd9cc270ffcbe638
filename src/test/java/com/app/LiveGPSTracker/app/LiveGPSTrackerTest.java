/*
 * Tests the main screen, started the way the launcher starts it. The tests cover the travel list
 * and title, closing a travel, the widget photo extra opening the photo screen once, the
 * first-start screens, and the language set in preferences. The static helpers are also used by
 * other tests: addTravel stores a current travel, firstStartDone marks the first-start screens as
 * done, launch builds the manifest's launcher activity, and screenshot saves a view as PNG. Native
 * graphics mode lets screenshot draw real pixels.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.screens.MainFragment;
import com.app.lgt.permissions.FirstRunActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveGPSTrackerTest {

    private App_Application app;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The travel is flagged current before it is added, and the current travel is then read back,
     * carrying its stored id. When two are added, the title test shows the later one is current.
     */
    static TravelManager.Travel addTravel(TravelManager tm, String name) {
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName(name);
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        travel.setCreated(System.currentTimeMillis());
        tm.addTravel(travel);
        return tm.getCurrentTravel();
    }

    /** The first start's screens (country, first run, policy) are behind. */
    public static void firstStartDone() {
        // commit() writes synchronously, so the values are in place before any activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_country", "en")
                .putBoolean("first_dlg_run", false).putBoolean("privacy_policy", true).commit();
    }

    /** Starts the launcher activity that the manifest names. */
    @SuppressWarnings("unchecked")
    static LiveGPSTracker launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is taken from the manifest's launch intent, so the test follows whatever
        // activity the manifest names. The cast below fails if it is not LiveGPSTracker.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (LiveGPSTracker) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsTheMainScreenAndTheTravels() throws Exception {
        TravelManager tm = app.getTravelManager();
        addTravel(tm, "Altai");
        addTravel(tm, "Baikal");

        LiveGPSTracker activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mainfragment") instanceof MainFragment);
        RecyclerView list = activity.findViewById(R.id.travel_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // "Baikal" was added last and is the current travel shown as the title.
        assertEquals("Baikal", activity.getSupportActionBar().getTitle());
        // The path is relative to the working directory of the test run.
        screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/main_screen.png"));
    }

    @Test
    public void finishClosesTheCurrentTravel() throws Exception {
        TravelManager tm = app.getTravelManager();
        int id = addTravel(tm, "Altai").getId();
        LiveGPSTracker activity = launch();

        activity.findViewById(R.id.stop_travel).performClick();

        assertEquals(1, app.getTravelManager().getTravelById(id).getActive());
    }

    @Test
    public void widgetPhotoOpensThePhotoScreenOnceThoughTheMainScreenIsRecreated() throws Exception {
        firstStartDone();
        addTravel(app.getTravelManager(), "Altai");
        ActivityController<LiveGPSTracker> main = Robolectric.buildActivity(LiveGPSTracker.class,
                new Intent(app, LiveGPSTracker.class).putExtra("widget_photo", true)).setup();
        assertEquals(PhotoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // recreate() rebuilds the activity with the same intent. A second PhotoActivity start
        // would show up in the assertion below.
        main.recreate();

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstStartAsksCountryThenShowsTheFirstRunScreenAndThePolicyOnce() throws Exception {
        // The first start runs with no active network reported.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LiveGPSTracker main = launch();

        FirstRunActivity country = nextFirstRunScreen(main, FirstRunActivity.FLAG_COUNTRY_SCREEN);
        ((Spinner) country.findViewById(R.id.country_spinner)).setSelection(1);
        country.findViewById(R.id.agree_button).performClick();
        handBack(main, country);
        FirstRunActivity first = nextFirstRunScreen(main, FirstRunActivity.FLAG_FIRST_SCREEN);
        first.findViewById(R.id.agree_button).performClick();
        handBack(main, first);
        FirstRunActivity policy = nextFirstRunScreen(main, FirstRunActivity.FLAG_POLICY);
        ((CheckBox) policy.findViewById(R.id.check_policy)).setChecked(true);
        policy.findViewById(R.id.agree_button).performClick();
        handBack(main, policy);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("en", prefs.getString("pref_country", ""));
        assertTrue(prefs.getBoolean("privacy_policy", false));
        // After the policy screen, the main screen starts nothing more. A later launch, idled for
        // one second, starts nothing either.
        assertNull(shadowOf(main).getNextStartedActivity());
        LiveGPSTracker again = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static FirstRunActivity nextFirstRunScreen(LiveGPSTracker main, int flag) {
        // Idling one second lets a delayed screen start run. The entry is only peeked here and is
        // consumed later by handBack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(FirstRunActivity.class.getName(), intent.getComponent().getClassName());
        // -1 is returned when the extra is missing, and it never equals a screen flag.
        assertEquals(flag, intent.getIntExtra("flag", -1));
        return Robolectric.buildActivity(FirstRunActivity.class, intent).setup().get();
    }

    private static void handBack(LiveGPSTracker main, FirstRunActivity screen) {
        assertTrue(screen.isFinishing());
        // A start for result is recorded both as a started activity and as a start for result.
        // Both entries are taken off so the next screen's peek sees only its own start.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void languageChosenInTheSettingsShowsTheMainScreenInIt() throws Exception {
        addTravel(app.getTravelManager(), "Altai");
        LiveGPSTracker activity = launch();
        assertEquals("Start the trip", ((TextView) activity.findViewById(R.id.start_button_text)).getText().toString());

        // the settings store the language as its language_int_values entry: 2 is Russian
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "2").commit();
        // A new launch is needed because the activity already running was built in English.
        activity = launch();

        assertEquals("Начать поездку", ((TextView) activity.findViewById(R.id.start_button_text)).getText().toString());
        assertEquals("Настройки", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_settings).getTitle().toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "3").commit(); // Spanish
        activity = launch();
        assertEquals("Iniciar el viaje", ((TextView) activity.findViewById(R.id.start_button_text)).getText().toString());
    }

    /** The window's view drawn into a PNG (Robolectric's native graphics). */
    static void screenshot(View view, File file) throws Exception {
        // Each side is at least 1 pixel, since createBitmap rejects a zero width or height on a
        // view that was never measured.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screenshots if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Drives the main screen through the screens and services it starts and checks that their outcome
 * shows on it. The checks cover the travel title and list after the travel screen saves, and the
 * start, pause and play controls in step with whether GPSService runs. They also cover the send
 * card before and after logging in and out, and the list after a reload broadcast. Child
 * activities are built from the intents the main screen started, and their results are handed back
 * by hand. The main looper is idled after each step so posted updates land, and the rule's
 * accounts answer the login form.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.lgtlogin.Activity_LoginForm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import trackingserver.StandIn;

/** The main screen shows what the screens and services it starts change, on the same screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The login form in the account test signs in against the accounts held by this rule.
     */
    @Rule
    public final StandIn server = new StandIn();
    private App_Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (App_Application) RuntimeEnvironment.getApplication();
        // WorkManager gets a fresh instance bound to this test's application before anything is
        // launched.
        TestWorkManager.initialize(app);
        // Storage and fine location are granted for every test before the main screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LiveGPSTrackerTest.firstStartDone();
    }

    /**
     * Runs every task queued on the main looper, so broadcasts, posted UI updates and delivered
     * results take effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The travel screen that the main screen started for a result: named and saved, its result handed back. */
    private static void saveTravel(LiveGPSTracker main, String name) {
        // Taking the pending started-for-result entry removes it, so a later call sees the next
        // one; this entry must be the travel screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TravelParamsActivity.class.getName(), started.intent.getComponent().getClassName());
        TravelParamsActivity params = Robolectric.buildActivity(TravelParamsActivity.class, started.intent).setup().get();
        GPSServiceTest.nameAndSave(params, name);
        // The travel screen's own result code and data go back to the main screen, as they would
        // when the screen finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(params).getResultCode(), shadowOf(params).getResultIntent());
        idle();
    }

    /**
     * Makes the ActivityManager's running-services list hold GPSService or nothing, so main-screen
     * code that asks which services run sees the wanted state; the start and stop calls themselves
     * are only recorded.
     */
    private void serviceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GPSService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void firstStartCreatesTheTravelAndShowsIt() throws Exception {
        LiveGPSTracker main = LiveGPSTrackerTest.launch();

        main.findViewById(R.id.begin_travel).performClick();
        saveTravel(main, "Altai");

        assertEquals("Altai", main.getSupportActionBar().getTitle());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.travel_list)).getAdapter().getItemCount());
        // Earlier started activities are cleared so that the null below proves the second click,
        // with a travel already present, started nothing.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.begin_travel).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void menuEditsTheCurrentTravel() throws Exception {
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        LiveGPSTracker main = LiveGPSTrackerTest.launch();

        shadowOf(main).clickMenuItem(R.id.menu_edit_travel);
        saveTravel(main, "Baikal");

        assertEquals("Baikal", main.getSupportActionBar().getTitle());
        assertEquals("Baikal", app.getTravelManager().getCurrentTravel().getTravelName());
    }

    @Test
    public void startFromThePageStopFromTheListKeepsPageAndListInStepAndExitStopsForGood() throws Exception {
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        prefs.edit().putBoolean("new_travel", false).commit();
        LiveGPSTracker main = LiveGPSTrackerTest.launch();
        TextView pause = main.findViewById(R.id.pause_button_text);
        main.findViewById(R.id.start_travel).performClick();
        // The click starts GPSService and switches the page button to pause at once, before any
        // running state is reported.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(main.getString(R.string.pause_travel_button), pause.getText().toString());

        // Reporting the service as running and then idling lets the list row refresh: stop becomes
        // enabled and play disabled.
        serviceRunning(true);
        idle();
        RecyclerView list = main.findViewById(R.id.travel_list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.findViewById(R.id.stop).isEnabled());
        assertFalse(row.findViewById(R.id.play).isEnabled());
        row.findViewById(R.id.stop).performClick();
        // After the row's stop click, reporting the service as stopped brings both the page button
        // and the row back to play.
        serviceRunning(false);
        idle();

        assertEquals(main.getString(R.string.play_travel_button), pause.getText().toString());
        // The holder is fetched again, since the refresh may bind the row to a new view.
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.findViewById(R.id.play).isEnabled());
        assertFalse(row.findViewById(R.id.stop).isEnabled());
        assertTrue(main.findViewById(R.id.start_travel).isEnabled());
        main.findViewById(R.id.start_travel).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A start sets work_before_reboot to true. Exit then sets not_restart, writes
        // work_before_reboot as false and stops GPSService; the default true passed to getBoolean
        // proves the false value was stored.
        assertTrue(prefs.getBoolean("work_before_reboot", false));

        shadowOf(main).clickMenuItem(R.id.menu_exit);
        assertTrue(prefs.getBoolean("not_restart", false));
        assertEquals(false, prefs.getBoolean("work_before_reboot", true));
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void accountEntryLogsInAndOutAndTheSendCardFollows() throws Exception {
        // The account on the rule lets the form's sign-in succeed with these credentials.
        server.accounts.add("anna", "secret1", "anna@mail.example");
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        LiveGPSTracker main = LiveGPSTrackerTest.launch();

        Activity_LoginForm form = openAccount(main);
        ((EditText) form.findViewById(com.app.lgtregistration.R.id.name_edit)).setText("anna");
        ((EditText) form.findViewById(com.app.lgtregistration.R.id.password_edit)).setText("secret1");
        form.findViewById(com.app.lgtregistration.R.id.signin_button).performClick();
        // closeAccount waits for the form to finish itself before handing its result to the main
        // screen.
        closeAccount(main, form);
        // Once logged in, the send card opens the send statistics screen.
        main.findViewById(R.id.task_card).performClick();
        assertEquals(SendStatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        form = openAccount(main);
        // Reopened while logged in, the form labels its sign-in button as the quit action, and
        // clicking it logs out.
        assertEquals(form.getString(com.app.lgtregistration.R.string.quit_account),
                ((TextView) form.findViewById(com.app.lgtregistration.R.id.signin_button)).getText().toString());
        form.findViewById(com.app.lgtregistration.R.id.signin_button).performClick();
        closeAccount(main, form);
        // Logout writes the login preference as an empty string; the default x would come back if
        // the preference had been removed or never written.
        assertEquals("", prefs.getString("pref_lgt_login", "x"));
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.task_card).performClick();
        // Once logged out, the card starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Activity_LoginForm openAccount(LiveGPSTracker main) {
        shadowOf(main).clickMenuItem(R.id.menu_account);
        // Peek, not get, leaves the entry in place for closeAccount to take together with the
        // form's result.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Activity_LoginForm.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
    }

    private static void closeAccount(LiveGPSTracker main, Activity_LoginForm form) throws Exception {
        // The form's result code and intent are read only after it is finishing, when they are
        // final.
        StandIn.waitFor(form::isFinishing);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    @Test
    public void travelsDownloadedAfterTheFirstSyncAreListed() throws Exception {
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        LiveGPSTracker main = LiveGPSTrackerTest.launch();

        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Baikal");
        // The reload broadcast reaches the running main screen; after idling, both travels are
        // listed and the title shows the one added last.
        app.sendBroadcast(new Intent("com.app.LiveGPSTracker.app.reload_travels"));
        idle();

        assertEquals(2, ((RecyclerView) main.findViewById(R.id.travel_list)).getAdapter().getItemCount());
        assertEquals("Baikal", main.getSupportActionBar().getTitle());
    }
}

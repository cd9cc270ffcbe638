/*
 * Tests recording end to end with Robolectric. The GPSService that the app asks to start is run by
 * hand, as the system would run it. Satellites and locations are fed to it through its shadow
 * LocationManager. The tests cover creating a travel on its params screen, points stored from
 * locations and broadcasts, the day limit starting a new travel, autostart at boot, the
 * location-permission check of Commons.start_tracker, and the watchdog alarm. Before each test,
 * setUp grants permissions, enables the GPS provider and posts a battery level of 80.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    private App_Application app;
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        app = (App_Application) RuntimeEnvironment.getApplication();
        TestWorkManager.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the application's LocationManager is set up here. The service's own instance is
        // shadowed in runStartedService.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The broadcast is sticky, so a receiver registered later still gets the level 80 at
        // registration.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service that the app asked the system to start, run as the system would; gps is the
     * shadow of its LocationManager (its own instance: the service's context is a locale one).
     */
    private ServiceController<GPSService> runStartedService() {
        // Robolectric records startService calls without running them. This takes the next
        // recorded one and requires that it targets GPSService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and calls onStartCommand with flags 0 and start id 1.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GPSService.class);
        // Lists GPSService as a running service in ActivityManager's reply, as a started service
        // would appear.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        gps = shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE));
        return service;
    }

    private void fix(int second, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Both clocks are derived from the same second. For example, second 5 gives a time of
        // 1_700_000_005_000 ms and an elapsed realtime of 5_000_000_000 ns. The idle() below
        // delivers the listener calls.
        location.setTime(1_700_000_000_000L + second * 1000L);
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        gps.simulateLocation(location);
        idle();
    }

    /**
     * Builds count GPS satellites with ids 1..count. Each has the same strength and elevation,
     * azimuth 90·i, and every flag set except the carrier and baseband ones.
     */
    private static GnssStatus satellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90 * i, true, true, true, false, 0, false, 0);
        return builder.build();
    }

    /** The travel screen given a name and the first pre-mode, then saved. */
    static void nameAndSave(TravelParamsActivity activity, String name) {
        activity.findViewById(R.id.name_travel_layout).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.group_edit_name)).setText(name);
        nameDialog.findViewById(R.id.name_sett_button).performClick();
        activity.findViewById(R.id.mode_travel_layout).performClick();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg);
        // The first row of the mode list, which the test below expects as pre-mode 1.
        modes.performItemClick(null, 0, 0);
        activity.findViewById(R.id.save_btn).performClick();
        idle();
    }

    @Test
    public void travelCreatedInTravelParamsActivityIsStored() {
        TravelParamsActivity activity = Robolectric.buildActivity(TravelParamsActivity.class).setup().get();
        nameAndSave(activity, "Altai");

        TravelManager.Travel travel = app.getTravelManager().getCurrentTravel();
        assertEquals("Altai", travel.getTravelName());
        assertEquals(1, travel.getPreMode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fixesOfTheRecordingStartedOnTheMainScreenBecomeFilteredPointsAndStopEndsIt() throws Exception {
        TravelManager tm = app.getTravelManager();
        TravelManager.Travel travel = LiveGPSTrackerTest.addTravel(tm, "Altai");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_travel", false).commit();
        LiveGPSTracker activity = LiveGPSTrackerTest.launch();
        activity.findViewById(R.id.start_travel).performClick();
        ServiceController<GPSService> service = runStartedService();

        // Satellite status and first-position time are delivered before any location.
        gps.simulateGnssStatus(satellites(4));
        gps.simulateGnssStatusFirstFix(2000);
        idle();
        fix(1, 55.0, 37.0);
        // 0.00005° of latitude is about 5.6 m. The next location, 0.001° from the first, is about
        // 111 m away and is kept.
        fix(3, 55.00005, 37.0); // 6 m in 2 s: under 50 m and 10 s of the pre-mode the travel falls back to (3)
        fix(5, 55.001, 37.0);
        // The third 55.001 in the expected track comes from this request to save the current
        // coordinates at the last location.
        app.sendBroadcast(new Intent("save_pntcoord_intent").putExtra("coord_place", 0));
        app.sendBroadcast(new Intent("point_with_text_intent").putExtra("NewPointName", "Spring"));
        idle();

        List<Double> track = new ArrayList<>();
        // Day 1 of the travel, with only type 0 points kept, so text points stay out of the list.
        for (TravelPoint p : tm.getTrackById(travel.getId(), 1))
            if (p.getPointType() == 0) track.add(p.getLatitude());
        assertEquals(List.of(55.0, 55.001, 55.001), track);
        assertEquals("Spring", tm.getPointsById(travel.getId()).get(0).getNamePoint());
        tm.invalidate(); // read back as the next start reads it: recorded, not new
        assertTrue(tm.getTravelById(travel.getId()).isDataPresent());

        activity.findViewById(R.id.stop_travel).performClick();
        // The stop click only records a stop request. destroy() runs the teardown, after which no
        // GPS location requests remain.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());    }

    @Test
    public void fixPastTheDayLimitGoesIntoTheFirstDayOfTheNewTravelOnce() throws Exception {
        TravelManager tm = app.getTravelManager();
        int first = LiveGPSTrackerTest.addTravel(tm, "Altai").getId();
        // The recording is started without any screen, straight through Commons.start_tracker.
        Commons.start_tracker(app, "test", 0);
        ServiceController<GPSService> service = runStartedService();
        gps.simulateGnssStatus(satellites(4));
        idle();
        fix(1, 55.0, 37.0);
        // the travel's last allowed day was recorded yesterday
        SQLiteDatabase base = SQLiteDatabase.openDatabase(new File(new File(tm.getTravelPath(first)).getParentFile(), "travels.db").getPath(), null, 0);
        base.execSQL("UPDATE travels SET child_code = 31, day_date = ? WHERE _id = ?",
                new Object[]{TravelManager.getDateFieldFormat(System.currentTimeMillis() - 86400000L), first});
        base.close();
        // This location arrives 19 s after the first one, once the stored day is yesterday's.
        fix(20, 55.01, 37.0);
        service.destroy();

        TravelManager.Travel next = tm.getCurrentTravel();
        assertNotEquals(first, next.getId());
        // The new travel's day 0 is empty, and day 1 holds exactly the one point at 55.01, so the
        // point is written once.
        assertEquals(0, tm.getTrackById(next.getId(), 0).size());
        List<TravelPoint> day1 = tm.getTrackById(next.getId(), 1);
        assertEquals(1, day1.size());
        assertEquals(55.01, day1.get(0).getLatitude(), 0);
    }

    @Test
    public void bootWithAutostartAlwaysStartsTheRecording() {
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_autostart_new", "2").commit();

        // Only the boot broadcast starts anything here. runStartedService fails if GPSService was
        // not asked to start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        runStartedService();
        assertFalse(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutLocationPermissionTheRecordingDoesNotStart() {
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertFalse(Commons.start_tracker(app, "test", 0));
        // No service start was recorded, so nothing was asked to run.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void watchdogRestartsTheRecordingThatDoesNotRun() {
        LiveGPSTrackerTest.addTravel(app.getTravelManager(), "Altai");
        Commons.start_tracker(app, "test", 0);
        // The start request is taken off the list and never run, so no service exists when the
        // alarm fires.
        shadowOf(app).getNextStartedService(); // the system did not keep it

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the next alarm scheduled after the start. runStartedService then requires a new
        // GPSService start.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        runStartedService();
    }
}

/*
 * Drives the app's exchange with a server that runs as a JUnit rule. The tests cover sending a
 * recorded travel and its points, restoring a deleted travel from the server, editing and deleting
 * points remotely, packing and uploading KML zips, and queueing finish, continue and sync requests
 * while the server or the network is down. setUp registers an account on the server and stores its
 * login and password in the preferences the app reads. record() builds a stopped local travel with
 * five points and a photo file. runSendAlarm() turns the scheduled send alarm into a started
 * SendTravelService and runs it until it stops itself. WorkManager, JobScheduler and connectivity
 * are steered through Robolectric shadows.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;
import com.app.LiveGPSTracker.app.models.PointActivityViewModel;
import com.app.LiveGPSTracker.app.models.StatModel;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import trackingserver.StandIn;
import trackingserver.Travels;

@RunWith(RobolectricTestRunner.class)
public class TravelServerTest {

    private static final byte[] PHOTO = "photo of the camp".getBytes(StandardCharsets.UTF_8);
    @Rule
    public final StandIn server = new StandIn();
    private App_Application app;
    private SharedPreferences prefs;
    private TravelManager tm;

    @Before
    public void setUp() throws Exception {
        // This is the account the app logs in with through the preferences below, and the server's
        // travels are read back by this login.
        server.accounts.add("anna", "secret1", "anna@mail.example");
        app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "secret1").commit();
        // The TravelManager is taken from the application rather than built here, so the test
        // shares whatever getTravelManager hands to the app's components.
        tm = app.getTravelManager();
    }

    /**
     * Each point gets the manager's child code and longitude 37.0. Its date and time fields come
     * from the same Unix seconds, multiplied by 1000 for the format helpers.
     */
    private TravelPoint point(int type, double lat, long time) {
        TravelPoint p = new TravelPoint();
        p.setChildCode(tm.getChildCode());
        p.setPointType(type);
        p.setLatitude(lat);
        p.setLongitude(37.0);
        p.setUnixtime(time);
        p.setmDate(TravelManager.getDateFieldFormat(time * 1000));
        p.setmTime(TravelManager.getTimeFieldFormat(time * 1000));
        return p;
    }

    /** A travel recorded on this device and not on the server yet: three track points, a text and a photo point. */
    private Travel record() throws Exception {
        Travel travel = new Travel();
        travel.setTravelName("Altai");
        // The travel is marked current and given the last site id before it is added locally. The
        // startTravel, writePoint and getCurrentTravel calls below then go through it.
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        travel.setSiteId(tm.getLastSiteId());
        tm.addLocalTravel(travel);
        tm.startTravel();
        // Points start a minute in the past and are one second apart, so they keep their written
        // order. That order is three track points 0.001 degrees apart, then the text point at
        // index 3 and the photo point at index 4, which the send test checks.
        long time = System.currentTimeMillis() / 1000 - 60;
        for (int i = 0; i < 3; i++)
            tm.writePoint(point(0, 55 + i * 0.001, time + i));
        TravelPoint text = point(2, 55.002, time + 3);
        text.setNamePoint("Camp");
        tm.writePoint(text);
        TravelPoint photo = point(3, 55.002, time + 4);
        photo.setImageFile("photo_1.jpg");
        tm.writePoint(photo);
        // The photo bytes go into the travel's album under the file name the photo point refers
        // to, so the upload can find them there.
        File album = new File(TravelManager.getPhotoAlbumPath(app, travel));
        album.mkdir();
        Files.write(new File(album, "photo_1.jpg").toPath(), PHOTO);
        tm.stopTravel();
        return tm.getCurrentTravel();
    }

    /** Fires the send alarm (SendTravelReceiver) and runs the service it starts until it stops. */
    private SendTravelService runSendAlarm() throws Exception {
        // Only alarms whose pending intent targets SendTravelReceiver are fired. Idling the main
        // looper delivers the broadcast, and the service the receiver starts is taken as the next
        // started service.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (SendTravelReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service on its own, so the service is built from that
        // intent and given one start command.
        SendTravelService service = Robolectric.buildService(SendTravelService.class, start).create().startCommand(0, 1).get();
        // The wait ends once the service has stopped itself, and invalidate() follows before the
        // test reads the manager again.
        StandIn.waitFor(() -> shadowOf(service).isStoppedBySelf());
        tm.invalidate();
        return service;
    }

    @Test
    public void sendNowPutsTheTravelAndAllItsPointsOnTheServerAndLogsIt() throws Exception {
        int id = record().getId();
        LiveGPSTracker activity = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        // The send button is expected to schedule the alarm that runSendAlarm fires.
        activity.findViewById(R.id.btn_sendtracks).performClick();
        SendTravelService service = runSendAlarm();

        Travels.Travel sent = server.travels.of("anna").get(0);
        assertEquals("Altai", sent.name);
        // The server's travel id must come back as the local site id, and afterwards the travel
        // must have no unsent data.
        assertEquals(sent.id, tm.getTravelById(id).getSiteId());
        assertEquals(5, sent.points.size());
        assertEquals("Camp", sent.points.get(3).name);
        assertArrayEquals(PHOTO, sent.points.get(4).photo);
        assertEquals(0, tm.getNoSendData(id));
        // The first file in the travel's Log folder must hold the loaded-points message followed
        // by 1. The send_msg preference must hold the stop message.
        String log = new String(Files.readAllBytes(new File(tm.getTravelPath(id), "Log").listFiles()[0].toPath()));
        assertTrue(log, log.contains(service.getString(R.string.send_travel_point_end_loaded) + " 1"));
        assertEquals(service.getString(R.string.stop_send_travel), prefs.getString("send_msg", ""));
    }

    @Test
    public void travelDeletedHereComesBackFromTheServerWithItsTrackAndPhoto() throws Exception {
        // The test WorkManager is set up before anything enqueues work, since the server load
        // below runs through it.
        TestWorkManager.initialize(app);
        Travel travel = record();
        // The receiver is triggered directly with handmode set, and runSendAlarm completes the
        // upload. That way the travel exists on the server before its local copy is deleted.
        app.sendBroadcast(new Intent(app, SendTravelReceiver.class).putExtra("handmode", true));
        runSendAlarm();
        ArrayList<Travel> delete = new ArrayList<>();
        delete.add(tm.getTravelById(travel.getId()));
        // The travel is removed from the device only, and the server keeps it for loadFromServer
        // to bring back.
        tm.deleteNotSyncedTravels(delete, true);

        // the active network is online (validated), as WorkManager's network constraint asks
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        StatModel model = new StatModel(app);
        model.loadFromServer();
        // the track's distance is counted once all its days are stored
        StandIn.waitFor(() -> tm.getTravelsCount() == 1 && tm.getPointCount(tm.getTravelsList().get(0).getId()).getTotalCount() == 2
                && tm.getTravelInfoById(tm.getTravelsList().get(0).getId()).getDistanceWay() != 0);
        Travel back = tm.getTravelsList().get(0);
        assertEquals("Altai", back.getTravelName());
        assertEquals(5, tm.getTrackById(back.getId(), 1).size());
        // The three track points span 0.002 degrees of latitude, about 2 × 111 m, hence about 222
        // m with a tolerance of 2.
        assertEquals(222, tm.getTravelInfoById(back.getId()).getDistanceWay(), 2);
        assertEquals(0, tm.getNoSendData(back.getId()));

        // Index 1 of the restored points is the photo point. Its server record is loaded first,
        // and the first entry, parsed as JSON, feeds loadImage. The file loadImage writes must
        // hold the original photo bytes.
        TravelPoint photo = tm.getPointsById(back.getId()).get(1);
        PointActivityViewModel viewModel = new PointActivityViewModel(app);
        viewModel.loadPoint(tm, back, photo);
        StandIn.waitFor(() -> viewModel.getLoadPoint().getValue() != null);
        viewModel.loadImage(new JSONObject(viewModel.getLoadPoint().getValue()[0]), photo, back);
        StandIn.waitFor(() -> viewModel.getLoadImage().getValue() != null);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(viewModel.getLoadImage().getValue().outFile).toPath()));
    }

    @Test
    public void pointChangedAndSentAgainIsChangedOnTheServer() throws Exception {
        Travel travel = record();
        // The plain broadcast, followed by runSendAlarm, puts the travel on the server before its
        // point is edited.
        app.sendBroadcast(new Intent(app, SendTravelReceiver.class));
        runSendAlarm();
        // Index 0 locally is the Camp text point, the one at index 3 on the server. Only its
        // description changes before it is sent again.
        TravelPoint text = tm.getPointsById(travel.getId()).get(0);
        text.setDescPoint("Tents by the lake");

        PointActivityViewModel viewModel = new PointActivityViewModel(app);
        viewModel.sendPoint(tm, text, tm.getTravelById(travel.getId()), travel.getId());
        StandIn.waitFor(() -> viewModel.getSendPoint().getValue() != null);

        Travels.Travel sent = server.travels.of("anna").get(0);
        // The server still holds five points, and the changed one keeps the point's site id, so
        // the edit updated an existing point and added none.
        assertEquals(5, sent.points.size());
        assertEquals(text.getSiteid(), sent.points.get(3).id);
        assertEquals("Tents by the lake", sent.points.get(3).desc);
    }

    @Test
    @Config(shadows = {TravelStatActivityTest.RealTabHost.class, TravelStatActivityTest.RealTabSpec.class})
    public void twoPointsDeletedInThePointsTabOfTheLastPointCardGoFromTheListTheDatabaseAndTheServer() throws Exception {
        int id = LiveGPSTrackerTest.addTravel(tm, "Altai").getId();
        StandIn.waitFor(() -> tm.getTravelById(id).getSiteId() > 100);
        tm.startTravel();
        long time = System.currentTimeMillis() / 1000 - 60;
        TravelPoint camp = point(2, 55.0, time);
        tm.writePoint(camp);
        tm.writePoint(point(2, 55.001, time + 1));
        tm.stopTravel();
        // Only camp is sent, so the server holds one of the two text points before the deletion.
        tm.resendPoint(tm.getTravelById(id), camp);
        assertEquals(1, server.travels.of("anna").get(0).points.size());

        LiveGPSTracker main = LiveGPSTrackerTest.launch();
        TravelStatActivityTest.idle();
        // The point card on the main screen opens TravelStatActivity. Both point cards are
        // long-clicked to select them, then deleted through the confirmation dialog.
        main.findViewById(R.id.point_card).performClick();
        TravelStatActivity activity = Robolectric.buildActivity(TravelStatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TravelStatActivityTest.idle();
        RecyclerView points = activity.findViewById(R.id.points_recycle);
        TravelStatActivityTest.item(points, 0).findViewById(R.id.point_cardview).performLongClick();
        TravelStatActivityTest.item(points, 1).findViewById(R.id.point_cardview).performLongClick();
        activity.findViewById(R.id.del_button_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_btn_dlg).performClick();

        // The list empties once the deletion is done. The database and the server must then hold
        // no points, including the one the server had.
        StandIn.waitFor(() -> points.getAdapter().getItemCount() == 0);
        assertEquals(0, tm.getPointsById(id).size());
        assertEquals(0, server.travels.of("anna").get(0).points.size());
    }

    /** The Tracks folder with its ToSend folder and a recorded track.kml, as the zip upload finds them. */
    private String trackFolderWithAKml() throws Exception {
        // Tracks lies under the app folder preference. The KML holds one line string of two
        // coordinates and no waypoints.
        String tracks = prefs.getString("prefs_app_folder", "") + "/Tracks/";
        new File(tracks, "ToSend").mkdirs();
        Files.write(new File(tracks, "track.kml").toPath(), ("<kml><Document><Folder><Placemark><LineString>"
                + "<coordinates>37.0,55.0,100 37.001,55.001,101</coordinates></LineString></Placemark></Folder></Document></kml>").getBytes());
        return tracks;
    }

    @Test
    public void zipUploadMovesTheZipToSended() throws Exception {
        String tracks = trackFolderWithAKml();
        // A sticky battery broadcast at level 80 is posted before the upload, so the upload can
        // read a battery level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        FileManagerImpl files = new FileManagerImpl(app, tracks);
        assertTrue(files.PackInZip());
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to UTC+5:30 only for the upload and restored in finally, so
        // other tests keep theirs. The server records the offset as 5.5 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30

        try {
            // run() is called directly, so the upload happens on the test thread and has finished
            // when it returns.
            new HTTPThreadImpl(prefs, app.getResources(), tracks, files, app, 2).run();
        } finally {
            TimeZone.setDefault(zone);
        }

        // After the upload ToSend is empty and the zip is kept as Sended/Unsorted/track1.zip.
        assertEquals(0, new File(tracks, "ToSend").list().length);
        assertTrue(new File(tracks, "Sended/Unsorted/track1.zip").exists());
        assertEquals(1, server.travels.zips.size());
        assertEquals("5.5", server.travels.zips.get(0).timeZone);
    }

    @Test
    public void zipOfATrackWithoutWaypointsKeepsThePhotosBesideIt() throws Exception {
        String tracks = trackFolderWithAKml();
        Files.write(new File(tracks, "camp.jpg").toPath(), PHOTO);

        assertTrue(new FileManagerImpl(app, tracks).PackInZip());

        // Even without waypoints, packing yields one zip in ToSend and leaves camp.jpg in Tracks
        // with its bytes unchanged.
        assertEquals(1, new File(tracks, "ToSend").list().length);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(tracks, "camp.jpg").toPath()));
    }

    @Test
    public void finishWhileTheServerIsDownIsQueuedAndSentOnceItAnswers() throws Exception {
        TestWorkManager.initialize(app);
        int id = record().getId();
        // The travel is sent and given time to get a server site id before the server goes down.
        tm.sendTravelToServer(new ArrayList<>(List.of(tm.getTravelById(id))));
        StandIn.waitFor(() -> tm.getTravelById(id).getSiteId() > 100);
        server.down();
        // offline, so that the queued finish waits for the network rather than for its retry
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Stopping the travel from the main screen while offline must queue it in the
        // finish_travels preference, and the server's finished flag stays 0.
        LiveGPSTrackerTest.launch().findViewById(R.id.stop_travel).performClick();
        StandIn.waitFor(() -> prefs.getString("finish_travels", "").contains("Altai"));
        assertEquals(0, server.travels.of("anna").get(0).finished);

        server.up();
        // The network comes back in three steps: an active, connected Wi-Fi NetworkInfo, validated
        // capabilities on the active network, and a direct onCapabilitiesChanged call to every
        // registered callback. The test does not rely on setting the capabilities to notify the
        // callbacks.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), validated);
        // Success means the server marks the travel finished and the queue is emptied. The default
        // x makes a missing key fail the check instead of passing it.
        StandIn.waitFor(() -> server.travels.of("anna").get(0).finished == 1 && prefs.getString("finish_travels", "x").isEmpty());
    }

    @Test
    public void continuingAFinishedTravelWhileTheServerIsDownIsQueued() throws Exception {
        TestWorkManager.initialize(app);
        int id = record().getId();
        tm.sendTravelToServer(new ArrayList<>(List.of(tm.getTravelById(id))));
        StandIn.waitFor(() -> tm.getTravelById(id).getSiteId() > 100);
        Travel travel = tm.getTravelById(id);
        // The travel is stored with active set to 1 and then handed to TravelParamsActivity as
        // JSON in the travel extra.
        travel.setActive(1);
        tm.updateLocalTravel(travel);
        server.down();

        TravelParamsActivity params = Robolectric.buildActivity(TravelParamsActivity.class,
                new Intent(app, TravelParamsActivity.class).putExtra("travel", new Gson().toJson(travel))).setup().get();
        // The go button and its confirmation dialog continue the travel. With the server down, the
        // request must end up in finish_travels.
        params.findViewById(R.id.go_travel_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_btn_dlg).performClick();
        StandIn.waitFor(() -> prefs.getString("finish_travels", "").contains("Altai"));
    }

    @Test
    public void syncRefusedByTheServerEndsItsJobForARetry() throws Exception {
        TestWorkManager.initialize(app);
        int id = record().getId();
        // The changed password makes the server refuse the login. The travel id is queued in
        // not_sync_travels as a bracketed list, for example [7] for id 7.
        prefs.edit().putString("pref_lgt_passwd", "changed on the site").putString("not_sync_travels", "[" + id + "]").commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);

        // initSyncWorker enqueues the unique work syncTravels. The wait ends once that work is
        // back in ENQUEUED after exactly one run, so the refused run ended with a retry rather
        // than success or failure.
        TravelParamsActivity.initSyncWorker(app, prefs);
        StandIn.waitFor(() -> {
            try {
                WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("syncTravels").get().get(0);
                return work.getState() == WorkInfo.State.ENQUEUED && work.getRunAttemptCount() == 1;
            } catch (Exception e) {
                // A failed lookup of the work info ends the wait with an AssertionError.
                throw new AssertionError(e);
            }
        });
        assertTrue(server.travels.of("anna").isEmpty());
    }

    @Test
    public void withoutNetworkTheSendWaitsForItsJobAndRunsWhenTheNetworkReturns() throws Exception {
        record();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored. With the network cleared, the
        // broadcast must schedule a JobSendData job instead of sending.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(app, SendTravelReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(JobSendData.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        assertTrue(server.travels.of("anna").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The job is started by hand with null parameters, as the scheduler would start it once
        // the network is back. runSendAlarm then runs the send it sets off, and all five points
        // must arrive.
        Robolectric.buildService(JobSendData.class).create().get().onStartJob(null);
        runSendAlarm();
        assertEquals(5, server.travels.of("anna").get(0).points.size());
    }
}

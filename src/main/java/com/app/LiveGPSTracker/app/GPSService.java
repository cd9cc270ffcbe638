/*
 * Runs the background GPS tracking for the current travel. It listens for satellite status and
 * one-second GPS locations, decides which locations become track points through TravelManager, and
 * keeps the notification and the tracker screen in step. onStartCommand reads the travel's send
 * type, registers the command receiver and calls _startService. That method subscribes to status
 * events and location updates and starts a ten-second timer that turns stored track time into
 * minutes. Status callbacks and onLocationChanged share the availability flags, last_location and
 * beginSection. Named points reuse the latest location or a fallback, and onDestroy writes a
 * closing point and may request a send.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.Premode;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;
import com.app.LiveGPSTracker.app.TravelManager.TravelStatInfo;
import com.app.LiveGPSTracker.app.sensors.AccelerometerListener;
import com.app.LiveGPSTracker.app.sensors.LinearAcceleration;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in onCreate as the TravelManager day-overflow listener, and used as the
 * LocationListener for GPS updates. The deprecated GpsStatus calls remain for versions below
 * Android N, which is why deprecation warnings are suppressed.
 */
@SuppressWarnings("deprecation")
public class GPSService extends Service implements LocationListener, TravelManager.OnTravelDaysOverflowListener {
    private static final String TAG = "LGTA_GPSService";

    /**
     * Broadcast actions that other components send to this service. They are added, with the
     * literal action strings, to the IntentFilter built in onStartCommand, so an action absent
     * from that filter never reaches serviceReceiver.
     */
    public static final String THREAD_STOPED_INTENT = "thread_stopped_intent";
    public static final String ACTIVITY_STOPED_INTENT = "activity_stoped_intent";
    public static final String ACTIVITY_STARTED_INTENT = "activity_started_intent";
    public static final String COORDS_FOR_SMS_INTENT = "coords_for_sms_intent";


    /**
     * isUnavailable is true from start until a status event, or for an external receiver the first
     * location, shows data is flowing. While it is true, onLocationChanged writes no track points,
     * and notifications switch color only on a real change of state. enable mirrors the available
     * state for the activity. firststart forces the first usable location to become a point.
     */
    private boolean isMetresCount, isFileSizeCount, isnogpsstopping, firststart, isThreadStarted, isUnavailable, enable;
    /**
     * counterToStartService sums the metres or bytes of written points, depending on the travel's
     * send type, until the travel interval is reached and a send is scheduled. send_intent and
     * each scheduled send reset it to 0. state receives the send type in _startService.
     */
    private int state,
            counterToStartService,
            prorezhivanie,
            checktimecounter,
            threadstatecounter;

    /**
     * satCount is overwritten by every status event and sent with each activity broadcast. color
     * holds the drawable id of the indicator shown in the activity. beginSection is 1 when the
     * next written point should open a new track section. Writing a point clears it when the
     * travel does not join parts, and an engine start or a first position after a loss sets it
     * back to 1.
     */
    private int satCount = 0, countermetres, distance, color, beginSection = 1;

    /**
     * Set to zero at every start and whenever the signal is lost, the engine stops or the provider
     * is disabled.
     */
    private double oldlat, oldlon;

    private LocationManager lm;
    /**
     * Static and assigned in onCreate. onStartCommand, the receiver and the timer all read it, so
     * they rely on onCreate having run first, which the service lifecycle ensures.
     */
    private static SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private Resources res;

    /**
     * waytimecounter is the ten-second track-time timer; StartWayTimeTimer creates it and
     * StopWayTimeTimer cancels it in onDestroy.
     */
    private Timer timer, timer_checker, waytimecounter;

    /**
     * sendrequest is set false at each start. While it is true, locations that arrive with the
     * signal available are appended to the tempcoordstr preference instead of being tested as
     * track points. forceStop marks a stop for disabled GPS with no visible activity, so onDestroy
     * only records not_restart. isActivityEnabled decides whether state changes are broadcast to
     * the activity.
     */
    private boolean sendrequest, forceStop, isActivityEnabled;
    private Criteria locationCriteria;
    private GpsStatus.Listener status_listener;
    private GnssStatus.Callback gnssStatusCallback;

    private String lastsession;

    private NotificationManager mNM;

    /**
     * packetValue and lastsession are kept only while the activity is in the background.
     * ACTIVITY_STARTED_INTENT sends them to the activity and sets them back to null, so each is
     * delivered once.
     */
    private String packetValue;


    /**
     * last_location_millis is the elapsedRealtime of the newest accepted location, which the
     * status callbacks compare against a 10 second limit. trackTime holds milliseconds of travel
     * time that have not yet been turned into whole minutes of allwaytime and localwaytime.
     */
    private long last_location_millis, trackTime = 0;
    /**
     * Guards the read, add and write of the localwaydistance preference done by the threads
     * started in onLocationChanged. Without it, two threads could read the same old value and lose
     * one increment.
     */
    private final Object distanceLock = new Object();
    /**
     * Newest location accepted by onLocationChanged. The point methods may also fill it from the
     * last known GPS or network location or from savelat and savelon, and onDestroy writes it as
     * the closing point.
     */
    private Location last_location;

    /**
     * Location of the last written track point, or the first location after start. The distance,
     * bearing change and time gap that decide the next point are measured against it, so skipped
     * locations make these values grow.
     */
    private Location oldLocation;

    private FileOutputStream coordstream;

    /**
     * has_gps_fix turns true after a first position or a fresh location and false once 10 seconds
     * pass without one. It also chooses the notification color when foreground mode is switched.
     * is_wakeup_doze is set when the device leaves idle with the screen waking, so the next engine
     * start goes straight to green if more than 3 satellites are counted.
     */
    private boolean is_point_creation_process, has_gps_fix, is_wakeup_doze = false;

    private Travel currentTravel;
    private TravelManager travelManager;

    /**
     * Thresholds for angle, acceleration, speed, length and time that decide when a location
     * becomes a track point. It is chosen from the travel in onCreate and may be replaced by the
     * average-speed switch in onLocationChanged.
     */
    private Premode premode;
    private String absulutPath;
    /**
     * Speeds in km/h gathered during the current five-minute window for the premode switch.
     * modeTime is the location time at which that window began, or 0 before the first location.
     */
    private ArrayList<Double> speedList = new ArrayList<>();
    private long modeTime = 0;
    private ArrayList<Premode> premodes;

    /**
     * Coordinates captured by SavePointCoordinates for a named point in progress. Null or empty
     * strings mean no capture, and the point methods then fall back to the network provider.
     */
    private String savelat, savelon;

    //Создание BroadcastReceiver
    BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        // Compares the action with each known name in turn. An action is delivered here only if it
        // was also added to the IntentFilter in onStartCommand.
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("send_intent")) {
                Logger.i(TAG, "sent intent", true);
                // A manual send resets the distance or size counter, so the next automatic send is
                // measured from now. SendTravelReceiver is scheduled only when both the login and
                // password preferences are non-empty, and the handmode extra is passed on.
                counterToStartService = 0;
                Intent intent1 = new Intent(getApplicationContext(), SendTravelReceiver.class);
                intent1.putExtra("handmode", intent.getExtras().getBoolean("handmode"));
                if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals(""))
                    CustomTools.start_alarm(getApplicationContext(), intent1, "Send track", 14, 1);
            } else if (intent.getAction().equals("close_intent")) {
                Logger.i(TAG, "close intent", true);
                // Stops the service through StopServiseIntent, which leads to onDestroy writing
                // the closing point.
                StopServiseIntent();
            } else if (intent.getAction().equals("create_point_intent")) {
                Logger.i(TAG, "create point intent", true);
                // coord_place is -1 when the extra is absent, so only requests that carry a
                // non-negative value create a time point.
                if (intent.getIntExtra("coord_place", -1) >= 0)
                    saveTimePoint();
            } else if (intent.getAction().equals("point_with_text_intent")) {
                Logger.i(TAG, "create point with text intent", true);
                // Name and description are null when the extras are absent; the icon defaults to
                // 0.
                String newPointName = intent.getStringExtra("NewPointName");
                String newPointDescr = intent.getStringExtra("NewPointDescr");
                int icon = intent.getIntExtra("Icon", 0);
                saveTextPoint(newPointName, newPointDescr, icon);
            } else if (intent.getAction().equals("photo_point_intent")) {
                Logger.i(TAG, "create photo point", true);
                String namePhoto = intent.getStringExtra("name");
                String pointName = intent.getStringExtra("NewPointName");
                String description = intent.getStringExtra("desc");
                savePhotoPoint(namePhoto, pointName, description);
            } else if (intent.getAction().equals("save_pntcoord_intent")) {
                // place 1 captures the last GPS location, and place 0 a randomly shifted copy of
                // the saved coordinates. The capture stays in savelat and savelon for the next
                // named point until cancel_point_intent clears it.
                int coordPlace = intent.getIntExtra("coord_place", -1);
                if (coordPlace >= 0) {
                    SavePointCoordinates(coordPlace);
                    is_point_creation_process = true;
                }
            } else if (intent.getAction().equals("cancel_point_intent")) {
                Logger.i(TAG, "cancel point intent", true);
                // Clearing the captured coordinates makes later named points fall back to the last
                // known network location when no GPS location is at hand.
                is_point_creation_process = false;
                savelat = "";
                savelon = "";
            } else if (intent.getAction().equals(THREAD_STOPED_INTENT)) {
                // Records that the send thread has finished. The packet count and last session
                // text from its broadcast are stored below only when the activity cannot receive
                // them now.
                Logger.i(TAG, "stop thread intent", true);
                isThreadStarted = false;

                //сохраняем данные в переменные, если активити в бекграунде
                if (!isActivityEnabled) {
                    packetValue = intent.getStringExtra("packetcount");
                    lastsession = intent.getStringExtra("lastsession");
                }
                intent.getBooleanExtra("isSuccessSession", false);
            } else if (intent.getAction().equals(ACTIVITY_STARTED_INTENT)) {
                Logger.i(TAG, "activity start intent", true);

                // The activity is visible again. Stored session and packet texts are replayed,
                // each in its own broadcast with the view id it targets, and then the indicator
                // state and minute counters are sent. One Intent is reused, so the final broadcast
                // still carries the last id and text put into it.
                isActivityEnabled = true;
                Intent dintent = new Intent();
                dintent.setAction("lgt_update_activity_intent");
                dintent.putExtra("satcount", satCount);
                if (lastsession != null) {
                    dintent.putExtra("id", R.id.list_date);
                    dintent.putExtra("text", lastsession);
                    sendBroadcast(dintent);
                    lastsession = null;
                }
                if (packetValue != null) {
                    dintent.putExtra("id", R.id.list_packets);
                    dintent.putExtra("text", packetValue);
                    sendBroadcast(dintent);
                    packetValue = null;
                }

                // In this replay isenable is always 0 and distance is always 1, while enable
                // carries the real available state.
                dintent.putExtra("color", color);
                dintent.putExtra("isenable", 0);
                dintent.putExtra("enable", enable);
                Logger.i(TAG, "" + color + "; " + String.valueOf(enable), false);
                dintent.putExtra("allwaytimeval", settings.getInt("allwaytime", 0));
                dintent.putExtra("localwaytimeval", settings.getInt("localwaytime", 0));
                dintent.putExtra("distance", 1);
                sendBroadcast(dintent);
            } else if (intent.getAction().equals(ACTIVITY_STOPED_INTENT)) {
                Logger.i(TAG, "activity stop intent", true);

                isActivityEnabled = false;
            } else if (intent.getAction().equals(COORDS_FOR_SMS_INTENT)) {
                // запрос координат для SMS здесь не обрабатывается
            } else if (intent.getAction().equals("frgrnd_mode_intent")) {
                Logger.i(TAG, "foreground mode switch state", true);
                try {
                    // Picks a yellow notification while has_gps_fix is false and a green one
                    // otherwise. Turning foreground mode on cancels the ordinary notification and
                    // shows the chosen one through startForeground. Turning it off leaves the
                    // foreground state and posts the same notification as an ordinary one. An
                    // absent new_value extra counts as off.
                    boolean new_value = intent.getBooleanExtra("new_value", false);
                    Intent intent1 = new Intent(GPSService.this, LiveGPSTracker.class);
                    Notification notification = CustomTools.get_notification(
                            GPSService.this, intent1, R.drawable.icon_yellow,
                            R.drawable.gps_indicator_large_yellow,
                            getText(R.string.notification_gps_lost).toString(), "",
                            100002, false, true
                    );
                    if (!has_gps_fix) {
                        notification = CustomTools.get_notification(
                                GPSService.this, intent1, R.drawable.icon_yellow,
                                R.drawable.gps_indicator_large_yellow,
                                getText(R.string.notification_gps_lost).toString(), "",
                                100002, false, true
                        );
                    } else {
                        notification = CustomTools.get_notification(
                                GPSService.this, intent1, R.drawable.icon,
                                R.drawable.gps_indicator_large_green,
                                getText(R.string.notification_gps_read).toString(), "",
                                100002, false, true
                        );
                    }
                    if (new_value) {
                        try {
                            mNM.cancel(100002);
                        } catch (NullPointerException ex) {
                            Logger.e(TAG, "", ex, false);
                        }
                        startForeground(100000578, notification);
                    } else {
                        stopForeground(true);
                        mNM.notify(100002, notification);
                    }
                } catch (NullPointerException ex) {
                    Logger.e(TAG, "", ex, true);
                }
            } else if (intent.getAction().equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
                // When the device idle state changes while the screen is waking, the next engine
                // start may go green at once. Commons.wake_up_from_idle is called in every case.
                Logger.i(TAG, "Idle mode changed", true);
                if (Commons.is_wakeup_screen(context)) {
                    is_wakeup_doze = true;
                }
                Commons.wake_up_from_idle(getApplicationContext());
            } else if (intent.getAction().equals("write_cache_travel")) {
                // Flushes the TravelManager cache to the database on request. Ignored when no
                // manager was available at creation.
                if (travelManager != null)
                    travelManager.writeCacheToDB(null);
            }
        }
    };

    /**
     * acceleration is the last shake force reported by the accelerometer listener. When the sensor
     * is absent, onLocationChanged sets it one above the premode threshold on every location, so
     * the acceleration test never blocks an adaptive point.
     */
    private boolean isAccelerateSupport = false;
    private float acceleration = 0;

    private boolean isStartTravel = false;
    private boolean isDistanceInterval = false, isSizeInterval = false;

    /**
     * Only the shake force is used; axis readings are ignored.
     */
    private AccelerometerListener accelerometerListener = new AccelerometerListener() {
        @Override
        public void onAccelerationChanged(float x, float y, float z) {

        }

        @Override
        public void onShake(float force) {
            acceleration = force;
        }
    };

    /**
     * Set by onOverflow. From then on onLocationChanged writes no points and onDestroy requests no
     * send, because this service is being stopped for the new travel.
     */
    private boolean isNewTravelCreated = false;

    /**
     * Called by TravelManager when the current travel has gone past its day limit. A new travel is
     * built from the travel_params JSON preference, or from defaults when that is empty, named
     * from the current time, marked current and given the last site id. Once the manager reports
     * it added, the listener refreshes totals and resets per-travel counters. It then calls
     * stop_tracker at once and posts a tracker start one second later, plus a new-travel broadcast
     * after four seconds when the activity is visible.
     */
    @Override
    public void onOverflow(Travel travel) {
        isNewTravelCreated = true;
        if (travelManager != null) {
            String currentTravelParams = settings.getString("travel_params", "");
            Travel newTravel = null;
            if (currentTravelParams.equals(""))
                newTravel = new Travel();
            else
                newTravel = new Gson().fromJson(currentTravelParams, new TypeToken<Travel>() {
                }.getType());
            if (newTravel != null) {
                newTravel.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
                newTravel.setIsCurrent(TravelManager.TRIP_CURRENT);
                newTravel.setCreated(System.currentTimeMillis());
                newTravel.setSiteId(travelManager.getLastSiteId());
                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int itemPosition, HashMap<String, String> item) {
                        travelManager.invalidate();
                        // allwaytime is stored as getTimeWay divided by 60 with integer division,
                        // e.g. 150 becomes 2; allwaydistance is copied unchanged.
                        TravelStatInfo info = travelManager.getTravelInfoById(travelManager.getCurrentTravel().getId());
                        if (info != null) {
                            settings_editor.putInt("allwaytime", info.getTimeWay() / 60);
                            settings_editor.putInt("allwaydistance", info.getDistanceWay());
                            settings_editor.commit();
                        }

                        // The new travel starts from zero: local time and distance, send status
                        // text and time, point counters and the saved signal-loss coordinates are
                        // all reset.
                        settings_editor.putInt("localwaytime", 0);
                        settings_editor.putInt("localwaydistance", 0);
                        settings_editor.putString("send_msg", getString(R.string.no_send_travel));
                        settings_editor.putString("send_time", "00:00");
                        settings_editor.putLong("timemillies", 0);
                        settings_editor.putInt("send_textcount", 0);
                        settings_editor.putInt("send_photocount", 0);
                        settings_editor.putString("lostlat", "");
                        settings_editor.putString("lostlon", "");
                        settings_editor.commit();

                        // new Handler() binds to the looper of the thread running this listener,
                        // so that thread needs one; both delayed tasks run there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Commons.start_tracker(getApplicationContext(), TAG, 2);
                            }
                        }, 1000);

                        if (isActivityEnabled)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendBroadcast(new Intent("new_travel_gps_create"));
                                }
                            }, 4000);

                        Commons.stop_tracker(getApplicationContext(), "Stop for restart new travel");
                    }
                });
                travelManager.addTravel(newTravel);
                travelManager.startTravel(); // the fix that overflowed goes into day 1 of the new travel
            }
        }
    }

    /**
     * Wraps the base context with the app's chosen locale before the service uses any resources,
     * so getText returns strings in that language. Split support is then installed through
     * SplitCompat.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(TAG, "OnAttach", false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    //основные настройки
    @Override
    public void onCreate() {
        super.onCreate();

        // The shared TravelManager may be null. Then premode, travel and the overflow listener
        // stay unset, and onStartCommand later stops or demotes the service instead of tracking.
        travelManager = App_Application.getInstance().getTravelManager();
        if (travelManager != null) {
            premodes = travelManager.getPremodes();
            currentTravel = travelManager.getCurrentTravel();
            travelManager.setOnTravelDaysOverflowListener(this);
            // The travel's premode id is used only if some entry in the premode list has it.
            // Otherwise, or with no list, premode id 3 is looked up. With no current travel the id
            // tested is 0.
            int premode_id = 0;
            if (currentTravel != null)
                premode_id = currentTravel.getPreMode();
            boolean premode_set = false;
            if (premodes != null)
                for (Premode p : premodes) {
                    if (p.getId() == premode_id)
                        premode_set = true;
                }
            if (premode_set)
                premode = travelManager.getPremodeById(premode_id);
            else
                premode = travelManager.getPremodeById(3);
        }

        // Starts the linear-acceleration listener with 9.8 as calibration when the sensor exists.
        // The listening check avoids a second registration, because LinearAcceleration itself
        // keeps the listening state.
        if (LinearAcceleration.isSupported(getApplicationContext())) {
            LinearAcceleration.configure_calibration(9.8f);
            isAccelerateSupport = true;
            if (!LinearAcceleration.isListening())
                LinearAcceleration.startListening(accelerometerListener);
        }
        // The preference objects are created only here, after the TravelManager setup above, and
        // every later callback uses them.
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Logger.i(TAG, "OnCreate", false);

        // From Android N, status events come through this GnssStatus callback, which is created
        // here and registered in _startService. Older versions use the GpsStatus listener built
        // there, and both apply matching color and notification rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                    Logger.v(TAG, "GnsCallback onStrated", false);
                    // Starting service, but no fix yet
                    update_notification(R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow,
                            getText(R.string.notification_gps_wait).toString());
                    // Engine started without a position: yellow indicator, and a new section for
                    // the next written point. After a wake from idle, more than 3 satellites
                    // already count as available, which also clears the idle flag.
                    color = R.drawable.indicator_yellow;
                    enable = true;
                    beginSection = 1;
                    if (is_wakeup_doze) {
                        if (satCount > 3) {
                            color = R.drawable.indikator;
                            isUnavailable = false;
                            is_wakeup_doze = false;
                            update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green,
                                    getText(R.string.notification_gps_read).toString());
                        }
                    }
                    UpdateActivity();

                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    Logger.v(TAG, "GnsCallback onStoped", false);
                    // Stopped even if we've never started...
                    color = R.drawable.indicator_red;
                    // The red notification replaces the current one only if the signal had been
                    // available. The last known coordinates are saved before the state turns
                    // unavailable, so named points can later be placed near them.
                    if (!isUnavailable) {
                        update_notification(R.drawable.icon_red, R.drawable.gps_indicator_large_red,
                                getText(R.string.notification_gps_off).toString());
                    }
                    SaveLastKnownCoord();
                    isUnavailable = true;
                    enable = false;
                    oldlat = 0.0;
                    oldlon = 0.0;
                    UpdateActivity();
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    Logger.v(TAG, "GnsCallback onFirstFix", false);
                    // The indicator turns green only with more than 3 satellites, but the state
                    // becomes available either way. beginSection is re-armed only when coming back
                    // from an unavailable state.
                    if (satCount > 3)
                        color = R.drawable.indikator;
                    if (isUnavailable) {
                        beginSection = 1;
                        update_notification(R.drawable.icon,
                                R.drawable.gps_indicator_large_green,
                                getText(R.string.notification_gps_read).toString());
                    }
                    isUnavailable = false;
                    enable = true;
                    has_gps_fix = true;

                    UpdateActivity();
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    Logger.v(TAG, "GnsCallback onSatelliteStatusChanged. Sat count: " + (status != null ? status.getSatelliteCount() : "0"), false);
                    // If fine location permission is lost while running, the service stops through
                    // StopServiseIntent.
                    if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        StopServiseIntent();
                        return;
                    }
                    // getSatelliteCount counts every satellite in the status, not only those used
                    // for the position. This value can therefore be higher than the one the legacy
                    // listener computes.
                    satCount = status.getSatelliteCount();

                    if (last_location != null) {
                        // Freshness test, taking a location accepted at elapsed 50 000 ms. A
                        // status at 58 000 ms gives 8 000, which keeps or restores availability.
                        // One at 61 000 ms gives 11 000, which marks it lost. Before any accepted
                        // location last_location is null and nothing changes here.
                        long time_elapsed = SystemClock.elapsedRealtime() - last_location_millis;
                        // фикс считается потерянным, если координат не было 10 секунд
                        if (time_elapsed < 10000L) {
                            if (!has_gps_fix) {
                                Logger.v(TAG, "GnsCallback Fix Acquired", true);
                                if (satCount > 3)
                                    color = R.drawable.indikator;
                                if (isUnavailable) {
                                    update_notification(R.drawable.icon,
                                            R.drawable.gps_indicator_large_green,
                                            getText(R.string.notification_gps_read).toString());
                                }
                                isUnavailable = false;
                                enable = true;
                                has_gps_fix = true;

                                UpdateActivity();
                            }
                        } else {
                            // Losing the signal saves the last coordinates, turns the indicator
                            // yellow and marks the state unavailable. That stops track points
                            // until a fresh location arrives.
                            if (has_gps_fix) {
                                Logger.v(TAG, "GnsCallback Fix Lost (expired)", true);
                                color = R.drawable.indicator_yellow;
                                if (!isUnavailable)
                                    update_notification(R.drawable.icon_yellow,
                                            R.drawable.gps_indicator_large_yellow,
                                            getText(R.string.notification_gps_lost).toString());
                                SaveLastKnownCoord();
                                isUnavailable = true;
                                enable = false;
                                oldlat = 0.0;
                                oldlon = 0.0;

                                UpdateActivity();
                            }
                            has_gps_fix = false;
                        }
                    }
                }
            };
        }
    }

    /**
     * Mean of speedList in km/h, e.g. 10, 20 and 30 give 20. An empty list would divide 0 by 0, so
     * the only caller checks the size first.
     */
    private double getAvgSpeed() {
        double speed = 0;
        for (Double s : speedList)
            speed += s;
        speed = speed / speedList.size();
        return speed;
    }

    //  основной метод для работы с сервисом
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start request, including a sticky restart whose intent is null. The
        // foreground notification goes up first, on Android O and later or when is_foreground is
        // set, before any check can stop the service.
        super.onStartCommand(intent, flags, startId);
        Logger.i(TAG, "onStartCommand. startId = " + startId, true);

        if (settings.getBoolean("is_foreground", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(100000578,
                    CustomTools.get_notification(
                            GPSService.this, new Intent(GPSService.this, LiveGPSTracker.class), R.drawable.icon_yellow,
                            R.drawable.gps_indicator_large_yellow,
                            getText(R.string.notification_gps_wait).toString(), "",
                            100002, false, true
                    ));

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without a TravelManager nothing below can run. Before O without is_foreground the
        // service stops; otherwise it only leaves the foreground state.
        if (travelManager == null) {
            if (!settings.getBoolean("is_foreground", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                this.stopSelf();
            else
                this.stopForeground(true);
        }

        if(travelManager != null && currentTravel != null) {
            // The startTravel result is kept so that onLocationChanged can retry until it returns
            // true.
            isStartTravel = travelManager.startTravel();
            // Send type 0 schedules SendTravelReceiver by time, with the interval in minutes times
            // 60 000, e.g. 5 gives 300 000. Types 1 and 2 only set flags, and their amounts are
            // counted per written point in onLocationChanged. Other types schedule nothing here.
            switch (currentTravel.getSendType()) {
                case 0:
                    int interval = currentTravel.getIntervalInMinutes();
                    Intent intent1 = new Intent(getApplicationContext(), SendTravelReceiver.class);
                    if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals(""))
                        CustomTools.start_alarm(getApplicationContext(), intent1, "Send track", 14, interval * 60 * 1000);
                    break;
                case 1:
                    isDistanceInterval = true;
                    break;
                case 2:
                    isSizeInterval = true;
                    break;
            }

            isnogpsstopping = false;
            isActivityEnabled = false;
            forceStop = false;
            checktimecounter = 0;

            try {
                // A sticky restart delivers a null intent, so the read is wrapped and the flag
                // stays false when it throws.
                isActivityEnabled = intent.getExtras().getBoolean("isActivityStarted");
                Logger.i(TAG, "activity state - " + String.valueOf(isActivityEnabled), false);
            } catch (NullPointerException ignored) {
            }

            // GPS is off. With no visible activity, the activity is launched with the no_gps event
            // and the service stops with forceStop, so onDestroy only records not_restart. With
            // the activity visible it is told by broadcast, and the service keeps running without
            // location updates.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.i(TAG, "GPS provider not enabled", true);
                isnogpsstopping = true;
                if (!isActivityEnabled) {
                    Intent dintent = new Intent(this.getBaseContext(), LiveGPSTracker.class);
                    dintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dintent.putExtra("event", "no_gps_intent");
                    this.getApplication().startActivity(dintent);

                    forceStop = true;
                    this.stopSelf();
                } else {
                    Intent dintent = new Intent();
                    dintent.setAction("no_gps_intent");
                    this.sendBroadcast(dintent);
                }
            } else {
                Logger.i(TAG, "GPS provider enabled", true);

                res = getBaseContext().getResources();
                // Trips folder under the prefs_app_folder preference; CreatePoint writes
                // points.wpt there.
                absulutPath = settings.getString("prefs_app_folder", "") + "/Trips/";

                mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                locationCriteria = new Criteria();
                locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                locationCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                locationCriteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
                locationCriteria.setPowerRequirement(Criteria.POWER_HIGH);
                locationCriteria.setAltitudeRequired(true);
                locationCriteria.setSpeedRequired(true);
                locationCriteria.setCostAllowed(true);
                locationCriteria.setBearingRequired(true);

                //регистрация BroadcastReceiver
                IntentFilter intentFilter = new IntentFilter("send_intent");
                // Every action handled by serviceReceiver must be listed here. The idle-mode
                // action is added only from Android M.
                intentFilter.addAction("close_intent");
                intentFilter.addAction("create_point_intent");
                intentFilter.addAction("point_with_text_intent");
                intentFilter.addAction("photo_point_intent");
                intentFilter.addAction("save_pntcoord_intent");
                intentFilter.addAction("cancel_point_intent");
                intentFilter.addAction(THREAD_STOPED_INTENT);
                intentFilter.addAction(ACTIVITY_STOPED_INTENT);
                intentFilter.addAction(ACTIVITY_STARTED_INTENT);
                intentFilter.addAction(COORDS_FOR_SMS_INTENT);
                intentFilter.addAction("frgrnd_mode_intent");
                intentFilter.addAction("write_cache_travel");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");

                // On O and later the receiver is registered as not exported, so broadcasts from
                // other apps are not delivered to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(serviceReceiver, intentFilter);
                // Clears the coordinate buffers and resets per-run state. isUnavailable starts
                // true until a status event or location proves data is flowing, firststart makes
                // the first usable location a point, and state stays -1 until _startService sets
                // the send type.
                settings_editor.putString("tempcoordstr", "");
                settings_editor.putString("lastcoordstr", "");
                settings_editor.commit();
                oldlat = 0.0;
                oldlon = 0.0;
                sendrequest = false;
                firststart = true;
                isUnavailable = true;
                isMetresCount = false;
                isFileSizeCount = false;
                isThreadStarted = false;
                is_point_creation_process = false;
                timer = null;
                state = -1;
                prorezhivanie = -1;
                countermetres = 0;
                distance = 0;


                // A one-shot nozero preference keeps the local distance and time of the previous
                // run. It is removed so the next start zeroes them again.
                if (!settings.getBoolean("nozero", false)) {
                    settings_editor.putInt("localwaydistance", 0);
                    settings_editor.putInt("localwaytime", 0);
                    settings_editor.commit();
                } else {
                    settings_editor.remove("nozero");
                    settings_editor.commit();
                }
                // Starts with the yellow indicator before the engine reports anything.
                color = R.drawable.indicator_yellow;
                _startService();
            }
        }
        // Sticky: if the process is killed, the system may recreate the service and call this
        // again with a null intent.
        return START_STICKY;
    }

    //свойство сервиса Service.
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components talk to the service through broadcasts.
        return null;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void onDestroy() {
        // There are three cleanup paths. A normal stop releases updates, the status monitor, the
        // receiver and the timer, and saves coordinates. A stop for disabled GPS releases nothing,
        // since none of these were set up. A forced stop only sets not_restart. In every path a
        // known last location is then written as a closing point and the travel is stopped.
        Logger.v(TAG, "Destroy", false);

        if (!forceStop) {
            if (!isnogpsstopping) {
                if (lm != null) {
                    lm.removeUpdates(this);

                    // Unregisters the same kind of status monitor that _startService registered on
                    // this version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        try {
                            lm.unregisterGnssStatusCallback(gnssStatusCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    else
                        lm.removeGpsStatusListener(status_listener);
                }
                try {
                    unregisterReceiver(serviceReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StopWayTimeTimer();
                // Coordinates are saved here only if the signal was still available; a loss
                // already saved them when it happened.
                if (!isUnavailable)
                    SaveLastKnownCoord();
                settings_editor.putString("tempcoordstr", "");
                settings_editor.putString("lastcoordstr", "");
                settings_editor.commit();

                if (settings.getBoolean("is_foreground", false))
                    stopForeground(true);
            }
        } else {
            settings_editor.putBoolean("not_restart", true);
            settings_editor.commit();
        }

        // The closing point uses last_location with the current time, so the track ends where the
        // device was last seen. The gap since the last written point goes into trackTime, and at
        // most one whole minute of it is added to the stored totals here, e.g. 130 000 ms adds one
        // minute and leaves 70 000.
        if (last_location != null) {
            TravelPoint point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            long dateTime = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(dateTime));
            point.setmTime(TravelManager.getTimeFieldFormat(dateTime));
            // getRawOffset ignores daylight saving, and the int division drops the fraction before
            // rounding, e.g. a raw offset of 19 800 000 ms gives 5.
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime(dateTime / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            // HDOP is derived as accuracy divided by 8, e.g. 16 m gives 2.0.
            point.setHdop(last_location.getAccuracy() / 8f);
            point.setPointType(0);
            point.setImageFile("");
            point.setIconPoint(0);
            point.setNamePoint("");
            point.setDescPoint("");
            travelManager.writePoint(point);
            if (oldLocation != null)
                trackTime = trackTime + (last_location.getTime() - oldLocation.getTime());
            if (trackTime >= 60000) {
                trackTime = trackTime - 60000;
                int allwaytime = settings.getInt("allwaytime", 0) + 1;  //Общее время в пути
                settings_editor.putInt("allwaytime", allwaytime);
                int localwaytime = settings.getInt("localwaytime", 0) + 1;
                settings_editor.putInt("localwaytime", localwaytime);
                settings_editor.commit();
                if (isActivityEnabled) {
                    Intent dintent = new Intent();
                    dintent.setAction("lgt_update_activity_intent");
                    dintent.putExtra("allwaytimeval", allwaytime);
                    dintent.putExtra("localwaytimeval", localwaytime);
                    dintent.putExtra("satcount", satCount);
                    sendBroadcast(dintent);
                }
            }
        }

        // The travel is stopped and the send alarm cancelled before the manager is refreshed.
        if (travelManager != null)
            travelManager.stopTravel();
        Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
        CustomTools.stop_alarm(getApplicationContext(), intent, "Send Service");

        if (travelManager != null)
            travelManager.invalidate();

        // A final send is requested unless a new travel took over or the send type is 3. With
        // prefs_track 1 it is sent whenever login and password are set. With 2 it is sent only
        // when the connectivity status is 1; otherwise only the send_service_wifi flag is stored.
        if (!isNewTravelCreated) {
            if (currentTravel != null && currentTravel.getSendType() != 3) {
                if (settings.getString("prefs_track", "1").equals("1")) {
                    if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                        Intent sendservice = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                        sendservice.putExtra("command", "start");
                        this.sendBroadcast(sendservice);
                        CustomTools.start_alarm(getApplicationContext(), intent, "Send track", 13, 3);
                    }
                } else if (settings.getString("prefs_track", "1").equals("2")) { //отправлять только когда WiFi включен
                    int conStatus = NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext());
                    if (conStatus == 1) {
                        if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                            Intent sendservice = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                            sendservice.putExtra("command", "start");
                            this.sendBroadcast(sendservice);
                            CustomTools.start_alarm(getApplicationContext(), intent, "Send track", 13, 3);
                        }
                    } else {
                        settings.edit().putBoolean("send_service_wifi", true).commit();
                    }
                }
            }
        }

        // Releases the accelerometer and removes all of this app's notifications, including a
        // foreground one left behind.
        if (LinearAcceleration.isListening())
            LinearAcceleration.stopListening();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }

    //запуск получения координат и слушателя статуса GPS
    private void _startService() {

        // Registers a satellite-status monitor unless an external receiver is configured. It then
        // asks for GPS updates every 1000 ms with no minimum distance, so all filtering happens in
        // onLocationChanged, and starts the track-time timer. lm and the receiver must already be
        // set up by onStartCommand.
        Logger.i(TAG, "startService", true);
        if (!settings.getBoolean("pref_external_gps", false)) {
            status_listener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        StopServiseIntent();
                        return;
                    }
                    // Counts the satellites used for the position from a fresh status snapshot;
                    // this count drives the more-than-3 test for the green indicator.
                    @SuppressLint("MissingPermission") GpsStatus status = lm.getGpsStatus(null);
                    status.getTimeToFirstFix();
                    int SatellitesInFix = 0;
                    Iterable<GpsSatellite> sats = lm.getGpsStatus(null).getSatellites();
                    for (GpsSatellite satellite : sats) {
                        if (satellite.usedInFix()) {
                            SatellitesInFix++;
                        }
                    }
                    satCount = SatellitesInFix;
                    // Each event applies the same state changes as the matching GnssStatus
                    // callback in onCreate.
                    switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Logger.e(TAG, "First Fix/ Refix", true);
                            if (satCount > 3)
                                color = R.drawable.indikator;
                            if (isUnavailable) {
                                beginSection = 1;
                                update_notification(R.drawable.icon,
                                        R.drawable.gps_indicator_large_green,
                                        getText(R.string.notification_gps_read).toString());
                            }
                            isUnavailable = false;
                            enable = true;

                            has_gps_fix = true;
                            UpdateActivity();
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            Logger.e(TAG, "Started!", true);
                            update_notification(R.drawable.icon_yellow,
                                    R.drawable.gps_indicator_large_yellow,
                                    getText(R.string.notification_gps_wait).toString());
                            color = R.drawable.indicator_yellow;
                            enable = true;
                            beginSection = 1;
                            if (is_wakeup_doze) {
                                if (satCount > 3) {
                                    color = R.drawable.indikator;
                                    isUnavailable = false;
                                    is_wakeup_doze = false;
                                    update_notification(R.drawable.icon, R.drawable.gps_indicator_large_green,
                                            getText(R.string.notification_gps_read).toString());
                                }
                            }
                            UpdateActivity();
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            Logger.e(TAG, "Stopped", true);
                            color = R.drawable.indicator_red;
                            //Если до этого данных с GPS не приходило, то не перезаписываем сообщение
                            if (!isUnavailable) {
                                update_notification(R.drawable.icon_red,
                                        R.drawable.gps_indicator_large_red,
                                        getText(R.string.notification_gps_off).toString());
                            }
                            SaveLastKnownCoord();
                            isUnavailable = true;
                            enable = false;
                            oldlat = 0.0;
                            oldlon = 0.0;
                            UpdateActivity();
                            break;
                        // Same 10 second freshness rule as the GnssStatus path, applied on every
                        // satellite update after the first accepted location.
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            if (last_location != null) {
                                long time_elapsed = SystemClock.elapsedRealtime() - last_location_millis;
                                // фикс считается потерянным, если координат не было 10 секунд
                                if (time_elapsed < 10000L) {
                                    if (!has_gps_fix) {
                                        Logger.e(TAG, "Fix Acquired", true);
                                        if (satCount > 3)
                                            color = R.drawable.indikator;
                                        if (isUnavailable)
                                            update_notification(R.drawable.icon,
                                                    R.drawable.gps_indicator_large_green,
                                                    getText(R.string.notification_gps_read).toString());
                                        isUnavailable = false;
                                        enable = true;
                                        UpdateActivity();
                                    }
                                    has_gps_fix = true;
                                } else {
                                    if (has_gps_fix) {
                                        Logger.e(TAG, "Fix Lost (expired)", true);
                                        color = R.drawable.indicator_yellow;
                                        if (!isUnavailable)
                                            update_notification(R.drawable.icon_yellow,
                                                    R.drawable.gps_indicator_large_yellow,
                                                    getText(R.string.notification_gps_lost).toString());
                                        SaveLastKnownCoord();
                                        isUnavailable = true;
                                        enable = false;
                                        oldlat = 0.0;
                                        oldlon = 0.0;
                                        UpdateActivity();
                                    }
                                    has_gps_fix = false;
                                }
                            }
                            break;
                    }

                }
            };

            // This choice must match the unregister call in onDestroy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                lm.registerGnssStatusCallback(gnssStatusCallback);
            else
                lm.addGpsStatusListener(status_listener); //слушетель для GPS статуса

        }
        // Location updates are requested even with an external receiver. They arrive on the looper
        // of the thread that runs this method.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // state receives the send type and stays -1 when there is no current travel.
        if (currentTravel != null)
            state = currentTravel.getSendType();
        StartWayTimeTimer();

    }

    /**
     * Sends only the satellite count and indicator color, and only while the activity is visible.
     * Otherwise the activity catches up through ACTIVITY_STARTED_INTENT.
     */
    private void UpdateActivity() {
        if (isActivityEnabled) {
            Logger.i(TAG, "onStatusChanged; send intent", false);
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("color", color);
            sendBroadcast(dintent);
        }
    }

    //функция вызова пиктограммы для индикации работы сервиса трекера
    private void update_notification(int event, int icon, String text) {
        // With the notification-icon preference on and is_foreground off, O and later show the
        // icon through startForeground, and older versions as an ordinary notification. Otherwise
        // the foreground notification is updated only when is_foreground holds, which defaults to
        // true on O and later. Before O with both preferences off, nothing is shown.
        if (settings.getBoolean("pref_notification_icon", false) && !settings.getBoolean("is_foreground", false)) //иначе - вывод иконки индикации, если не в фоновом режиме
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(100000578,
                        CustomTools.get_notification(
                                GPSService.this, new Intent(GPSService.this, LiveGPSTracker.class), event,
                                icon, text, "", 100002, false, true
                        ));
            } else

                CustomTools.ShowNotification(GPSService.this,
                        new Intent(GPSService.this, LiveGPSTracker.class),
                        mNM, event, icon, text, "", 100002, false, true);
        else if (settings.getBoolean("is_foreground", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            startForeground(100000578,
                    CustomTools.get_notification(
                            GPSService.this, new Intent(GPSService.this, LiveGPSTracker.class), event,
                            icon, text, "", 100002, false, true
                    ));
    }

    /**
     * Leaves the foreground state on O and later and stops the service, which ends in onDestroy.
     */
    private void StopServiseIntent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);

        stopSelf();
    }

    /**
     * place 1 keeps the last known GPS location and leaves savelat and savelon as they were when
     * there is none; without location permission it stops the service. place 0 takes the saved
     * signal-loss coordinates, shifts each by a random offset and writes the shifted values back,
     * so repeated calls move further from the starting point. Other values change nothing.
     */
    private void SavePointCoordinates(int place) {
        Logger.i(TAG, "save point coordinates", true);
        if (place == 1) {
            if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                StopServiseIntent();
                return;
            }
            if (lm != null) {
                @SuppressLint("MissingPermission") Location ltemp = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (ltemp != null) {
                    savelat = String.valueOf(ltemp.getLatitude());
                    savelon = String.valueOf(ltemp.getLongitude());
                }
            }
        } else if (place == 0) {
            //берем последние сохраненные координаты со случайным смещением
            double mylocationlat = 0, mylocationlon = 0;
            // Unparsable values stay 0, and a zero latitude or longitude counts as no saved
            // coordinates.
            try {
                mylocationlat = Double.valueOf(settings.getString("lostlat", "0.0"));
            } catch (NumberFormatException ignored) {
            }
            try {
                mylocationlon = Double.valueOf(settings.getString("lostlon", "0.0"));
            } catch (NumberFormatException ignored) {
            }

            if (mylocationlat != 0 && mylocationlon != 0) {
                mylocationlat += GetRandomOffset();
                mylocationlon += GetRandomOffset();
                savelat = String.valueOf(mylocationlat);
                savelon = String.valueOf(mylocationlon);

                Logger.i(TAG, "savelat = " + savelat + "; savelon = " + savelon, false);
                settings_editor.putString("lostlat", String.valueOf(savelat));
                settings_editor.putString("lostlon", String.valueOf(savelon));
                settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
                settings_editor.commit();
            } else {
                savelat = "";
                savelon = "";
            }
        }

    }

    /**
     * The magnitude is 0.0001 plus up to 0.0004 degrees, with a random sign. For example,
     * nextDouble 0.5 gives 0.0003, negated when nextInt(2) returns 1. The result lies between
     * 0.0001 and 0.0005 in absolute value.
     */
    private double GetRandomOffset() {
        double offset;
        Random random = new Random();
        offset = random.nextDouble();

        Random rand = new Random();
        int value = rand.nextInt(2);
        int neg = 0;
        if (value == 1) neg = -1;
        else neg = 1;

        offset = (0.0001 + (offset * 0.0004));
        offset *= neg;

        return offset;

    }

//метод, который отвечает за создание точки LiveGPSTracer (на основании файло points.wpt)
    private void CreatePoint(String pointname, String descr, String lat, String lon) {
        // Appends one comma-separated waypoint line to points.wpt in the Trips folder, preceded by
        // a four-line header when the file did not exist, and then asks the activity to show a
        // toast. Commas in the name become spaces so they cannot split the line.
        Logger.i(TAG, "Create Point", true);
        File sdPath = new File(absulutPath + "points.wpt");

//заголовок файла
        String header = "";
//создание файла если файл не существует
        if (!sdPath.exists()) {
            try {
                openFileOutput("points.wpt", MODE_PRIVATE).close();
            } catch (IOException e) {
                Logger.e(TAG, "", e, true);
            }
            header = "OziExplorer Waypoint File Version 1.1\nWGS 84\nReserved 2\nmagellan\n";
        }
//точки - дата точки, время, геодезические координаты
        FileOutputStream pntstream;
        try {
            pntstream = new FileOutputStream(sdPath, true);
            int lshift = 0;
            Date date;
            date = new Date();

            if (pointname.contains(","))
                pointname = pointname.replaceAll(",", " ");

            // lshift is the current zone offset in seconds, e.g. 180 minutes gives 10 800, so
            // unixtime is local seconds. Adding the fixed constant and dividing by 86 400 seconds
            // per day gives the fractional day count written to the line.
            Calendar calendar = Calendar.getInstance();
            long now = System.currentTimeMillis();
            long minutes = calendar.getTimeZone().getOffset(now) / 1000 / 60;

            lshift = (int) (60 * (minutes));
            long unixtime = (date.getTime() / 1000) + lshift;
            long UN_TIMESTAMP = 2209161600l;
            long time = unixtime + UN_TIMESTAMP;
            double oadate = (time / (double) 86400);

            // Fields after the coordinates and the day count are fixed values, and the description
            // is inserted as given.
            String texts = "-1," + pointname + "," + lat + "," + lon + "," + String.valueOf(oadate)
                    + ", 2, 1, 3, 0, 65535," + descr + ", 0, 0, 0, -777, 6, 0" + ",17" + ",0,10.0," + "2,,,\n";

            if (!"".equals(header))
                texts = header + texts;
            pntstream.write(texts.getBytes());
            pntstream.flush();
            pntstream.close();
            String message = getText(R.string.tracker_point_created1) + " " + pointname + " " + getText(R.string.tracker_point_created2);
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + pointname + " created", true);
        } catch (IOException e) {
            Logger.e(TAG, "", e, true);
        }
    }

    //сохранение последних известных координат GPS
    private void SaveLastKnownCoord() {
        // Runs only while the GPS provider is enabled, and a lack of permission stops the service.
        // A null last known location throws and is caught, leaving latitude 0. Nothing is stored
        // unless both values are non-zero.
        if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            double lat = 0, lon = 0;
            try {
                if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    StopServiseIntent();
                    return;
                }
                lat = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                lon = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
            } catch (NullPointerException ex) {
                lat = 0;
            }

            if (lat != 0 && lon != 0) {
                settings_editor.putString("lostlat", String.valueOf(lat));
                settings_editor.putString("lostlon", String.valueOf(lon));
                settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
                settings_editor.commit();
            }
        }
    }

    /**
     * Synchronized with takeTrackMinute, because onLocationChanged adds time here while the timer
     * thread removes minutes.
     */
    private synchronized void addTrackTime(long delta) {
        trackTime = trackTime + delta;
    }

    /**
     * Takes at most one minute per call, and only when more than 60 000 ms are stored. For
     * example, 75 000 becomes 15 000 and returns true, while exactly 60 000 stays. With a call
     * every 10 s, a larger backlog drains one minute per tick.
     */
    private synchronized boolean takeTrackMinute() {
        if (trackTime > 60000) {
            trackTime = trackTime - 60000;
            return true;
        }
        return false;
    }

    /**
     * First runs after 10 s and then every 10 s on the Timer's own thread. Each due minute adds
     * one to allwaytime and localwaytime and is broadcast when the activity is visible.
     */
    private void StartWayTimeTimer() {
        waytimecounter = new Timer();
        waytimecounter.schedule(new TimerTask() {
            @Override
            public void run() {
                if (takeTrackMinute()) {
                    int allwaytime = settings.getInt("allwaytime", 0) + 1;  //Общее время в пути
                    settings_editor.putInt("allwaytime", allwaytime);
                    int localwaytime = settings.getInt("localwaytime", 0) + 1;
                    settings_editor.putInt("localwaytime", localwaytime);
                    settings_editor.commit();
                    Logger.i("GPSService", "TimerTask trackTime: " + trackTime, true);
                    if (isActivityEnabled) {
                        Intent intent1 = new Intent();
                        intent1.setAction("lgt_update_activity_intent");
                        intent1.putExtra("satcount", satCount);
                        intent1.putExtra("allwaytimeval", allwaytime);
                        intent1.putExtra("localwaytimeval", localwaytime);
                        sendBroadcast(intent1);
                    }
                }
            }
        }, 1000 * 10, 1000 * 10); // 10 seconds
    }

    private void StopWayTimeTimer() {
        if (waytimecounter != null) {
            waytimecounter.cancel();
            waytimecounter = null;
        }
    }

    /**
     * An event that is called every time the user location is changed on the device. The method is
     * overridden to process all writing to the database, etc.
     *
     * @param location must be an instance of the Location class
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onLocationChanged(Location location) {
        // When the application's TravelManager exists and the current travel's active flag is 1,
        // Commons.stop_tracker is called. When the manager is absent and storage permission is not
        // granted, the service stops or leaves foreground as in onStartCommand. Processing below
        // continues in both cases and uses the travelManager field.
        if (App_Application.getInstance().getTravelManager() != null) {
            Logger.v(TAG, "App travel manager is selected", false);
            if (travelManager != null){
                if(currentTravel != null && currentTravel.getActive() == 1)
                    Commons.stop_tracker(getApplicationContext(), TAG);
            }
        } else {
            Logger.v(TAG, "App travel manager is null", false);
            if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!settings.getBoolean("is_foreground", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    this.stopSelf();
                else
                    this.stopForeground(true);
            }
        }

            // Locations are ignored after a handover to a new travel and whenever fewer than 3
            // satellites are counted. Such locations do not update last_location or its timestamp.
            if(!isNewTravelCreated) {
                if (location != null && satCount >= 3) {
                    // Day overflow is checked on every usable location, and startTravel is retried
                    // until it succeeds.
                    travelManager.checkTravelOnDayOverflow();
                    if (isStartTravel != true) {
                        isStartTravel = travelManager.startTravel();
                    }

                    // Each usable location becomes the saved signal-loss position. apply writes it
                    // asynchronously, unlike the commit calls elsewhere.
                    settings_editor.putString("lostlat", String.valueOf(location.getLatitude()));
                    settings_editor.putString("lostlon", String.valueOf(location.getLongitude()));
                    settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
                    settings_editor.apply();

                    TravelPoint point = new TravelPoint();

                    // An external receiver has no status monitor, so its first location itself
                    // switches the state to available and green.
                    if (settings.getBoolean("pref_external_gps", false) && firststart == true) {
                        Logger.i(TAG, "external gps, first start", true);

                        color = R.drawable.indikator;
                        isUnavailable = false;
                        enable = true;
                        UpdateActivity();
                        update_notification(R.drawable.icon,
                                R.drawable.gps_indicator_large_green,
                                getText(R.string.notification_gps_read).toString());
                    }

                    // These two fields let the status callbacks judge freshness.
                    last_location_millis = SystemClock.elapsedRealtime();
                    last_location = location;

                    double lat = 0, lon = 0;
                    try {
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                    } catch (NumberFormatException ex) {
                        Logger.e(TAG, "", ex, true);
                    }
                    // Out-of-range positions are rejected, and so is any latitude or longitude
                    // exactly 0.
                    if (lat != 0 && lon != 0 && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {

                        String currentlat, currentlon;
                        currentlat = String.valueOf(lat);
                        currentlon = String.valueOf(lon);
                        double speedmps = 0;
                        double alt = 0;
                        try {
                            // Speed stays in metres per second for the point; the km/h values
                            // below multiply it by 3.6.
                            speedmps = location.getSpeed(); //получение скорости в метрах в секунду
                            new BigDecimal(speedmps / 0.514).setScale(2, RoundingMode.UP).doubleValue();
                        } catch (NumberFormatException ex) {
                            Logger.e(TAG, "Location lon NumberFormatException", ex, true);
                        }
                        try {
                            // Altitude is rounded away from zero to two decimals for the
                            // coordinate string only, e.g. 123.451 gives 123.46 and -5.001 gives
                            // -5.01. The point stores the raw altitude.
                            alt = new BigDecimal(location.getAltitude()).setScale(2, RoundingMode.UP).doubleValue();
                        } catch (NumberFormatException ex) {
                            Logger.e(TAG, "", ex, true);
                        } catch (NullPointerException ex) {
                            Logger.e(TAG, "", ex, true);
                        }
                        String coordstr = "";

                        // Longitude, latitude and altitude line, appended to tempcoordstr when
                        // points are not being tested.
                        coordstr = currentlon + "," + currentlat + "," + alt + "\n";

                        Logger.v(TAG, coordstr, false);
                        int meters = 0;
                        // For the first location, oldLocation is the location itself, so distance
                        // and bearing change start at 0.
                        if (oldLocation == null)
                            oldLocation = location;
                        try {
                            // Distance is rounded up to whole metres, e.g. 12.2 gives 13. An
                            // IllegalArgumentException from the calculation counts as 0.
                            meters = new BigDecimal(TravelManager.distanceBetween(oldLocation, location)).setScale(0, RoundingMode.UP).intValue();
                        } catch (IllegalArgumentException ex) {
                            meters = 0;
                        }
                        int difference;

                        if (!LinearAcceleration.isSupported(getApplicationContext()))
                            acceleration = premode.getAcceleration() + 1;

                        // Bearing change is folded into 0 to 180 degrees, e.g. 350 against 10
                        // gives 340 and then 20.
                        difference = (int) Math.abs(location.getBearing() - oldLocation.getBearing());
                        if (difference > 180) {
                            difference = 360 - difference;
                        }
                        Logger.i(TAG, "speed:" + Math.round((location.getSpeed() * 3.6)) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + difference, true);

                        // Track points are tested only while sendrequest is false and the signal
                        // is available.
                        if (!sendrequest && !isUnavailable) {

                            // Premode switch: after five minutes of location time since modeTime,
                            // the average collected speed picks the premode whose speed threshold
                            // is below the average and closest to it. With none below, the current
                            // one stays. For example, an average of 25 with thresholds 5, 20 and
                            // 60 selects 20. The list is then cleared, the window restarts, and
                            // the current speed goes into the new window.
                            if (currentTravel != null && currentTravel.getSwitchPremode() == 1) {
                                if (modeTime == 0)
                                    modeTime = location.getTime();
                                if (location.getTime() - modeTime >= 5 * 60 * 1000) {
                                    if(speedList.size() != 0) {
                                        double speed = getAvgSpeed();

                                        if(premodes != null) {
                                            String oldPreMode = premode.getName();
                                            // 10000 is the starting difference, larger than any
                                            // speed gap expected here.
                                            double differenceSpeed = 10000;
                                            for(Premode preMode : premodes) {
                                                if(speed > preMode.getSpeed() && differenceSpeed > Math.abs(preMode.getSpeed() - speed)) {
                                                    differenceSpeed = Math.abs(preMode.getSpeed() - speed);
                                                    premode = preMode;
                                                }
                                            }
                                            if(!oldPreMode.equals(premode.getName())){
                                                        Logger.i("GPSService", "Premode was changed. Average speed: " + speed + "Premode: " + premode.getParams(), true);
                                            }
                                            else
                                                Logger.i("GPSService", "Premode not changed. Average speed: " + speed + "Premode: " + premode.getParams(), true);
                                        }
                                        speedList.clear();
                                    }
                                        modeTime = location.getTime();
                                }
                                // Speeds above 1 km/h always count toward the average. Slower
                                // non-zero speeds count only while acceleration is positive, and
                                // zero speed never does.
                                if((location.getSpeed() * 3.6) > 1) {
                                    speedList.add(location.getSpeed() * 3.6);
                                }
                                else {
                                    if((location.getSpeed() * 3.6) > 0 && (location.getSpeed() * 3.6) <= 1 && acceleration > 0)
                                        speedList.add(location.getSpeed() * 3.6);
                                }
                            }

                            // Logs which rule will write the point, in the same order as the
                            // condition below; it changes nothing.
                            if (difference > premode.getAngle() && acceleration > premode.getAcceleration() && (location.getSpeed() * 3.6) > premode.getSpeed())
                                Logger.i(TAG, "Save track point adaptive. Speed:" + Math.round((location.getSpeed() * 3.6)) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + difference
                                        + "; distance:" + meters + "time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
                            else if (meters > premode.getLength())
                                Logger.i(TAG, "Save track point distance. Speed:" + Math.round((location.getSpeed() * 3.6)) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + difference
                                        + "; distance:" + meters + "time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
                            else
                                //если скорость не превышает прероги, то расчет времени
                            if ((location.getTime() - oldLocation.getTime()) / 1000 > premode.getTime())
                                Logger.i(TAG, "Save track point time. Speed:" + Math.round((location.getSpeed() * 3.6)) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + difference
                                        + "; distance:" + meters + "time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
                            else if (firststart == true)
                                Logger.i(TAG, "Save track point first. Speed:" + Math.round((location.getSpeed() * 3.6)) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + difference, true);


                            // A location becomes a point if any of these holds: the bearing
                            // change, acceleration and speed all exceed the premode thresholds;
                            // the distance exceeds its length; the whole seconds since the last
                            // point exceed its time; or it is the first location. With time 30, a
                            // gap of 30 999 ms gives 30 and is not enough. A gap of 31 000 ms
                            // writes the point even when standing still.
                            if ((difference > premode.getAngle() && acceleration > premode.getAcceleration() && (location.getSpeed() * 3.6) > premode.getSpeed())
                                    || meters > premode.getLength()
                                    || (location.getTime() - oldLocation.getTime()) / 1000 > premode.getTime()
                                    || (firststart == true))
                                {
                                    // The gap since the last written point becomes track time that
                                    // the timer later turns into minutes.
                                    addTrackTime(location.getTime() - oldLocation.getTime());
                                    Logger.i("GPSService", "Location time: " + (location.getTime() - oldLocation.getTime()) + "tracTime: " + trackTime, true);

                                    point.setChildCode(travelManager.getChildCode());
                                    point.setSendId(0);
                                    // When parts are not joined, a point after a loss opens a new
                                    // section and counts 0 metres, so the jump across the gap is
                                    // not added to distance.
                                    if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                                        point.setBeginSection(beginSection);
                                        if(beginSection == 1)
                                            meters = 0;
                                        beginSection = 0;
                                    } else
                                        point.setBeginSection(0);
                                    point.setLatitude(lat);
                                    point.setLongitude(lon);
                                    point.setAzimuth(Math.round(location.getBearing()));
                                    point.setSpeed(speedmps);
                                    point.setAltitude(location.getAltitude());
                                    try {
                                        point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
                                    } catch (NumberFormatException ex) {
                                        point.setCharge(100);
                                    }

                                    long dateTime = System.currentTimeMillis();
                                    point.setmDate(TravelManager.getDateFieldFormat(dateTime));
                                    point.setmTime(TravelManager.getTimeFieldFormat(dateTime));
                                    point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
                                    point.setUnixtime(dateTime / 1000);
                                    point.setSatCount(satCount);
                                    point.setAccuracy(location.getAccuracy());
                                    point.setHdop(location.getAccuracy() / 8f);
                                    point.setPointType(0);
                                    point.setImageFile("");
                                    point.setIconPoint(0);
                                    point.setNamePoint("");
                                    point.setDescPoint("");
                                    travelManager.writePoint(point);

                                    // Other components receive each written point as JSON.
                                    Intent intent1 = new Intent("com.app.LiveGPSTracker.WritePoint");
                                    intent1.putExtra("point", new Gson().toJson(point));
                                    sendBroadcast(intent1);
                                    // After the first point, firststart is cleared and that
                                    // point's distance counts as 0.
                                    if (firststart) {
                                        firststart = false;
                                        meters = 0;
                                    }

                                    // Distance send: metres of written points add up until the
                                    // travel's interval is reached, then a send is scheduled and
                                    // the counter restarts at 0. With 500, for example, 200, 200
                                    // and 150 reach 550, and the extra 50 is dropped.
                                    if(isDistanceInterval) {
                                        int dist = 0;
                                        dist = new BigDecimal(meters).setScale(0, RoundingMode.UP).intValue();
                                        counterToStartService += dist;
                                        if(currentTravel != null && counterToStartService >= currentTravel.getIntervalInMeters()) {
                                            Logger.i("GPSService", "Send by interval: counter=" + counterToStartService + " dist interval: " + currentTravel.getIntervalInMeters(), true);

                                            counterToStartService = 0;
                                            Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                                            if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                                                CustomTools.start_alarm(getApplicationContext(), intent, "Send track", 14, 1);
                                            }
                                        }
                                    }

                                    // Size send: the length of each point's file string adds up
                                    // the same way against the travel's byte interval.
                                    if(isSizeInterval) {
                                        counterToStartService += point.getFileString().length();
                                        if(currentTravel != null && counterToStartService >= currentTravel.getIntervalInBytes()) {
                                            Logger.i("GPSService", "Send by size: counter=" + counterToStartService + " size interval: " + currentTravel.getIntervalInBytes(), true);
                                            counterToStartService = 0;
                                            Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                                            if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                                                CustomTools.start_alarm(getApplicationContext(), intent, "Send track", 14, 1);
                                            }
                                        }
                                    }

                                    // oldLocation moves only when a point is written, so skipped
                                    // locations make distance and time since the last point keep
                                    // growing.
                                    oldLocation = location;

                                    // Distance totals are read and written on a new thread. The
                                    // allwaydistance copy comes from the travel statistics, and
                                    // the local distance adds this point's metres under
                                    // distanceLock.
                                    if (!settings.getBoolean("pref_external_gps", false) || !isUnavailable) {
                                        final int local = meters;
                                        new Thread(() -> {
                                            TravelStatInfo info = travelManager.getTravelInfoById(travelManager.getCurrentTravel().getId());
                                            if (info != null) {
                                                settings_editor.putInt("allwaydistance", info.getDistanceWay());
                                                settings_editor.commit();
                                            }
                                            int distance = info != null ? info.getDistanceWay() : 0;
                                            synchronized (distanceLock) {
                                                int localDistance = settings.getInt("localwaydistance", 0);
                                                Logger.i("Distance:",  " " + distance + " local: " + local+ " satelites: " + satCount +  " acc: " + location.getAccuracy() + " speed: " + location.getSpeed() + " old speed: " + oldLocation.getSpeed()
                                                        + " way: " + (oldLocation.getSpeed() * ((location.getTime() - oldLocation.getTime()) / 1000)), true);
                                                settings_editor.putInt("localwaydistance", localDistance + local);
                                                settings_editor.commit();
                                            }
                                        }).start();
                                    }
                                }
                        } else {
                            // While sendrequest is true, coordinate lines are buffered in
                            // tempcoordstr if the signal is available.
                            if (!isUnavailable) {
                                coordstr = settings.getString("tempcoordstr", "") + coordstr;
                                settings_editor.putString("tempcoordstr", coordstr);
                                settings_editor.commit();
                                Logger.v(TAG, "tempstr: " + coordstr, false);
                            }
                        }

                        // The speed shown is rounded up to whole km/h, e.g. 4.2 m/s is 15.12 and
                        // shows 16, and distance carries this location's metres. With no visible
                        // activity, the indicator state is set to green so the next replay shows
                        // it.
                        if (!settings.getBoolean("pref_external_gps", false) || !isUnavailable) {
                            if (isActivityEnabled) {
                                int spd = new BigDecimal(speedmps * 3.6).setScale(0, RoundingMode.UP).intValue();
                                Intent intent1 = new Intent();
                                intent1.setAction("lgt_update_activity_intent");
                                intent1.putExtra("gpsservice", true);
                                intent1.putExtra("satcount", satCount);
                                intent1.putExtra("id", R.id.tbl_speed);
                                intent1.putExtra("text", String.valueOf(spd));
                                intent1.putExtra("distance", meters);
                                intent1.putExtra("lat", (double)0);
                                intent1.putExtra("lon", (double)0);
                                if (last_location != null) {
                                    intent1.putExtra("lat", last_location.getLatitude());
                                    intent1.putExtra("lon", last_location.getLongitude());
                                }
                                sendBroadcast(intent1);
                            } else {
                                color = R.drawable.indikator;
                                enable = true;
                            }
                        }

                    }
                } else
                    Logger.v(TAG, "Location null", true);
            }
    }

    //изменение статуса сигнала gps
    @Override
    public void onProviderDisabled(String provider) {
        // Only the visible activity is told; availability flags are left to the status callbacks.
        if (isActivityEnabled) {
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("color", R.drawable.indicator_red);
            sendBroadcast(dintent);
            oldlat = 0.0;
            oldlon = 0.0;
        }
    }

    //жизнь GPS сигнала
    @Override
    public void onProviderEnabled(String provider) {
        // Shows green in the visible activity as soon as the provider is on, whatever the
        // satellite count.
        if (isActivityEnabled) {
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("color", R.drawable.indikator);
            sendBroadcast(dintent);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.i(TAG, "onStatusChanged", false);
        // Acted on only for an external receiver, which has no status monitor. The provider status
        // is mapped to the same red, yellow and green transitions that the status callbacks use.
        if (settings.getBoolean("pref_external_gps", false)) {
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            Logger.i(TAG, "onStatusChanged", false);
            if (status == LocationProvider.OUT_OF_SERVICE) {
                color = R.drawable.indicator_red;
                if (!isUnavailable)
                    update_notification(R.drawable.icon_red, R.drawable.gps_indicator_large_red,
                            getText(R.string.notification_gps_off).toString());
                isUnavailable = true;
                enable = false;
                oldlat = 0.0;
                oldlon = 0.0;
                SaveLastKnownCoord();

                Logger.v(TAG, "OUT_OF_SERVICE", false);
            }

            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                color = R.drawable.indicator_yellow;
                if (!isUnavailable) {
                    update_notification(R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow,
                            getText(R.string.notification_gps_lost).toString());
                }
                isUnavailable = true;
                enable = false;
                oldlat = 0.0;
                oldlon = 0.0;
                SaveLastKnownCoord();
                Logger.v(TAG, "TEMPORARILY_UNAVAILABLE", false);
            }

            // Green needs more than 3 satellites, but the state becomes available either way.
            if (status == LocationProvider.AVAILABLE) {
                if (satCount > 3)
                    color = R.drawable.indikator;
                if (isUnavailable) {
                    update_notification(R.drawable.icon,
                            R.drawable.gps_indicator_large_green,
                            getText(R.string.notification_gps_read).toString());
                }
                isUnavailable = false;
                enable = true;
                Logger.v(TAG, "AVAILABLE", false);
            }

            // The activity gets the resulting color and enable flag in one broadcast.
            if (isActivityEnabled) {
                Logger.i("GPSService", "onStatusChanged; send intent", false);
                dintent.putExtra("color", color);
                dintent.putExtra("isenable", 0);
                dintent.putExtra("enable", enable);
                sendBroadcast(dintent);
            }
        }
    }

    private void saveTextPoint(String naimpoint, String description, int image) {

        // Locations are tried in order: last_location; the last known GPS location if at most 30
        // minutes old; the captured savelat and savelon; the last known network location. The
        // result stays in last_location for later points and for the closing point in onDestroy.
        // With no stored location and no location permission, the method returns without a
        // message.
        if (last_location == null && lm != null) {
            if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            last_location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // 30 minutes is 1 800 000 ms.
            if (last_location != null)
                if (System.currentTimeMillis() - last_location.getTime() > 1000 * 60 * 30)
                    last_location = null;
        }

        //если координаты не получены с GPS-приемника, то ищем в LBS
        if (last_location == null) {
            Logger.i("GPSService", "Choose LBS coords: " + savelat + ", " + savelon, false);
            if (savelat == null || savelon == null || savelat.equals("") || savelon.equals("")) {
                //берем координаты от сетевого провайдера
                if (lm != null)
                    last_location =
                            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                //берем координаты из savelat и savelon
                last_location = new Location("");
                // The captured strings give a Location with only latitude and longitude, so
                // bearing, speed, altitude and accuracy in the points are 0. An unparsable value
                // becomes 0.
                double lat = 0;
                double lon = 0;
                try {
                    lat = Double.valueOf(savelat);
                    lon = Double.valueOf(savelon);
                } catch (NumberFormatException ex) {
                }
                last_location.setLatitude(lat);
                last_location.setLongitude(lon);
            }

        }
        // Two points are written at the same place. First comes a track point, which may open a
        // section, then the named point of type 2 with name, description and icon. Only the named
        // point is broadcast.
        if (travelManager != null && last_location != null) {
            TravelPoint point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            long dateTime = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(dateTime));
            point.setmTime(TravelManager.getTimeFieldFormat(dateTime));
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime(dateTime / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8f);
            travelManager.writePoint(point); //точка № 1
            point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            dateTime = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(dateTime));
            point.setmTime(TravelManager.getTimeFieldFormat(dateTime));
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime(dateTime / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8f);
            point.setPointType(2);
            point.setImageFile("");
            point.setIconPoint(image);
            point.setNamePoint(naimpoint);
            point.setDescPoint(description);
            travelManager.writePoint(point); //точка № 2
            Logger.i(TAG, "Save text point", true);

            Intent intent1 = new Intent("com.app.LiveGPSTracker.WritePoint");
            intent1.putExtra("point", new Gson().toJson(point));
            sendBroadcast(intent1);


            String message = getText(R.string.tracker_point_created1) + " " + naimpoint + " " + getText(R.string.tracker_point_created2);
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + naimpoint + " created", true);
        } else {
            // Without a manager or any location, the activity shows an error toast naming the
            // point.
            String message = getText(R.string.tracker_point_created_error) + " " + naimpoint;
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + naimpoint + " doesn't created.", true);
        }
    }

    private void savePhotoPoint(final String fileName, final String name, final String desc) {
        // The point time comes from the file name: photo_ and .jpg are stripped and the rest is
        // parsed as ddMMyyyy_HHmmss in local time. A name that does not parse falls back to the
        // current time.
        String path = fileName.replace("photo_", "").replace(".jpg", "");
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmmss");
        long writeDate = 0;
        try {
            Date date = sdf.parse(path);
            writeDate = date.getTime();
            Logger.v(TAG, "Set point time from file date. Value = " + writeDate + "System time is " + System.currentTimeMillis(), true);
        } catch (ParseException e) {
            writeDate = System.currentTimeMillis();
            Logger.v(TAG, "Set point time as system time", true);
        }
        // An empty name is replaced by the photo time formatted as HH:mm/dd-MM-yyyy.
        String str = name;
        if (str.equals("") && writeDate != 0) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm/dd-MM-yyyy");
            str = df.format(writeDate != 0 ? writeDate : System.currentTimeMillis());
        }
        // Same location fallback as saveTextPoint, with the same 30 minute limit.
        if (last_location == null && lm != null) {
            if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            last_location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last_location != null)
                if (System.currentTimeMillis() - last_location.getTime() > 1000 * 60 * 30) //если в кэше по прежнему старые координаты, то берем их из savelat savelot
                    last_location = null;
        }
        //если координаты не получены с GPS-приемника, то ищем в LBS
        if (last_location == null) {
            Logger.i("GPSService", "Choose LBS coords: " + savelat + ", " + savelon, false);
            if (savelat == null || savelon == null || savelat.equals("") || savelon.equals("")) {
                //берем координаты от сетевого провайдера
                if (lm != null)
                    last_location =
                            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                //берем координаты из savelat и savelon
                last_location = new Location("");
                double lat = 0;
                double lon = 0;
                try {
                    lat = Double.valueOf(savelat);
                    lon = Double.valueOf(savelon);
                } catch (NumberFormatException ignore) {
                }
                last_location.setLatitude(lat);
                last_location.setLongitude(lon);
            }

        }
        if (travelManager != null && last_location != null) {
            // Writes the photo time and position into the EXIF data of the album copy and of the
            // copy waiting in ToSend, where each exists. A write failure is only printed, and the
            // points are still saved.
            File dest = new File(TravelManager.getPhotoAlbumPath(getApplicationContext(), currentTravel) + "/" + fileName);
            if (dest.exists()) {
                try {
                    Logger.v(TAG, "Write Exif data to gallery photo", true);
                    ExifInterface exif = new ExifInterface(dest.getAbsolutePath());
                    SimpleDateFormat dateExif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String exifDateTime = dateExif.format(writeDate);
                    exif.setAttribute(ExifInterface.TAG_DATETIME, exifDateTime);
                    Logger.v(TAG, "Exif DATETIME: " + exifDateTime, true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, TravelManager.GPS.convert(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT: " + TravelManager.GPS.convert(last_location.getLatitude()), true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, TravelManager.GPS.latitudeRef(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT_REF: " + TravelManager.GPS.latitudeRef(last_location.getLatitude()), true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, TravelManager.GPS.convert(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON: " + TravelManager.GPS.convert(last_location.getLongitude()), true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, TravelManager.GPS.longitudeRef(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON_REF: " + TravelManager.GPS.longitudeRef(last_location.getLongitude()), true);
                    exif.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //запись exif
            dest = new File(travelManager.getCurrentTravelPath() + "/ToSend/" + fileName);
            if (dest.exists()) {
                try {
                    Logger.v(TAG, "Write Exif data to send photo", true);
                    ExifInterface exif = new ExifInterface(dest.getAbsolutePath());
                    SimpleDateFormat dateExif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String exifDateTime = dateExif.format(writeDate);
                    exif.setAttribute(ExifInterface.TAG_DATETIME, exifDateTime);
                    Logger.v(TAG, "Exif DATETIME: " + exifDateTime, true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, TravelManager.GPS.convert(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT: " + TravelManager.GPS.convert(last_location.getLatitude()), true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, TravelManager.GPS.latitudeRef(last_location.getLatitude()));
                    Logger.v(TAG, "Exif LAT_REF: " + TravelManager.GPS.latitudeRef(last_location.getLatitude()), true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, TravelManager.GPS.convert(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON: " + TravelManager.GPS.convert(last_location.getLongitude()), true);
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, TravelManager.GPS.longitudeRef(last_location.getLongitude()));
                    Logger.v(TAG, "Exif LON_REF: " + TravelManager.GPS.longitudeRef(last_location.getLongitude()), true);
                    exif.saveAttributes();
                    exif.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Two points share the photo's time: a track point, then the photo point of type 3 one
            // millisecond later so their timestamps differ.
            TravelPoint point;
            point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            point.setmDate(TravelManager.getDateFieldFormat(writeDate));
            point.setmTime(TravelManager.getTimeFieldFormat(writeDate));
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime(writeDate / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8f);

            travelManager.writePoint(point); //точка № 1
            Logger.i(TAG, "Save photo point", true);

            point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            point.setmDate(TravelManager.getDateFieldFormat(writeDate + 1)); //1 миллисекунда, для различия точек
            point.setmTime(TravelManager.getTimeFieldFormat(writeDate + 1)); //1 миллисекунда, для различия точек
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime((writeDate + 1) / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8f);
            point.setPointType(3);
            point.setImageFile(fileName);
            point.setIconPoint(0);
            point.setNamePoint(str);
            point.setDescPoint(desc);
            travelManager.writePoint(point); //точка № 2

            Intent intent1 = new Intent("com.app.LiveGPSTracker.WritePoint");
            intent1.putExtra("point", new Gson().toJson(point));
            sendBroadcast(intent1);

            // Marks the travel as having data that still needs sending.
            if (currentTravel != null) {
                currentTravel.setDataPresent(true);
                currentTravel.setNoSendData(true);
                travelManager.setTravelDataPresent(currentTravel, null);
            }
            String message = getText(R.string.tracker_point_created1) + " " + fileName + " " + getText(R.string.tracker_point_created2);
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + fileName + " created", true);
        } else {
            String message = getText(R.string.tracker_point_created_error) + " " + fileName;
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + fileName + " doesn't created.", true);
        }
    }

    /**
     * Функция возврата текущего времени.
     *
     * @param delimetr выбор установки точки или двойной точки (:)
     * @return строка с текущим временем
     */
    public static String getCurrentTime(String delimetr, int dateMode) {

        // dateMode 1 gives HH; 2 gives HH, delimiter, mm; 3 adds delimiter and ss; any other value
        // gives an empty string. For example, 9:05:07 with ':' and mode 3 gives 09:05:07.
        Calendar calendar = Calendar.getInstance();

        // hours, minutes, seconds of the current time
        int hour = calendar.get(Calendar.HOUR_OF_DAY); // gets hour in 24h format
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);

        String chasy;
        String minuti;
        String sekundy;
        switch (dateMode) {
            case 1:
                return String.format("%02d", hour);
            case 2:
                chasy = String.format("%02d", hour);
                minuti = String.format("%02d", minutes);
                return chasy + delimetr + minuti;
            case 3:
                chasy = String.format("%02d", hour);
                minuti = String.format("%02d", minutes);
                sekundy = String.format("%02d", seconds);
                return chasy + delimetr + minuti + delimetr + sekundy;
            default:
                return "";
        }
    }

    public static String getCurrentDate(String delimetr) {

        // Day and month are zero-padded to two digits, and Calendar.MONTH is zero-based, hence the
        // +1. %02d only pads, so the year is printed whole; e.g. day 7 of month index 2 gives
        // 07-03- followed by the year.
        Calendar calendar = Calendar.getInstance();

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        String days = String.format("%02d", day);
        String months = String.format("%02d", month + 1);
        String years = String.format("%02d", year);
        return days + delimetr + months + delimetr + years;
    }

    private void saveTimePoint() {

        // Same location fallback as the other point methods, but the network location comes from a
        // freshly fetched LocationManager.
        if (last_location == null && lm != null) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            last_location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last_location != null)
                if (System.currentTimeMillis() - last_location.getTime() > 1000 * 60 * 30)
                    last_location = null;
        }

        //если координаты не получены с GPS-приемника, то ищем в LBS
        if (last_location == null) {
            Logger.i("GPSService", "Choose LBS coords: " + savelat + ", " + savelon, false);
            if (savelat == null || savelon == null || savelat.equals("") || savelon.equals("")) {
                //берем координаты от сетевого провайдера
                LocationManager systemService =
                        (LocationManager) getSystemService(LOCATION_SERVICE);
                if (systemService != null)
                    last_location =
                            systemService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                //берем координаты из savelat и savelon
                last_location = new Location("");
                double lat = 0;
                double lon = 0;
                try {
                    lat = Double.valueOf(savelat);
                    lon = Double.valueOf(savelon);
                } catch (NumberFormatException ex) {
                }
                last_location.setLatitude(lat);
                last_location.setLongitude(lon);
            }
        }

        // The point name is the time and date, e.g. 14:05/07-03- followed by the year.
        String str = GPSService.getCurrentTime(":", 2) + "/" + getCurrentDate("-");
        // A track point and then a type 1 named point are written at the same place; only the
        // named point is broadcast.
        if (travelManager != null && last_location != null) {
            TravelPoint point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            long dateTime = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(dateTime));
            point.setmTime(TravelManager.getTimeFieldFormat(dateTime));
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime(dateTime / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8f);
            travelManager.writePoint(point); //точка № 1
            Logger.i(TAG, "Save time point", true);

            point = new TravelPoint();
            point.setChildCode(travelManager.getChildCode());
            point.setSendId(0);
            if (currentTravel != null && currentTravel.getJoinParts() == 0) {
                point.setBeginSection(beginSection);
                beginSection = 0;
            } else
                point.setBeginSection(0);
            point.setLatitude(last_location.getLatitude());
            point.setLongitude(last_location.getLongitude());
            point.setAzimuth(Math.round(last_location.getBearing()));
            point.setSpeed(last_location.getSpeed());
            point.setAltitude(last_location.getAltitude());
            try {
                point.setCharge(Integer.valueOf(Commons.getBatteryLevel(getApplicationContext())));
            } catch (NumberFormatException ex) {
                point.setCharge(100);
            }
            dateTime = System.currentTimeMillis();
            point.setmDate(TravelManager.getDateFieldFormat(dateTime));
            point.setmTime(TravelManager.getTimeFieldFormat(dateTime));
            point.setUtc(Math.round(Calendar.getInstance().getTimeZone().getRawOffset() / 3600000));
            point.setUnixtime(dateTime / 1000);
            point.setSatCount(satCount);
            point.setAccuracy(last_location.getAccuracy());
            point.setHdop(last_location.getAccuracy() / 8f);
            point.setPointType(1);
            point.setImageFile("");
            point.setIconPoint(0);
            point.setNamePoint(str);
            point.setDescPoint("");
            travelManager.writePoint(point); //точка № 2
            Intent intent1 = new Intent("com.app.LiveGPSTracker.WritePoint");
            intent1.putExtra("point", new Gson().toJson(point));
            sendBroadcast(intent1);

            String message = getText(R.string.tracker_point_created1) + " " + str + " " + getText(R.string.tracker_point_created2);
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + str + " created", true);
        } else {
            String message = getText(R.string.tracker_point_created_error) + " " + str;
            Intent dintent = new Intent();
            dintent.setAction("lgt_update_activity_intent");
            dintent.putExtra("satcount", satCount);
            dintent.putExtra("text", message);
            dintent.putExtra("toast", true);
            sendBroadcast(dintent);
            Logger.v(TAG, "Point " + str + " doesn't created.", true);
        }

    }

}

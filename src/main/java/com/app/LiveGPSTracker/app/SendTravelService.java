/*
 * Uploads one travel to a server in chained stages and reports the outcome. The travel is the
 * current one when travelId is 0, otherwise the one looked up by id. onStartCommand first
 * registers the travel when its site id is negative, or goes straight to sendTrackToServer. The
 * trackSendCompleted callback then runs point uploads of types 1 and 2 in turn, and type 3
 * depending on hand mode and the "prefs_point" preference. Each step writes to a per-travel log
 * stream opened through FileManagerImpl, and every path ends in stopSelf, after which onDestroy
 * closes the log. The final result is broadcast on SEND_SERVICE_INTENT and copied into the default
 * SharedPreferences, in most paths only when travelId is 0.
 */
package com.app.LiveGPSTracker.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Each start command opens a fresh log for the chosen travel and starts an asynchronous send. The
 * anonymous callbacks run later and share state through fields and one-element arrays. Those
 * arrays are needed because anonymous classes can only capture effectively final locals, yet each
 * stage must record its status for the stages after it.
 */
public class SendTravelService extends Service {

    /**
     * Stage outcome codes, combined at the end of a run into one user message. If the track, text
     * and photo stages are all LOAD_EMPTY the message is nodata_send_travel. If any stage is
     * LOAD_FAIL it is error_send_travel. Otherwise it is stop_send_travel. LOAD_OK is 0, which is
     * also the default value of a fresh int array element.
     */
    public static int LOAD_EMPTY = 1;
    public static int LOAD_OK=0;
    public static int LOAD_FAIL = 2;

    /**
     * Broadcast action for the final report. The code puts the extras "command" (always "stop"),
     * "message", "textcount" and "photocount" on it.
     */
    public static String SEND_SERVICE_INTENT = "com.app.LiveGPSTracker.app.SendService";
    private final String Tag = getClass().getName();

    /**
     * Default shared preferences. They hold the credentials and app folder read in onCreate, the
     * "prefs_point" mode, the retry flags "send_service" and "send_service_wifi", and the
     * last-send summary keys "send_msg", "send_time", "send_textcount", "send_photocount" and
     * "timemillies".
     */
    private SharedPreferences mPreferences;
    private TravelManager travelManager;
    private FileManagerImpl filemanager;
    private String mLogin;
    private String mPassword;
    /**
     * Seconds since the epoch, taken once in onCreate. Both sendTrackToServer calls in this class
     * pass this same value for as long as the service instance lives, even across several start
     * commands.
     */
    private long sendTimestamp;
    /**
     * Log for the travel being sent. It is reopened on every start command, with any earlier
     * stream closed first, and closed again in onDestroy.
     */
    private FileOutputStream logStream;
    private String absulutPath;
    /**
     * Set from the "handmode" extra. When true, point type 3 is sent whatever "prefs_point" says,
     * provided no -2 result came back from the type 1 or type 2 stage.
     */
    private boolean isHandRunning=false;
    /**
     * Base name used when the server answers 2 during registration. The travel's name is stored
     * here the first time, and suffix is then appended and incremented. For example, "Trip"
     * becomes "Trip1", and a second answer of 2 in the same instance gives "Trip2".
     */
    private String faildName="";
    private int suffix=1;
    /**
     * 0 selects the current travel; any other value selects that travel by id. A later intent
     * without a "travelid" extra keeps the previous value. A restarted instance starts again at 0.
     * Most error and result paths broadcast and save the summary only when this is 0.
     */
    private int travelId=0;

    /**
     * Wraps the base context through Commons.ContextUtils.setLocale before it is attached, so that
     * getString calls use the locale chosen there. It then installs SplitCompat on this component.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag,"OnAttach",false);
        super.attachBaseContext(Commons.ContextUtils.setLocale (base));
        SplitCompat.installActivity(this);
    }

    /**
     * Binding is not offered. The service is only driven through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once per service instance. Login, password, the trips folder and sendTimestamp are
     * therefore fixed until the service is destroyed, even if preferences change between start
     * commands.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLogin = mPreferences.getString("pref_lgt_login", "");
        mPassword = mPreferences.getString("pref_lgt_passwd", "");
        travelManager = new TravelManager(getApplicationContext());
        sendTimestamp = System.currentTimeMillis()/1000;
        // Per-trip logs live under the app folder preference followed by "/Trips/".
        // FileManagerImpl is rooted at this path.
        absulutPath = mPreferences.getString("prefs_app_folder", "") + "/Trips/";
        filemanager = new FileManagerImpl(getBaseContext(), absulutPath);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("SendTravelService","Service started",false);
        // The intent can be null when the system restarts a START_STICKY service. In that case the
        // extras are skipped and the fields keep their current values.
        if(intent!=null) {
            if(intent.getExtras()!=null) {
                if (intent.getExtras().containsKey("handmode")) {
                    isHandRunning = intent.getExtras().getBoolean("handmode");
                }
                if (intent.getExtras().containsKey("travelid")) {
                    travelId = intent.getExtras().getInt("travelid");
                }
            }
        }
        // On API 26 and above the service is moved to the foreground with a notification that
        // opens LiveGPSTracker. The id given to startForeground is the current millisecond time
        // cast to int. Every stop path later calls stopForeground(true) under the same version
        // check.
        if (Build.VERSION.SDK_INT >= 26) {
            //Создаем уведомление
            int NOTIFICATION_ID = 100002;
            Intent notificationIntent = new Intent(this, LiveGPSTracker.class);
            String NOTIFICATION_MSG = getText(R.string.notification_send_server).toString();
            Notification notification = CustomTools.get_notification(this, notificationIntent, R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow, NOTIFICATION_MSG, "", NOTIFICATION_ID, false, true);
            startForeground((int) (System.currentTimeMillis()), notification);
        }

        // With an empty login or password nothing is sent. The error goes into the travel's log,
        // the service stops, and START_NOT_STICKY keeps the system from restarting it for this
        // intent.
        if (mLogin.equals("") || mPassword.equals("")) {
            if(travelManager!=null) {
                if (logStream != null) {
                    filemanager.CloseLogFile(logStream);
                }
                logStream = filemanager.CreateLogStream(travelId==0?travelManager.getCurrentTravelPath():travelManager.getTravelPath(travelId));
                filemanager.WriteToLog(logStream, getString(R.string.send_login_error)+"\r\n");
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        if(travelManager!=null) {
            // invalidate is called here and at the top of the registration and track callbacks,
            // before travel data is read again.
            travelManager.invalidate();
            if (logStream != null) {
                filemanager.CloseLogFile(logStream);
            }
            logStream = filemanager.CreateLogStream(travelId==0?travelManager.getCurrentTravelPath():travelManager.getTravelPath(travelId));
            // The start line records the date with "." separators and the time with ":"
            // separators. onDestroy writes the matching end line.
            filemanager.WriteToLog(logStream, getString(R.string.send_travel_started)+" "+filemanager.GetCurrentDate(".")+" "+filemanager.GetCurrentTime(":",3)+"\r\n");
            // A one-element array so that the registration listener can swap in a reloaded travel
            // (see the reassignment after a successful reply) while the captured reference stays
            // effectively final.
            final TravelManager.Travel [] travel = new TravelManager.Travel[1];
            travel[0] = travelId==0?travelManager.getCurrentTravel():travelManager.getTravelById(travelId);
            // If no travel is found, nothing is sent and the method falls through to START_STICKY.
            // The service then stays started with only the opening log line written.
            if(travel[0]!=null) {
                filemanager.WriteToLog(logStream, getString(R.string.trip_total_title)+" "+travel[0].getTravelName()+"\r\n");
                Logger.v("SendTravelService","Update travel "+travel[0].getTravelName()+" id: "+travel[0].getId()+" site id: "+travel[0].getSiteId(),true);
                // While a travel is being recorded, "write_cache_travel" is broadcast before the
                // upload begins.
                if(travelManager.isTravelStarted()){
                    sendBroadcast(new Intent("write_cache_travel"));
                }


                // Site id 5 ends the run at once with an error report and zero counts. The code
                // 1007 handler in trackSendCompleted stores exactly this site id, so a later start
                // for that travel lands here. Unlike most other error paths, this one broadcasts
                // and saves the summary whatever travelId is.
                if(travel[0].getSiteId()==5){
                    filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_error5)+"\r\n");
                    Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                    service_intent.putExtra("command", "stop");
                    service_intent.putExtra("message", getString(R.string.error));
                    service_intent.putExtra("textcount",0);
                    service_intent.putExtra("photocount", 0);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    if (editor != null) {
                        editor.putString("send_msg", getString(R.string.error));
                        // "send_time" holds the time, a newline, and the date built from seconds
                        // (millis / 1000).
                        editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                        editor.putInt("send_textcount", 0);
                        editor.putInt("send_photocount", 0);
                        editor.putLong("timemillies", System.currentTimeMillis());
                        editor.commit();
                    }
                    sendBroadcast(service_intent);
                    if (Build.VERSION.SDK_INT >= 26) {
                        stopForeground(true);
                    }
                    stopSelf();
                } else {
                    // A negative site id takes the registration route: the travel is sent with
                    // sendTravelToServer, and the track upload can only start inside the listener.
                    // Any other id except 5 goes straight to sendTrackToServer.
                    if(travel[0].getSiteId() < 0) {
                        ArrayList<TravelManager.Travel> arrayList = new ArrayList<>();
                        arrayList.add(travel[0]);

                        // The listener is registered before sendTravelToServer is called, so the
                        // reply cannot arrive before anyone is listening. The reply map is looked
                        // up with the travel's old site id, converted to a string.
                        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                            @Override
                            public void OnAddItem(int error, HashMap<String, String> items) {
                                travelManager.invalidate();
                                // A missing key passes this test, because "3".equals(null) is
                                // false. Integer.valueOf(null) then throws NumberFormatException,
                                // so item becomes 0.
                                if(error==0 && !"3".equals(items.get(String.valueOf(travel[0].getSiteId())))){ // 3: the server did not answer
                                    int item = 0;
                                    try {
                                        item = Integer.valueOf(items.get(String.valueOf(travel[0].getSiteId())));
                                    } catch (NumberFormatException nfe) {
                                        item = 0;
                                    }
                                    // 0, or a value above 100, counts as accepted. The travel is
                                    // reloaded, and the track is sent only if its site id is now
                                    // above 100. For example, a reply of "1234" is accepted, and
                                    // if the reloaded site id is 1234 the track upload starts. If
                                    // the reloaded id is still 100 or lower, nothing further runs
                                    // in this branch and the service stays started.
                                    if (item == 0 || item > 100) {
                                        travel[0] = travelId==0?travelManager.getCurrentTravel():travelManager.getTravelById(travelId);
                                        if (travel[0].getSiteId() > 100) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_start)+"\r\n");
                                            travelManager.sendTrackToServer(travel[0], sendTimestamp, trackSendCompleted, true);
                                        }
                                    } else {
                                        // Answer 2 renames the travel to faildName plus suffix.
                                        // The new name is broadcast with "rename_travel_intent"
                                        // and stored through updateTravel. No track send is
                                        // started from this branch.
                                        if (item == 2) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_error2)+"\r\n");
                                            if (faildName.equals("")) {
                                                faildName = travel[0].getTravelName();
                                            }
                                            travel[0].setTravelName(faildName + String.valueOf(suffix));
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_rename)+" "+travel[0].getTravelName()+"\r\n");
                                            suffix++;
                                            Intent service_intent = new Intent("rename_travel_intent");
                                            service_intent.putExtra("message", travel[0].getTravelName());
                                            sendBroadcast(service_intent);
                                            travelManager.updateTravel(travel[0]);
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_resend)+"\r\n");

                                        } else if (item == 5 || item == 6) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_error2)+"\r\n");
                                            int site_id = travelManager.getLastSiteId();
                                            travel[0].setSiteId(site_id);
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_rename)+" сервер"+"\r\n");
                                            travelManager.updateTravel(travel[0]);
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_resend)+"\r\n");
                                        }
                                    }
                                } else {
                                    // A non-zero error or an answer of "3" ends the run. The error
                                    // is always logged and the service always stops, but the stop
                                    // broadcast and summary are written only when travelId is 0.
                                    // Here "send_time" holds the time without the date line.
                                    filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_error1)+"\r\n");
                                    if(travelId==0) {
                                        Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                        service_intent.putExtra("command", "stop");
                                        service_intent.putExtra("message", getString(R.string.error));
                                        service_intent.putExtra("textcount",0);
                                        service_intent.putExtra("photocount", 0);
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        if (editor != null) {
                                            editor.putString("send_msg", getString(R.string.error));
                                            editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()));
                                            editor.putInt("send_textcount", 0);
                                            editor.putInt("send_photocount", 0);
                                            editor.putLong("timemillies", System.currentTimeMillis());
                                            editor.commit();
                                        }
                                        sendBroadcast(service_intent);
                                    }
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        stopForeground(true);
                                    }
                                    stopSelf();
                                }
                            }
                        });
                        travelManager.sendTravelToServer(arrayList);
                    } else {
                        // Registered travels, with a site id of 0 or above other than 5, go
                        // straight to the track upload. Its result arrives in trackSendCompleted.
                        travelManager.sendTrackToServer(travel[0], sendTimestamp, trackSendCompleted, true);
                    }
                }
            }
        }
        // START_STICKY lets the system restart the service after it is killed. The restarted
        // instance gets a null intent and begins with travelId 0.
        return START_STICKY;
    }

    /**
     * Runs after any stopSelf. It writes the end time and a separator line into the same log
     * opened by onStartCommand, closes the log, and broadcasts "close_progress". It assumes
     * onStartCommand has run and opened logStream.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }

        filemanager.WriteToLog(logStream, getString(R.string.send_travel_time_end)+" "+filemanager.GetCurrentDate(".")+" "+filemanager.GetCurrentTime(":",3)+"\r\n");
        filemanager.WriteToLog(logStream,"------------------------\r\n");
        filemanager.CloseLogFile(logStream);
        Logger.i("SendTravelService","Service stoped",false);
        sendBroadcast(new Intent("close_progress"));
    }

    /**
     * Receives the track upload result code and picks the next step. Codes 1007 and 1013 get
     * dedicated handling. Codes 1001 and 1101 end with an error. Every other code is mapped to a
     * track status, and then the point stages run unless the code is -2. The arrays below are
     * shared by all nested point callbacks. point_count[0] holds the loaded text count (types 1
     * and 2) and point_count[1] the loaded photo count (type 3). point_result keeps the server
     * answers of types 1 and 2 so they can be logged together.
     */
    TravelManager.OnTrackSendCompleted trackSendCompleted = new  TravelManager.OnTrackSendCompleted() {
        @Override
        public void onComplete(int msg_id) {
            final String [] msg = {""};
            final int [] textLoad = new int[1];
            final int [] photoLoad = new int[1];
            final int [] point_count = {0,0};
            final int [] total_points = {0,0};
            final String [] point_result = {"",""};


            travelManager.invalidate();
            int track_loaded;
            // Code 1007: the tracker is stopped, and the rest runs 2000 ms later on a Handler
            // bound to the calling thread's Looper. It marks the travel locally with site id 5,
            // broadcasts an error and "delete_current_travel", and starts the tracker again with
            // argument 5. This branch broadcasts whatever travelId is.
            if(msg_id==1007) {
                Commons.stop_tracker(getApplicationContext(),Tag);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        TravelManager.Travel travel = travelId==0?travelManager.getCurrentTravel():travelManager.getTravelById(travelId);
                        travel.setSiteId(5);
                        travelManager.updateLocalTravel(travel);
                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_epsent)+"\r\n");
                        Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                        service_intent.putExtra("command", "stop");
                        service_intent.putExtra("message", getString(R.string.error));
                        service_intent.putExtra("textcount",0);
                        service_intent.putExtra("photocount", 0);
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (editor != null) {
                            editor.putString("send_msg", getString(R.string.error));
                            editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                            editor.putInt("send_textcount", 0);
                            editor.putInt("send_photocount", 0);
                            editor.putLong("timemillies", System.currentTimeMillis());
                            editor.commit();
                        }
                        sendBroadcast(service_intent);
                        sendBroadcast(new Intent("delete_current_travel"));
                        Commons.start_tracker(getApplicationContext(),Tag,5);
                        if (Build.VERSION.SDK_INT >= 26) {
                            stopForeground(true);
                        }
                        stopSelf();
                    }
                }, 2000);
            } else if(msg_id==1013) {
                filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_modify)+"\r\n");
                TravelManager.Travel travel = travelId==0?travelManager.getCurrentTravel():travelManager.getTravelById(travelId);
                travelManager.loadTravelFromServer(travel.getSiteId(), new TravelManager.OnLoadTravelsFromServer() {
                    @Override
                    public void OnLoadItems(String items) {
                        Logger.i("SendTravel","Reload completed.",true);
                        Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                        if(travelId != 0) {
                            intent.putExtra("travelid", travelId);
                        }
                        CustomTools.start_alarm(getApplicationContext(),intent,"Send track",14,3000);
                        if (Build.VERSION.SDK_INT >= 26) {
                            stopForeground(true);
                        }
                        stopSelf();
                    }
                });
            } else {
                // Codes 1001 and 1101 skip all point stages and go to the error branch at the end,
                // which appends the numeric code to the log line.
                if(!((msg_id==1001)||(msg_id==1101))) {
                    TravelManager.Travel currentTravel = travelId==0?travelManager.getCurrentTravel():travelManager.getTravelById(travelId);
                    // For send type 0 while a travel is recording, the next run is booked through
                    // an alarm on SendTravelReceiver. The delay is minutes times 60000 ms: 15
                    // minutes gives 900000 ms. This is int arithmetic, exact up to 35791 minutes.
                    // It is booked before the track result is judged, so it happens for every code
                    // that reaches this branch.
                    if (currentTravel.getSendType() == 0) {
                        int minutes = currentTravel.getIntervalInMinutes();
                        if(travelManager.isTravelStarted()) {
                            Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
                            if(travelId!=0) {
                                intent.putExtra("travelid",travelId);
                            }
                            CustomTools.start_alarm(getApplicationContext(),intent,"Send track",14,minutes*60000);
                        }
                    }

                    // Codes 1000, 1011 and 1012 count as a loaded track. 0 and -1 count as no
                    // data. -2 stops the run. Any other code marks the track as failed, but the
                    // point stages still run.
                    if ((msg_id == 1000) || (msg_id == 1011) || (msg_id == 1012)) {
                        track_loaded = LOAD_OK;
                    } else if ((msg_id == 0)||(msg_id==-1)) {
                        // The day number comes from getTravelIndicatorsById for the travel just
                        // looked up.
                        filemanager.WriteToLog(logStream, getString(R.string.day_caption)+" "+travelManager.getTravelIndicatorsById(currentTravel.getId()).getDayCount()+": "+getString(R.string.new_send)+"\r\n");
                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_start)+"\r\n");
                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_nodata)+"\r\n");
                        track_loaded = LOAD_EMPTY;
                    } else if (msg_id == -2) {
                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_timeout)+"\r\n");
                        track_loaded = LOAD_EMPTY;
                        if(travelId==0){
                            Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                            service_intent.putExtra("command", "stop");
                            service_intent.putExtra("message", getString(R.string.error));
                            service_intent.putExtra("textcount",0);
                            service_intent.putExtra("photocount", 0);
                            SharedPreferences.Editor editor = mPreferences.edit();
                            if (editor != null) {
                                editor.putString("send_msg", getString(R.string.error));
                                editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                editor.putInt("send_textcount", point_count[0]);
                                editor.putInt("send_photocount", point_count[1]);
                                editor.putLong("timemillies", System.currentTimeMillis());
                                editor.commit();
                            }
                            sendBroadcast(service_intent);
                        }
                        mPreferences.edit().putBoolean("send_service",true).commit();
                        JobSendData.start_job(getApplicationContext(),TimeUnit.SECONDS.toMillis(30),"SendTravelService");
                        if (Build.VERSION.SDK_INT >= 26) {
                            stopForeground(true);
                        }
                        stopSelf();
                    } else {
                        track_loaded = LOAD_FAIL;
                    }


//Если обработка не остановлена выполняем дальше
                    if (msg_id != -2) {
                        final   TravelManager.Travel travel =  travelId==0?travelManager.getCurrentTravel():travelManager.getTravelById(travelId);
                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_start)+"\r\n");
                        final boolean [] isTimeout = {false};
                        // A final copy of the track status, captured by the nested callbacks for
                        // the closing message.
                        final int track_loaded_final = track_loaded;
                        // Type 1 results come back as an array of codes. Each 1000 counts as
                        // loaded, and each -2 sets isTimeout, sets "send_service" and schedules
                        // JobSendData once per -2 entry. For example, {1000, 1000, 500} gives
                        // total 3 and loaded 2, so textLoad becomes LOAD_OK and point_count[0]
                        // becomes 2. A null array means nothing to send and gives LOAD_EMPTY.
                        travelManager.sendPoint(travel, 1, new TravelManager.OnSendPointComplete() {
                            @Override
                            public void onComplete(int[] msg_result) {
                                if (msg_result != null) {
                                    int total = msg_result.length;
                                    total_points[0] = total;
                                    int loaded = 0;
                                    String server_result = "";
                                    for (int i = 0; i < msg_result.length; i++) {
                                        if (msg_result[i] == 1000)
                                            loaded++;
                                        if(msg_result[i] == -2){
                                            isTimeout[0]=true;
                                            mPreferences.edit().putBoolean("send_service",true).commit();
                                            JobSendData.start_job(getApplicationContext(),TimeUnit.SECONDS.toMillis(30),"SendTravelService");
                                        }
                                        server_result = server_result + travelManager.getServerAnswer(msg_result[i]) + "\n";
                                    }

                                    if(loaded!=0){
                                        point_count[0] = loaded;
                                        textLoad[0] = LOAD_OK;
                                    } else {
                                        textLoad[0] = LOAD_FAIL;
                                    }
                                    point_result[0] = server_result;
                                } else
                                    textLoad[0] = LOAD_EMPTY;


                                // Type 2 results are added to the totals. With 3 type-1 results (2
                                // loaded) and 4 type-2 results (1 loaded), total_points[0] is 7
                                // and point_count[0] is 3. An array with no 1000 sets textLoad to
                                // LOAD_FAIL even if type 1 succeeded. A null array leaves the type
                                // 1 status unchanged.
                                travelManager.sendPoint(travel, 2, new TravelManager.OnSendPointComplete() {
                                    @Override
                                    public void onComplete(int[] msg_result) {
                                        int loaded;
                                        // This editor is shared by the type 2 callback and all
                                        // later branches that save the summary. Each branch
                                        // commits it at most once.
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                        if (msg_result != null) {
                                            int total = msg_result.length;
                                            total_points[0] +=total;
                                            loaded = 0;
                                            String server_result = "";
                                            for (int i = 0; i < msg_result.length; i++) {
                                                if (msg_result[i] == 1000)
                                                    loaded++;
                                                if(msg_result[i] ==-2){
                                                    isTimeout[0]=true;
                                                    mPreferences.edit().putBoolean("send_service",true).commit();
                                                    JobSendData.start_job(getApplicationContext(),TimeUnit.SECONDS.toMillis(30),"SendTravelService");
                                                }
                                                server_result = server_result + travelManager.getServerAnswer(msg_result[i]) + "\n";
                                            }
                                            point_result[1] = server_result;
                                            if(loaded!=0) {
                                                textLoad[0] = LOAD_OK;
                                                point_count[0] += loaded;
                                                filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end)+" "+String.valueOf(total_points[0])+"\r\n");
                                                filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end_loaded)+" "+String.valueOf(point_count[0])+"\r\n");
                                            } else {
                                                textLoad[0] = LOAD_FAIL;
                                            }
                                        }  else if((textLoad[0] != LOAD_OK)&&(textLoad[0] != LOAD_FAIL)) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_nodata)+"\r\n");
                                            textLoad[0] = LOAD_EMPTY;
                                        } else {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end)+" "+String.valueOf(total_points[0])+"\r\n");
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end_loaded)+" "+String.valueOf(point_count[0])+"\r\n");
                                        }

                                        // Server answers from both stages are logged together
                                        // unless neither stage had anything to send.
                                        if(textLoad[0] != LOAD_EMPTY) {
                                            filemanager.WriteToLog(logStream, getString(R.string.server_answer)+"\n"+point_result[0]+point_result[1]);
                                        }

                                        //Если обработка прервана выводим ошибку сразу
                                        if(isTimeout[0]){
                                            if(travelId==0) {
                                                Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                                service_intent.putExtra("command", "stop");
                                                service_intent.putExtra("message", getString(R.string.error));
                                                service_intent.putExtra("textcount", 0);
                                                service_intent.putExtra("photocount", 0);
                                                if (editor != null) {
                                                    editor.putString("send_msg", getString(R.string.error));
                                                    editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                                    editor.putInt("send_textcount", point_count[0]);
                                                    editor.putInt("send_photocount", point_count[1]);
                                                    editor.putLong("timemillies", System.currentTimeMillis());
                                                    editor.commit();
                                                }
                                                sendBroadcast(service_intent);
                                            }

                                            if (Build.VERSION.SDK_INT >= 26) {
                                                stopForeground(true);
                                            }
                                            stopSelf();
                                        } else if(isHandRunning) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_ppoint_start)+"\r\n");
                                            travelManager.sendPoint(travel, 3, new TravelManager.OnSendPointComplete() {
                                                @Override
                                                public void onComplete(int[] msg_result) {
                                                    int loaded;
                                                    if (msg_result != null) {
                                                        int total = msg_result.length;
                                                        loaded = 0;
                                                        String server_result = "";
                                                        for (int i = 0; i < msg_result.length; i++) {
                                                            if (msg_result[i] == 1000)
                                                                loaded++;
                                                            if(msg_result[i] ==-2)
                                                                isTimeout[0]=true;

                                                            server_result = " " + msg_result[i];
                                                        }
                                                        if(loaded!=0) {
                                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end)+" "+String.valueOf(total)+"\r\n");
                                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end_loaded)+" "+String.valueOf(loaded)+"\r\n");
                                                            photoLoad[0] = LOAD_OK;
                                                            point_count[1] = loaded;
                                                        } else {
                                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_error)+server_result+"\r\n");
                                                            photoLoad[0] = LOAD_FAIL;
                                                        }
                                                    } else {
                                                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_nodata)+"\r\n");
                                                        photoLoad[0] = LOAD_EMPTY;
                                                    }

                                                    // The closing message combines the three statuses.
                                                    // For example, track LOAD_OK, text LOAD_FAIL and
                                                    // photo LOAD_OK give error_send_travel. All three
                                                    // LOAD_EMPTY give nodata_send_travel.
                                                    if ((track_loaded_final == LOAD_EMPTY) && (textLoad[0] == LOAD_EMPTY) && (photoLoad[0] == LOAD_EMPTY))
                                                        msg[0] = getString(R.string.nodata_send_travel);
                                                    else if ((track_loaded_final == LOAD_FAIL) || (textLoad[0] == LOAD_FAIL) || (photoLoad[0] == LOAD_FAIL))
                                                        msg[0] = getString(R.string.error_send_travel);
                                                    else
                                                        msg[0] = getString(R.string.stop_send_travel);


                                                    // Only runs for the current travel (travelId 0) are
                                                    // broadcast and saved. The service stops either way.
                                                    if(travelId==0) {
                                                        Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                                        service_intent.putExtra("command", "stop");
                                                        service_intent.putExtra("message", msg[0]);
                                                        service_intent.putExtra("textcount", point_count[0]);
                                                        service_intent.putExtra("photocount", point_count[1]);

                                                        if (editor != null) {
                                                            editor.putString("send_msg", msg[0]);
                                                            editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                                            editor.putInt("send_textcount", point_count[0]);
                                                            editor.putInt("send_photocount", point_count[1]);
                                                            editor.putLong("timemillies", System.currentTimeMillis());
                                                            editor.commit();
                                                        }
                                                        sendBroadcast(service_intent);
                                                    }
                                                    if (Build.VERSION.SDK_INT >= 26) {
                                                        stopForeground(true);
                                                    }
                                                    stopSelf();
                                                }
                                            });


                                        } else if(mPreferences.getString("prefs_point", "0").equals("0")) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_ppoint_start)+"\r\n");
                                            travelManager.sendPoint(travel, 3, new TravelManager.OnSendPointComplete() {
                                                @Override
                                                public void onComplete(int[] msg_result) {
                                                    int loaded;
                                                    if (msg_result != null) {
                                                        int total = msg_result.length;
                                                        loaded = 0;
                                                        String server_result = "";
                                                        for (int i = 0; i < msg_result.length; i++) {
                                                            if (msg_result[i] == 1000)
                                                                loaded++;
                                                            if(msg_result[i] ==-2){
                                                                isTimeout[0]=true;
                                                                mPreferences.edit().putBoolean("send_service",true).commit();
                                                                JobSendData.start_job(getApplicationContext(),TimeUnit.SECONDS.toMillis(30),"SendTravelService");
                                                            }
                                                            server_result = server_result + travelManager.getServerAnswer(msg_result[i]) + "\n";
                                                        }
                                                        if(loaded!=0) {
                                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end)+" "+String.valueOf(total)+"\r\n");
                                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end_loaded)+" "+String.valueOf(loaded)+"\r\n");
                                                            photoLoad[0] = LOAD_OK;
                                                            point_count[1] = loaded;
                                                        } else {
                                                            photoLoad[0] = LOAD_FAIL;
                                                        }
                                                        filemanager.WriteToLog(logStream, getString(R.string.server_answer)+"\n"+server_result+"\r\n");
                                                    } else {
                                                        filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_nodata)+"\r\n");
                                                        photoLoad[0] = LOAD_EMPTY;
                                                    }

                                                    if ((track_loaded_final == LOAD_EMPTY) && (textLoad[0] == LOAD_EMPTY) && (photoLoad[0] == LOAD_EMPTY))
                                                        msg[0] = getString(R.string.nodata_send_travel);
                                                    else if ((track_loaded_final == LOAD_FAIL) || (textLoad[0] == LOAD_FAIL) || (photoLoad[0] == LOAD_FAIL))
                                                        msg[0] = getString(R.string.error_send_travel);
                                                    else
                                                        msg[0] = getString(R.string.stop_send_travel);

                                                    // The closing message is computed again from the
                                                    // same three statuses, so msg[0] keeps the same
                                                    // value.
                                                    if ((track_loaded_final == LOAD_EMPTY) && (textLoad[0] == LOAD_EMPTY) && (photoLoad[0] == LOAD_EMPTY))
                                                        msg[0] = getString(R.string.nodata_send_travel);
                                                    else if ((track_loaded_final == LOAD_FAIL) || (textLoad[0] == LOAD_FAIL) || (photoLoad[0] == LOAD_FAIL))
                                                        msg[0] = getString(R.string.error_send_travel);
                                                    else
                                                        msg[0] = getString(R.string.stop_send_travel);



                                                    if(travelId==0) {
                                                        Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                                        service_intent.putExtra("command", "stop");
                                                        service_intent.putExtra("message", msg[0]);
                                                        service_intent.putExtra("textcount", point_count[0]);
                                                        service_intent.putExtra("photocount", point_count[1]);
                                                        if (editor != null) {
                                                            editor.putString("send_msg", msg[0]);
                                                            editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                                            editor.putInt("send_textcount", point_count[0]);
                                                            editor.putInt("send_photocount", point_count[1]);
                                                            editor.putLong("timemillies", System.currentTimeMillis());
                                                            editor.commit();
                                                        }
                                                        sendBroadcast(service_intent);
                                                    }

                                                    if (Build.VERSION.SDK_INT >= 26) {
                                                        stopForeground(true);
                                                    }
                                                    stopSelf();
                                                }
                                            });
                                        } else if(mPreferences.getString("prefs_point", "0").equals("1")) {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_ppoint_start)+"\r\n");
                                            if (NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(getApplicationContext()) == 1) {
                                                travelManager.sendPoint(travel, 3, new TravelManager.OnSendPointComplete() {
                                                    @Override
                                                    public void onComplete(int[] msg_result) {
                                                        int loaded;
                                                        if (msg_result != null) {
                                                            int total = msg_result.length;
                                                            loaded = 0;
                                                            String server_result = "";
                                                            for (int i = 0; i < msg_result.length; i++) {
                                                                if (msg_result[i] == 1000)
                                                                    loaded++;
                                                                if(msg_result[i] ==-2){
                                                                    isTimeout[0]=true;
                                                                    mPreferences.edit().putBoolean("send_service_wifi", true).commit();
                                                                    JobSendData.start_job(getApplicationContext(),TimeUnit.SECONDS.toMillis(30),"SendTravelService");
                                                                }
                                                                // server_result is overwritten on each pass, so the
                                                                // logged answer shows only the last result code.
                                                                server_result = " " + msg_result[i];
                                                            }
                                                            if(loaded!=0) {
                                                                filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end)+" "+String.valueOf(total)+"\r\n");
                                                                filemanager.WriteToLog(logStream, getString(R.string.send_travel_point_end_loaded)+" "+String.valueOf(loaded)+"\r\n");
                                                                photoLoad[0] = LOAD_OK;
                                                                point_count[1] = loaded;
                                                            } else {
                                                                photoLoad[0] = LOAD_FAIL;
                                                            }
                                                            filemanager.WriteToLog(logStream, getString(R.string.server_answer)+"\n"+server_result+"\r\n");
                                                        } else {
                                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_nodata)+"\r\n");
                                                            photoLoad[0] = LOAD_EMPTY;
                                                        }

                                                        if ((track_loaded_final == LOAD_EMPTY) && (textLoad[0] == LOAD_EMPTY) && (photoLoad[0] == LOAD_EMPTY))
                                                            msg[0] = getString(R.string.nodata_send_travel);
                                                        else if ((track_loaded_final == LOAD_FAIL) || (textLoad[0] == LOAD_FAIL) || (photoLoad[0] == LOAD_FAIL))
                                                            msg[0] = getString(R.string.error_send_travel);
                                                        else
                                                            msg[0] = getString(R.string.stop_send_travel);


                                                        if(travelId==0) {
                                                            Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                                            service_intent.putExtra("command", "stop");
                                                            service_intent.putExtra("message", msg[0]);
                                                            service_intent.putExtra("textcount", point_count[0]);
                                                            service_intent.putExtra("photocount", point_count[1]);
                                                            if (editor != null) {
                                                                editor.putString("send_msg", msg[0]);
                                                                editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                                                editor.putInt("send_textcount", point_count[0]);
                                                                editor.putInt("send_photocount", point_count[1]);
                                                                editor.putLong("timemillies", System.currentTimeMillis());
                                                                editor.commit();
                                                            }
                                                            sendBroadcast(service_intent);
                                                        }
                                                        if (Build.VERSION.SDK_INT >= 26) {
                                                            stopForeground(true);
                                                        }
                                                        stopSelf();
                                                    }
                                                });
                                            } else {
                                                filemanager.WriteToLog(logStream, getString(R.string.send_travel_ppoint_wifi)+"\r\n");
                                                if ((track_loaded_final == LOAD_EMPTY) && (textLoad[0] == LOAD_EMPTY))
                                                    msg[0] = getString(R.string.nodata_send_travel);
                                                else if ((track_loaded_final == LOAD_FAIL) || (textLoad[0] == LOAD_FAIL))
                                                    msg[0] = getString(R.string.error_send_travel);
                                                else
                                                    msg[0] = getString(R.string.stop_send_travel);

                                                if(travelId==0) {
                                                    Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                                    service_intent.putExtra("command", "stop");
                                                    service_intent.putExtra("message", msg[0]);
                                                    service_intent.putExtra("textcount", point_count[0]);
                                                    service_intent.putExtra("photocount", 0);

                                                    if (editor != null) {
                                                        editor.putString("send_msg", msg[0]);
                                                        editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                                        editor.putInt("send_textcount", point_count[0]);
                                                        editor.putInt("send_photocount", 0);
                                                        editor.putLong("timemillies", System.currentTimeMillis());
                                                        editor.commit();
                                                    }
                                                    sendBroadcast(service_intent);
                                                }
                                                mPreferences.edit().putBoolean("send_service_wifi", true).commit();

                                                if (Build.VERSION.SDK_INT >= 26) {
                                                    stopForeground(true);
                                                }
                                                stopSelf();
                                            }
                                        } else {
                                            filemanager.WriteToLog(logStream, getString(R.string.send_travel_ppoint_hand)+"\r\n");
                                            if ((track_loaded_final == LOAD_EMPTY) && (textLoad[0] == LOAD_EMPTY))
                                                msg[0] = getString(R.string.nodata_send_travel);
                                            else if ((track_loaded_final == LOAD_FAIL) || (textLoad[0] == LOAD_FAIL))
                                                msg[0] = getString(R.string.error_send_travel);
                                            else
                                                msg[0] = getString(R.string.stop_send_travel);

                                            if(travelId==0) {
                                                Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                                                service_intent.putExtra("command", "stop");
                                                service_intent.putExtra("message", msg[0]);
                                                service_intent.putExtra("textcount", point_count[0]);
                                                service_intent.putExtra("photocount", 0);

                                                if (editor != null) {
                                                    editor.putString("send_msg", msg[0]);
                                                    editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                                                    editor.putInt("send_textcount", point_count[0]);
                                                    editor.putInt("send_photocount", 0);
                                                    editor.putLong("timemillies", System.currentTimeMillis());
                                                    editor.commit();
                                                }
                                                sendBroadcast(service_intent);
                                            }
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                stopForeground(true);
                                            }
                                            stopSelf();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }  else {
                    // Error branch for codes 1001 and 1101. The code is logged as a number, the
                    // stop report with zero counts goes out for travelId 0, and the service stops.
                    filemanager.WriteToLog(logStream, getString(R.string.send_travel_track_error)+String.valueOf(msg_id)+"\r\n");
                    if(travelId==0) {
                        Intent service_intent = new Intent(SEND_SERVICE_INTENT);
                        service_intent.putExtra("command", "stop");
                        service_intent.putExtra("message", getString(R.string.error));
                        service_intent.putExtra("textcount",0);
                        service_intent.putExtra("photocount", 0);
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (editor != null) {
                            editor.putString("send_msg", getString(R.string.error));
                            editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                            editor.putInt("send_textcount", 0);
                            editor.putInt("send_photocount", 0);
                            editor.putLong("timemillies", System.currentTimeMillis());
                            editor.commit();
                        }
                        sendBroadcast(service_intent);
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        stopForeground(true);
                    }
                    stopSelf();
                }
            }
        }
    };


    /**
     * Posts a standalone notification on channel "Service_LGT" with high importance, sound,
     * vibration and auto-cancel. Tapping it opens LiveGPSTracker on top of its declared parent
     * stack. On API 26 and up the channel is created on each call, and creating a channel again
     * with an existing id does not change its importance.
     */
    private void showNotify(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        Notification notification;
        String channelId="Service_LGT";
        String channelName = "Main channel";
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan =  new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(chan);
            notificationBuilder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            notificationBuilder = new Notification.Builder(getApplicationContext(),channelId);
        }

        notificationBuilder
                .setSmallIcon(R.drawable.icon_yellow)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_yellow))
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentText(text);
        intent = new Intent(this, LiveGPSTracker.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LiveGPSTracker.class);
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // refresh its extras rather than creating new ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);
        notification = notificationBuilder.build();
        // The notification id is the current millisecond time cast to int, so calls at different
        // milliseconds post separate notifications rather than replacing each other.
        int uniqNumber = (int) new Date().getTime();
        nm.notify(uniqNumber, notification);
    }
}

/*
 * Polls for coordinates by broadcasting a request every 15 seconds and listens for replies on
 * COORDS_SMS_SERVICE_INTENT. On the first reply that is marked available and has nonzero latitude
 * and longitude, it writes the coordinates to the default SharedPreferences as both current and
 * "lost" values with a timestamp. If a notification is also wanted, it posts one, then stops
 * itself. SMSSender pause and resume broadcasts toggle whether that notification is shown.
 * onDestroy cancels the timer and unregisters the receiver.
 */
package com.app.LiveGPSTracker.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class WaitForCoordsService extends Service {
    private final static String Tag = "LiveGPSTracker_WaitForCoordsService";
    /**
     * Action of the reply broadcasts, which carry the extras "isavailable", "lat" and "lon".
     */
    public static final String COORDS_SMS_SERVICE_INTENT = "coords_sms_service_intent";
    public static final String SMSSENDER_PAUSED = "smssender_paused_intent";
    public static final String SMSSENDER_RESUME = "smssender_resume_intent";
    /**
     * WaitForGPSService uses the same id, so within the app a notification from one of the
     * services replaces the other's.
     */
    public static final int GET_COORDINATES_NOTIFICATION = 1010;
    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private static Timer timer;
    /**
     * Starts true. A notification is posted only after SMSSENDER_PAUSED has cleared it and before
     * SMSSENDER_RESUME sets it again.
     */
    private boolean isSMSSenderActive;
    private IntentFilter filter;

    @Override
    protected void attachBaseContext(Context context) {
        Logger.v(Tag, "OnAttach", false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(context));
        SplitCompat.installActivity(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(Tag, "onCreate", false);
        timer = new Timer();
        filter = new IntentFilter(COORDS_SMS_SERVICE_INTENT);
        filter.addAction(SMSSENDER_PAUSED);
        filter.addAction(SMSSENDER_RESUME);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(fromserviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(fromserviceReceiver, filter);
        isSMSSenderActive = true;
        // The timer starts only after the receiver is registered, because its first request fires
        // at once and a quick reply would otherwise be missed.
        startService();
    }

    private void startService() {
        // The first run has no delay and later runs follow every 15000 ms. At a fixed rate, late
        // runs are fired in quick succession to catch up.
        timer.scheduleAtFixedRate(new timerTask(), 0, 15000);   //repeat every 15 sec
    }

    private class timerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, and sendBroadcast may be called from
            // there.
            Logger.i(Tag, "timerTask", false);
            //Сделаем запрос в Сервис
            Intent gwcsIntent = new Intent();
            gwcsIntent.setAction("coords_for_sms_intent");
            gwcsIntent.putExtra("ansverto", 1);
            sendBroadcast(gwcsIntent);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(Tag, "Destroy", false);
        try {
            // Cancelling stops future runs, but a run already in progress is allowed to finish.
            timer.cancel();   			//Отмена таймер

        } catch (NullPointerException ex) {
        }
        try {
            // unregisterReceiver throws if the receiver is not registered, and that case is caught
            // here.
            unregisterReceiver(fromserviceReceiver);
        } catch (RuntimeException ex) {
        }

    }

    // Receives coordinates and SMSSender pause/resume broadcasts
    BroadcastReceiver fromserviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Обработка ответов от службы
            if (intent.getAction().equals(COORDS_SMS_SERVICE_INTENT)) {
                boolean isavailable = intent.getBooleanExtra("isavailable", false);
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lon", 0);
                // A zero in either coordinate counts as no fix. A reply with lat 55.75 and lon 0.0
                // is ignored, and polling continues.
                if (isavailable && lat != 0 && lon != 0) {
                    // The "lost" keys get the same values, and commit() writes them synchronously
                    // before the service stops.
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    ed.putString("lat", String.valueOf(lat));
                    ed.putString("lon", String.valueOf(lon));
                    ed.putString("lostlat", String.valueOf(lat));
                    ed.putString("lostlon", String.valueOf(lon));
                    ed.putLong("lostsignaltime", System.currentTimeMillis());
                    ed.commit();
                    Logger.i(Tag, "coords:" + String.valueOf(lat) + " " + String.valueOf(lon), false);
                    if (!isSMSSenderActive) {
                        Logger.i(Tag, "Create notification", false);
                        //Берем данные для оповещения из ресурсов
                        CharSequence text_title = context.getText(R.string.wtcoordsrv_notification_title);
                        String text_content = context.getText(R.string.wtcoordsrv_notification_message) + " " + String.valueOf(lat) + "; " + String.valueOf(lon);
                        Intent notificationIntent = new Intent(context, SMSSender.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Tapping the notification opens SMSSender. CLEAR_TOP together with
                        // SINGLE_TOP brings an existing instance to the front instead of stacking
                        // a new one.
                        PendingIntent contentIntent = PendingIntent.getActivity(context,
                                0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                        // Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200,
                        // vibrate 300.
                        long v[] = {0, 100, 200, 300};
                        //Теперь оповещение
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        //Выбираем метод создания оповещения в зависимости от версии Андроид
                        if (Build.VERSION.SDK_INT < 11) {
                            Notification notification = new Notification(R.drawable.icon, context.getText(R.string.wtcoordsrv_notification_header), System.currentTimeMillis());
                            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                            notification.defaults |= Notification.DEFAULT_SOUND;
                            notification.vibrate = v;
                            Method m;
                            try {
                                m = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                                m.invoke(notification, context, text_title, text_content, contentIntent);
                            } catch (NoSuchMethodException e) {
                            } catch (IllegalAccessException e) {
                            } catch (IllegalArgumentException e) {
                            } catch (InvocationTargetException e) {
                            }

                            notificationManager.notify(GET_COORDINATES_NOTIFICATION, notification);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The channel id is the log tag. Creating a channel that already
                                // exists leaves its settings in place.
                                notificationManager.createNotificationChannel(new NotificationChannel(Tag, context.getText(R.string.wtcoordsrv_notification_header), NotificationManager.IMPORTANCE_DEFAULT));
                            }
                            Notification.Builder builder = new Notification.Builder(context)
                                    .setContentIntent(contentIntent)
                                    .setContentTitle(text_title)
                                    .setContentText(text_content)
                                    .setAutoCancel(true)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setVibrate(v)
                                    .setOngoing(true);

                            // Builder(context) carries no channel, so on Android O and later the
                            // channel is attached here before build().
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder.setChannelId(Tag);
                            }

                            Notification notification = new Notification();

                            notificationManager.notify(GET_COORDINATES_NOTIFICATION, builder.build());
                        }
                    }
                    //Теперь можно остановить сервис
                    stopSelf();
                }
            } else if (intent.getAction().equals(SMSSENDER_PAUSED)) {
                // Only the flag changes here; it is read on the next valid reply.
                isSMSSenderActive = false;
            } else if (intent.getAction().equals(SMSSENDER_RESUME)) {
                isSMSSenderActive = true;
            }

        }
    };
}

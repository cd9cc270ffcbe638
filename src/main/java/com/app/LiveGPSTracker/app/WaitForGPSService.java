/*
 * Waits for a single location fix from the best enabled provider that meets fine-accuracy
 * criteria, but only if the GPS provider is enabled when the service is created. The fix is
 * rounded to four decimal places and stored in the default SharedPreferences as both current and
 * "lost" coordinates with a timestamp. While SMSSender is paused, a notification showing the fix
 * is posted. The service then stops itself, and onDestroy removes the location updates and the
 * receiver. If GPS is disabled at creation, no updates are requested and the service never stops
 * itself.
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
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class WaitForGPSService extends Service implements LocationListener {
    private static final String Tag = "LiveGPSTracker_WaitForGPSService";
    /**
     * Same action strings as in WaitForCoordsService, so a single pause or resume broadcast
     * updates both services.
     */
    public static final String SMSSENDER_PAUSED = "smssender_paused_intent";
    public static final String SMSSENDER_RESUME = "smssender_resume_intent";
    /**
     * Same id as in WaitForCoordsService, so a notification from either one replaces the other's.
     */
    public static final int GET_COORDINATES_NOTIFICATION = 1010;
    private static final String NOTIFICATION_CHANNEL_ID = "wait_for_gps_channel";
    private boolean isSMSSenderActive;
    private LocationManager lm;
    /**
     * Taken from the locale-wrapped base context, so the notification strings follow the app
     * locale.
     */
    private Resources res;
    private IntentFilter filter;

    /**
     * Created only when GPS is enabled, and startService depends on it having been set.
     */
    private Criteria locationCriteria;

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
        isSMSSenderActive = true;
        res = getBaseContext().getResources();
        //Назначаем фильтр intent'ов
        filter = new IntentFilter();
        filter.addAction(SMSSENDER_PAUSED);
        filter.addAction(SMSSENDER_RESUME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(brReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(brReceiver, filter);
        //Даём запрос на сигнал GPS
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // When GPS is off, no request is made and onLocationChanged never runs.
        Boolean isGPSProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSProviderEnabled) {
            locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            startService();
        }
    }

    private void startService() {
        // With enabledOnly set to true, only an enabled provider is chosen. A minimum time of 0
        // and a minimum distance of 0 deliver every update, and the first one ends the service.
        lm.requestLocationUpdates(lm.getBestProvider(locationCriteria, true), 0, 0.0f, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(Tag, "Destroy", false);
        // Updates are removed here in onDestroy, which runs after stopSelf.
        lm.removeUpdates(this);
        try {
            unregisterReceiver(brReceiver);
        } catch (RuntimeException ex) {
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {

            // RoundingMode.UP rounds away from zero at the fourth decimal. For example, 55.75123
            // becomes 55.7513, and -37.81231 becomes -37.8124.
            BigDecimal latD = new BigDecimal(loc.getLatitude()).setScale(4, RoundingMode.UP);
            BigDecimal lonD = new BigDecimal(loc.getLongitude()).setScale(4, RoundingMode.UP);

            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            ed.putString("lat", String.valueOf(latD.doubleValue()));
            ed.putString("lon", String.valueOf(lonD.doubleValue()));
            ed.putString("lostlat", String.valueOf(latD.doubleValue()));
            ed.putString("lostlon", String.valueOf(lonD.doubleValue()));
            ed.putLong("lostsignaltime", System.currentTimeMillis());
            // commit() writes synchronously, so the values are stored before stopSelf runs below.
            ed.commit();
            Logger.i(Tag, "coords:" + String.valueOf(latD.doubleValue()) + " " + String.valueOf(lonD.doubleValue()), false);
            // A notification is posted only while the last broadcast received was
            // SMSSENDER_PAUSED.
            if (!isSMSSenderActive) {
                Logger.i(Tag, "Create notification", false);
                //Берем данные для оповещения из ресурсов
                String text_title = res.getString(R.string.wtcoordsrv_notification_title);
                String text_content = res.getString(R.string.wtcoordsrv_notification_message) + " " + String.valueOf(latD.doubleValue()) + "; " + String.valueOf(lonD.doubleValue());
                Intent notificationIntent = new Intent(WaitForGPSService.this, SMSSender.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing SMSSender instead of
                // opening a second one.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(WaitForGPSService.this,
                        0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                // Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
                long v[] = {0, 100, 200, 300};
                //Теперь оповещение
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                //Выбираем метод создания оповещения в зависимости от версии Андроид
                if (Build.VERSION.SDK_INT < 11) {
                    Notification notification = new Notification(R.drawable.icon, getText(R.string.wtcoordsrv_notification_header), System.currentTimeMillis());
                    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.vibrate = v;
                    Method m;
                    try {
                        m = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                        m.invoke(notification, this, text_title, text_content, contentIntent);
                    } catch (NoSuchMethodException e) {
                    } catch (IllegalAccessException e) {
                    } catch (IllegalArgumentException e) {
                    } catch (InvocationTargetException e) {
                    }

                    notificationManager.notify(GET_COORDINATES_NOTIFICATION, notification);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating this channel again on later fixes leaves an existing channel's
                        // settings unchanged.
                        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                getText(R.string.wtcoordsrv_notification_header), NotificationManager.IMPORTANCE_DEFAULT));
                    }
                    // On Android O and later the builder gets the channel id directly, which a
                    // notification there needs in order to be shown.
                    Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                            : new Notification.Builder(this))
                            .setContentIntent(contentIntent)
                            .setContentTitle(text_title)
                            .setContentText(text_content)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setVibrate(v)
                            .setOngoing(true);

                    Notification notification = new Notification();

                    notificationManager.notify(GET_COORDINATES_NOTIFICATION, builder.build());
                }
            }
            //Теперь можно остановить сервис
            stopSelf();
        }
    }

    /**
     * These callbacks are left empty, so provider status changes have no effect.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    // Receives SMSSender pause/resume broadcasts
    BroadcastReceiver brReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMSSENDER_PAUSED)) {
                isSMSSenderActive = false;
            } else if (intent.getAction().equals(SMSSENDER_RESUME)) {
                isSMSSenderActive = true;
            }
        }
    };
}

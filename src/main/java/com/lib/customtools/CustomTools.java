/*
 * Static helpers the app shares across screens and services: network and permission checks, MD5
 * text digests, resource lookups, date strings, one-shot broadcast alarms, service start,
 * notifications, and a storage-folder prompt. Each method reads only its arguments and system
 * services. The one shared piece is the tracker notification channel id, used both to create the
 * channel and to build notifications on it. The alarm pair and the notification methods rebuild
 * their PendingIntents from the caller's intent, so repeated calls with equal intents reach the
 * same system entry.
 */
package com.lib.customtools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lib.logger.Logger;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers used all over the app: network, permissions, toasts, alarms, services, notifications, dialogs.
 */
public class CustomTools {

    /**
     * Log tag for errors raised inside this class. Methods that log normal events take the
     * caller's tag instead.
     */
    private static final String Tag = "CustomTools";
    /**
     * Channel id used both when get_notification creates the channel and when it builds the
     * notification, so the two always match.
     */
    private static final String NOTIFICATION_CHANEL = "Service_Tracker";

    /**
     * Callbacks of setAppFoldersDialog, one for each way the dialog can close.
     * onPositivButtonClick runs before the folder picker is opened.
     */
    public interface OnFolderSelectListener {
        void onCancelDialog();

        void onNegativeButtonClick();

        void onPositivButtonClick();
    }

    /**
     * False when there is no active network or it is not connected. The result is logged under the
     * caller's tag, not this class's tag.
     */
    public static boolean haveNetworkConnection(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        Logger.i(tag, "Network connection: " + connected, false);
        return connected;
    }

    public static boolean check_permission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The digest is read as a positive BigInteger (signum 1), so a first byte of 0x80 or more does
     * not turn negative. %032x pads with leading zeros, so a digest whose first byte is 0x0a keeps
     * its "0a" and the result is always 32 hex digits. Returns "" only if MD5 is not available.
     */
    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            Logger.e(Tag, "", e, false);
            return "";
        }
    }

    /**
     * Returns 0 when the package info cannot be found, so callers comparing versions get a value
     * below any real build.
     */
    public static int get_version_code(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, false);
            return 0;
        }
    }

    /**
     * True if the folder, or its nearest existing parent when it is not created yet, can be written.
     */
    public static boolean is_write_access(String path) {
        // Walks up until it finds a path that exists. For "/a/b/c" where only "/a" exists, the
        // check is made on "/a". For a path with no existing ancestor, the loop ends on null and
        // the method returns false.
        File folder = new File(path);
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        return folder != null && folder.canWrite();
    }

    /**
     * String resource by its name, "" if there is none.
     */
    public static String get_string(Context context, String name) {
        // getIdentifier returns 0 when no string resource has that name, which is the case that
        // yields "".
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Current date as year, month and day joined by the delimiter.
     * @param view 0 - date only, otherwise the time (hours, minutes, seconds) follows
     */
    public static String get_current_date(String delimiter, int view) {
        // With delimiter "-" and view 1, the pattern becomes "yyyy-MM-dd-HH-mm-ss". With view 0,
        // it stops after the day.
        String pattern = "yyyy" + delimiter + "MM" + delimiter + "dd";
        if (view != 0) pattern += delimiter + "HH" + delimiter + "mm" + delimiter + "ss";
        // A new formatter is made on each call. It uses the default locale and time zone, so the
        // result is local time.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * Sends the broadcast intent once, after the given amount of the Calendar field
     * (Calendar.SECOND = 13, Calendar.MILLISECOND = 14) from now.
     */
    public static void start_alarm(Context context, Intent intent, String tag, int field, int amount) {
        // The target time is now plus the amount of the given field. For example, Calendar.SECOND
        // with amount 30 fires about 30 seconds from now.
        Calendar time = Calendar.getInstance();
        time.add(field, amount);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT means an intent equal to an earlier one reuses
        // the same PendingIntent with the newer extras, so setting the alarm again replaces the
        // pending one. stop_alarm depends on building this same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On API 23 and newer, setAndAllowWhileIdle lets the alarm fire in Doze. Older releases
        // use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
        }
        Logger.i(tag, "Alarm set at " + time.getTime(), true);
    }

    /**
     * The intent must equal the one given to start_alarm, because cancel matches on the rebuilt
     * PendingIntent.
     */
    public static void stop_alarm(Context context, Intent intent, String tag) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Removes the scheduled alarm first, then cancels the PendingIntent itself, so it cannot
        // be sent later.
        am.cancel(pi);
        pi.cancel();
        Logger.i(tag, "Alarm stopped", true);
    }

    /**
     * Starts the service, as a foreground service on Android 8 and newer.
     * @param source code of the caller, written to the log
     */
    public static void start_service(Context context, Intent intent, int source) {
        Logger.i(Tag, "Start service " + intent.getComponent() + ", source " + source, true);
        // ContextCompat uses startForegroundService on Android 8 and newer, so the started service
        // must call startForeground soon after it starts.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Notification that opens the intent's activity.
     * @param largeIcon drawable id or 0
     * @param autoCancel close the notification on a tap
     * @param ongoing the notification can't be swiped away
     */
    public static Notification get_chanel_notification(Context context, String chanel, Intent intent, int smallIcon, int largeIcon,
                                                       String title, String text, boolean autoCancel, boolean ongoing) {
        // Passes 0 as the request code, so notifications with equal intents share one
        // PendingIntent, and FLAG_UPDATE_CURRENT gives it the latest extras.
        return build_notification(context, chanel, intent, 0, smallIcon, largeIcon, title, text, autoCancel, ongoing);
    }

    /**
     * Notification of the tracker's own channel.
     * @param id notification id, also the request code of its intent
     */
    public static Notification get_notification(Context context, Intent intent, int smallIcon, int largeIcon,
                                                String title, String text, int id, boolean autoCancel, boolean ongoing) {
        // Notification channels exist only from Android 8. Creating a channel that already exists
        // with the same values does nothing, so calling this on every notification is harmless.
        // IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANEL, "Tracker", NotificationManager.IMPORTANCE_LOW));
        }
        return build_notification(context, NOTIFICATION_CHANEL, intent, id, smallIcon, largeIcon, title, text, autoCancel, ongoing);
    }

    public static void ShowNotification(Context context, Intent intent, NotificationManager nm, int smallIcon, int largeIcon,
                                        String title, String text, int id, boolean autoCancel, boolean ongoing) {
        // The same id is the notification id and the intent's request code. Showing again with the
        // same id replaces the earlier notification and its PendingIntent.
        nm.notify(id, get_notification(context, intent, smallIcon, largeIcon, title, text, id, autoCancel, ongoing));
    }

    private static Notification build_notification(Context context, String chanel, Intent intent, int requestCode, int smallIcon,
                                                   int largeIcon, String title, String text, boolean autoCancel, boolean ongoing) {
        // A mutability flag is required for PendingIntents on recent Android releases.
        // FLAG_IMMUTABLE means the notification cannot change the intent.
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanel)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing);
        // 0 means no large icon, so no bitmap is decoded.
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        return builder.build();
    }

    public static void recreateActivityCompat(Activity activity) {
        ActivityCompat.recreate(activity);
    }

    /**
     * Asks for a folder (Storage Access Framework) when no writable folder is stored under the key.
     * The picked folder comes back to the launcher.
     * @return true if the dialog is shown, false if the stored folder can be used
     */
    public static boolean setAppFoldersDialog(final Activity activity, String key, String message, int theme, String title, Integer icon,
                                              final ActivityResultLauncher<Intent> launcher, final OnFolderSelectListener listener) {
        // The key holds a tree Uri saved as a string. An empty value means no folder has been
        // chosen yet, which goes straight to the dialog.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String tree = preferences.getString(key, "");
        if (!tree.isEmpty()) {
            DocumentFile folder = DocumentFile.fromTreeUri(activity, Uri.parse(tree));
            // fromTreeUri can return null, and canWrite is false once the granted access is gone.
            // Both cases fall through to the dialog.
            if (folder != null && folder.canWrite()) {
                return false;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    listener.onPositivButtonClick();
                    FileUtils.openStorageFolder(activity, launcher);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onNegativeButtonClick())
                .setOnCancelListener(dialog -> listener.onCancelDialog());
        // Title and icon are optional. Null leaves the dialog without them.
        if (title != null) builder.setTitle(title);
        if (icon != null) builder.setIcon(icon);
        builder.show();
        // True only means the dialog is showing. The user's choice arrives later through the
        // listener and the launcher.
        return true;
    }
}

/*
 * Picks and applies the app's UI language, starts and stops GPS tracking, and bundles helpers for
 * files, photos, settings, policy consent and a server token request. Nearly every method reads or
 * writes the default SharedPreferences, which are the only state they share. Keys such as
 * "pref_language", "not_restart", "work_before_reboot" and "privacy_policy" carry decisions from
 * one call to the next. start_tracker runs check_app_permissions and, on failure, stop_tracker.
 * restartService runs stop_tracker and then start_tracker again after a delay.
 * ContextUtils.setLocale builds a context wrapper that carries the chosen locale.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.PowerManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.idle.Activity_EmptyScreen;
import com.app.lgt.permissions.FirstRunActivity;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.lorvito.updater.CheckVersionTask;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members, so it keeps no instance state; anything that must outlive a call is
 * stored in the default SharedPreferences.
 */
public class Commons {
    /* Инициализация локали
     * @param act Activity
     * */
    public static int initLocale(Activity act){
        // Returns the language number that was applied. A stored value above 0 is applied as is;
        // 0, a negative value, a missing key or text that is not a number falls back to system
        // detection. Example: a stored "3" calls setLocale(act, 3), which picks "es", and returns
        // 3; a stored "abc" throws NumberFormatException and the detected value is returned
        // instead.
        int language = 0;
        // Проверить наличие настроек языка
        if (PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext()).contains("pref_language")) {
            try {
                // Получить значение
                language = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext())
                        .getString("pref_language", act.getResources().getStringArray(R.array.language_int_values)[0]));
                // Если значение не задано в настройках локали
                if (language > 0){
                    // Компилировать настройки локали
                    setLocale(act, language);
                } else {
                    // Локаль по умолчанию
                    language = setDefaultLocale(act);
                }
            } catch (NumberFormatException e) {
                language = setDefaultLocale(act);
            }
        } else {
            // Локаль по умолчанию
            language = setDefaultLocale(act);
        }

        return language;
    }

    /* Инициализация локали
     * @param ctx Контекст
     * */
    public static int initLocale(Context ctx){
        // Same decision as the Activity overload, but the locale is applied to the resources of
        // ctx rather than to the activity's base context.
        int language = 0;

        // Проверить наличие настроек языка
        if (PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).contains("pref_language")) {
            try {
                // Получить значение
                language = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                        .getString("pref_language", ctx.getResources().getStringArray(R.array.language_int_values)[0]));
                // Если значение не задано в настройках локали
                if (language > 0){
                    // Компилировать настройки локали
                    setLocale(ctx, language);
                } else {
                    // Локаль по умолчанию
                    language = setDefaultLocale(ctx);
                }
            } catch (NumberFormatException e) {
                language = setDefaultLocale(ctx);
            }
        } else {
            // Локаль по умолчанию
            language = setDefaultLocale(ctx);
        }

        return language;
    }

    /* Установить локаль приложения из настроек
     * @param value Значение локали {1 - EN, 2 - RU, 3 - ES, 4 - ET}
     * */
    public static void setLocale(Activity act, int value) {
        // Локаль приложения
        String lang;
        // Задать локаль
        switch (value){
            case 1: {
                lang = "en"; break;
            }
            case 2: {
                lang = "ru"; break;
            }
            case 3: {
                lang = "es"; break;
            }
            case 4: {
                lang = "et"; break;
            }
            default: {
                // Any number other than 1 to 4 that reaches here, such as 7, is shown in English.
                lang = "en"; break;
            }
        }
        // A fresh Configuration carries only the locale, and updateConfiguration applies it over
        // the current resources. Locale.setDefault also changes the JVM-wide default, so later
        // locale-sensitive formatting in the process uses this language.
        Configuration conf = new Configuration();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        conf.locale = locale;

        // The base context is updated rather than the activity wrapper, so resources resolved
        // through this activity pick up the new language.
        act.getBaseContext().getResources().updateConfiguration(conf,
                act.getBaseContext().getResources().getDisplayMetrics());
    }

    /* Установить локаль приложения из настроек
     * @param value Значение локали {1 - EN, 2 - RU, 3 - ES, 4 - ET}
     * */
    public static void setLocale(Context ctx, int value) {
        // Локаль приложения
        String lang;
        // Задать локаль
        switch (value){
            case 1: {
                lang = "en"; break;
            }
            case 2: {
                lang = "ru"; break;
            }
            case 3: {
                lang = "es"; break;
            }
            case 4: {
                lang = "et"; break;
            }
            default: {
                lang = "en"; break;
            }
        }
        Configuration conf = new Configuration();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        conf.locale = locale;

        // Updates the resources of whatever context is passed. With an application context this
        // affects resources resolved through that context.
        ctx.getResources().updateConfiguration(conf,
                ctx.getResources().getDisplayMetrics());
    }

    /**
     * Detects the system language, stores the matching choice in "pref_language" so later
     * initLocale calls find it, applies it, and returns the number parsed from the chosen entry of
     * language_int_values. Russian, Belarusian and Ukrainian system languages map to index 1 and
     * the Russian UI; every other language maps to index 0 and English.
     */
    public static int setDefaultLocale(Activity act){
        int language = 0;

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(act);

        // Локаль приложения
        String lang;
        // Получить локаль системы
        String systemLocale;
        // API Version > 23
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Resources.getSystem() gives the device configuration rather than the app's own,
            // which may already have been overridden. From API 24 the first entry of the locale
            // list is used; older versions expose a single locale.
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            systemLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        // Задать локаль
        if (systemLocale.equals("ru") || systemLocale.equals("be") || systemLocale.equals("uk")){
            language = Integer.valueOf(act.getResources().getStringArray(R.array.language_int_values)[1]);
            lang = "ru";
        } else {
            language = Integer.valueOf(act.getResources().getStringArray(R.array.language_int_values)[0]);
            lang = "en";
        }
        // Записать в настройки
        if (lang.equals("en")){
            // commit writes synchronously, so the value is on disk before the configuration
            // changes below.
            shared_pref.edit().putString("pref_language", act.getResources().getStringArray(R.array.language_int_values)[0]).commit();
        } else if (lang.equals("ru")){
            shared_pref.edit().putString("pref_language", act.getResources().getStringArray(R.array.language_int_values)[1]).commit();
        }

        Configuration conf = new Configuration();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        conf.locale = locale;

        act.getBaseContext().getResources().updateConfiguration(conf,
                act.getBaseContext().getResources().getDisplayMetrics());

        return language;
    }

    /* Установить локаль приложения по умолчанию
     * @param ctx Контекст
     * */
    public static int setDefaultLocale(Context ctx){
        int language = 0;

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Локаль приложения
        String lang;
        // Получить локаль системы
        String systemLocale;
        // API Version > 23
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            systemLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        // Задать локаль
        if (systemLocale.equals("ru") || systemLocale.equals("be") || systemLocale.equals("uk")){
            language = Integer.valueOf(ctx.getResources().getStringArray(R.array.language_int_values)[1]);
            lang = "ru";
        } else {
            language = Integer.valueOf(ctx.getResources().getStringArray(R.array.language_int_values)[0]);
            lang = "en";
        }
        // Записать в настройки
        if (lang.equals("en")){
            shared_pref.edit().putString("pref_language", ctx.getResources().getStringArray(R.array.language_int_values)[0]).commit();
        } else if (lang.equals("ru")){
            shared_pref.edit().putString("pref_language", ctx.getResources().getStringArray(R.array.language_int_values)[1]).commit();
        }

        Configuration conf = new Configuration();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        conf.locale = locale;

        ctx.getResources().updateConfiguration(conf,
                ctx.getResources().getDisplayMetrics());

        return language;
    }

    /* Получить локаль системы по умолчанию
     * @param ctx Контекст
     * */
    public static int getDefaultLocale(Context ctx){
        // Runs the same detection and also stores the result in "pref_language", but unlike
        // setDefaultLocale it does not change any Configuration or the JVM default locale.
        int language = 0;

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Локаль приложения
        String lang;
        // Получить локаль системы
        String systemLocale;
        // API Version > 23
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            systemLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        // Задать локаль
        if (systemLocale.equals("ru") || systemLocale.equals("be") || systemLocale.equals("uk")){
            language = Integer.valueOf(ctx.getResources().getStringArray(R.array.language_int_values)[1]);
            lang = "ru";
        } else {
            language = Integer.valueOf(ctx.getResources().getStringArray(R.array.language_int_values)[0]);
            lang = "en";
        }
        // Записать в настройки
        if (lang.equals("en")){
            shared_pref.edit().putString("pref_language", ctx.getResources().getStringArray(R.array.language_int_values)[0]).commit();
        } else if (lang.equals("ru")){
            shared_pref.edit().putString("pref_language", ctx.getResources().getStringArray(R.array.language_int_values)[1]).commit();
        }

        return language;
    }

    /**
     * Only reads the setting and returns its language code without applying it. A missing key
     * counts as "1" and unparsable text as 1, both giving "en"; a stored number outside 1 to 4
     * leaves the result as the empty string.
     */
    public static String getCurrentLocale(Context ctx){
        String locale = "";
        int lang;
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            lang = Integer.valueOf(shared_pref.getString("pref_language", "1").toString());
        } catch (NumberFormatException e) {
            lang = 1;
        }
        switch (lang) {
            case 1:
                locale = "en";
                break;
            case 2:
                locale = "ru";
                break;
            case 3:
                locale = "es";
                break;
            case 4:
                locale = "et";
                break;
        }
        return locale;
    }

    /* Сортировка треков
     * */
    public static class TravelComp implements Comparator<TravelManager.Travel>
    {
        // Compares its two arguments for order.
        @Override
        public int compare(TravelManager.Travel e1, TravelManager.Travel e2) {
            // Orders tracks by creation value in descending order, so newer tracks come first.
            // Example: if e1 was created at 100 and e2 at 200, the result is 1 and e1 is placed
            // after e2. Comparing instead of subtracting keeps the sign correct whatever the
            // magnitudes.
            if (e1.getCreated() < e2.getCreated())
            {
                return 1;
            }
            if (e1.getCreated() > e2.getCreated())
            {
                return -1;
            }
            return 0;
        }
    }

    /* Старт трекера
     * */
    @SuppressLint("CommitPrefEdits")
    public static boolean start_tracker(final Context context, String tag, int source) {
        // The result stays true unless the permission check fails. The update check further down
        // runs in either case.
        boolean state = true;
        Logger.i(tag, "Start Tracker", true);

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor shared_pref_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Состояние работы трекера
        shared_pref_editor.putBoolean("work_before_reboot", true); // Работал ли трекер до перезагрузки
        shared_pref_editor.commit();

        // Проверка разрешений, если требуются
        int perm = check_app_permissions(context);
        // Only codes 1 (location) and 3 (storage) stop the start; code 2, a missing camera
        // permission, still lets tracking begin.
        if ( perm != 0 && perm != 2) {
            String permission = "";
            switch (perm) {
                case 1:
                    Logger.i(tag, "Not GPS permittion. Stop tracker", true);
                    permission = context.getString(R.string.permission_off_gps);
                    break;
                case 3:
                    Logger.i(tag, "Not Storage permittion. Stop tracker", true);
                    permission = context.getString(R.string.permission_off_storage);
                    break;
            }
            // Only callers passing source 1 get a toast; other sources fail silently apart from
            // the log line.
            if (source == 1) {
                String msg = context.getString(R.string.permission_off) + " " + permission;
                CustomTools.ShowToast(context, msg);
            }
            // Calls stop_tracker so that the "not_restart" flag is set, the alarm is cancelled and
            // any running service is stopped, leaving no half-started state.
            stop_tracker(context, tag);

            state = false;
        } else { // Необходимые разрешения предоставлены

            // Проверка на наличие значений по умолчанию
            check_defaults(context);


            // Clears the flag that stop_tracker sets to true, before the checker alarm is
            // scheduled below.
            shared_pref_editor.putBoolean("not_restart", false);
            shared_pref_editor.commit();

			// Посылаем сигнальные импульсы с заданным интервалом
            Intent ServiceChecker_intent = new Intent(context, Receiver_ServiceChecker.class);
            // stop_tracker cancels this alarm by building an Intent for the same receiver class,
            // so both places must keep targeting Receiver_ServiceChecker.
            CustomTools.start_alarm(context, ServiceChecker_intent, tag, 13, 60);

            // Проверка наличия запущенного сервиса
            Boolean isRunning_service = ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");

            Intent serviceIntent;
            if(!isRunning_service) {
                Logger.i(tag, "service no started. start", true);

                serviceIntent = new Intent(context, GPSService.class);


                // The extra is added only for source 1 and only when a new service is launched,
                // not when one is already running.
                if (source == 1) serviceIntent.putExtra("isActivityStarted", true);

                // Запуск сервиса
                CustomTools.start_service(context, serviceIntent, 1);
            } else
                Logger.i(tag, "service is already started.", true);

            // Оповещение в строке уведомлений
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O && shared_pref.getBoolean("pref_notification_icon", false)&& !shared_pref.getBoolean("is_foreground", false)){
                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notificationIntent = new Intent(context, LiveGPSTracker.class);
                CustomTools.ShowNotification(context, notificationIntent, mNM,
                        R.drawable.icon_yellow, R.drawable.gps_indicator_large_yellow,
                        context.getText(R.string.notification_gps_wait).toString(),
                        "",
                        100002, false, true);
            }

        }
        // Проверка обновлений
        if(shared_pref.getBoolean("pref_auto_check_updates", true)) {
            Logger.i(tag, "check for updates true", true);
            long updateTime = shared_pref.getLong("update_timestamp", 0);
            if (updateTime == 0 || updateTime <= System.currentTimeMillis()) {
                Logger.i(tag, "start update check", true);

                int current_version = CustomTools.get_version_code(context);
                String appFolder = shared_pref.getString("prefs_app_folder", "");
                boolean forceUpdate = shared_pref.getBoolean("pref_update_notification", false);
                new CheckVersionTask(context, current_version, 1, false, appFolder, forceUpdate, 0).execute("lgta");
            } else {
                // Formats the stored timestamp in milliseconds as day.month.year for the log only.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                String currentDateandTime = sdf.format(updateTime);
                Logger.i(tag, "next update check: " + currentDateandTime, true);
            }
        } else {
            Logger.i(tag, "check for updates false", true);
        }
        return state;
    }

    // Текущие параметры батареи
    public static String getBatteryLevel(Context ctx){
        String result = "";

        Intent batteryIntent = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Returns the raw EXTRA_LEVEL as text, with no scaling by EXTRA_SCALE, and "-1" if the
        // extra is absent.
        result = String.valueOf(batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));

        return result;
    }

    /* Остановить трекер
     * */
    @SuppressLint("CommitPrefEdits")
    public static void stop_tracker(Context context, String tag) {
        // The steps run in this order: set "not_restart" to true, cancel the checker alarm, stop
        // the service, remove the notification if the icon setting is on, then clear
        // "work_before_reboot".
        Logger.i(tag, "Stop Tracker", true);
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor shared_pref_edit = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        shared_pref_edit.putBoolean("not_restart", true);
        shared_pref_edit.commit();

        // Остановка сигнальных импульсов
        Intent intent_servicechecker = new Intent(context, Receiver_ServiceChecker.class);
        CustomTools.stop_alarm(context, intent_servicechecker, tag);

        // Остановить сервис
        Intent serviceIntent = new Intent(context, GPSService.class);
        context.stopService(serviceIntent);

        // Убираем оповещение
        if( shared_pref.getBoolean("pref_notification_icon", false)){
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same notification id that start_tracker posts on pre-Oreo devices.
            mNM.cancel(100002);
        }

        // Состояние работы трекера
        shared_pref_edit.putBoolean("work_before_reboot", false); // Работал ли трекер до перезагрузки
        shared_pref_edit.commit();

    }

    /* Поворот изображения
     * @param file Исходый файл изображения
     * @param angle Угол поворота
     * @param tag Логер
     * */
    public static void rotateImage(File file, int angle, String tag) {
        // Decodes the image, writes the rotated bitmap back over the same file as JPEG at quality
        // 100, then rewrites the EXIF orientation tag as the old tag value plus angle. Exceptions
        // are printed and swallowed, so the caller gets no signal that the rotation failed.
        Logger.v(tag, "Rotate image on " + angle, true);
        // Decoding must come first, because opening the FileOutputStream below truncates the file.
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            Bitmap newBmp = TravelManager.rotateBitmap(bmp, angle);
            newBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (orientString != null) {
                    int orientation = 0;
                    try {
                        orientation = Integer.parseInt(orientString) + angle;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // If the existing tag cannot be parsed, orientation stays 0 and 0 is written.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                }
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* Создать директории
     * @param tag Логер
     * @param arcDir Путь к архиву треков
     * @param trackDir Путь к теккущему треку
     * */
    public static void set_directories(String tag, String arcDir, String trackDir) {
        // Директория для формирования треков
        File ToSend = new File (arcDir+"ToSend");
        if (!ToSend.exists()) {
            // The result of mkdirs is ignored; a folder that cannot be created leaves no trace
            // here.
            ToSend.mkdirs();
        }

        // Директория для хранения отправленных треков
        File Sended = new File(arcDir+"Sended");
        if (!Sended.exists()) {
            Sended.mkdirs();
        }

        // Директория для нерабочих треков
        File BadTracks = new File(arcDir+"BadTracks");
        if (!BadTracks.exists()) {
            BadTracks.mkdirs();
        }

        // Директория для треков
        // Создаем директорию, если ее еще нет
        try {
            // The current track folder is created inside "Sended", not inside "ToSend".
            File track = new File(arcDir+"Sended" + "/" + trackDir);
            if (!track.exists()) {
                track.mkdirs();
            }
        } catch (NullPointerException ex) {
            Logger.e(tag, "", ex, true);
        }
    }

    /* Проверить настройки на значения по умолчанию
     * */
    public static void check_defaults(Context context) {
        // Fills in defaults only where a setting is missing or invalid, so calling it on every
        // tracker start does not overwrite what the user chose.
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor shared_pref_edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Считывание настроечных данных
        Resources resourceValue = context.getResources();

        // Проверка на существование настройки названия трека
        if(shared_pref.getString(context.getString(R.string.pref_tracksname),"").equals("")){
            shared_pref_edit.putString(context.getString(R.string.pref_tracksname),"my tracks");
            // Инициализация общего времени на маршруте
            shared_pref_edit.putInt("allwaytime", 0);
            // Инициализация времени на маршруте в сети
            shared_pref_edit.putInt("localwaytime", 0);
            // Инициализация общего расстояния маршрута
            shared_pref_edit.putInt("allwaydistance", 0);
            // Инициализация расстояния маршрута в сети
            shared_pref_edit.putInt("localwaydistance", 0);

            shared_pref_edit.commit();
        }

        // Проверка на существование настройки уровня доступа
        String access = shared_pref.getString(context.getString(R.string.pref_access),"");
        boolean t = false;
        // The stored access mode is kept only if it matches one of the entries in R.array.access
        // exactly; otherwise it is replaced with the "for me" value.
        for(String ac_mode : resourceValue.getStringArray(R.array.access)){
            if(access.equals(ac_mode)){
                t=true;
                break;
            }
        }
        if(!t){
            shared_pref_edit.putString(context.getString(R.string.pref_access), context.getString(R.string.access_for_me));
            shared_pref_edit.commit();
        }

        // Проверка на существование настройки способа отправки
        access = shared_pref.getString(context.getString(R.string.pref_sendtype),"");
        t = false;
        // Same check for the send type against R.array.arr_sendtype, with manual sending as the
        // fallback.
        for(String ac_mode : resourceValue.getStringArray(R.array.arr_sendtype)){
            if(access.equals(ac_mode)){
                t=true;
                break;
            }
        }
        if(!t){
            shared_pref_edit.putString(context.getString(R.string.pref_sendtype), context.getString(R.string.pref_sndtype_byhands));
            shared_pref_edit.commit();
        }
    }

    /* Получить значение временного интервала в указаных единицах измерения
     * @param key Ключ, значение которого необходимо получить
     * @param milisec Выбор единицы измерения, если TRUE, то в милисекундах, если FALSE, то в минутах
     * */
    public static int GetTimerValue(String key, boolean milisec){
        // Maps the keys "0" to "8" to minutes: 10, 15, 20, 30, 45, 60, 120, 240 and 360. Any other
        // key, including null, keeps 10.
        int intern_value = 10;

        if("0".equalsIgnoreCase(key))intern_value=10;
        if("1".equalsIgnoreCase(key))intern_value=15;
        if("2".equalsIgnoreCase(key))intern_value=20;
        if("3".equalsIgnoreCase(key))intern_value=30;
        if("4".equalsIgnoreCase(key))intern_value=45;
        if("5".equalsIgnoreCase(key))intern_value=60;
        if("6".equalsIgnoreCase(key))intern_value=120;
        if("7".equalsIgnoreCase(key))intern_value=240;
        if("8".equalsIgnoreCase(key))intern_value=360;

        // Converts minutes to milliseconds. Example: key "3" gives 30, then 30 × 60 × 1000 =
        // 1,800,000. The largest, 360, gives 21,600,000, which fits in an int.
        if(milisec)intern_value = intern_value*60*1000;

        return intern_value;
    }

    /* Преобразование значения соотносящегося с идентификатором строкового ресурса,
     * в соответствующее значение из ресурса
     * @param context Контекст
     * @param value значение в виде идентификатора строкового ресурса
     * */
    public static String ConvertTimeIntervalIS(Context context, String value){

        // Turns a stored index string into the matching display text from R.array.timeinterval.
        // Text that is not a number leaves the index at 0, so the first entry is returned. An
        // index outside the array, such as "-1" or one past the end, returns the empty string.
        String result_val = "";

        String[] timeinterval = context.getResources().getStringArray(R.array.timeinterval);
        int index = 0;

        // Идентифицируем индекс
        try{
            index = Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            Logger.e("TranslateTimeInterval", "", ex, false);
        }

        // Получаем из ресурса значение по указанному индексу
        try{
            result_val = timeinterval[index];
        } catch (IndexOutOfBoundsException ex) {
            Logger.e("TranslateTimeInterval", "", ex, false);
        }

        return result_val;
    }

    /* Преобразование значения из ресурса, в значение соотносящееся с идентификатором строкового ресурса,
     * @param context Контекст
     * @param value значение из ресурса
     * */
    public static String ConvertTimeIntervalSI(Context context, String value){

        // Reverse of ConvertTimeIntervalIS: finds the display text in R.array.timeinterval,
        // ignoring case, and returns the entry at the same position in R.array.timeinterval_val.
        // Both arrays must list matching entries in the same order.
        String result_val = "";

        String[] timeinterval_val = context.getResources().getStringArray(R.array.timeinterval_val);
        String[] timeinterval = context.getResources().getStringArray(R.array.timeinterval);
        int index = -1;

        // Идентифицируем индекс
        int counter = 0;
        for (String time_val : timeinterval) {
            if( time_val.equalsIgnoreCase(value)){
                index = counter;
                break;
            }
            counter++;
        }

        // Получаем из ресурса значение по указанному индексу
        if (index >= 0){
            try{
                result_val = timeinterval_val[index];
            } catch (ArrayIndexOutOfBoundsException ex) {
                Logger.e("TranslateTimeInterval", "", ex, false);
            }

        }

        return result_val;
    }

    // --------------------------------------------------------

    /* Показать страницу
     * @param ct Контекст
     * */
    public static void ShowManual(Context ct){
        // Inflates the manual layout and fills four text views from format strings that take the
        // server domain and https path from WebApi.
        View view_manual = View.inflate(ct, R.layout.manual, null);
        // Текст манула
        TextView manual_text = view_manual.findViewById(R.id.manual_text);
        manual_text.setText(ct.getString(R.string.manual_text_what, WebApi.getHttpsDomainPath(ct)));
        // Руководство
        TextView manual_begin_text = view_manual.findViewById(R.id.begin_text);
        manual_begin_text.setText(ct.getString(R.string.manual_text_begin, WebApi.getDomain(ct), WebApi.getHttpsDomainPath(ct)));
        // Обычный случай
        TextView manual_common = view_manual.findViewById(R.id.common_case_text);
        manual_common.setText(ct.getString(R.string.manual_text_common_case, WebApi.getHttpsDomainPath(ct)));
        // Кнока поделиться
        TextView manual_share = view_manual.findViewById(R.id.share_button_text);
        manual_share.setText(ct.getString(R.string.manual_btn_share, WebApi.getDomain(ct)));

        // Отображаем страницу
        Dialog dlg = new Dialog(ct, android.R.style.Theme_DeviceDefault);
        dlg.setTitle(ct.getString(R.string.menu_manual_title));
        dlg.setContentView(view_manual);

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /* Разбудить устройство из режима Doze, если это разрешено настройками
     * @param context Контекст
     * */
    public static void wake_up_from_idle(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is required because the context passed in may be a service or
        // receiver rather than an activity.
        if (is_wakeup_screen(context)) {
            Logger.i("Wake up mode", "Wake up from idle", true);
            Intent activity_finish_intent = new Intent(context, Activity_EmptyScreen.class);
            activity_finish_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activity_finish_intent);
        }
    }

    // Возвращаем состояние пробуждения устройства для разных версей Android
    public static boolean is_wakeup_screen(Context context){
        // True only when all three hold: API 23 or newer, the device in Doze idle mode, and
        // "pref_wakeup_device" on. Each failing condition logs its own reason.
        boolean result = false;
        // Отслеживание маневра
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {// Проверка версии Android
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isDeviceIdleMode()) {// Проверка режима Doze
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_wakeup_device", false)) {
                    result = true;
                } else Logger.i("Wake up check", "Wake up setting off", true);
            } else Logger.i("Wake up check", "Device is not in idle mode", true);
        } else Logger.i("Wake up check", "Android version < 23", true);

        return result;
    }

    /* Проверка наличия разрешений на доступ и состояние GPS
     * @param context
     * @return 0 - разрешения есть, 1 - нет GPS разрешения, 2 - нет разрешения камеры, 3 - нет разрешения записи
     * */
    public static int check_app_permissions(Context context) {
        // Below API 23 permissions are granted at install, so the result is 0. Location is checked
        // first. Camera is checked only if location passed. The storage check always runs last and
        // sets 3 whenever storage is missing, whatever was found before. Example: location and
        // storage both missing gives 3; only camera missing gives 2.
        int result = 0;
        // Проверить настройки
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);
        /* Проверка разрешений, если версия Android равна или выше 6.0
         * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CustomTools.check_permission(context, Manifest.permission.ACCESS_FINE_LOCATION))  result = 1;
            if (result == 0 && !CustomTools.check_permission(context, Manifest.permission.CAMERA))  result = 2;
            if (!CustomTools.check_permission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))  result = 3;
        }

        return result;
    }

    /* Закрытие клавиатуры
     * @param act Activity
     * */
    public static void hideKeyboard(Activity act) {
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

        // When no view has focus, a new View is created so the call still has a view to take a
        // window token from.
        View v = act.getCurrentFocus();
        if (v == null)
            v = new View(act);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /* Показать Alert Dialog
     * @param act Активность
     * @param value Текст сообщения
     * */
    public static void showAlertDialog(Activity act, String value){
        // Показываем диалоговое окно
        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        // The title always comes from the external GPS alert string, whatever the message. The OK
        // listener does nothing, and the button press dismisses the dialog as AlertDialog buttons
        // do by default.
        dialog.setTitle(act.getString(R.string.external_gps_alert_title));
        dialog.setMessage(value);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
            }
        });
        dialog.create().show();
    }

    /* Проверка принятия Политики
     * @param act Текущая активность
     * @param activity_case код активности
     * */
    public static boolean checkPolicy(Activity act, int activity_case){
        // Returns the stored consent flag. When consent is missing, it also opens FirstRunActivity
        // for a result with the given activity_case, so a false result means the caller should
        // stop and wait for that screen.
        boolean result = PreferenceManager.getDefaultSharedPreferences(act)
                .getBoolean("privacy_policy", false);
        if (!result)
            // Политика не принята, переходим на страницу принятия
            FirstRunActivity.startForResult(act, 3, activity_case);
        return result;
    }

    /* Проверка принятия Политики фрагментом
     * @param fr Фрагмент
     * @param activity_case код активности
     * */
    public static boolean checkPolicy(Fragment fr, int activity_case){
        // Fragment variant. The fragment must be attached, since both the preferences and the
        // started activity depend on its context; the result comes back to the fragment.
        boolean result = PreferenceManager.getDefaultSharedPreferences(fr.getContext())
                .getBoolean("privacy_policy", false);
        if (!result)
            // Политика не принята, переходим на страницу принятия
            FirstRunActivity.startForResult(fr, 3, activity_case);
        return result;
    }

    /* Проверка принятия Политики
     * @param ctx Контекст
     * */
    public static boolean isPolicy(Context ctx){
        // Reads the consent flag only and never opens the consent screen, unlike checkPolicy.
        boolean result = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("privacy_policy", false);
        return result;
    }

    /**
     * this extracts  the orientation information from the  training photo
     * and retuns the orientation
     * */
    public static int getCameraPhotoOrientation(Context context, File photoFile ){
        // Converts the EXIF orientation into clockwise degrees for the rotate-90, rotate-180 and
        // rotate-270 values. Normal, missing, mirrored or transposed values, and any read error,
        // all give 0.
        int rotationAngle = 0;

        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
            Logger.i("RotateImage", "Image: " + photoFile.getAbsolutePath() + " Exif orientation: " + orientation, false);
            Logger.i("RotateImage", "Rotate value: " + rotationAngle, false);
        }
        catch( Exception e) {
            e.printStackTrace();
        }
        return rotationAngle;
    }

    /* Получить путь к файлам mapsforge
     * @param ctx Конекст
     * */
    public static String getMapsforgePath(Context ctx){
        // Above API 29 the storage root is taken from the first app-specific external directory by
        // cutting its path before "Android". Example: "/storage/emulated/0/Android/data/pkg/files"
        // gives "/storage/emulated/0/". The path must contain "Android" for the cut to work.
        String appPath = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            String rootPath;
            File[] list = ctx.getExternalFilesDirs(null);
            if (list != null && list.length != 0) {
                rootPath = list[0].getAbsolutePath().substring(0, list[0].getAbsolutePath().indexOf("Android"));
                File externalDir = new File(rootPath + "Documents");
                // A Documents folder on that root is preferred. If it does not exist, the
                // app-specific external files directory is returned as is, with no subfolder.
                if (externalDir.exists()) {
                    appPath = externalDir.getAbsolutePath() + "/LiveGPSTravelTracker";
                }else {
                    // An empty result from getExternalFilesDirs leaves appPath as the empty
                    // string, which callers receive unchanged.
                    appPath = ctx.getExternalFilesDir(null).getAbsolutePath();

                }
            }
        } else {
            // Определяем путь к файлам карт
            appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LiveGPSTravelTracker";
        }
        return appPath;
    }

    /* Получить путь по умолчанию
     * @param ctx Конекст
     * */
    public static String getAppPath(Context ctx){
        // Above API 29 the path is the app-specific external files directory; up to API 29 it is a
        // folder in the shared external storage root.
        String appPath = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            appPath = ctx.getExternalFilesDir(null).getAbsolutePath();
        } else {
            // Определяем путь к файлам приложения
            appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LiveGPSTravelTracker";
        }
        return appPath;
    }

    /* Получить путь по умолчанию
     * @param ctx Конекст
     * */
    public static String getMapPath(Context ctx){
        // Same root detection as getMapsforgePath, but the "osmdroid" subfolder is added in both
        // the Documents case and the app-specific fallback.
        String appPath = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            String rootPath;
            String mapPath = "";
            File[] list = ctx.getExternalFilesDirs(null);
            if (list != null && list.length != 0) {
                rootPath = list[0].getAbsolutePath().substring(0, list[0].getAbsolutePath().indexOf("Android"));
                File externalDir = new File(rootPath + "Documents");
                if (externalDir.exists()) {
                    mapPath = externalDir.getAbsolutePath() + "/osmdroid";
                }else {
                    mapPath = ctx.getExternalFilesDir(null).getAbsolutePath() + "/osmdroid";

                }
                appPath = mapPath;
            }
        } else {
            // Определяем путь к файлам карт
            appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid";
        }
        return appPath;
    }

    /* Получить SparseBooleanArray из строки
     * @param arrayString Строка массива
     * */
    public static SparseBooleanArray sparseBooleanArrayfromString(String arrayString){
        // Expects the form produced by SparseBooleanArray.toString, for example "{1=true,
        // 2=false}". Null, empty or unbraced input gives an empty array.
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

        /**
         * Check that our string isn't null and has the correct prefix/suffix
         * Check that the string contains any items
         */
        if (arrayString == null || arrayString.length() == 0 ||
                !arrayString.startsWith("{") || !arrayString.endsWith("}")) {
            return sparseBooleanArray;
        }
        /**
         * Remove the prefix ({) and suffix (}) from the string
         * Split the input string on ","
         *  e.g. {1=true, 2=false, 3=false} -> 1=true, 2=false, 3=false
         * Store the elements into an array
         */
        String[] keyValuePairs = arrayString.replace("{", "").replace("}", "").split(",");

        /**
         * String.split() could return an empty array if
         * the string only contained { and }
         * Check if there are any elements before looping through them
         */
        if (keyValuePairs == null || keyValuePairs.length == 0) {
            return sparseBooleanArray;
        }

        /**
         * Loop through the elements of the array
         * e.g. 1=true, 2=false, 3=false
         * Split each element on "="
         * e.g. 1=true -> 1 and true
         * Store the key-value pair in a SparseBooleanArray
         */

        for (String pair : keyValuePairs) {
            String[] entry = pair.split("=");

            // Check that there are 2 elements in the key-value array
            if (entry != null && entry.length == 2) {

                // Make sure that the key-value errayString was formatted correctly
                int key = -1;
                try {
                    // Keys that fail to parse stay -1 and are skipped, so a real key of -1 can
                    // never be stored either.
                    key = Integer.parseInt(entry[0].trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Add the element if necessary
                if (key != -1) {
                    // Only the exact text "true" is stored as true; any other value, such as
                    // "TRUE" or "yes", is stored as false. append also accepts keys that are not
                    // in ascending order.
                    sparseBooleanArray.append(key, entry[1].trim().equals("true"));
                }
            }
        }

        return sparseBooleanArray;
    }

    /* Получить токен трекера
     * @param ctx Контекст
     * @param type Тип устройства (1 - android)
     * @return ответ сервера
     * */
    public static String getToken(Context ctx, int type){
        String result = "";
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Missing login or password settings are sent as the empty string, and the password is
        // passed through CustomTools.getMD5String before sending.
        String username = shared_pref.getString("pref_lgt_login", "");
        String password = CustomTools.getMD5String(shared_pref.getString("pref_lgt_passwd", ""));

        Map<String,String> list = new HashMap<String, String>();
        list.put("username", username);
        list.put("passmd", password);
        list.put("v", "1");
        list.put("act", "settoken");
        list.put("apptoken", String.valueOf(type));

        // Returns the raw server response text without checking or parsing it.
        result = HttpTools.get_https_post_response(ctx, WebApi.getParamPhpPath(ctx), list);

        return result;
    }

    /* Перезагрузка сервиса, если он запущен
     * @param ctx Контекст
     * @param tag Log
     * */
    public static void restartService(final Context ctx, final String tag){
        // Проверка наличия запущенного сервиса
        Boolean isRunning_service = ServiceManagerImpl.isServiceRunning(ctx, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");

        // Does nothing if the service is not running. Otherwise it broadcasts the stop action and
        // calls stop_tracker, which sets "not_restart", cancels the alarm and stops the service.
        if(isRunning_service) {
            ctx.sendBroadcast(new Intent("restart_service_stop"));

            stop_tracker(ctx, "Restart GPSService");

            // The Handler is bound to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread. After 3000 ms it broadcasts the start
            // action, sets "nozero" to true, and starts the tracker with source 1, so any
            // permission failure is shown as a toast.
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ctx.sendBroadcast(new Intent("restart_service_start"));
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("nozero", true).commit();
                        start_tracker(ctx, tag, 1);
                    }
                },
                3000);
        }
    }

    /**
     * Context wrapper whose static setLocale returns a context set to the language stored in the
     * preferences, or detected from the system when none is stored.
     */
    public static class ContextUtils extends ContextWrapper {

        public ContextUtils(Context base) {
            super(base);
        }

        public static ContextWrapper setLocale(Context context) {

            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing or unparsable setting leaves language at 0, which triggers the system
            // detection below.
            int language = 0;
            // Проверить настройки
            if (sharedPreferences.contains("pref_language")) {
                try {
                    // Получить значение
                    language = Integer.valueOf(sharedPreferences.getString("pref_language", context.getResources().getStringArray(R.array.language_int_values)[0]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Any stored number other than 0 to 4, such as 9 or -1, falls through every branch and
            // keeps English.
            String lang = "en";

            if (language == 0){
                String systemLocale;
                // Получить локаль системы
                // API Version > 23
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
                } else {
                    systemLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
                }
                // Задать локаль
                if (systemLocale.equals("ru") || systemLocale.equals("be") || systemLocale.equals("uk")) {
                    Logger.v("SetDefaultLocale", "Value rus", false);
                    language = Integer.valueOf(context.getResources().getStringArray(R.array.language_int_values)[1]);
                    lang = "ru";
                } else {
                    Logger.v("SetDefaultLocale", "Value en", false);
                    language = Integer.valueOf(context.getResources().getStringArray(R.array.language_int_values)[0]);
                    lang = "en";
                }

                // Записать в настройки
                sharedPreferences.edit().putString("pref_language", String.valueOf(language)).commit();

            } else if (language == 1){
                lang="en";
            } else if (language == 2){
                lang="ru";
            } else if (language == 3){
                lang="es";
            } else if (language == 4){
                lang="et";
            }

            Locale locale = new Locale(lang);
            // Both branches always build a request, so startInstall below is always called. It
            // asks Play Core to fetch the language resources for the chosen locale; the returned
            // task is not observed.
            SplitInstallRequest request = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                request =
                        SplitInstallRequest
                                .newBuilder()
                                // Load the language for this Activity in the on-demand module.
                                // You can add more languages by calling this method multiple times.
                                .addLanguage(locale)
                                // Call build() to send the request.
                                .build();

            } else {
                request =
                        SplitInstallRequest
                                .newBuilder()
                                // Load the language for this Activity in the on-demand module.
                                // You can add more languages by calling this method multiple times.
                                .addLanguage(Locale.forLanguageTag(lang))
                                // Call build() to send the request.
                                .build();
            }

            SplitInstallManager mSplitInstallManager =
                    SplitInstallManagerFactory.create(context);

            if (request != null) {
                mSplitInstallManager.startInstall(request);
            }

            // From API 24 the whole locale list is replaced, including the process-wide LocaleList
            // default; older versions set the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);

                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);

            } else {
                configuration.locale = locale;
            }

            // From API 25 a new context is created with the changed configuration, and the wrapper
            // holds it. On older versions the resources of the given context are updated in place
            // and that same context is wrapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                context = context.createConfigurationContext(configuration);

            } else {
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }

            return new ContextUtils(context);
        }
    }

}

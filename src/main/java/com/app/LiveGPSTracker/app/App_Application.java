/*
 * Sets up process-wide state when the app starts, then runs a one-time migration of stored
 * preferences. attachBaseContext applies the saved locale first. onCreate then applies the
 * language preference, configures Logger, fills in default folder preferences and registers two
 * table schemas with SQL_DataBaseManager. It then chooses the log file path and runs
 * UpdateVersions, which moves stored settings forward step by step using the "old_version"
 * preference. A TravelManager is created only while write-storage permission is granted. The
 * static setNew*Folder helpers point a folder preference at the default path from Commons and move
 * the old folder's children there.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.settings.DefaultSettings;
import com.app.lgt.settings.SettingsImport;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.ExceptionHandler;
import com.lib.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * There is one instance per process; other code reaches it through getInstance and shares the
 * cached TravelManager.
 */
public class App_Application extends Application {

    /**
     * Stays null until onCreate assigns it, so getInstance returns null if it is called before
     * then.
     */
    private static App_Application instance;
    private final static String Tag = "LGTA_App";
    /**
     * Cached manager tagged "SingletonTravelManager"; it stays null while write-storage permission
     * is missing.
     */
    private  TravelManager travelManager;

    /**
     * Returns the numeric language code stored as a string under "pref_language", or 0 when the
     * key is absent or the value is not an integer. The NumberFormatException is caught, so
     * iLanguage stays 0. Only a positive code changes the locale: "2" calls setLocale with 2 and
     * returns 2, while "0" returns 0 and leaves the system locale in place.
     */
    public int initLocale(Context context){
        int iLanguage = 0;

        if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .contains("pref_language")) {
            try {

                String svLang = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .getString("pref_language",context.getResources().getStringArray(R.array.language_int_values)[0]);
                iLanguage = Integer.valueOf(svLang);
                if(iLanguage > 0) {
                    setLocale(context, iLanguage);
                }
            }
            catch(NumberFormatException e) {
            }
        }
        return iLanguage;
    }

    public static App_Application getInstance(){
        return instance;
    }


    /**
     * Code 1 maps to English, 2 to Russian, and any other value falls back to English.
     */
    public void setLocale(Context context, int iLanguage) {

        Locale locale;
        switch (iLanguage) {
            case 1:
                locale =  new Locale("en");
                break;

            case 2:
                locale =  new Locale("ru");
                break;

            default:
                locale =  new Locale("en");
                break;
        }

        // Changes both the JVM default locale, used by formatting, and the given context's
        // resource configuration, so that context's later getString calls resolve against the
        // chosen language.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }


    /**
     * Creates the manager lazily, only when write-storage permission is now granted, so callers
     * must handle a null return. Whenever the manager exists but reports that its main database is
     * missing, its travel data is initialized and invalidated again, on every call and not only at
     * creation.
     */
    public TravelManager getTravelManager() {
        if(travelManager == null) {
            if(CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                travelManager = new TravelManager(this);
                travelManager.setTag("SingletonTravelManager");
                Logger.v(Tag, "App travel manager is created on getTravelManager", false);
            }
        }

        if(travelManager != null && !travelManager.isMainDbPresent()) {
            travelManager.initTravelData();
            travelManager.invalidate();
        }

        return travelManager;
    }

    /**
     * Replaces the cached manager without checking permission; the previous instance is dropped
     * from the field, and later getTravelManager calls return this new one.
     */
    public TravelManager newTravelManager(){
            travelManager = new TravelManager(this);
            travelManager.setTag("SingletonTravelManager");
            return travelManager;
    }

    @Override
    public void onCreate() {

        // One editor is shared by the folder defaults below; each default is committed as soon as
        // it is set.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        // Runs before UpdateVersions, so resource strings read during migration, such as the
        // premode names, come from the chosen language.
        initLocale(this);

        // Assigned before logging, database and migration setup, so any code reached from those
        // steps that calls getInstance gets this object.
        instance = this;

        // The same flag turns on both file logging and the uncaught-exception handler installed
        // further down.
        boolean elog_mode = settings.getBoolean("pref_log_mode", false);

        Logger.setFileLogging(elog_mode);

        Logger.setFileName("tech");
        // Debug-level logging is enabled only when the package is built with the debuggable flag.
        Logger.setDebugLogging((getApplicationInfo().flags &
               ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        String appVer;
        try {
            // The version name is used only as a label for the logger; if the package lookup
            // fails, "n/a" is used.
            appVer = getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Create string", "", e, false);
            appVer = "n/a";
        }

        Logger.setAppVersion(appVer);

        // Setting the logger context.
        Logger.setContext(getApplicationContext());

        // The app folder preference is filled with the Commons default only once, when it is
        // empty; after that, the user's or a migration's value is kept.
        String appFolder = settings.getString("prefs_app_folder", "");

        if(appFolder == null || appFolder.equals("")) {
            appFolder = Commons.getAppPath(getApplicationContext());
            editor.putString("prefs_app_folder", appFolder);
            editor.commit();
        }


        // Set osmdroid map folder pref if is no
        String sTileFolder = settings.getString("pref_map_folder","");

        if(sTileFolder == null || sTileFolder.equals("")) {
            sTileFolder = Commons.getMapPath(getApplicationContext());
            editor.putString("pref_map_folder", sTileFolder);
            editor.commit();
        }


        // Set mapsforge map foder pref if is no
        String sMapsforgeFolderPref = settings.getString("pref_mapsforge_folder","");

        // Unlike the two folders above, this preference is written back on every launch; when it
        // is empty, it defaults to the app folder path.
        if(sMapsforgeFolderPref.equals("")) {
            sMapsforgeFolderPref = Commons.getAppPath(getApplicationContext());
        }

        editor.putString("pref_mapsforge_folder", sMapsforgeFolderPref);
        editor.commit();


        // Initialize database table schemas
        Map<String,String> _tableSchemas = new HashMap<String, String>();
        // Maps each table name to its column list. table_premodes here has the same columns as the
        // CREATE statements UpdateVersions runs when it reseeds that table.
        String sQuerySchema = "( _id integer primary key autoincrement, " +
                "trip_siteid integer not null," +
                "trip_name text not null," +
                "trip_premode tinyint not null," +
                "trip_send_type tinyint not null);";
        _tableSchemas.put("table_trips",sQuerySchema);

        sQuerySchema = "( _id integer primary key autoincrement, " +
                "premode_name text not null," +
                "premode_angle integer not null," +
                "premode_acceleration integer not null," +
                "premode_speed integer not null," +
                "premode_time integer not null," +
                "premode_length integer not null," +
                "premode_isdefault integer not null);";

        _tableSchemas.put("table_premodes", sQuerySchema);

        // Must run before UpdateVersions, because the migration runs its SQL through
        // SQL_DataBaseWrapper against this database.
        SQL_DataBaseManager.initialize(getApplicationContext(),"lgtabase",_tableSchemas, 1);

        // With permission, logs go to the current travel log folder; if that lookup returns null
        // or empty, the Logger path is left unchanged. Without permission, logs go to a "Log"
        // subfolder of the app folder.
        if(CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String sTravelLogFolder = TravelManager.getCurrentTravelLog(getApplicationContext());

            if(sTravelLogFolder != null && !sTravelLogFolder.equals("")) {
                Logger.setFilePath(sTravelLogFolder);
            }
        }
        else { // If permission not granted, set default folder for log files
            Logger.setFilePath(appFolder + "/Log");
        }

        if(elog_mode) { //Включено ведение журналов
            // The handler is installed only when file logging is on, so crash reports go to the
            // same log files.
            Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.inContext(this));
        }

        // Migration runs after the database is initialized and before the TravelManager exists, so
        // the manager sees the migrated preferences.
        UpdateVersions(settings);

        // Same creation as the lazy path in getTravelManager, done eagerly so the first caller
        // already gets a ready manager.
        if(CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            travelManager = new TravelManager(this);
            travelManager.setTag("SingletonTravelManager");
            Logger.v(Tag,"App travel manager is created on create method",false);
        }

        // The parent onCreate is called last, after all of the setup above.
        super.onCreate();
    }

    /**
     * Migrates preferences and the premodes table according to "old_version", the last version
     * code that was migrated. The first run seeds defaults. After that, each step tests the
     * re-read "old_version" and writes the next value, so steps run in sequence within one launch.
     * For example, with 9 stored, app_version 30 and API level 29 or lower, it goes 9→10→11→12→14,
     * skips the 16, 18 and 20 steps, then goes →25→27→30.
     */
    private void UpdateVersions(SharedPreferences settings) {

        Logger.i(Tag, "UpdateVersions", true);

        SharedPreferences.Editor editor = settings.edit();

        int app_version;

        SettingsImport settingsImport = new SettingsImport(this);

        try {
            // If the version code cannot be read it becomes -1; no stored version is below -1, so
            // the migration chain does not run.
            app_version = getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, false);
            app_version = -1;
        }

        // The key is missing on a fresh install, so the default true selects the seeding branch.
        boolean first_run = settings.getBoolean("first_run", true);

        if (first_run) {

            Logger.i(Tag, "first_run", true);

            // The current version code is stored only when none exists (0 default). On a fresh
            // install this makes old_version equal app_version, so the migration chain below does
            // not run.
            int old_version = settings.getInt("old_version", 0);
            if (old_version == 0) {
                editor.putInt("old_version", app_version);
                Logger.i(Tag, "save app_version = " + String.valueOf(app_version), false);
            }

            // Imports the bundled default settings with every flag set.
            settingsImport.importSettings(DefaultSettings.getDefaultSettings(this), true, true, true, true, true, true, true);

            // These puts are committed after the import, so these four values replace whatever the
            // import wrote for the same keys.
            editor.putString(getString(R.string.pref_prorezhivanie), "20");
            editor.putString(getString(R.string.pref_access), getString(R.string.access_for_friends));
            editor.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_byhands));
            editor.putBoolean("pref_copy_foto", true);

            // Dropping the table before recreating it means reseeding always leaves exactly the
            // four predefined rows, whatever the table held before.
            SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS " + "table_premodes");

            String sQuerySchema = "CREATE TABLE IF NOT EXISTS " + "table_premodes"
                    + "( _id integer primary key autoincrement, " +
                    "premode_name text not null," +
                    "premode_angle integer not null," +
                    "premode_acceleration integer not null," +
                    "premode_speed integer not null," +
                    "premode_time integer not null," +
                    "premode_length integer not null," +
                    "premode_isdefault integer not null);";
            SQL_DataBaseWrapper.ExecuteQuery(sQuerySchema);

            String premodeName;
            String premodeTime, premodeLength, premodeSpeed, premodeAngle;

            // Add predefined pre modes
            for (int i = 0; i < 4; i++) {

                switch (i) {
                    case 0:
                        premodeName = getString(R.string.premode_auto);
                        premodeTime = "40"; premodeLength = "1000";
                        premodeSpeed = "15"; premodeAngle = "5";
                        break;

                    case 1:
                        premodeName = getString(R.string.premode_bike);
                        premodeTime = "20"; premodeLength = "500";
                        premodeSpeed = "5"; premodeAngle = "3";
                        break;

                    case 2:
                        premodeName = getString(R.string.premode_man);
                        premodeTime = "10"; premodeLength = "50";
                        premodeSpeed = "3"; premodeAngle = "3";
                        break;

                    case 3:
                        premodeName = getString(R.string.premode_manrun);
                        premodeTime = "120"; premodeLength = "50000";
                        premodeSpeed = "200"; premodeAngle = "3";
                        break;

                    default:
                        premodeName = "";
                        premodeTime = "0"; premodeLength = "0";
                        premodeSpeed = "5"; premodeAngle = "3";
                        break;
                }

                // Numbers are written as quoted text into integer columns, and SQLite's integer
                // affinity stores them as integers. Acceleration and isdefault are fixed at 1 for
                // every seeded row.
                sQuerySchema = "INSERT INTO " + "table_premodes" +
                        " (premode_name,premode_angle,premode_acceleration,premode_speed,premode_time,premode_length,premode_isdefault) VALUES " +
                        "('" + premodeName + "'," + "'" + premodeAngle + "','1'," + "'" + premodeSpeed + "','" + premodeTime + "'," + "'" +
                        premodeLength + "','1');";

                SQL_DataBaseWrapper.ExecuteQuery(sQuerySchema);
            }

            // A single commit persists first_run=false together with the old_version and the
            // default preference values put earlier in this branch.
            editor.putBoolean("first_run", false);
            editor.commit();

        } else {

            SharedPreferences prefs = settings;

            // On every launch after the first, first_dlg_run is committed as false; the step that
            // sets "pref_country" reads this value.
            prefs.edit().putBoolean("first_dlg_run", false).commit();

        }


        // The default here is 5, not 0: an install that never stored a version is treated as
        // version 5 and runs the whole chain.
        int old_version = settings.getInt("old_version", 5);

        Logger.i(Tag, "old app_version = " + String.valueOf(old_version), true);

        int sel_index;

        if (old_version < app_version) {

            String sTemp;

            // Converts the legacy literal send-type labels into the resource string values; a
            // value matching none of them is left as it is. The step always ends at version 9.
            if (old_version == 5) {

                Logger.i(Tag, "version 5", false);

                sTemp = settings.getString(getString(R.string.pref_sendtype), "");

                if (sTemp.equals("По времени")) {
                    editor.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_time));
                    editor.commit();
                } else if (sTemp.equals("По расстоянию")) {
                    editor.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_length));
                    editor.commit();
                } else if (sTemp.equals("По размеру файла")) {
                    editor.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_filesize));
                    editor.commit();
                } else if (sTemp.equals("Вручную")) {
                    editor.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_byhands));
                    editor.commit();
                }

                editor.putInt("old_version", 9);
                editor.commit();
            }

            // Re-read from settings because the commit above has already written the new value.
            old_version = settings.getInt("old_version", 5);

            Logger.i(Tag, "old app_version = " + String.valueOf(old_version), true);

            // Copies the login and password from the legacy keys to "pref_lgt_login" and
            // "pref_lgt_passwd", removes the legacy keys, and then converts the send parameter
            // from a label to a stored index.
            if (old_version == 9) {

                Logger.i(Tag, "version 9", false);

                String old_login, old_password;

                old_login = settings.getString("Логин", "");
                old_password = settings.getString("Пароль", "");

                Logger.i(Tag, "old_login = " + old_login, false);
                Logger.i(Tag, "old_password = ***", false);

                editor.putString("pref_lgt_login", old_login);
                editor.putString("pref_lgt_passwd", old_password);
                editor.putInt("old_version", 10);
                editor.commit();

                old_login = settings.getString("pref_lgt_login", "");

                Logger.i(Tag, "new_login = " + old_login, false);
                Logger.i(Tag, "new_password = ***", false);

                editor.remove("Логин");
                editor.remove("Пароль");
                editor.commit();

                sTemp = settings.getString(getString(R.string.pref_sendtype), "");

                // Time-based sending stores a list index as a string. For example, the 15-minute
                // label becomes "1", the 45-minute label becomes "5", and an unrecognized label
                // becomes "0".
                if (sTemp.equals(getString(R.string.pref_sndtype_time))) {

                    String time_value = settings.getString(getString(R.string.pref_sendparam), "");

                    Logger.i(Tag, "old time_value = " + time_value, false);

                    if ("1 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 0;
                    } else if ("5 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 0;
                    } else if ("10 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 0;
                    } else if ("15 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 1;
                    } else if ("20 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 2;
                    } else if ("30 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 3;
                    } else if ("45 мин.".equalsIgnoreCase(time_value)) {
                        sel_index = 5;
                    } else if ("1 час".equalsIgnoreCase(time_value)) {
                        sel_index = 6;
                    } else if ("2 часа".equalsIgnoreCase(time_value)) {
                        sel_index = 7;
                    } else if ("4 часа".equalsIgnoreCase(time_value)) {
                        sel_index = 8;
                    } else if ("6 часов".equalsIgnoreCase(time_value)) {
                        sel_index = 9;
                    } else
                        sel_index = 0;

                    editor.putString(getString(R.string.pref_sendparam), String.valueOf(sel_index));
                    editor.commit();

                    Logger.i(Tag, "new time_value = " + settings.getString(getString(R.string.pref_sendparam), ""), false);
                } else if (settings.getString(getString(R.string.pref_sendtype),"").equals(getString(R.string.pref_sndtype_length))) {
                    String lenth_value = settings.getString(getString(R.string.pref_sendparam),"");

                    Logger.i(Tag,"old length_value = "+lenth_value,false);

                    if(lenth_value.equalsIgnoreCase("50") || lenth_value.equalsIgnoreCase("100") ||
                            lenth_value.equalsIgnoreCase("200") || lenth_value.equalsIgnoreCase("300")) {
                        sel_index = 10000;

                        editor.putString(getString(R.string.pref_sendparam), String.valueOf(sel_index));
                        editor.commit();

                        Logger.i(Tag,"new lenth_value = "+settings.getString(getString(R.string.pref_sendparam),""),false);

                    }
                    else if(lenth_value.equalsIgnoreCase("500") || lenth_value.equalsIgnoreCase("800") ||
                            lenth_value.equalsIgnoreCase("1000") || lenth_value.equalsIgnoreCase("1500") ||
                            lenth_value.equalsIgnoreCase("3000") || lenth_value.equalsIgnoreCase("5000") ||
                            lenth_value.equalsIgnoreCase("8000")) {

                        sel_index = 10000;

                        editor.putString(getString(R.string.pref_sendparam), String.valueOf(sel_index));
                        editor.commit();

                        Logger.i(Tag,"new lenth_value = "+settings.getString(getString(R.string.pref_sendparam),""),false);
                    }
                }
            }

            // Step 10→11 sets the autostart value to "1" and clears the foreground flag.
            if (settings.getInt("old_version", 5) == 10) {

                Logger.i(Tag, "version 10", false);

                editor.putString("pref_autostart_new", "1");
                editor.putBoolean("is_foreground", false);
                editor.putInt("old_version", 11);
                editor.commit();
            }

            // Step 11→12 only advances the version number.
            if (settings.getInt("old_version", 5) == 11) {

                Logger.i(Tag, "version 11", false);


                editor.putInt("old_version", 12);
                editor.commit();
            }

            // Step 12→14 moves the input password to "prefs_setings_password", re-imports defaults
            // with only the last flag set, and reseeds table_premodes with the same four rows used
            // on first run.
            if (settings.getInt("old_version", 5) == 12) {

                Logger.i(Tag, "version 12", false);

                String PrefIn_passwd = settings.getString(getString(R.string.pref_in_passwd), "");

                editor.putString("prefs_setings_password", PrefIn_passwd);
                editor.commit();

                // The removal is persisted by the commit at the end of this step, not by the
                // commit just above it.
                editor.remove(getString(R.string.pref_in_passwd));

                settingsImport.importSettings(DefaultSettings.getDefaultSettings(this),false,false,false,false,false,false,true);

                SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS " + "table_premodes");

                String sQuerySchema = "CREATE TABLE IF NOT EXISTS " + "table_premodes"
                        + "( _id integer primary key autoincrement, " +
                        "premode_name text not null," +
                        "premode_angle integer not null," +
                        "premode_acceleration integer not null," +
                        "premode_speed integer not null," +
                        "premode_time integer not null," +
                        "premode_length integer not null," +
                        "premode_isdefault integer not null);";
                SQL_DataBaseWrapper.ExecuteQuery(sQuerySchema);

                String premodeName;
                String premodeTime, premodeLength, premodeSpeed, premodeAngle;

                // Add predefined pre modes
                for(int i =0; i < 4; i++){

                    switch (i){
                        case 0:
                            premodeName = getString(R.string.premode_auto);
                            premodeTime = "40"; premodeLength = "1000";
                            premodeSpeed = "15"; premodeAngle = "5";
                            break;

                        case 1:
                            premodeName = getString(R.string.premode_bike);
                            premodeTime = "20"; premodeLength = "500";
                            premodeSpeed = "5"; premodeAngle = "3";
                            break;

                        case 2:
                            premodeName = getString(R.string.premode_man);
                            premodeTime = "10"; premodeLength = "50";
                            premodeSpeed = "3"; premodeAngle = "3";
                            break;

                        case 3:
                            premodeName = getString(R.string.premode_manrun);
                            premodeTime = "120"; premodeLength = "50000";
                            premodeSpeed = "200"; premodeAngle = "3";
                            break;

                        default:
                            premodeName = "";
                            premodeTime = "0"; premodeLength = "0";
                            premodeSpeed = "5"; premodeAngle = "3";
                            break;
                    }

                    sQuerySchema = "INSERT INTO " + "table_premodes" +
                            " (premode_name,premode_angle,premode_acceleration,premode_speed,premode_time,premode_length,premode_isdefault) VALUES " +
                            "('" + premodeName + "'," + "'" + premodeAngle + "','1'," + "'" + premodeSpeed + "','" + premodeTime + "'," + "'" +
                            premodeLength +  "','1');";

                    SQL_DataBaseWrapper.ExecuteQuery(sQuerySchema);
                }

                editor.putInt("old_version", 14);
                editor.commit();
            }


            // For any non-zero map_layer_type the stored value is shifted by 8, for example 2
            // becomes 10; zero is kept.
            if (settings.getInt("old_version", 5) == 16) {

                int map_layer_type = settings.getInt("map_layer_type",0);

                if(map_layer_type > 0){
                    map_layer_type += 8;
                    editor.putInt("map_layer_type",map_layer_type).commit();
                }

                editor.putInt("old_version", 17);
                editor.commit();
            }


            // Clears the foreground flag on API level 23 and above and the wakeup flag only above
            // 23, then records privacy_policy as true through a separate editor.
            if (settings.getInt("old_version", 5) == 18) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    editor.putBoolean("is_foreground", false);
                }

                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    editor.putBoolean("pref_wakeup_device",false);
                }

                settings.edit().putBoolean("privacy_policy", true).commit();

                editor.putInt("old_version", 19);
                editor.commit();
            }

            // The folder move runs only on API level 30 and above. On older devices this step does
            // not advance old_version, so the next step takes it directly to 25.
            if (settings.getInt("old_version", 5) <= 20) {

                if(Build.VERSION.SDK_INT > 29){
                    Logger.v(Tag,"Change app folders on Android 11",true);

                    String appFolder, appFolderPref;
                    String sTileFolder, sMapsforgeFolderPref;
                    String oldAppPath, oldOSMPath, oldMapsforgePath;

                    // All four paths are read before any rename, so the comparison with the
                    // mapsforge folder further down uses the values from before this migration.
                    appFolderPref = settings.getString("prefs_app_folder", "");
                    appFolder = settings.getString("prefs_app_folder","");
                    sTileFolder = settings.getString("pref_map_folder","");
                    sMapsforgeFolderPref = settings.getString("pref_mapsforge_folder","");

                    // old folder paths
                    oldAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "LiveGPSTravelTracker";
                    oldOSMPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "osmdroid";
                    oldMapsforgePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "LiveGPSTravelTracker";

                    sTemp = Environment.getExternalStorageDirectory().getAbsolutePath();

                    // A folder still at the old default is renamed to the Commons path, and the
                    // preference is updated only if the rename succeeds. A custom folder outside
                    // "Documents" instead sets map_folder_update_dialog.
                    if(appFolder != null && appFolder.trim().length() != 0) {
                        if(appFolder.equalsIgnoreCase(oldAppPath)) { // is old app folder
                            File appFolderFile = new File(appFolder);
                            File newAppFile = new File(Commons.getAppPath(getApplicationContext()));
                            if (appFolderFile.canRead() && appFolderFile.canWrite()) {
                                if (appFolderFile.renameTo(newAppFile)) {
                                    Logger.v(Tag,"Rename app folder to " + newAppFile.getAbsolutePath(),true);
                                    settings.edit().putString("prefs_app_folder",newAppFile.getAbsolutePath()).commit();
                                }
                            }
                        }
                        else {
                            if(!appFolder.contains(sTemp + File.separator + "Documents")) { // If current path is not documents folder - show dialog
                                editor.putBoolean("map_folder_update_dialog", true);
                            }
                            else {
                                Logger.v(Tag, "App folder move skipped. Current path: " + appFolder, true);
                            }
                        }
                    }

                    // Same handling as the app folder, using the map tile path from
                    // Commons.getMapPath.
                    if(sTileFolder != null && sTileFolder.trim().length() != 0) {
                        if(sTileFolder.equalsIgnoreCase(oldOSMPath)) { // is old osm folder
                            File appFolderFile = new File(sTileFolder);
                            File newAppFile = new File(Commons.getMapPath(getApplicationContext()));
                            if (appFolderFile.canRead() && appFolderFile.canWrite()) {
                                if (appFolderFile.renameTo(newAppFile)) {
                                    Logger.v(Tag,"Rename osm map folder to " + newAppFile.getAbsolutePath(),true);
                                    settings.edit().putString("pref_map_folder",newAppFile.getAbsolutePath()).commit();
                                }
                            }
                        }
                        else {
                            if(!sTileFolder.contains(sTemp + File.separator + "Documents")) { // If current path is not documents folder - show dialog
                                editor.putBoolean("map_folder_update_dialog", true);
                            }
                            else {
                                Logger.v(Tag, "Osm map folder move skipped. Current path: " + sTileFolder, true);
                            }
                        }
                    }

                    // When the mapsforge folder is the app folder, its preference is set to the
                    // current app path and that directory is created if missing; mkdir makes only
                    // the last path element.
                    if(appFolderPref.equals(sMapsforgeFolderPref)) { // mapsforge path equals to app folder
                        Logger.v(Tag,"MapsForge folder equals to app folder. Move skipped.",true);
                        String sMapsforgeFolder = Commons.getAppPath(getApplicationContext());

                        File mapsforgeDir = new File(sMapsforgeFolder);

                        if(!mapsforgeDir.exists()){
                            mapsforgeDir.mkdir();
                        }

                        editor.putString("pref_mapsforge_folder",sMapsforgeFolder);
                    } else if(sMapsforgeFolderPref != null && sMapsforgeFolderPref.trim().length() != 0) {
                        if(sMapsforgeFolderPref.equalsIgnoreCase(oldMapsforgePath)) { // is old mapsforge folder
                            File mapsforgeFolderFile = new File(sMapsforgeFolderPref);
                            File newAppFile = new File(Commons.getAppPath(getApplicationContext()));
                            if (mapsforgeFolderFile.canRead() && mapsforgeFolderFile.canWrite()) {
                                if (mapsforgeFolderFile.renameTo(newAppFile)) {
                                    Logger.v(Tag,"Rename mapsforge folder to " + newAppFile.getAbsolutePath(),true);
                                    settings.edit().putString("pref_mapsforge_folder",newAppFile.getAbsolutePath()).commit();
                                }
                            }
                        }
                        else {
                            if(!sMapsforgeFolderPref.contains(sTemp + File.separator + "Documents")) { // If current path is not documents folder - show dialog
                                editor.putBoolean("map_folder_update_dialog", true);
                            }
                            else {
                                Logger.v(Tag, "MapsForge folder move skipped. Current path: " + sMapsforgeFolderPref, true);
                            }
                        }
                    }

                    // The version is set to 21 inside the API check, and the commit also persists
                    // any map_folder_update_dialog flag set above.
                    editor.putInt("old_version", 21);
                    editor.commit();
                }
            }

            // The non-first-run branch above has already committed first_dlg_run as false, so
            // existing installs reach the else side and get "pref_country" set to "en".
            if(settings.getInt("old_version", 5) < 25){
                if(settings.getBoolean("first_dlg_run",true)) { // Do nothing on first run
                }
                else{
                    settings.edit().putString("pref_country", "en").commit();
                }

                editor.putInt("old_version", 25);
                editor.commit();
            }

            // For every version below 27, "set_no_sent_data" is set to true.
            if(settings.getInt("old_version", 5) < 27) {
                editor.putBoolean("set_no_sent_data", true);
                editor.putInt("old_version", 27);
                editor.commit();
            }

            // The last step clears the update state with show_update_changes set to true and
            // stores app_version, so later launches skip the chain until the version code rises
            // again.
            if(settings.getInt("old_version", 5) < app_version) {
                reset_update(settings,true);
                editor.putInt("old_version", app_version);
                editor.commit();
            }
        }
    }

    /**
     * If the old folder is writable, the preference is pointed at the app path and each readable
     * child of the old folder is renamed into it. Otherwise the preference is reset to the app
     * path, the directory is created, and "change_map" is set. In both cases the preference is
     * committed before any file moves, and the results of renameTo are not checked.
     */
    public static void setNewMapForgeFolder(Context context, String sOldFolder){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if(CustomTools.is_write_access(sOldFolder)) { // if app can write to old folder
            String sMainMapsforgeFolder = Commons.getAppPath(context);
            File oldFile = new File(sOldFolder); // old file folder

            File mapsforgeDir = new File(sMainMapsforgeFolder);

            if (!mapsforgeDir.exists()) {
                mapsforgeDir.mkdir();
            }

            Logger.v(Tag,"Move mapsforge folder from " + sOldFolder + " to " + sMainMapsforgeFolder, true);

            settings.edit().putString("pref_mapsforge_folder", sMainMapsforgeFolder).commit();

            File[] oldAppChildren = oldFile.listFiles();

            if (oldAppChildren != null && oldAppChildren.length != 0) {
                for (File fItemFile : oldAppChildren) {
                    if (fItemFile.canRead()) {
                        //Move file to new directory
                        String sFile = fItemFile.getAbsolutePath();
                        Logger.v(Tag,"Copy " + sFile, true);
                        // String.replace changes every occurrence of the old folder text. For
                        // example, with old "/a/maps" and new "/b/app", "/a/maps/x.map" becomes
                        // "/b/app/x.map".
                        sFile = sFile.replace(sOldFolder, sMainMapsforgeFolder);
                        fItemFile.renameTo(new File(sFile));
                    }
                }
            }
        }
        else if (!CustomTools.is_write_access(sOldFolder)){ // if can't write to current mapsforge folder then do default folder

            String sMainMapsforgeFolder = Commons.getAppPath(context);

            Logger.v(Tag,"MapsForge folder access denied. Create new folder " + sMainMapsforgeFolder, true);

            settings.edit().putString("pref_mapsforge_folder", sMainMapsforgeFolder).commit();

            File mapsforgeDir = new File(sMainMapsforgeFolder);

            if (!mapsforgeDir.exists()) {
                mapsforgeDir.mkdir();
            }

            settings.edit().putBoolean("change_map",true).commit();
        }
    }

    /**
     * After a successful move, sOldFolder is reassigned to the new tile folder, so the second
     * check tests the new location. If that is not writable, the preference is set again to the
     * same default and the directory is created; unlike the mapsforge helper, no "change_map" flag
     * is set.
     */
    public static void setNewMapFolder(Context context, String sOldFolder){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if(CustomTools.is_write_access(sOldFolder)) { // if app can write to old osmdroid folder
            String sTileFolder = Commons.getMapPath(context);
            File oldFile = new File(sOldFolder); // old file folder

            File mapDir = new File(sTileFolder);

            if (!mapDir.exists()) {
                mapDir.mkdir();
            }

            Logger.v(Tag,"Move osmdroid folder from " + sOldFolder + " to " + sTileFolder, true);

            settings.edit().putString("pref_map_folder", sTileFolder).commit();

            File[] oldAppChildren = oldFile.listFiles();

            if (oldAppChildren != null && oldAppChildren.length != 0) {
                for (File fItemFile : oldAppChildren) {
                    if (fItemFile.canRead()) {
                        //Move file to new directory
                        String sFile = fItemFile.getAbsolutePath();
                        sFile = sFile.replace(sOldFolder, sTileFolder);
                        Logger.v(Tag,"Copy " + sFile, true);
                        fItemFile.renameTo(new File(sFile));
                    }
                }
            }

            sOldFolder = sTileFolder;
        }


        if(!CustomTools.is_write_access(sOldFolder)) { // if can't write to current osmdroid folder then do default folder

            String sTileFolder = Commons.getMapPath(context);

            Logger.v(Tag,"Osmdroid folder access denied. Create new folder " + sTileFolder, true);

            settings.edit().putString("pref_map_folder", sTileFolder).commit();

            File mapDir = new File(sTileFolder);

            if (!mapDir.exists()) {
                mapDir.mkdir();
            }
        }
    }

    /**
     * Same move-or-reset pattern as setNewMapForgeFolder, applied to "prefs_app_folder", without
     * setting a map-change flag.
     */
    public static void setNewAppFolder(Context context, String sOldFolder){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (CustomTools.is_write_access(sOldFolder)) { // if app can write to old folder
            String sAppFolder = Commons.getAppPath(context);

            File oldFile = new File(sOldFolder); // old file folder

            File appDir = new File(sAppFolder);

            if (!appDir.exists()) {
                appDir.mkdir();
            }

            Logger.v(Tag,"Move app folder from " + sOldFolder + " to " + sAppFolder, true);

            settings.edit().putString("prefs_app_folder", sAppFolder).commit();

            File[] oldAppChildren = oldFile.listFiles();

            if (oldAppChildren != null && oldAppChildren.length != 0) {
                for (File fItemFile : oldAppChildren) {
                    if (fItemFile.canRead()) {
                        //Move file to new directory
                        String sFile = fItemFile.getAbsolutePath();
                        sFile = sFile.replace(sOldFolder, sAppFolder);
                        Logger.v(Tag,"Copy " + sFile, true);
                        fItemFile.renameTo(new File(sFile));
                    }
                }
            }
        }
        else if (!CustomTools.is_write_access(sOldFolder)) { // if can't write to current folder then do default folder

            String sAppFolder = Commons.getAppPath(context);

            Logger.v(Tag,"App folder access denied. Create new folder " + sAppFolder, true);

            settings.edit().putString("prefs_app_folder", sAppFolder).commit();

            File appDir = new File(sAppFolder);

            if (!appDir.exists()) {
                appDir.mkdir();
            }
        }
    }

    /**
     * Clears the stored update state: the availability flag, its parameters and a zero timestamp.
     * Whether the change notes are shown is taken from bShowChange.
     */
    private void reset_update(SharedPreferences settings_old, boolean bShowChange) {
        SharedPreferences.Editor upd_editor = settings_old.edit();

        upd_editor.putBoolean("update_available",false);
        upd_editor.putString("update_params", "");
        upd_editor.putLong("update_timestamp", 0);
        upd_editor.putBoolean("show_update_changes", bShowChange);
        upd_editor.commit();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before it is attached, so resources resolved
        // through this Application already use the saved language.
        Commons.ContextUtils.setLocale(base);
        super.attachBaseContext(base);
        // Called after the parent attach, so this object already has its base context when the
        // split and multidex loaders install.
        SplitCompat.install(this);
        MultiDex.install(this);
    }
}

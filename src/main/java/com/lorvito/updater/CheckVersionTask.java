/*
 * Runs an update check in the background and acts on the answer on the main thread. doInBackground
 * takes an optional app name and, when a network connection is reported, fetches a text response
 * from a URL built by WebApi, or returns an empty string otherwise. onPostExecute reapplies the
 * saved language to the context's resources, splits the response on "|" into exactly four fields
 * and compares the fourth, a version code, with the one passed in. Depending on check_type and the
 * "update_activity" and "check_first" preferences, it shows an Updater dialog, or it stores the
 * response and can post a status-bar notification.
 */
package com.lorvito.updater;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckVersionTask extends AsyncTask<String, Void, String>
{
    private static final String Tag = "CheckVersionTask";

    private final Context context;
    /**
     * Zero selects the dialog branches in onPostExecute; any other value always goes to storing
     * the update and, if enabled, notifying.
     */
    private final int check_type;
    /**
     * When true, dialog type 2 is used instead of 3.
     */
    private final boolean is_hosting;
    private int version_code, color_theme;
    private String app_folder;
    private boolean update_notification;
    /**
     * Set in doInBackground from the first argument and read again in onPostExecute to choose the
     * dialog type; stays empty when no argument is given.
     */
    String app_name = "";

    public CheckVersionTask(Context base, int version_code, int check_type, boolean is_hosting, String app_folder, boolean update_notification, int color_theme)
    {
        this.context = base;
        this.version_code = version_code;
        this.check_type = check_type;
        this.is_hosting = is_hosting;
        this.app_folder = app_folder;
        this.update_notification = update_notification;
        this.color_theme = color_theme;
    }

    /**
     * Checking for updates
     * */
    @Override
    protected String doInBackground(String... args)
    {
        Logger.d(Tag, "Update task start.", false);
        String result = "";
        // With no argument, app_name stays empty and is still passed to the network check and the
        // URL builder.
        if(args != null && args.length > 0)
        {
            try {
                app_name = args[0];
            }
            catch (IndexOutOfBoundsException ignored) {app_name = "";}
        }
        if(CustomTools.haveNetworkConnection(context, app_name))
        {
            String Link = WebApi.getVersionAppPhpPath(context.getApplicationContext(), app_name);
            // onPostExecute treats a null and an empty result the same way, as a failed check.
            result = HttpTools.HttpsGetRequest(Link);
        }
        return result;
    }

    /**
     * After completing background task.
     * **/
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        SharedPreferences SharedPrefAll = PreferenceManager.getDefaultSharedPreferences(context);
        // update_activity defaults to false, and check_first defaults to true, so the first
        // automatic check of a fresh install takes the first-check branch.
        boolean update_activity = SharedPrefAll.getBoolean("update_activity", false);
        boolean check_first = SharedPrefAll.getBoolean("check_first", true);

        //##########################-Update current Locale settings-#########################
        if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).contains("pref_language")) //changing locale
        {
            try {
                // The language is stored as a string. A non-numeric value throws and leaves the
                // locale unchanged, zero or negative also leaves it unchanged, and numbers above 4
                // fall back to "en"; for example "3" gives "es".
                int pref_language = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("pref_language", "1"));
                if (pref_language > 0) {
                    String pref_localiz = "en";
                    switch (pref_language) {
                        case 1: //en
                            pref_localiz = "en";
                            break;
                        case 2: //ru
                            pref_localiz = "ru";
                            break;
                        case 3: //es
                            pref_localiz = "es";
                            break;
                        case 4: //et
                            pref_localiz = "et";
                            break;
                    }
                    Locale locale = new Locale(pref_localiz);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    // Updating the context's resources here makes the getString calls below return
                    // text in the chosen language.
                    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                }
            }
            catch (NumberFormatException ignore) {}
        }

        if(result != null && !result.equals(""))
        {
            Logger.i("", result, false);
            int dialog_type;
            if (is_hosting || app_name.contains("ertt")) dialog_type = 2;
            else dialog_type = 3;
            //###########################-Try to get update version_other-#################################
            String[] params = result.split("\\|");
            if(params != null && params.length == 4)
            {
                try
                {
                    int new_version_code = 0;
                    try {
                                // On a parse failure new_version_code stays 0, which the check
                                // below sends to updateErrorDialog.
                                new_version_code = Integer.valueOf(params[3]);
                    }
                    catch (NumberFormatException e) {Logger.e(Tag, "", e, true);}
                    Logger.i(Tag, "Current version code = " + version_code + ". New version code = " + new_version_code, true);
                    // A zero on either side counts as an unknown version, not as a comparison.
                    if (version_code != 0 && new_version_code != 0)
                    {
                        // Only a strictly higher code counts as an update; an equal or lower code
                        // takes the no-update branch.
                        if (new_version_code > version_code) //########################-Current update dialog-#########################
                        {
                            if (check_type == 0 && update_activity) //manual mode - show dialog without saving to preferences
                            {
                                // Long.valueOf on params[2] can throw NumberFormatException here
                                // and in the branches below; the outer catch only logs it, so no
                                // dialog appears.
                                Updater.create_ask_dlg(context, dialog_type, context.getString(R.string.new_version) + " " + params[0], context.getPackageName(), app_folder, params[1], Long.valueOf(params[2]), false, color_theme);
                            }
                            else if (check_type == 0 && check_first) //first check: show dialog once, then clear check_first
                            {
                                //######################-Show Update Dialog-#################################
                                Updater.create_ask_dlg(context, dialog_type, context.getString(R.string.new_version1) + " " + params[0], context.getPackageName(), app_folder,params[1], Long.valueOf(params[2]), false, color_theme);
                                // Clearing check_first means that later checks with check_type 0
                                // and without update_activity fall through to the storing branch.
                                SharedPreferences.Editor editor = SharedPrefAll.edit();
                                editor.putBoolean("check_first", false);
                                editor.commit();
                            }
                            else //remember the available update and optionally notify
                            {
                                // This branch is reached when check_type is nonzero, or when it is
                                // zero with neither update_activity nor check_first set. The raw
                                // response is kept under "update_params".
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putBoolean("update_available", true);
                                editor.putString("update_params", result);
                                editor.commit();
                                if (update_notification) {
                                    //###################-Show Update notification in status bar-#############################
                                    //next update check after one week
                                    long next_update_after = System.currentTimeMillis() + 604800000;
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                                    Logger.i(Tag, "next update check: " + sdf.format(next_update_after), true);
                                    // The timestamp goes through the same editor, so a second
                                    // commit is needed to persist it.
                                    editor.putLong("update_timestamp", next_update_after);
                                    editor.commit();
                                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Same arguments as the manual dialog, except that the flag is
                                    // true where the dialogs pass false.
                                    Intent intent = Updater.create_ask_dlg_intent(context, dialog_type, context.getString(R.string.new_version) + " " + params[0], context.getPackageName(), app_folder,params[1], Long.valueOf(params[2]), true, color_theme);
                                    // From Android O, a notification must belong to a channel, so
                                    // the channel is created before posting; creating one that
                                    // already exists does not duplicate it.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        String NOTIFICATION_CHANEL = "Service_FakeChecker";
                                        final String NOTIFICATION_CHANEL_NOTIFY = context.getString(R.string.notification_ext_service_channel);
                                        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANEL, NOTIFICATION_CHANEL_NOTIFY, NotificationManager.IMPORTANCE_LOW);
                                        NotificationManager notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
                                        notificationManager.createNotificationChannel(chan);
                                        // Both branches use notification id 100006, so a repeated
                                        // check replaces the earlier notification instead of
                                        // adding another.
                                        mNotificationManager.notify(100006,
                                                CustomTools.get_chanel_notification(context, NOTIFICATION_CHANEL, intent, android.R.drawable.ic_menu_upload, 0,
                                                        context.getText(R.string.notification_update_text).toString(),
                                                        "", true, false));
                                    } else {
                                        CustomTools.ShowNotification(context, intent, mNotificationManager, android.R.drawable.ic_menu_upload, 0,
                                                context.getText(R.string.notification_update_text).toString(), "", 100006, true, false);
                                    }
                                }
                            }
                        }
                        else //################-No new version available-################
                        {
                            // The no-update message is shown only in manual mode; automatic checks
                            // stay silent.
                            if (check_type == 0 && update_activity) {
                                Updater.create_ask_dlg(context, 1, context.getString(R.string.no_update), context.getPackageName(), "", "", 0L, false, color_theme);
                            }
                        }
                    }
                    else
                        updateErrorDialog(update_activity);
                }
                catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {Logger.e(Tag, "", e, true);}
            }
            else
                updateErrorDialog(update_activity);
        }
        else
            updateErrorDialog(update_activity);
        Logger.d(Tag, "Update task finish.", false);
    }

    /**
     * Shows the error dialog only for a manual check with update_activity set; in every other case
     * a failed check is silent.
     */
    private void updateErrorDialog(boolean update_activity)
    {
        if (check_type == 0 && update_activity) {
            Updater.create_ask_dlg(context, 1, context.getString(R.string.update_error), context.getPackageName(), "", "", 0L, false, color_theme);
        }
    }
}

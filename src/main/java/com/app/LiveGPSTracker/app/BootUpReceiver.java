/*
 * Handles a received broadcast by possibly restarting the tracker, resuming pending travel
 * finishing and setting up sync work, all driven by saved preferences.
 */
package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lib.logger.Logger;

public class BootUpReceiver extends BroadcastReceiver {
    private static final String Tag = "LGTA_BootUp";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag, "onReceive", true);
        startTravelAfterReboot(context, Tag);
    }

    /**
     * Static so it can run without a receiver instance; LogTag only labels the log lines.
     */
    public static void startTravelAfterReboot(Context context, String LogTag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Mode 1, the default, restarts only if work_before_reboot was left true. Mode 2 always
        // restarts, and any other value disables autostart.
        String ST_string = settings.getString("pref_autostart_new", "1");
        int AutoStartMode = Integer.valueOf(ST_string).intValue();
        if (AutoStartMode == 1) {
            Logger.i(LogTag, "Preference autostart is enable, mode start if was running", true);
            if (settings.getBoolean("work_before_reboot", false)) {
                Logger.i(LogTag, "Tracker was running before reboot. Restart", true);
                Commons.start_tracker(context, LogTag, 2);
            } else {
                Logger.i(LogTag, "Tracker was not running before reboot. Ignore", true);
            }
        } else if (AutoStartMode == 2) {
            Logger.i(LogTag, "Preference autostart is enable, mode start always", true);
            Commons.start_tracker(context, LogTag, 2);
        } else {
            Logger.i(LogTag, "Preference autostart disabled. Ignore", true);
        }
        // A non-empty finish_travels value means travels still need finishing. All unfinished
        // WorkManager work is cancelled, then one FinishTravelService run is queued that waits for
        // a connected network.
        if (settings.getString("finish_travels", "").length() != 0) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(FinishTravelService.class).setConstraints(constraints).build();
            WorkManager.getInstance().cancelAllWork();
            WorkManager.getInstance().enqueue(work);
        }
        // Runs after cancelAllWork, so work it schedules is not part of that cancellation.
        TravelParamsActivity.initSyncWorker(context, settings);
    }
}

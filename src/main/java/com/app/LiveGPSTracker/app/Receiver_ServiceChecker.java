package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/**
 * Watchdog alarm of the recording (every 60 s, set by Commons.start_tracker, cancelled by
 * Commons.stop_tracker): restarts GPSService when recording should run and it doesn't.
 */
public class Receiver_ServiceChecker extends BroadcastReceiver {

    private static final String Tag = "LGTA_ServiceChecker";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("not_restart", true)) return;
        if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            CustomTools.start_alarm(context, new Intent(context, Receiver_ServiceChecker.class), Tag, 13, 60);
        } else {
            Logger.i(Tag, "GPSService is not running: restart it", true);
            Commons.start_tracker(context, Tag, 0);
        }
    }
}

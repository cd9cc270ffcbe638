/*
 * Decides whether to launch the travel upload service when this receiver gets a broadcast. With no
 * network connection, it writes a start, no-connection and end entry to the current travel's log,
 * broadcasts a "stop" command with an error message and zero counts, and saves the same outcome in
 * shared preferences. It then sets the "send_service" flag and schedules a retry job for 30
 * seconds later. With a connection and a stored login and password, it starts SendTravelService
 * unless that service is already running, passing on the "handmode" and "travelid" extras. A
 * travel whose site id is 5 is not sent; it gets the same stop broadcast and saved error state,
 * plus a log line, instead.
 */
package com.app.LiveGPSTracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class SendTravelReceiver extends BroadcastReceiver {
    public SendTravelReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The network check comes before the credential check, so the offline path runs even when
        // no login is stored.
        if(!CustomTools.haveNetworkConnection(context,"GPSService"))
        {
            // The log folder is the app-folder preference plus "/Trips/".
            String work_dir = preferences.getString("prefs_app_folder", "");
            work_dir += "/Trips/";

            FileManagerImpl fileManager = new FileManagerImpl(context, work_dir);
            // The offline path always logs to the current travel, even when the broadcast named
            // another travel through "travelid".
            FileOutputStream logStream = fileManager.CreateLogStream(App_Application.getInstance().getTravelManager().getCurrentTravelPath());
            fileManager.WriteToLog(logStream, context.getString(R.string.send_travel_started) + " " + fileManager.GetCurrentDate(".") + " " + fileManager.GetCurrentTime(":", 3) + "\r\n");
            fileManager.WriteToLog(logStream, context.getString(R.string.no_internet_connection) + "\r\n");

            fileManager.WriteToLog(logStream, context.getString(R.string.send_travel_time_end) + " " + fileManager.GetCurrentDate(".") + " " + fileManager.GetCurrentTime(":", 3) + "\r\n");
            fileManager.WriteToLog(logStream, "------------------------" + "\r\n");

            fileManager.CloseLogFile(logStream);

            // The stop broadcast reports an error with zero text and photo counts.
            Intent inIntent = new Intent(SendTravelService.SEND_SERVICE_INTENT);
            inIntent.putExtra("command", "stop");
            inIntent.putExtra("message", context.getString(R.string.error));
            inIntent.putExtra("textcount", 0);
            inIntent.putExtra("photocount", 0);

            // The same outcome is also saved in preferences so it can be read after the broadcast
            // has gone. "send_time" holds the time, a line break, and then the date built from
            // seconds.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("send_msg", context.getString(R.string.error));

                editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                editor.putInt("send_textcount", 0);
                editor.putInt("send_photocount", 0);
                editor.putLong("timemillies", System.currentTimeMillis());
                editor.commit();
            }

            context.sendBroadcast(inIntent);

            // The "send_service" flag is set, and JobSendData is scheduled 30 s (30000 ms) ahead
            // so the send is tried again later.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("send_service", true).commit();
            JobSendData.start_job(context, TimeUnit.SECONDS.toMillis(30),"SendTravelService");

            return;
        }

        // Both login and password must be non-empty; otherwise the broadcast does nothing.
        if ((!preferences.getString("pref_lgt_login", "").equals("")) && (!preferences.getString("pref_lgt_passwd", "").equals(""))) {

            // The service is not started a second time while it is running; in that case the
            // broadcast is ignored.
            if(!ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker",
                    "com.app.LiveGPSTracker.app.SendTravelService")) {
                Intent in = new Intent(context, SendTravelService.class);
                if (intent.getExtras() != null && intent.getExtras().containsKey("handmode")) {
                    in.putExtra("handmode", intent.getExtras().getBoolean("handmode"));
                }

                // A travel id of 0 means the current travel. Any other value is looked up by id
                // and forwarded to the service.
                int travel_id = 0;
                if (intent.getExtras() != null && intent.getExtras().containsKey("travelid")) {
                    travel_id = intent.getExtras().getInt("travelid");
                    in.putExtra("travelid", travel_id);
                }

                TravelManager travelManager = App_Application.getInstance().getTravelManager();
                TravelManager.Travel travel = null;
                if (travelManager != null) {
                    if (travel_id == 0)
                        travel = travelManager.getCurrentTravel();
                    else travel = travelManager.getTravelById(travel_id);
                }

                // Only a found travel with site id 5 is held back. When the travel or the manager
                // is missing, the send goes ahead.
                boolean doNotSend = false;
                if (travel != null) {
                    if (travel.getSiteId() == 5) doNotSend = true;
                }

                if (!doNotSend) {
                    // The "start" broadcast goes out before the service is started, so listeners
                    // see it first.
                    Intent inIntent = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                    inIntent.putExtra("command", "start");
                    context.sendBroadcast(inIntent);

                    CustomTools.start_service(context, in, 0);
                } else {
                    Intent inIntent = new Intent(SendTravelService.SEND_SERVICE_INTENT);
                    inIntent.putExtra("command", "stop");
                    inIntent.putExtra("message", context.getString(R.string.error));
                    inIntent.putExtra("textcount", 0);
                    inIntent.putExtra("photocount", 0);

                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        editor.putString("send_msg", context.getString(R.string.error));

                        editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis()) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
                        editor.putInt("send_textcount", 0);
                        editor.putInt("send_photocount", 0);
                        editor.putLong("timemillies", System.currentTimeMillis());
                        editor.commit();
                    }
                    context.sendBroadcast(inIntent);
                    // The log path is chosen by travel_id in the same way as the travel lookup
                    // above.
                    if(travelManager!=null) {
                        String work_dir = preferences.getString("prefs_app_folder", "");
                        work_dir += "/Trips/";

                        FileManagerImpl fileManager = new FileManagerImpl(context, work_dir);
                        FileOutputStream log_stream = fileManager.CreateLogStream(travel_id == 0 ? travelManager.getCurrentTravelPath() : travelManager.getTravelPath(travel_id));
                        fileManager.WriteToLog(log_stream, fileManager.GetCurrentDate(".") + " " + fileManager.GetCurrentTime(":", 3) + "\n\n" + context.getString(R.string.send_travel_track_error5) + "\r\n");
                        fileManager.CloseLogFile(log_stream);
                    }
                }
            }
        }
    }
}

/*
 * Reacts to network-change broadcasts by restarting track sending that was waiting for a
 * connection. NetworkUtil reads the active network from ConnectivityManager and reduces it to 0
 * (none), 1 (Wi-Fi) or 2 (mobile). onReceive acts only when connected. The "send_service"
 * preference flag starts the send alarm on any network, while "send_service_wifi" starts it only
 * on Wi-Fi. Each flag is cleared right after its alarm is set, so one flag gives one restart. On
 * API 21 and above, connecting also cancels every job this app has scheduled with JobScheduler.
 */
package com.app.LiveGPSTracker.app;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/*
 * Обработка смены состояния сети
 * */


public class NetworkChangeReceiver extends BroadcastReceiver {

    public static class NetworkUtil {

        public static final int TYPE_WIFI = 1;
        public static final int TYPE_MOBILE = 2;
        public static final int TYPE_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_WIFI = 1;
        public static final int NETWORK_STATUS_MOBILE = 2;

        public static int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null active network means no connection; a connected network that is neither Wi-Fi
            // nor mobile also ends up as TYPE_NOT_CONNECTED.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
            return TYPE_NOT_CONNECTED;
        }

        /**
         * Maps each TYPE_ value to the NETWORK_STATUS_ value with the same number, so Wi-Fi gives
         * 1 and mobile 2; any other value stays 0.
         */
        public static int getConnectivityStatusString(Context context) {
            int conn = NetworkUtil.getConnectivityStatus(context);
            int status = 0;
            if (conn == NetworkUtil.TYPE_WIFI) {
                status = NETWORK_STATUS_WIFI;
            } else if (conn == NetworkUtil.TYPE_MOBILE) {
                status = NETWORK_STATUS_MOBILE;
            } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
                status = NETWORK_STATUS_NOT_CONNECTED;
            }
            return status;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = NetworkUtil.getConnectivityStatusString(context);
        Logger.i("NetworkState", "Change network connect", false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Restart send service
        if (status != NetworkUtil.NETWORK_STATUS_NOT_CONNECTED) {  	
             final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
             
         			// Начало отправки при подключении
         			if (settings.getBoolean("send_service", false)) {
         				CustomTools.start_alarm(context, new Intent(context, SendTravelReceiver.class), "Send track", 13, 5);
            			// commit writes the cleared flag synchronously, so a broadcast that
            			// arrives right after this one does not schedule a second alarm.
            			settings.edit().putBoolean("send_service", false).commit();
         			}

             // Отправка, ожидающая подключения по WIFI
             if (settings.getBoolean("send_service_wifi", false)) {
            	 // The Wi-Fi flag is cleared only when the current network is Wi-Fi; on mobile
            	 // data it stays set and waits for a later Wi-Fi broadcast.
            	 if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI) {
             		CustomTools.start_alarm(context, new Intent(context, SendTravelReceiver.class), "Send track", 13, 5);
                	settings.edit().putBoolean("send_service_wifi", false).commit();
             	}
             }
             
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            	final JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
              	// cancelAll removes every pending job that this app scheduled, not only jobs for
              	// sending.
              	jobScheduler.cancelAll();
            }
         }
         ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
    }
    
}

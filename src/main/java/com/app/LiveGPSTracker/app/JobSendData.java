/*
 * Runs as a JobScheduler job that, when preference flags ask for it, starts an alarm aimed at
 * SendTravelReceiver to send the track. start_job schedules one run after a given delay, skipping
 * when no login or password is stored or when GPSService is already running. onStartJob reads two
 * one-shot flags: "send_service" starts the alarm unconditionally, "send_service_wifi" only on a
 * Wi-Fi connection, and each flag is cleared once its alarm has been started.
 */
package com.app.LiveGPSTracker.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class JobSendData extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i("JobSender", "Send data to server", false);
        Context cntx = this.getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
        if (sp.getBoolean("send_service", false)) {
            String section_name = "Send track";
            int alarm_number = 13;
            Intent sendintent = new Intent(cntx, SendTravelReceiver.class);
            CustomTools.start_alarm(cntx, sendintent, section_name, alarm_number, 5);
            // commit writes the cleared flag synchronously, so a following job run does not start
            // the alarm again.
            sp.edit().putBoolean("send_service",false).commit();
        }
        // Without Wi-Fi this flag stays set and a later run retries; with both flags set the alarm
        // can be started twice in one run.
        if (sp.getBoolean("send_service_wifi", false)) {
            int status = NetworkChangeReceiver.NetworkUtil.getConnectivityStatus(cntx);
            // 1 means a Wi-Fi connection
            if (status == 1) {
                String section_name = "Send track";
                int alarm_number = 13;
                Intent sendintent = new Intent(cntx, SendTravelReceiver.class);
                CustomTools.start_alarm(cntx, sendintent, section_name, alarm_number, 5);
                sp.edit().putBoolean("send_service_wifi",false).commit();
            }
        }
        // false tells the system the work finished inside this call, so no jobFinished call is
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the system not to reschedule the job when it is stopped early.
        return false;
    }

    /**
     * Returns 1 when scheduling succeeded and 0 otherwise, including below API 21, without
     * credentials, or while GPSService runs.
     */
    public static int start_job(Context context,long min_latency, String tag){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String login = sp.getString("pref_lgt_login","");
            String passwd = sp.getString("pref_lgt_passwd","");
            if (login.equals("") || passwd.equals("")){
                return 0;
            }
            if (ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker",
                    "com.app.LiveGPSTracker.app.GPSService")){
                return 0;
            }
            JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            Logger.i(tag, "Create new job ", true);
            // Cancels every pending job of this app first, so only the newest request stays
            // scheduled.
            js.cancelAll();
            ComponentName serv = new ComponentName(context, JobSendData.class);
            // The job id is the current time in milliseconds narrowed to int, so it differs
            // between calls.
            JobInfo.Builder builder = new JobInfo.Builder(  (int)new Date().getTime(), serv);
            builder.setMinimumLatency(min_latency);
            // A deadline equal to the minimum latency makes the job run once the delay has passed
            // even if the network constraint is unmet, e.g. min_latency 60000 runs it about a
            // minute later.
            builder.setOverrideDeadline(min_latency);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);
            builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(10), JobInfo.BACKOFF_POLICY_LINEAR);
            // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0) rather than the job id, so
            // the check below tests success.
            int job_id = js.schedule(builder.build());
            if (job_id > 0){
                Logger.i("JobSender", "New job created", true);
            } else {
                Logger.i("JobSender", "New job dosn't created", true);
            }
            return job_id;
        }
        return 0;
    }
}

/*
 * Runs as a background WorkManager job that asks the app-wide travel manager to load travels from
 * the server and shows a toast chosen by the reply. When the input flag "isSync" is true, it then
 * syncs travels for the login passed in the input data. Both steps report through callbacks, so
 * doWork blocks on a one-count latch that the last callback in the chain releases.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.CountDownLatch;

public class FirstSyncWorker extends Worker {

    private final String Tag = "FirstSyncWorker";

    private TravelManager travelManager;

    private SharedPreferences preferences;

    private final CountDownLatch syncLatch;

    private boolean isSync;

    private String oldLogin;

    public FirstSyncWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        // One count is enough because only one release happens per run: after loading when no sync
        // is requested, or after the sync completes.
        syncLatch = new CountDownLatch(1);
    }

    @Override
    public Result doWork() {

        Commons.initLocale(getApplicationContext());

        travelManager = App_Application.getInstance().getTravelManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing "isSync" key reads as false, so by default only the load step runs.
        isSync = getInputData().getBoolean("isSync", false);

        oldLogin = getInputData().getString("login");

        syncTravels();

        try {
            // doWork must not return before the callbacks finish, because the job counts as done
            // once doWork returns; an interrupt is only printed and success is still returned.
            syncLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return Result.success();

    }

    private void syncTravels(){
        Logger.v(Tag, "Load travels from server.", false);
        if (travelManager != null){
            travelManager.loadTravelsFromServer(new TravelManager.OnLoadTravelsFromServer() {
                @Override
                public void OnLoadItems(String responce) {
                    Logger.v(Tag, "Load travels from server compeleted.", false);
                    // A null or empty reply shows no toast; a reply without "result" shows the
                    // sent caption, and one containing it shows the error text.
                    if (responce != null && responce.length() != 0) {
                        if (!responce.contains("result")){
                            CustomTools.ShowToast(getApplicationContext(), getApplicationContext()
                                    .getString(R.string.travel_send_caption));
                        } else {
                            CustomTools.ShowToast(getApplicationContext(), getApplicationContext()
                                    .getString(R.string.travel_send_error));
                        }
                    }

                    if (isSync) {
                        Logger.v(Tag, "Start sync travels.", false);
                        travelManager.syncNow(oldLogin, new TravelManager.OnSyncListener() {
                            @Override
                            public void onSyncComplete(int count) {
                                Logger.v(Tag, "Travels was synced.", false);
                                // commit writes synchronously, so the "new_travel" flag is stored
                                // before the latch lets doWork return.
                                preferences.edit().putBoolean("new_travel", true).commit();
                                syncLatch.countDown();
                            }

                            @Override
                            public void onProgress(int progresbarStatus, int dbStartSize) {

                            }
                        });
                    } else {
                        // Without a sync request this is the only place the latch is released.
                        syncLatch.countDown();
                    }
                }
            });
        }
    }
}

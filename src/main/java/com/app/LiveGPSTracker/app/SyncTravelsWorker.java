/*
 * Runs as a WorkManager job that uploads travels whose ids are stored as a JSON set under
 * "not_sync_travels". doWork matches those ids against the travel manager's list. If any match and
 * a network connection exists, sendToServer registers a listener, calls sendTravelToServer, and
 * blocks on a latch until the listener reports back. The result array carries the outcome from
 * listener to doWork: 0 gives success and anything else gives retry. Pending travels with no
 * network also retry, and with nothing pending the job succeeds.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public class SyncTravelsWorker extends Worker {

    private final static String Tag = "SyncTravelsWorker";

    private TravelManager travelManager;
    private ArrayList<TravelManager.Travel> travelsList;
    private SharedPreferences preferences;
    /**
     * A one-element array so the anonymous listener can write the outcome: 0 for success, 1 for
     * failure, 7 when the server map holds "7", or the listener's own nonzero state.
     */
    final int[] result = {0};
    /**
     * Count 1: the listener releases it once and the worker thread waits on it.
     */
    private final CountDownLatch syncLatch = new CountDownLatch(1);

    public SyncTravelsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        travelsList = new ArrayList<>();

        travelManager = App_Application.getInstance().getTravelManager();
        HashSet<Integer> ids = new HashSet<>();

        // Ids that match no known travel are ignored. If none match, the job succeeds and the
        // preference is left as it is.
        String revisions = preferences.getString("not_sync_travels", "");
        if (revisions.length() != 0) {
            Gson gson = new Gson();
            ids.addAll(gson.fromJson(revisions, new TypeToken<HashSet<Integer>>() {
            }.getType()));

            if (travelManager != null && travelManager.getTravelsList() != null && travelManager.getTravelsList().size() != 0)
                for (TravelManager.Travel travel : travelManager.getTravelsList())
                    if (ids.contains(travel.getId())) {
                        travelsList.add(travel);
                    }
        }

        // Pending travels with no connection return retry without sending.
        if (travelsList.size() != 0 && CustomTools.haveNetworkConnection(getApplicationContext(),Tag)) {
            sendToServer();

            if (result[0] == 0) {
                return Result.success();
            } else
                return Result.retry();
        } else if(travelsList.size() != 0 ) return Result.retry();
        else return Result.success();
    }

    private void sendToServer(){

        if (travelManager != null) {
            Logger.v(Tag, "Start travels sync.", true);

            // A new listener is added on each run. The map it receives is keyed by each travel's
            // site id as a string.
            travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                @Override
                public void OnAddItem(int state, HashMap<String, String> map) {
                    if (state == 0) {
                        for (int i = 0; i < travelsList.size(); i++) {
                            // A numeric value above 100 becomes the travel's site id only when
                            // that site id is still negative; for example, "-3" mapped to "1450"
                            // sets 1450. Values from 2 to 99 mark failure, and non-numeric values
                            // are skipped.
                            String siteid = map.get(String.valueOf(travelsList.get(i).getSiteId()));
                            if (siteid != null && !siteid.equals("")) {
                                try {
                                    int id = Integer.valueOf(siteid);
                                    if (id > 100 && travelsList.get(i).getSiteId() < 0)
                                        travelsList.get(i).setSiteId(id);
                                    if (id > 1 && id < 100) {
                                        result[0] = 1;
                                    }
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }

                        // Any "7" in the map overrides the result with 7.
                        for (String status : map.values()) {
                            if (status.equals("7")) result[0] = 7;
                        }

                        // The pending list is cleared only on full success; the broadcast then
                        // asks the UI to refresh.
                        if (result[0] == 0) {
                            preferences.edit().putString("not_sync_travels", "").commit();
                            Intent inIntent = new Intent("lgt_update_activity_intent");
                            getApplicationContext().sendBroadcast(inIntent);
                            Logger.v(Tag, "Travels sync completed successfully.", true);
                        } else
                            Logger.v(Tag, "Travels sync completed failed.", true);

                        travelManager.invalidate();
                    } else
                        result[0] = state;
                    // The latch is counted down in both branches so the await below returns.
                    syncLatch.countDown();
                }
            });

            travelManager.sendTravelToServer(travelsList);

            try {
                syncLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt counts as failure, which leads to retry, and the thread's interrupt
                // flag is restored.
                result[0] = 1;
                Thread.currentThread().interrupt();
            }
        }
    }
}

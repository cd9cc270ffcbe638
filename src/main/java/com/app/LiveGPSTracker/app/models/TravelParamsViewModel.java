/*
 * Drives a travel parameters screen through TravelManager: it loads a travel's data from the
 * server, loads tracks for a list of travels, and adds or updates a travel. Each result is
 * published through LiveData, with taskStart as a shared busy flag. isLoadTrack links two calls:
 * when it is true, loadTavelData leaves the flag raised so that the track load that follows, via
 * loadTrack's completion, is what lowers it.
 */
package com.app.LiveGPSTracker.app.models;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.TravelManager.Travel;

import java.util.ArrayList;
import java.util.HashMap;

public class TravelParamsViewModel extends AndroidViewModel {
    MutableLiveData<String> travelLoadData = new MutableLiveData<>();
    MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    MutableLiveData<ArrayList<Travel>> trackData = new MutableLiveData<>();
    MutableLiveData<AddTravelResult> addTravelResult = new MutableLiveData<>();
    /**
     * When true, the server load of travel data does not lower the busy flag.
     */
    private boolean isLoadTrack = false;

    public TravelParamsViewModel(Application application) {
        super(application);
        taskStart.setValue(false);
    }

    public MutableLiveData<AddTravelResult> getAddTravelResult() {
        return addTravelResult;
    }

    public MutableLiveData<ArrayList<Travel>> getTrackData() {
        return trackData;
    }

    public MutableLiveData<String> getTravelLoadData() {
        return travelLoadData;
    }

    public MutableLiveData<Boolean> getTaskStart() {
        return taskStart;
    }

    public boolean isLoadTrack() {
        return isLoadTrack;
    }

    public void setLoadTrack(boolean loadTrack) {
        isLoadTrack = loadTrack;
    }

    /**
     * Does nothing when either argument is null. A null reply is published as "", so observers
     * always receive a non-null string.
     */
    public void loadTavelData(Travel travelToLoad, TravelManager travelManager) {
        if (travelManager != null) {
            if (travelToLoad != null) {
                taskStart.setValue(true);
                travelManager.loadTravelFromServer(travelToLoad.getSiteId(), new TravelManager.OnLoadTravelsFromServer() {
                    @Override
                    public void OnLoadItems(String data) {
                        if (data == null)
                            data = "";
                        if (!isLoadTrack)
                            taskStart.setValue(false);
                        travelLoadData.setValue(data);
                    }
                });
            }
        }
    }

    /**
     * A null or empty list starts nothing and leaves the flag unchanged. Progress callbacks are
     * ignored, and only completion publishes items and lowers the flag.
     */
    public void loadTrack(ArrayList<Travel> items, TravelManager travelManager) {
        if (travelManager != null) {
            if (items != null) {
                if (items.size() != 0) {
                    taskStart.setValue(true);
                    new TravelManager.LoadTrackTask(getApplication().getApplicationContext(), items, travelManager, new TravelManager.OnLoadTrackListener() {
                        @Override
                        public void onLoadCompete(ArrayList<Travel> items) {
                            trackData.setValue(items);
                            taskStart.setValue(false);
                        }

                        @Override
                        public void onProgressUpdate(int position, int maxPosition) {
                        }
                    }, true).execute();
                }
            }
        }
    }

    /**
     * Result of addTravel: the code and map handed back by TravelManager's listener.
     */
    public static class AddTravelResult {
        public int resultCode;
        public HashMap<String, String> map;

        public AddTravelResult(int resultCode, HashMap<String, String> map) {
            this.resultCode = resultCode;
            this.map = map;
        }
    }

    /**
     * skipStartTask only stops the flag from being raised here; the listener still lowers it. The
     * listener is registered before the add or update call that triggers it.
     */
    public void addTravel(TravelManager travelManager, Travel currentTravel, boolean skipStartTask, boolean isUpdate) {
        if (travelManager != null) {
            if (currentTravel != null) {
                if (!skipStartTask)
                    taskStart.setValue(true);
                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int resultCode, HashMap<String, String> map) {
                        addTravelResult.setValue(new AddTravelResult(resultCode, map));
                        taskStart.setValue(false);
                    }
                });
                if (!isUpdate) {
                    // New travels get their creation time in milliseconds, unlike the seconds that
                    // sendPoint stamps on points.
                    currentTravel.setCreated(System.currentTimeMillis());
                    travelManager.addTravel(currentTravel);
                } else travelManager.updateTravel(currentTravel);
            }
        }
    }
}

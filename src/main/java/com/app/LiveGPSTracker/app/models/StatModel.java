/*
 * Android view model behind a travel statistics screen. It runs loading, sending, importing and
 * deleting of travel data through a shared TravelManager on AsyncTasks or plain threads, and hands
 * each outcome to the UI through its own MutableLiveData. Most public methods start work and
 * return at once, so observers learn results later; several longer jobs set taskStart true while
 * they run and false when they report. Loading statistics is a chain: StatInfo reads the summary,
 * its completion asks for send info, and that callback starts IndicatorsTask for indicators and
 * point counts. The travel id stored by setId or loadTravelStat is read by those tasks, by point
 * deletion and by photo import, so it must be set before they run.
 */
package com.app.LiveGPSTracker.app.models;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseBooleanArray;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.AddPhotoShareActivity;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.PointActivity;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class StatModel extends AndroidViewModel {
    private final String Tag = "StatViewModel";
    /**
     * Last statistics task started. loadTravelStat starts a new one only when this is null or
     * finished, so a request that arrives while one is still pending or running is dropped.
     */
    private StatInfo statInfoClass;
    private MutableLiveData<TravelManager.TravelStatInfo> statInfoData = new MutableLiveData<>();
    private MutableLiveData<TravelManager.TravelIndicator> indicatorData = new MutableLiveData<>();
    private MutableLiveData<TravelManager.SendInfo> sendInfoData = new MutableLiveData<>();
    private MutableLiveData<TravelManager.PointsCounter> pointsCounterData = new MutableLiveData<>();
    private TravelManager.Travel currentTravel;
    /**
     * Menu adapter position held by the model. It starts at 0 and is only stored and returned
     * here.
     */
    private int menuAdapterPosition = 0;
    /**
     * Result codes posted by deleteLocalTravels and deleteNotServerTravels. OK means the manager
     * reported success, EMPTY means no travel in the list qualified, and FAIL means the manager
     * returned false.
     */
    public static final int TRAVEL_DELETE_OK = 0;
    public static final int TRAVEL_DELETE_EMPTY = 1;
    public static final int TRAVEL_DELETE_FAIL = 2;
    /**
     * True while a longer job runs. The constructor sets it false so observers start from an idle
     * state.
     */
    private MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    private MutableLiveData<ArrayList<TravelManager.TravelPoint>> pointsData = new MutableLiveData<>();
    private MutableLiveData<String> loadData = new MutableLiveData<>();
    private MutableLiveData<String> travelData = new MutableLiveData<>();
    private MutableLiveData<ArrayList<TravelManager.Travel>> trackData = new MutableLiveData<>();
    /**
     * Posted by deletePoint as {deleted, not synced, entries in checked}.
     */
    private MutableLiveData<Integer[]> deletePoints = new MutableLiveData<>();
    /**
     * Posted by photo import as {all items failed, some but not all failed}.
     */
    private MutableLiveData<Boolean[]> loadPoint = new MutableLiveData<>();
    private MutableLiveData<TravelParamsViewModel.AddTravelResult> resendData = new MutableLiveData<>();
    private MutableLiveData<Integer> deleteNotSyncedTravelResult = new MutableLiveData<>();
    private MutableLiveData<Integer> deleteServerTravelResult = new MutableLiveData<>();
    /**
     * Travel id shared by the statistics tasks, point deletion and photo import. A value of -1
     * makes loadTravelStat return early and makes PointTask skip its read.
     */
    private int id;
    /**
     * Load position stored for the caller; it stays -1 until setLoadPosition is called.
     */
    private int position = -1;
    private MutableLiveData<List<String>> sendPointsResult = new MutableLiveData<>();
    private UUID syncId;
    private boolean sendChecked;
    private MutableLiveData<Boolean> updateFolder = new MutableLiveData<>();
    private TravelManager travelManager;
    /**
     * Posted to token when no network is found. It is kept apart from the -1 that TokenTask posts
     * when the server answer is rejected.
     */
    public static final Integer NO_INTERNET_CONNECTION = -2;
    private MutableLiveData<Integer> token = new MutableLiveData<>();
    private MutableLiveData<List<NoSendTravel>> noSendTravelsData = new MutableLiveData<>();

    public MutableLiveData<Boolean[]> getLoadPoint() {
        return loadPoint;
    }

    public MutableLiveData<Integer[]> getDeletePoints() {
        return deletePoints;
    }

    public MutableLiveData<String> getTravelData() {
        return travelData;
    }

    public MutableLiveData<String> getLoadData() {
        return loadData;
    }

    public MutableLiveData<Boolean> getTaskStart() {
        return taskStart;
    }

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    /**
     * Re-reads the manager from the application instance, replacing the one captured by the
     * constructor. All tasks below read this field at the moment they run.
     */
    public void updateTravelManager() {
        this.travelManager = App_Application.getInstance().getTravelManager();
    }

    public void setCurrentTravel(TravelManager.Travel currentTravel) {
        this.currentTravel = currentTravel;
    }

    public TravelManager.Travel getCurrentTravel() {
        return currentTravel;
    }

    public int getMenuAdapterPosition() {
        Logger.v(Tag, "Menu adapter position = " + menuAdapterPosition, false);
        return menuAdapterPosition;
    }

    public void setMenuAdapterPosition(int menuAdapterPosition) {
        this.menuAdapterPosition = menuAdapterPosition;
    }

    /**
     * The manager is captured once here. loadTravelStat and loadPoints fetch it again only when it
     * is still null and write-storage permission is granted.
     */
    public StatModel(Application application) {
        super(application);
        taskStart.setValue(false);
        travelManager = App_Application.getInstance().getTravelManager();

    }

    public void  setId(int id) {
        this.id = id;
    }

    public MutableLiveData<TravelManager.TravelStatInfo> getStatInfoData() {
        return statInfoData;
    }

    public MutableLiveData<TravelManager.TravelIndicator> getIndicatorData() {
        return indicatorData;
    }

    public MutableLiveData<TravelManager.SendInfo> getSendInfoData() {
        return sendInfoData;
    }

    public MutableLiveData<TravelManager.PointsCounter> getPointsCounterData() {return pointsCounterData;}

    public MutableLiveData<ArrayList<TravelManager.TravelPoint>> getPointsData() {return pointsData;}

    public void loadTravelStat(int id) {
        // The id is stored before the -1 check, so even -1 replaces the id that the other tasks
        // read.
        this.id = id;
        if(travelManager == null && CustomTools.check_permission(getApplication().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            travelManager = App_Application.getInstance().getTravelManager();
        Logger.v(Tag, "Load travel statistic for travel id "+id, false);
        // -1 means there is no travel, so no broadcast is sent and no task is started.
        if(id == -1)
            return;
        // Broadcasts a request to write the cached travel. The statistics task starts 300 ms later
        // on this thread's Looper, so this method must be called from a thread that has one, such
        // as the main thread.
        getApplication().sendBroadcast(new Intent("write_cache_travel"));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // At most one StatInfo runs at a time. While an earlier task is still pending or
                // running, this call starts nothing.
                if(statInfoClass != null) {
                    if(statInfoClass.getStatus() == AsyncTask.Status.FINISHED) {
                        statInfoClass = new StatInfo();
                        statInfoClass.execute();
                    }
                } else {
                    statInfoClass = new StatInfo();
                    statInfoClass.execute();
                }
            }
        }, 300);
    }

    public MutableLiveData<TravelParamsViewModel.AddTravelResult> getResendData() {
        return resendData;
    }

    public void resendTravel(final TravelManager.Travel curTravel) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The result listener is registered before resendTravelData starts, so its
                // OnAddItem callback is in place. It uses postValue because the resend runs off
                // the main thread.
                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int resultCode, HashMap<String, String> addResult) {
                        TravelParamsViewModel.AddTravelResult result = new TravelParamsViewModel.AddTravelResult(resultCode, addResult);
                        resendData.postValue(result);
                    }
                });

                travelManager.resendTravelData(curTravel);
                return null;
            }
        }.execute();
    }

    public MutableLiveData<Integer> getDeleteNotSyncedTravelResult() {
        return deleteNotSyncedTravelResult;
    }

    public MutableLiveData<Integer> getDeleteServerTravelResult() {
        return deleteServerTravelResult;
    }

    /**
     * Deletes only travels never uploaded: those with a site id below zero that are not the
     * current trip. For example, site ids {-3 non-current, -1 current, 12} leave only the first,
     * which is deleted with true as the second argument. Null entries are skipped.
     */
    public void deleteLocalTravels(final ArrayList<TravelManager.Travel> travelsList) {
        new AsyncTask<Void, Void, Void>() {
            // Initial value only; every path below overwrites it before posting.
            int result = TRAVEL_DELETE_OK;
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<TravelManager.Travel> localTravelsList = new ArrayList<>();
                if(travelsList.size() != 0) {
                    Logger.v(Tag, "Start delete local travels, wich not synced with server.", true);
                    for (TravelManager.Travel curTravel: travelsList) {
                        if(curTravel != null) {
                            if (curTravel.getSiteId() < 0 && curTravel.getIsCurrent() != TravelManager.TRIP_CURRENT) {
                                localTravelsList.add(curTravel);
                            }
                        }
                    }
                }
                Logger.v(Tag, "Number of local travels: " + localTravelsList.size(), true);
                // An empty input list and a list with no qualifying travel both post
                // TRAVEL_DELETE_EMPTY without calling the manager.
                if(localTravelsList.size() != 0) {
                    boolean deleteResult = travelManager.deleteNotSyncedTravels(localTravelsList, true);
                    if(deleteResult)
                        result = TRAVEL_DELETE_OK;
                    else
                        result = TRAVEL_DELETE_FAIL;
                } else
                    result = TRAVEL_DELETE_EMPTY;

                deleteNotSyncedTravelResult.postValue(result);
                return null;
            }
        }.execute();
    }

    /**
     * Uses the same filter-then-delete flow as deleteLocalTravels. It selects non-current travels
     * whose site id equals 5, passes false as the manager's second argument, and posts to
     * deleteServerTravelResult.
     */
    public void deleteNotServerTravels(final ArrayList<TravelManager.Travel> travelsList) {
        new AsyncTask<Void, Void, Void>() {
            int result = TRAVEL_DELETE_OK;
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<TravelManager.Travel> localTravelsList = new ArrayList<>();
                if(travelsList.size() != 0) {
                    Logger.v(Tag, "Start delete local travels, wich not synced with server.", true);
                    for (TravelManager.Travel curTravel: travelsList) {
                        if(curTravel != null) {
                            if (curTravel.getSiteId() == 5 && curTravel.getIsCurrent() != TravelManager.TRIP_CURRENT) {
                                localTravelsList.add(curTravel);
                            }
                        }
                    }
                }
                Logger.v(Tag, "Number of local travels: " + localTravelsList.size(), true);
                if(localTravelsList.size() != 0) {
                    boolean deleteResult = travelManager.deleteNotSyncedTravels(localTravelsList, false);
                    if(deleteResult)
                        result = TRAVEL_DELETE_OK;
                    else
                        result = TRAVEL_DELETE_FAIL;
                } else
                    result = TRAVEL_DELETE_EMPTY;

                deleteServerTravelResult.postValue(result);
                return null;
            }
        }.execute();
    }

    public void setLoadPosition(int position) {
        this.position = position;
    }

    public int getLoadPosition() {
        return position;
    }

    public MutableLiveData<List<String>> getSendPointsResult() {
        return sendPointsResult;
    }

    /**
     * Times are whole Unix seconds. If the manager reports nothing pending, the points go out at
     * once. Otherwise the track is uploaded first and the points follow from its completion
     * callback, so they are never sent before that upload reports.
     */
    public void sendPoints(TravelManager travelManager, TravelManager.Travel currentTravel, List<TravelManager.TravelPoint> list) {
        if(!travelManager.isNeedToSend(currentTravel, System.currentTimeMillis() / 1000)) {
            sendPoint(list, travelManager, currentTravel);
        } else {
            travelManager.sendTrackToServer(currentTravel, System.currentTimeMillis() / 1000, new TravelManager.OnTrackSendCompleted() {
                @Override
                public void onComplete(int uploadPointsCount) {
                    sendPoint(list, travelManager, currentTravel);
                }
            }, false);
        }

    }

    /**
     * Runs on a plain thread. Each point is resent in list order and its integer code is stored as
     * a string, so result index i matches list item i.
     */
    private void sendPoint(List<TravelManager.TravelPoint> list, TravelManager travelManager, TravelManager.Travel currentTravel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> result = new ArrayList<>();
                for(TravelManager.TravelPoint point: list) {
                    int sendResult = travelManager.resendPoint(currentTravel, point);
                    Logger.v(Tag, "Send point result: " + sendResult, false);
                    result.add(String.valueOf(sendResult));
                }

                // Recomputes whether the travel still has unsent data and writes the flag back to
                // the store only when it changed.
                boolean haveNoSendData = travelManager.getNoSendData(currentTravel.getId()) != 0;
                if(currentTravel.isNoSendData() != haveNoSendData) {
                    currentTravel.setNoSendData(haveNoSendData);
                    travelManager.setTravelDataPresent(currentTravel);
                }
                // Posted last, after the flag update, so observers see the travel state already
                // refreshed.
                sendPointsResult.postValue(result);
            }
        }).start();
    }

    public void setSendChecked(boolean sendChecked) {
        this.sendChecked = sendChecked;
    }

    public boolean getSendChecked() {
        return sendChecked;
    }


    /**
     * Fetches the manager lazily, as loadTravelStat does, then reads the points for travelId off
     * the main thread through PointTask.
     */
    public void loadPoints(int travelId) {
        Logger.v(Tag, "Load travel points for travel id "+travelId, false);
        if(travelManager == null && CustomTools.check_permission(getApplication().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            travelManager = App_Application.getInstance().getTravelManager();
        new PointTask(travelId).execute();
    }

    public void loadFromServer() {
        taskStart.setValue(true);
        // Both LiveData updates in the callback use setValue, so the manager's callback must
        // arrive on the main thread.
        travelManager.loadTravelsFromServer(new TravelManager.OnLoadTravelsFromServer() {
            @Override
            public void OnLoadItems(String answer) {
                loadData.setValue(answer);
                taskStart.setValue(false);
            }
        });
    }

    public void loadTravel(TravelManager.Travel travel) {
        taskStart.setValue(true);
        // Loads one travel by its site id and passes the server's raw answer to travelData.
        travelManager.loadTravelFromServer(travel.getSiteId(), new TravelManager.OnLoadTravelsFromServer() {
            @Override
            public void OnLoadItems(String answer) {
                travelData.setValue(answer);
            }
        });
    }

    public MutableLiveData<ArrayList<TravelManager.Travel>> getTrackData() {return trackData;}

    /**
     * Uses the manager passed in rather than the field. Progress updates are ignored; only
     * completion publishes the loaded travels and clears taskStart.
     */
    public void loadTrack(ArrayList<TravelManager.Travel> coveredList, TravelManager travelManager) {
        taskStart.setValue(true);
        new TravelManager.LoadTrackTask(getApplication().getApplicationContext(), coveredList,
                travelManager, new TravelManager.OnLoadTrackListener() {
            @Override
            public void onLoadCompete(ArrayList<TravelManager.Travel> result) {
                trackData.setValue(result);
                taskStart.setValue(false);
            }

            @Override
            public void onProgressUpdate(int total, int current) {

            }
        }, true).execute();

    }

    /**
     * Walks overridedPoints by index, and count is the key looked up in checked. For that reason
     * checked must be keyed in the same order as the list.
     */
    public void deletePoint(ArrayList<TravelManager.TravelPoint> overridedPoints, SparseBooleanArray checked) {
        taskStart.setValue(true);
        new AsyncTask<Void, Void, Void>() {
            int count = 0;
            int delCount = 0;
            int notSync = 0;
            // Number of entries in checked, reported as the third value of deletePoints.
            int total = checked.size();
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<TravelManager.TravelPoint> deleteList = new ArrayList<>();
                for (TravelManager.TravelPoint tp : overridedPoints) {
                    if (checked.get(count)) {
                        Logger.i("Point editor", "Deleting point: siteid = " + tp.getSiteid() + " sendid = " + tp.getSendId(), true);
                        // There are three cases based on the two ids. If both are zero, the point
                        // exists only locally and is queued for local deletion. If exactly one is
                        // zero, the point is counted as notSync and kept. If both are nonzero, the
                        // point must be deleted on the server first.
                        if (tp.getSendId() == 0 || tp.getSiteid() == 0) {
                            if (tp.getSiteid() == 0 && tp.getSendId() == 0) {
                                deleteList.add(tp);
                                delCount++;
                                Logger.i("Point editor", "Point doesn't added to server. Trying to delete from local database", true);
                            } else {
                                notSync++;
                                Logger.i("Point editor", "Point doesn't synchronized with server. Can't delete this point" , true);
                            }
                        } else {
                            Logger.i("Point editor", "Point synchronized with server. Trying to delete", true);
                            String deleteRetValue = "";
                            int retryCount = 0;
                            boolean isError;
                            // Up to three attempts while the server answer is empty
                            do {
                                deleteRetValue = travelManager.updatePoint(currentTravel, tp, "delpoint", null);
                                isError = deleteRetValue == null || deleteRetValue.length() == 0;
                                retryCount++;
                            } while (isError && retryCount < 3);
                            Logger.i("Point editor", "Server answer: " + deleteRetValue, true);
                            // Only a server answer containing "1000" or "1007" queues the point
                            // for local deletion; any other answer, including one still empty
                            // after three tries, keeps it. Example: checked points A (both ids 0),
                            // B (sendId 7, siteid 0) and C (both nonzero, answer containing
                            // "1000") give delCount 2 and notSync 1.
                            if (deleteRetValue != null && (deleteRetValue.contains("1000") || deleteRetValue.contains("1007"))) {
                                deleteList.add(tp);
                                delCount++;
                                Logger.i("Point editor", "Point deleted from server succesfully", true);
                            } else {
                                Logger.i("Point editor", "Point not deleted from server", true);
                            }
                        }
                    }
                    ++count;
                }
                Logger.i("Point editor", "Count of deleting points: " + count + " deleted from server: " + delCount, true);
                if(deleteList.size() != 0) {
                    Logger.i("Point editor", "Start of points delete from local db. Count of points: " + deleteList.size(), true);
                    // Local deletion uses the model's id while the server calls use currentTravel,
                    // so both must refer to the same travel.
                    travelManager.deletePoint(deleteList, id);
                } else
                    Logger.i("Point editor", "Local deletion not completed. Count of points, removing from server is 0" , true);
                Logger.i("Point editor", "End of points delete", true);
                // After deletion, the unsent-data flag is re-read from the store and always
                // written back.
                boolean haveNoSendData = travelManager.getNoSendData(currentTravel.getId()) != 0;
                currentTravel.setNoSendData(haveNoSendData);
                travelManager.setTravelDataPresent(currentTravel);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Set in onPostExecute on the main thread, after the background work and the flag
                // update have finished.
                deletePoints.setValue(new Integer[]{delCount, notSync, total});
                taskStart.setValue(false);
            }
        }.execute();
    }

    /**
     * Imports photos the user picked as travel points on an AsyncTask, and ends by setting
     * loadPoint to {all, part}.
     */
    public void loadPoints(final Activity activity, final Intent data) {
        taskStart.setValue(true);
        new AsyncTask<Void, Void, Void>() {
            // Read and write grants used to take persistable Uri permission on API 31 and above.
            int flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION;
            int count = 0;
            boolean all = false;
            boolean part = false;

            @Override
            protected Void doInBackground(Void... voids) {
                // Below API 16 only the single data Uri is read.
                if(Build.VERSION.SDK_INT < 16) {
                    if(!getPhotoFromFile(activity, data.getData()))
                        all = true;
                } else {
                    // A multi-selection arrives as ClipData. Each item is imported separately and
                    // counted on success.
                    if (data.getClipData() != null) {
                        boolean add_result = false;
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            add_result = false;
                            try {
                                add_result = getPhotoFromFile(activity, data.getClipData().getItemAt(i).getUri());
                            } catch (UnsupportedClassVersionError e) {
                                Logger.v(Tag, "Load photo " + data.getClipData().getItemAt(i).getUri() + " failed. Access media location permission is denied.", true);
                            }
                            if(Build.VERSION.SDK_INT >= 31)
                                activity.getContentResolver().takePersistableUriPermission(data.getClipData().getItemAt(i).getUri(), flags);
                            if(add_result)
                                count++;
                        }
                        // Example: three items with two imported give count 2, part true and all
                        // false. No imported items give all true.
                        if(count == 0)
                            all = true;
                        else if(count != data.getClipData().getItemCount())
                            part = true;
                    } else {
                        if(Build.VERSION.SDK_INT >= 31)
                            activity.getContentResolver().takePersistableUriPermission(data.getData(), flags);
                        if(!getPhotoFromFile(activity, data.getData())) {
                            all = true;
                            taskStart.postValue(false);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // taskStart is reset with postValue while loadPoint is set directly, so loadPoint
                // reaches observers first.
                taskStart.postValue(false);
                loadPoint.setValue(new Boolean[]{all, part});
            }


        }.execute();

    }

    /**
     * Builds one photo point from a Uri and returns true only when a point is created. Path
     * resolution depends on the API level; on API 31 and above the Uri string itself serves as the
     * path.
     */
    private boolean getPhotoFromFile(Activity activity, Uri uri) {
        // One-element array used as the result flag. It starts true and every failure path sets it
        // false.
        boolean[] result = {true};
        String path = null;
        if(Build.VERSION.SDK_INT < 11) {
            path = PointActivity.getRealPathFromURI_BelowAPI11(activity, uri);
        }
        // SDK >= 11 && SDK < 19
        else if (Build.VERSION.SDK_INT < 19) {
            path = PointActivity.getRealPathFromURI_API11to18(activity, uri);
        } else if (Build.VERSION.SDK_INT < 31) {
            path = PointActivity.getRealPathFromURI_API19(activity, uri);
        } else {
            path = uri.toString();
        }
        Logger.v(Tag, "Get photo from file uri: " + uri.toString(), true);
        if (path != null) {
            ExifInterface exifInterface = null;
            try {
                // Without ACCESS_MEDIA_LOCATION the EXIF data is never read, exifInterface stays
                // null, and the method returns false without a toast.
                if (CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)) {
                    exifInterface = AddPhotoShareActivity.getExif(getApplication().getApplicationContext(), path, "StatViewModel");
                    Logger.v(Tag, "Get exif data successfully.", true);
                } else {
                    Logger.v(Tag, "Get exif data failure. No permissions to access media location.", true);
                    result[0] = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(Tag, "Get exif data failure", true);
                result[0] = false;
            }
            if (exifInterface != null) {
                String gpsLatitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String gpsLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String gpsDatestamp = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                String gpsAltitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                float[] coords = new float[2];
                // getLatLong is only logged; the point uses the rational strings converted below.
                if(exifInterface.getLatLong(coords)) {
                    Logger.v(Tag, "Float lat = " + coords[0] + "Float lon = " + coords[1], true);
                }

                Logger.v(Tag, "Exif data: lat = " + ((gpsLatitude != null) ? gpsLatitude : "null; ") +
                        " lon = " + ((gpsLongitude != null) ? gpsLongitude : "null; ") +
                        " date = " + ((gpsDatestamp != null) ? gpsDatestamp : "null; ") +
                        " alt = " + ((gpsAltitude != null) ? gpsAltitude : "null; "), true);
                // Date, latitude and longitude must all be present and non-empty. Altitude is
                // optional.
                if ((gpsDatestamp != null && !gpsDatestamp.equals("")) &&
                        (gpsLatitude != null && !gpsLatitude.equals("")) &&
                        (gpsLongitude != null && !gpsLongitude.equals(""))) {
                    AddPhotoShareActivity.Exif exif = new AddPhotoShareActivity.Exif();
                    exif.date = gpsDatestamp;
                    try {
                        // A failed conversion is only logged and exif.lat is not assigned here;
                        // the non-zero coordinate check below then decides whether to continue.
                        exif.lat = AddPhotoShareActivity.convertRationalLatLonToFloat(gpsLatitude, exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AddPhotoShare", "Failed lat. Point not created", true);
                    }

                    try {
                        exif.lon = AddPhotoShareActivity.convertRationalLatLonToFloat(gpsLongitude, exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AddPhotoShare", "Failed lon. Point not created", true);
                    }
                    exif.file = path;

                    if (gpsAltitude != null) {
                        try {
                            // Altitude uses the same rational conversion with its own reference
                            // tag. A failure is logged and exif keeps whatever altitude it already
                            // holds.
                            exif.alt = AddPhotoShareActivity.convertRationalLatLonToFloat(gpsAltitude, exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.e("AddPhotoShare", "Failed altitude. Set 0", true);
                        }
                    }

                    // A point needs both coordinates non-zero. A photo with either value at 0.0 is
                    // rejected with a toast.
                    if(exif.lat != 0.0 && exif.lon != 0.0) {
                        Logger.v(Tag, "Coords not equal 0. Add photo to point.", true);
                        // There are two storage paths: plain File access when the newer API is not
                        // required, and DocumentFile access otherwise. Both build the same kind of
                        // point.
                        if(!FileUtils.isNewApiRequired()) {
                            File file = new File(path);
                            // The photo is converted to JPEG first. If the converted file does not
                            // exist, the import fails.
                            File refactorFile = travelManager.refactorFileToJpg(file, "StatViewModel");
                            if(refactorFile.exists()) {
                                Logger.v(Tag, "File " + refactorFile.getAbsolutePath() + " exists.", true);
                                // Thumbnails go to the travel's ToSend folder. mkdir creates only
                                // that last folder level.
                                String thumbnailFolder = travelManager.getTravelPath(id) + "/ToSend";

                                File thumbFolder = new File(thumbnailFolder);
                                if (!thumbFolder.exists()) {
                                    thumbFolder.mkdir();
                                }
                                // Writes a resized copy under the same file name, with 2000 as the
                                // size argument. That copy is read back later as the thumbnail.
                                TravelManager.resizeImageFileMainThread(activity, refactorFile, new File(thumbnailFolder + "/" + refactorFile.getName()), 2000);

                                TravelManager.TravelPoint travelPoint = new TravelManager.TravelPoint();
                                travelPoint.setNamePoint(exif.date);
                                // Rounded half-up to six decimals; for example, 12.3456789 becomes
                                // 12.345679.
                                travelPoint.setLatitude(new BigDecimal(exif.lat).setScale(6, RoundingMode.HALF_UP).doubleValue());
                                travelPoint.setLongitude(new BigDecimal(exif.lon).setScale(6, RoundingMode.HALF_UP).doubleValue());
                                travelPoint.setAltitude(exif.alt);
                                Date date = null;
                                try {
                                    // Parses the colon-separated EXIF date-time pattern in the
                                    // default time zone. If parsing fails, the unix time is left
                                    // unset.
                                    date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exif.date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if(date != null) {
                                    // Milliseconds are divided down to whole seconds.
                                    travelPoint.setUnixtime(date.getTime() / 1000);
                                }
                                ArrayList<Long> list = new ArrayList<>();
                                list.add(travelPoint.getUnixtime());
                                // Duplicate check by timestamp: the point is created only when
                                // checkPoint finds no existing point of this travel at that time.
                                if(travelManager.checkPoint(list, id).size() == 0) {
                                    travelPoint.setImageFile(refactorFile.getAbsolutePath());
                                    Logger.v(Tag, "Create photo point. Set image file is " + travelPoint.getImageFile(), true);
                                    // The thumbnail is read back from the resized copy and stored
                                    // on the point as a string.
                                    travelPoint.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmapWithoutRotate(getApplication().getApplicationContext(),
                                                                                              thumbnailFolder + "/" + refactorFile.getName())));
                                    travelPoint.setIconPoint(0);
                                    // Photo points get icon 0 and point type 3.
                                    travelPoint.setPointType(3);
                                    Location location = new Location("GPS_PROVIDER");
                                    location.setLatitude(travelPoint.getLatitude());
                                    location.setLongitude(travelPoint.getLongitude());
                                    location.setAltitude(travelPoint.getAltitude());
                                    // The manager locates the timestamp within the travel. The
                                    // returned child code is set on the point, and endDay is
                                    // passed on to the point's creation.
                                    TravelManager.PointPosition position = travelManager.findChildCode(travelPoint.getUnixtime(), id);
                                    travelPoint.setChildCode(position.childCode);
                                    travelManager.createPointFromPhoto(travelPoint, id, position.endDay);
                                } else {
                                    Logger.v(Tag, "Create photo point is failure. Point list size not 0.", true);
                                    result[0] = false;
                                }
                            } else {
                                result[0] = false;
                            }
                        } else {
                            // On this path the path string is a Uri, which is parsed into a
                            // DocumentFile.
                            DocumentFile sourceFile = DocumentFile.fromSingleUri(getApplication().getApplicationContext(), Uri.parse(path));
                            DocumentFile refactorFile = travelManager.refactorFileToJpg(id, sourceFile, "StatViewModel");
                            if(refactorFile.exists()) {
                                Logger.v(Tag, "File " + refactorFile.getUri().toString() + " exists.", true);
                                String thumbnailFolder = travelManager.getTravelPath(id) + "/ToSend";
                                File thumbFolder = new File(thumbnailFolder);
                                if (!thumbFolder.exists()) {
                                    thumbFolder.mkdir();
                                }
                                TravelManager.resizeImageFileMainThread(activity, refactorFile, new File(thumbnailFolder + "/" + refactorFile.getName()), 2000);

                                TravelManager.TravelPoint travelPoint = new TravelManager.TravelPoint();
                                travelPoint.setNamePoint(exif.date);
                                travelPoint.setLatitude(new BigDecimal(exif.lat).setScale(6, RoundingMode.HALF_UP).doubleValue());
                                travelPoint.setLongitude(new BigDecimal(exif.lon).setScale(6, RoundingMode.HALF_UP).doubleValue());
                                travelPoint.setAltitude(exif.alt);
                                Date date = null;
                                try {
                                    date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exif.date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if(date != null) {
                                    travelPoint.setUnixtime(date.getTime() / 1000);
                                }
                                ArrayList<Long> list = new ArrayList<>();
                                list.add(travelPoint.getUnixtime());
                                if(travelManager.checkPoint(list, id).size() == 0) {
                                    // The image is kept in the travel's photo album folder, which
                                    // is created if it is absent.
                                    String photoPath = TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travelManager.getTravelById(id));
                                    File photoAlbumFolder = new File(photoPath);
                                    if (!photoAlbumFolder.exists()) {
                                        photoAlbumFolder.mkdir();
                                    }
                                    String currentPhotoPath;
                                    String photoFileName = "";
                                    // A file Uri gives its path directly. Otherwise the API 19
                                    // helper resolves the path, with a tree-Uri lookup as the
                                    // fallback when that returns null.
                                    if(refactorFile.getUri().getScheme().equals("file")) {
                                        currentPhotoPath = refactorFile.getUri().getPath();
                                    } else {
                                        String rawPhotoPath = PointActivity.getRealPathFromURI_API19(getApplication().getApplicationContext(), refactorFile.getUri());
                                        if(rawPhotoPath == null)
                                            currentPhotoPath = FileUtils.getAbsoluteFileFromTreeUri(getApplication().getApplicationContext(), refactorFile.getUri());
                                        else
                                            currentPhotoPath = rawPhotoPath;
                                    }
                                    String[] parts = null;
                                    if(currentPhotoPath != null) {
                                        parts = currentPhotoPath.split("/");
                                    }
                                    // The file name is the last "/" segment; for example, a path
                                    // ending in "/DCIM/a.jpg" gives "a.jpg".
                                    if(parts != null && parts.length != 0) {
                                        photoFileName = parts[parts.length - 1];
                                    }
                                    if(!photoFileName.isEmpty()) {
                                        // A photo outside the album is copied in, and the point
                                        // stores only the new file name. A photo already inside
                                        // the album keeps its full path.
                                        if (!currentPhotoPath.contains(photoAlbumFolder.getAbsolutePath())) {
                                            File newFile = new File(photoAlbumFolder, photoFileName);
                                            try {
                                                TravelManager.copy(getApplication().getApplicationContext(), refactorFile, newFile);
                                                travelPoint.setImageFile(newFile.getName());
                                                Logger.v(Tag, "Create photo point. Set image file is " + travelPoint.getImageFile(), true);
                                                TravelManager.copyExif(getApplication().getApplicationContext(),
                                                        refactorFile.getUri(),
                                                        newFile.getAbsolutePath(),
                                                        false);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A failed copy returns false at once, so no point
                                                // is created for this photo.
                                                return false;
                                            }
                                        } else if(currentPhotoPath != null) {
                                            travelPoint.setImageFile(currentPhotoPath);
                                            Logger.v(Tag, "Create photo point. Set image file is " + travelPoint.getImageFile(), true);
                                        }
                                    } else if(currentPhotoPath != null) {
                                        travelPoint.setImageFile(currentPhotoPath);
                                        Logger.v(Tag, "Create photo point. Set image file is " + travelPoint.getImageFile(), true);
                                    }
                                    travelPoint.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmapWithoutRotate(getApplication().getApplicationContext(),
                                            thumbnailFolder + "/" + refactorFile.getName())));
                                    travelPoint.setIconPoint(0);
                                    travelPoint.setPointType(3);
                                    Location location = new Location("GPS_PROVIDER");
                                    location.setLatitude(travelPoint.getLatitude());
                                    location.setLongitude(travelPoint.getLongitude());
                                    location.setAltitude(travelPoint.getAltitude());
                                    TravelManager.PointPosition position = travelManager.findChildCode(travelPoint.getUnixtime(), id);
                                    travelPoint.setChildCode(position.childCode);
                                    travelManager.createPointFromPhoto(travelPoint, id, position.endDay);
                                } else {
                                    result[0] = false;
                                    Logger.v(Tag, "Create photo point is failure. Point list size not 0.", true);
                                }
                            } else {
                                result[0] = false;
                            }
                        }
                    } else {
                        // Rejected because a coordinate is zero. The toast is posted to the UI
                        // thread because this runs in the background.
                        Logger.e(Tag, "Error. Coords in exif is 0.", true);
                        result[0] = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomTools.ShowToast(activity, activity.getString(R.string.bad_file_import));
                            }
                        });
                    }
                } else {
                    Logger.e(Tag, "Error. Date or coords is null.", true);
                    // Rejected because the date or a coordinate is missing; the user sees the same
                    // bad-import toast.
                    result[0] = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomTools.ShowToast(activity, activity.getString(R.string.bad_file_import));
                        }
                    });
                }
            }
        } else {
            // No path could be resolved from the Uri, so the import fails with an image-path
            // toast.
            Logger.e(Tag, "Error. Photo path is null. Photo is epsent.", true);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomTools.ShowToast(activity, activity.getString(R.string.image_path_error));
                }
            });
            result[0] = false;
        }
        return result[0];
    }

    public MutableLiveData<Boolean> getUpdateFolder() {
        return updateFolder;
    }

    /**
     * Runs on an AsyncTask. It stores the app and map folders, calls setNewMapForgeFolder only
     * when newMFDir differs from oldMFDir ignoring case, and re-initializes travel data before
     * posting true, so observers react after the data is reloaded.
     */
    public void updateFolder(String folder, String mapFgFolder,String newMFDir, String oldMFDir) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                App_Application.setNewAppFolder(getApplication().getApplicationContext(), folder);
                App_Application.setNewMapFolder(getApplication().getApplicationContext(), mapFgFolder);
                if(!oldMFDir.equalsIgnoreCase(newMFDir))
                    App_Application.setNewMapForgeFolder(getApplication().getApplicationContext(), newMFDir);
                travelManager.initTravelData();
                updateFolder.postValue(true);
                return null;
            }
        }.execute();
    }

    public MutableLiveData<Integer> getToken() {
        return token;
    }

    /**
     * Without a network connection, NO_INTERNET_CONNECTION is posted at once. Otherwise TokenTask
     * later posts either the token or -1.
     */
    public void generateToken() {
        if(CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            new TokenTask().execute();
        } else {
            token.setValue(NO_INTERNET_CONNECTION);
        }
    }

    public MutableLiveData<List<NoSendTravel>> getNoSendTravelsData() {
        return noSendTravelsData;
    }

    /**
     * Runs only while the preference "set_no_sent_data" is true; otherwise nothing is posted. A
     * null manager or null travel list posts null.
     */
    public void getNoSendTravels(final TravelManager travelManager){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        if(preferences.getBoolean("set_no_sent_data", false)) {
            if (travelManager != null && travelManager.getTravelsList() != null) {
                taskStart.setValue(true);
                Thread thread = new Thread(() -> {
                    List<NoSendTravel> result = new ArrayList<>();
                    for (TravelManager.Travel curTravel : travelManager.getTravelsList()) {
                        if (curTravel != null) {
                            Logger.v(Tag, "Start check no sended data to travel.", false);
                            // For each travel, reads the unsent count and the total point count.
                            // Only travels with unsent data get their flags updated and are
                            // reported.
                            int notSendCount = travelManager.getNoSendData(curTravel.getId());
                            TravelManager.PointsCounter totalCounter = travelManager.getPointCount(curTravel.getId());
                            int totalPointsCount = 0;
                            if (totalCounter != null) {
                                    totalPointsCount = totalCounter.getTotalCount();
                            }
                            if (notSendCount != 0){
                                curTravel.setNoSendData(notSendCount != 0);
                                curTravel.setDataPresent(totalPointsCount != 0);
                                travelManager.setTravelDataPresent(curTravel);
                                result.add(new NoSendTravel(curTravel.getId(), notSendCount));
                            }
                            Logger.v(Tag, "End check no sended data to travel. Count = " + notSendCount, false);
                        }
                    }
                    // Clears the preference after the scan, so later calls do nothing until it is
                    // set again.
                    preferences.edit().remove("set_no_sent_data").apply();
                    noSendTravelsData.postValue(result);
                    taskStart.postValue(false);
                });
                thread.start();
            } else
                noSendTravelsData.setValue(null);
        }
    }

    /**
     * Creates a random numeric token, registers it with the server when a login is stored, and
     * posts the token or -1 to token.
     */
    private class TokenTask extends AsyncTask<Void, Void, Void> {
        String result = "";
        int apptoken = 0;
        long time = 0;
        SharedPreferences preferences;
        String username;

        public TokenTask() {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            // The login is read once, when the task is built.
            username = preferences.getString("pref_lgt_login", "");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Logger.i(Tag, "Get token for payment", false);
            // nextInt(999000000) yields 0 to 998999999, so the token lies between 1000000 and
            // 999999999 inclusive.
            apptoken = new SecureRandom().nextInt(999000000) + 1000000;
            // With no login, no server call is made and "1000" is used as the answer, so the token
            // is accepted.
            if(!username.equals(""))
                result = Commons.getToken(getApplication().getApplicationContext(), apptoken);
            else
                result = "1000";
            if(result != null && result.length() != 0) {
                // Records when a non-empty answer arrived; the one-minute check in onPostExecute
                // measures from this time.
                time = System.currentTimeMillis();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.i(Tag, "Token "+apptoken+" created. Result: "+result, false);
            // -1 is posted for an empty, null or rejected answer.
            int token = -1;
            // The token is accepted only if the server confirmed it within the last minute
            if (result != null && result.length() != 0) {
                if (result.contains("1000") && System.currentTimeMillis() - time < 60000) {
                    token = apptoken;
                }
            }
            StatModel.this.token.setValue(token);
        }
    }

    /**
     * Reads the points of one travel in the background and posts the list. It posts null when the
     * model's id is -1, the manager is null or write-storage permission is missing.
     */
    private class PointTask extends AsyncTask<Void, Void, Void> {
        /**
         * Travel id whose points are read. The guard in doInBackground tests the model's id field
         * instead.
         */
        int id;
        private ArrayList<TravelManager.TravelPoint> list;

        public PointTask(int id) {
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(StatModel.this.id != -1 && travelManager != null
                    && CustomTools.check_permission(getApplication().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                list = travelManager.getPointsById(id);
            }
            pointsData.postValue(list);
            return null;
        }
    }

    /**
     * Last step of the statistics chain. It reads the indicators and point counts for the model's
     * id and posts both; a null manager posts nulls.
     */
    private class IndicatorsTask extends AsyncTask<Void, Void, Void> {

        TravelManager.PointsCounter counter = null;
        TravelManager.TravelIndicator travelIndicator = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (travelManager != null) {
                travelIndicator = travelManager.getTravelIndicatorsById(id);
                counter = travelManager.getPointCount(id);
            }
            pointsCounterData.postValue(counter);
            indicatorData.postValue(travelIndicator);
            return null;
        }
    }

    /**
     * First step of the statistics chain. It calls invalidate before reading the travel summary,
     * and posts null when the manager or the permission is missing.
     */
    private class StatInfo extends AsyncTask<Void, Void, Void> {

        private TravelManager.TravelStatInfo statInfo = null;

        @Override
        protected Void doInBackground(Void... voids) {
            if(travelManager != null && CustomTools.check_permission(getApplication().getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                travelManager.invalidate();
                statInfo = travelManager.getTravelInfoById(id);
            }
            statInfoData.postValue(statInfo);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Send info is requested from the main thread after the summary has been posted. Its
            // callback sets sendInfoData and only then starts IndicatorsTask.
            if(travelManager != null && CustomTools.check_permission(getApplication().getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                travelManager.getSendInfo(id, new TravelManager.OnSendInfoListener() {
                    @Override
                    public void onComplete(TravelManager.SendInfo sendInfo) {
                        sendInfoData.setValue(sendInfo);
                        new IndicatorsTask().execute();
                    }
                });
            }
        }
    }

    /**
     * Factory that builds a StatModel from the stored Application whatever class is requested. It
     * therefore fits a ViewModelProvider that is asked for StatModel; the id field is only stored.
     */
    public static class StatViewModelFactory implements ViewModelProvider.Factory {
        private Application mApplication;
        private int id;

        public StatViewModelFactory(Application application, int id) {
            mApplication = application;
            this.id = id;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new StatModel(mApplication);
        }
    }

    /**
     * One travel with unsent data: its id and the unsent count returned by getNoSendData, which is
     * always nonzero here.
     */
    public static class NoSendTravel {
        public int count;
        public int id;

        public NoSendTravel(int id, int count) {
            this.count = count;
            this.id = id;
        }
    }

}

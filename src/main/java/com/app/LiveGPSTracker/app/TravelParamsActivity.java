/*
 * Edits the settings of one trip, either a new one or an existing one passed in as JSON, and
 * submits them through TravelParamsViewModel. onCreate chooses the starting Travel object and
 * binds the views. It then attaches listeners that copy every control into travelParams and
 * observes four LiveData streams from the ViewModel. Saving writes the settings to preferences as
 * the template for the next new trip, skips the network when nothing changed, and otherwise calls
 * addTravel. The add-result observer turns the result codes into toasts or dialogs, sets the
 * activity result and may restart GPSService or broadcast a tracker start. Trips that could not be
 * uploaded are recorded in the "not_sync_travels" preference and handed to a WorkManager job.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.models.TravelParamsViewModel;
import com.app.lgt.permissions.PermissionActivity;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers read the result Intent: "mode" carries isEdit, "isgo" says the tracker should start, and
 * "updated" says whether a save request was sent. The result stays RESULT_CANCELED until a save or
 * go path replaces it.
 */
public class TravelParamsActivity extends AppCompatActivity {

    /**
     * The single source of asynchronous results: add-trip, task-start, track-upload and
     * trip-download data. All of them are observed in onCreate.
     */
    private TravelParamsViewModel viewModel;
    /**
     * One shared progress dialog. The taskStart observer creates it on true and dismisses it on
     * false, and the isShowing check stops a second one being stacked over a visible one.
     */
    private ProgressDialog pd = null;

    /**
     * Points at every row of table_premodes. It is read by onCreate, by the trip-download observer
     * and by modeTravelDialog, and closed only in onDestroy. The list dialog relies on row order
     * matching cursor position.
     */
    private Cursor cursor;
    /**
     * Taken from SQL_DataBaseManager; the matching closeDatabase call is in onDestroy.
     */
    private SQLiteDatabase db;
    /**
     * Log tag, also passed as the caller name to Commons.start_tracker when the service restarts.
     */
    private static final String Tag = "LGT_new_travel";
    private TextView travelMode, travelInterval, travelSendType, travelName, travelAccess, travelPath
            , curText, travelComment;
    private CheckBox changeMode, currentMode, sendComment, viewMode, joinMode, chatMode;
    private Button cancelBtn, saveBtn, goBtn, extSettingsButton, updateBtn;
    /**
     * The working copy of the trip. Every dialog, checkbox and name edit writes into it, and it is
     * what gets serialised into the saved-state bundle, the preferences template and the save
     * request.
     */
    private TravelManager.Travel travelParams;
    private LinearLayout intervalTravelLayout, sendTravelLayout, accessTravelLayout,
            commentModeLayout, nameTravelLayout, modeTravelLayout;
    private RelativeLayout changeModeLayout, currentModeLayout, sendCommentLayout, viewModeLayout
            , joinModeLayout, chatModeLayout;
    private ScrollView primaryLayout, extLayout;
    private TravelManager travelManager;
    /**
     * True when the activity was opened with extras, which means an existing trip is being edited.
     * It selects "created" or "recreated" messages, the path text, whether a site id is assigned
     * on save, and whether the update button is enabled.
     */
    private boolean isEdit = false;
    private int tempLenInterval = 0; //временное значение интервала отправки
    /**
     * Starting size-type interval index, restored into sendInterval the first time the user
     * switches the send type to 2.
     */
    private int tempSizeInterval = 2;
    /**
     * Starting time-type interval index, used the same way when switching to send type 0. Together
     * with the fields above it lets each send type keep its own interval index while the user
     * switches between types.
     */
    private int tempTimeInterval = 1;
    /**
     * Set only by the go button. When true, both the save path and the add-result observer
     * broadcast "starttracker" 1.5 s before or after finishing.
     */
    private boolean isGo = false;
    private int oldMode = 0; //исходный режим активности поездки
    /**
     * Premode switch value captured when the trip was loaded. Together with oldMode it is written
     * back into the preferences template when extended mode is off.
     */
    private int oldSwitch = 0;
    private SharedPreferences preferences;
    /**
     * Filled asynchronously by travelManager.getSendInfo and stays null until that callback runs.
     * warningDialog reads getNoSendPoint from it to decide whether to show the unsent-points
     * warning.
     */
    private TravelManager.SendInfo sendInfo;
    /**
     * Set when a save comes back with per-trip code 7. After that, Back or Cancel re-reads the
     * trip JSON from the launch Intent and passes it to travelManager.restoreTravel before
     * leaving.
     */
    private boolean isNeedRestore = false;

    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag, "OnAttach", false);
        // The locale wrapper must be applied before super so that resources resolved for this
        // activity use the chosen language. SplitCompat.installActivity then makes code and
        // resources from on-demand Play feature modules available here.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate and before setContentView, so the layout is inflated with the
        // locale already set.
        Commons.initLocale(this);

        setContentView(R.layout.travel_params_layout);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Built once and reused in the save listener to parse the preferences template back into a
        // Travel.
        Type type = new TypeToken<TravelManager.Travel>() {
        }.getType();
        // Holds the last saved trip settings as JSON, or "" when nothing has been saved, in which
        // case a fresh Travel is used.
        String jsonTravel = preferences.getString("travel_params", "");
        travelManager = App_Application.getInstance().getTravelManager();
        // The starting trip comes from the first source that exists: saved instance state after
        // recreation, then launch extras (edit mode), then the preferences template, then a new
        // default Travel.
        if (savedInstanceState != null) {
            String dataTravel = savedInstanceState.getString("travel");
            travelParams = new Gson().fromJson(dataTravel, new TypeToken<TravelManager.Travel>() {
            }.getType());
            // These keys mirror onSaveInstanceState exactly, so renaming a key in one place means
            // renaming it in the other.
            tempLenInterval = savedInstanceState.getInt("len");
            tempTimeInterval = savedInstanceState.getInt("time");
            tempSizeInterval = savedInstanceState.getInt("size");
            isEdit = savedInstanceState.getBoolean("edit");
            oldMode = savedInstanceState.getInt("mode");
            oldSwitch = savedInstanceState.getInt("switch");
            isGo = savedInstanceState.getBoolean("isgo");
        } else {
            Bundle extras = getIntent().getExtras();
            // Any non-null extras bundle turns on edit mode. The trip JSON is expected under
            // "travel", and its mode and switch values become oldMode and oldSwitch.
            if (extras != null) {
                isEdit = true;
                String dataTravel = extras.getString("travel");
                travelParams = new Gson().fromJson(dataTravel, new TypeToken<TravelManager.Travel>() {
                }.getType());
                oldMode = travelParams.getPreMode();//Сохранение исходного режима активности на время
                oldSwitch = travelParams.getSwitchPremode();
            } else {
                // An empty template gives default settings. Otherwise the last saved settings are
                // copied into a new trip.
                if (jsonTravel.equals("")) travelParams = new TravelManager.Travel();
                else {
                    travelParams = new Gson().fromJson(jsonTravel, type);
                    travelParams.setIsCurrent(TravelManager.TRIP_CURRENT);//все новосозданные поездки - текущие
                    // Setting the id to 0 makes the template copy a new record instead of pointing
                    // at the trip it was saved from.
                    travelParams.setId(0);
                    oldMode = travelParams.getPreMode();//Сохранение исходного режима активности на время
                    oldSwitch = travelParams.getSwitchPremode();
                }
            }
        }

        // The database stays open for the life of the activity because the cursor below is read
        // again long after onCreate returns.
        db = SQL_DataBaseManager.getInstance().openDatabase();

        cursor = db.rawQuery("SELECT * FROM table_premodes", null);
        cursor.close();

        // Each loop in this class matches the "_id" column against travelParams.getPreMode() and
        // shows "premode_name" for the matching row.
        cursor = db.rawQuery("SELECT * FROM table_premodes", null);


        travelName = (TextView) findViewById(R.id.travel_name);
        travelComment = (TextView) findViewById(R.id.comment_mode);
        travelMode = (TextView) findViewById(R.id.travel_mode);
        curText = (TextView) findViewById(R.id.current_text);
        changeMode = (CheckBox) findViewById(R.id.switch_mode_checkbox);
        currentMode = (CheckBox) findViewById(R.id.switch_current_checkbox);
        joinMode = (CheckBox) findViewById(R.id.join_checkbox);
        travelSendType = (TextView) findViewById(R.id.send_type);
        travelInterval = (TextView) findViewById(R.id.interval_mode);
        travelAccess = (TextView) findViewById(R.id.access_mode);
        travelPath = (TextView) findViewById(R.id.travel_path_folder);
        sendComment = (CheckBox) findViewById(R.id.email_checkbox);
        viewMode = (CheckBox) findViewById(R.id.view_checkbox);
        chatMode = (CheckBox) findViewById(R.id.chat_checkbox);

        saveBtn = (Button) findViewById(R.id.save_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        goBtn = (Button) findViewById(R.id.go_travel_btn);
        updateBtn = (Button) findViewById(R.id.send_btn);

        nameTravelLayout = (LinearLayout) findViewById(R.id.name_travel_layout);
        modeTravelLayout = (LinearLayout) findViewById(R.id.mode_travel_layout);
        changeModeLayout = (RelativeLayout) findViewById(R.id.change_mode_layout);
        currentModeLayout = (RelativeLayout) findViewById(R.id.current_mode_layout);
        joinModeLayout = (RelativeLayout) findViewById(R.id.join_mode_layout);
        sendTravelLayout = (LinearLayout) findViewById(R.id.send_travel_layout);
        intervalTravelLayout = (LinearLayout) findViewById(R.id.interval_travel_layout);
        accessTravelLayout = (LinearLayout) findViewById(R.id.access_travel_layout);
        commentModeLayout = (LinearLayout) findViewById(R.id.comment_travel_layout);
        sendCommentLayout = (RelativeLayout) findViewById(R.id.send_email_layout);
        chatModeLayout = (RelativeLayout) findViewById(R.id.chat_layout);
        viewModeLayout = (RelativeLayout) findViewById(R.id.view_layout);
        extSettingsButton = (Button) findViewById(R.id.ext_button);
        primaryLayout = (ScrollView) findViewById(R.id.primary_layout);
        extLayout = (ScrollView) findViewById(R.id.ext_layout);

        // The stored value is primaryLayout's visibility. VISIBLE restores the primary panel, and
        // anything else restores the extended-settings panel, so the panel the user was on
        // survives rotation.
        if (savedInstanceState != null) {
            int visibility = savedInstanceState.getInt("visibility");
            if (visibility == View.VISIBLE) {
                primaryLayout.setVisibility(View.VISIBLE);
                extLayout.setVisibility(View.INVISIBLE);
            } else {
                extLayout.setVisibility(View.VISIBLE);
                primaryLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Because the ViewModel outlives recreation, a result posted while the activity is
        // rotating reaches the new observer. That is why every observer ignores null and resets
        // its LiveData to null after handling it.
        viewModel = new ViewModelProvider(this).get(TravelParamsViewModel.class);
        // resultCode 0 means the request completed and the per-trip code must be read from the
        // map, keyed by the trip's site id as a string. For example, site id 57 with map
        // {"57":"1"} gives res 1, a "created" toast plus error text 1. A map value above 100 is
        // handled like 0, as success.
        viewModel.getAddTravelResult().observe(this, addTravelResult -> {
            if (addTravelResult != null) {
                HashMap<String, String> map = addTravelResult.map;
                int res = 0;
                if (addTravelResult.resultCode == 0) {
                    try {
                        // A missing key or a non-numeric value throws NumberFormatException. The
                        // exception is caught and only printed, so res keeps its starting value of
                        // 0.
                        if (map.size() != 0) res = Integer.valueOf(map.get(String.valueOf(travelParams.getSiteId())));
                        else res = 3; //поездка ТОЧНО не записана в облако, если карта пуста
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (res == -1)
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_add_error));
                    // The plain success message depends only on isEdit: "created" for a new trip,
                    // "recreated" for an edited one.
                    if (res == 0 || res > 100) {
                        if (!isEdit)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created));
                        else
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated));
                    }
                    if (res == 1) {
                        if (!isEdit)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created) + " " + getString(R.string.travel_error_1));
                        else
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1));
                    }
                    // Code 2 uses a modal dialog instead of a toast. Because the finish check
                    // below excludes 2, the activity stays open behind it, and the dialog's Close
                    // button also clears taskStart.
                    if (res == 2) {
                        if (!isEdit)
                            errorDialog(getString(R.string.travel_created) + " " + getString(R.string.travel_error_2));
                        else
                            errorDialog(getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_2));
                    }
                    // Code 3 shows the message and adds this trip's local id to the pending-sync
                    // set, so SyncTravelsWorker can upload it once a network is connected.
                    if (res == 3) {
                        if (!isEdit)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created) + " " + getString(R.string.travel_error_3));
                        else
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));
                        setSyncWorker();
                    }

                    if (res == 4) CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_4));

                    // Codes 5 and 6 open recreateDialog. Either of its buttons takes a new site id
                    // from travelManager, then the user can save again or keep the trip locally.
                    if (res == 5) {
                        recreateDialog(getString(R.string.travel_error_5) + "\n" + getString(R.string.travel_error_5_dlg));
                    }
                    if (res == 6) {
                        recreateDialog(getString(R.string.travel_error_6) + "\n" + getString(R.string.travel_error_5_dlg));
                    }
                     // Code 7 marks the trip for restoring and shows an error dialog. The finish
                     // check below skips code 7, so the user stays here and leaves through Back or
                     // Cancel, which run the restore.
                     if (res == 7) {
                         isNeedRestore = true;
                         TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                     }

                }
                // Top-level resultCode 3 is handled like per-trip code 3: the same message, and
                // the trip is queued for background sync.
                if (addTravelResult.resultCode == 3) {
                    if (!isEdit)
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created) + " " + getString(R.string.travel_error_3));
                    else
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));
                    setSyncWorker();
                }
                // Codes 1001 to 1003 append their error text to the created or recreated message.
                // Codes 1004 and 1005 below show their error text alone.
                if (addTravelResult.resultCode == 1001) {
                    if (!isEdit)
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created) + " " + getString(R.string.travel_error_1001));
                    else
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1001));
                }
                if (addTravelResult.resultCode == 1002) {
                    if (!isEdit)
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created) + " " + getString(R.string.travel_error_1002));
                    else
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1002));
                }
                if (addTravelResult.resultCode == 1003) {
                    if (!isEdit)
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created) + " " + getString(R.string.travel_error_1003));
                    else
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1003));
                }
                if (addTravelResult.resultCode == 1004) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                }
                if (addTravelResult.resultCode == 1005) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                }

                // The OK result with updated=true is set whatever the code was, so even when a
                // dialog keeps the activity open the caller gets this result once it finishes.
                Intent intent = new Intent();
                intent.putExtra("mode", isEdit);
                intent.putExtra("isgo", isGo);
                intent.putExtra("updated", true);
                setResult(RESULT_OK, intent);

                // Codes 2, 5 and 6 wait for the user's choice in a dialog, so neither the service
                // restart nor finish() runs for them.
                if (res != 2 && res != 5 && res != 6) {
                    // Checks by package and class name whether GPSService is running, so the
                    // service can be restarted with the new trip settings.
                    boolean isRunning = ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");


                    if (isRunning) {//перезапуск сервиса, если он был запущен до отправки поездки в облако
                        // The stop broadcast and the stop call come first, and the start follows
                        // 3000 ms later on the main thread, which keeps the stop and the restart
                        // apart. The runnable is not removed when the activity finishes, so it
                        // still runs after finish().
                        sendBroadcast(new Intent("restart_service_stop"));
                        Commons.stop_tracker(getApplicationContext(), "Restart GPSService");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcast(new Intent("restart_service_start"));
                                // commit() writes "nozero" synchronously, so the value is already
                                // in preferences when start_tracker is called on the next line.
                                preferences.edit().putBoolean("nozero", true).commit();
                                Commons.start_tracker(getApplicationContext(), Tag, 1);
                            }
                        }, 3000);

                    }

                    if(res != 7) {
                        if (isGo) {
                            // The delayed "starttracker" broadcast also fires after finish(),
                            // because posted runnables stay in the main looper's queue.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendBroadcast(new Intent("starttracker"));
                                }
                            }, 1500);
                        }

                        finish();
                    }
                }
                // Clearing the value stops a re-observed stale result from being handled a second
                // time, for example after a rotation.
                viewModel.getAddTravelResult().setValue(null);
            }
        });
        // true shows the progress dialog unless one is already visible, and false dismisses it.
        // Any exception from creating, showing or dismissing it is swallowed, so an activity that
        // is finishing does not crash here.
        viewModel.getTaskStart().observe(this, isStart -> {
            if (isStart) {
                if (pd != null && pd.isShowing()) Logger.v(Tag, "Progress Dialog alredy visible", false);
                else {
                    try {
                        pd = new ProgressDialog(this);
                        pd.setMessage(getString(R.string.load_message));
                        pd.setCancelable(false);
                        pd.show();
                    } catch (Exception e) {
                    }
                }
            } else {
                if (pd != null) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        // An empty list from a track upload counts as complete, and a non-empty list shows the
        // send-error toast. In both cases sendInfo is fetched again, so the unsent-points warning
        // in warningDialog stays up to date.
        viewModel.getTrackData().observe(this, sendTrackResult -> {
            if (sendTrackResult != null) {
                if (sendTrackResult != null && sendTrackResult.size() == 0)
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.notify_load_track_complete));
                else
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                travelManager.getSendInfo(travelParams.getId(), new TravelManager.OnSendInfoListener() {
                    @Override
                    public void onComplete(TravelManager.SendInfo send) {
                        sendInfo = send;
                    }
                });
                viewModel.getTrackData().setValue(null);
            }
        });
        // The downloaded trip data arrives as a raw JSON string. An empty string is an error. A
        // string containing "result" is an error array, and anything else is parsed as a list of
        // LoadTravel records.
        viewModel.getTravelLoadData().observe(this, loadDataResult -> {
            if (loadDataResult != null) {
                if (!loadDataResult.equals("")) {
                    if (loadDataResult.contains("result")) {
                        JSONArray array = null;
                        try {
                            // Only the first object's "result" value is read. Codes 1001 to 1005
                            // and 1007 become toasts, 1006 becomes the no-access dialog, and any
                            // other value gives the generic send error.
                            array = new JSONArray(loadDataResult);
                            JSONObject object = array.getJSONObject(0);
                            String result = object.getString("result");
                            if (result.equals("1001"))
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                            else if (result.equals("1002"))
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                            else if (result.equals("1003"))
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                            else if (result.equals("1004"))
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                            else if (result.equals("1005"))
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                            else if (result.equals("1006"))
                                TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                            else if (result.equals("1007"))
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1007));
                            else
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Only entries whose id equals this trip's site id are applied. With a
                        // null or empty list nothing changes, and no toast is shown.
                        Gson gson = new Gson();
                        ArrayList<TravelManager.LoadTravel> travel = gson.fromJson(loadDataResult,
                                new TypeToken<ArrayList<TravelManager.LoadTravel>>() {
                                }.getType());

                        if (travel != null && travel.size() != 0) {
                            for (TravelManager.LoadTravel item : travel) {
                                if (item.id == travelParams.getSiteId()) {
                                    int access = 0;
                                    int commentAccess = 0;
                                    // The server's pvt value is mapped onto this screen's access
                                    // index: 1 becomes 2, 2 becomes 1, and anything else becomes
                                    // 0. For example pvt=1 shows entry 2 of R.array.access.
                                    // pvtcomm is mapped the same way into commentMode.
                                    if (item.pvt == 1)
                                        access = 2;
                                    else if (item.pvt == 2) access = 1;

                                    if (item.pvtcomm == 1)
                                        commentAccess = 2;
                                    else if (item.pvtcomm == 2)
                                        commentAccess = 1;

                                    travelParams.setTravelName(item.name);
                                    travelParams.setSiteId(item.id);
                                    travelParams.setPreMode(item.premode);
                                    travelParams.setSwitchPremode(item.premodeswitch);
                                    travelParams.setSendType(item.sendtype);
                                    travelParams.setSendInterval(item.interval);
                                    travelParams.setAccessMode(access);
                                    travelParams.setCommentMode(commentAccess);
                                    travelParams.setSendComment(item.sendcomm);
                                    // Chat is stored as a flag: an empty chatcode gives 0, any
                                    // other value gives 1.
                                    travelParams.setChatCode(item.chatcode.equals("") ? 0 : 1);
                                    travelParams.setViewMode(item.view);
                                    travelParams.setActive(item.finished);
                                    travelParams.setBoundingBox(item.bbox);


                                    travelName.setText(travelParams.getTravelName());

                                    // The downloaded premode id is looked up in the preset cursor
                                    // so the mode label matches the new value. If no row matches,
                                    // the label keeps its old text.
                                    if (cursor.moveToFirst()) {
                                        do {
                                            if (cursor.getInt(cursor.getColumnIndex("_id"))==travelParams.getPreMode())
                                                travelMode.setText(cursor.getString(cursor.getColumnIndex("premode_name")));
                                        } while (cursor.moveToNext());
                                    }
                                    changeMode.setChecked(travelParams.getSwitchPremode() == 1);
                                    joinMode.setChecked(travelParams.getJoinParts()==1);
                                    sendComment.setChecked(travelParams.getSendComment() == 1);
                                    chatMode.setChecked(travelParams.getChatCode() == 1);
                                    viewMode.setChecked(travelParams.getViewMode() == 1);


                                    // Redraws the send type, interval, access and comment labels
                                    // from the updated trip, because setting travelParams fields
                                    // does not touch the views.
                                    initType(travelParams.getSendType());
                                    initAccess(travelParams.getAccessMode());
                                    initComment(travelParams.getCommentMode());
                                    // isLoadTrack was set from the track checkbox in
                                    // warningDialog. When both trip data and track were requested,
                                    // the track download is chained here after the trip data
                                    // arrives, and the flag is cleared so it runs only once.
                                    if (!viewModel.isLoadTrack())
                                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_updated));
                                    else {
                                        ArrayList<TravelManager.Travel> list = new ArrayList<>();
                                        list.add(travelParams);
                                        viewModel.loadTrack(list, travelManager);
                                        viewModel.setLoadTrack(false);
                                    }
                                }
                            }
                        }
                    }

                } else CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                viewModel.getTravelLoadData().setValue(null);

            }
        });

        // Swaps to the extended-settings panel. onBackPressed swaps back instead of leaving the
        // screen.
        extSettingsButton.setOnClickListener(v -> {
            primaryLayout.setVisibility(View.INVISIBLE);
            extLayout.setVisibility(View.VISIBLE);
        });

        nameTravelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewGroupNameDlg();
            }
        });

        modeTravelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeTravelDialog();
            }
        });

        // Only an existing trip has a stored path. A new trip shows placeholder text.
        if (isEdit) travelPath.setText(travelManager.getTravelPath(travelParams.getId()));
        else travelPath.setText(getString(R.string.travel_new_path));

        // Without fine location permission, PermissionActivity is started with request code 1006,
        // and onActivityResult presses this button again once the permission is granted.
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CustomTools.check_permission(TravelParamsActivity.this, "android.permission.ACCESS_FINE_LOCATION")){
                    PermissionActivity.startForResult(TravelParamsActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"},1006);
                } else {
                    boolean isFinished;
                    if (isEdit) {
                        // Reads the stored copy instead of travelParams, so unsaved edits cannot
                        // hide that the trip is finished. A stored active value of 1 counts as
                        // finished.
                        TravelManager.Travel check = travelManager.getTravelById(travelParams.getId());
                        isFinished = check.getActive() == 1;
                    } else isFinished = false;


                    if (isFinished) {
                        showFinishDialog();
                    } else {
                        travelParams.setIsCurrent(TravelManager.TRIP_CURRENT);
                        isGo = true;

                        Intent intent = new Intent();
                        intent.putExtra("mode", isEdit);
                        intent.putExtra("isgo", isGo);
                        intent.putExtra("updated", true);
                        setResult(RESULT_OK, intent);

                        // callOnClick runs the save listener synchronously. Starting the tracker
                        // therefore goes through the same name checks and change detection as
                        // Save, with isGo already true.
                        saveBtn.callOnClick();
                    }
                }
            }
        });

        // Downloading fresh settings needs a signed-in account and a trip already on the server. A
        // negative site id means it has not been synced yet, so only a toast is shown.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (travelManager.isSignin()) {
                    if (travelParams.getSiteId() < 0)
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.load_travel_sync));

                    else warningDialog(getString(R.string.download__edit_warning), 1);
                } else
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
            }
        });

        changeModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked also fires the checkbox listener below with the same value, so both
                // paths write the same switch value into travelParams.
                changeMode.setChecked(!changeMode.isChecked());

                if (travelParams != null) {
                    if (changeMode.isChecked()) travelParams.setSwitchPremode(1);
                    else travelParams.setSwitchPremode(0);
                }
            }
        });

        // Handles direct taps on the checkbox and programmatic setChecked calls, such as those
        // made after a download or when extended mode is off.
        changeMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (travelParams != null) {
                    if (isChecked) travelParams.setSwitchPremode(1);
                    else travelParams.setSwitchPremode(0);
                }
            }
        });

        joinModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the mode switch row: toggling the box fires its listener, which
                // writes the same joinParts value.
                joinMode.setChecked(!joinMode.isChecked());

                if (travelParams != null) {
                    if (joinMode.isChecked()) travelParams.setJoinParts(1);
                    else travelParams.setJoinParts(0);
                }
            }
        });

        // Keeps joinParts in step with the checkbox whatever changed it.
        joinMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (travelParams != null) {
                    if (isChecked) travelParams.setJoinParts(1);
                    else travelParams.setJoinParts(0);
                }
            }
        });

        // This is set before the listener is attached below, so setting the starting state does
        // not write back into travelParams.
        if (travelParams.getSendComment() == 1)
            sendComment.setChecked(true);
        else sendComment.setChecked(false);

        sendCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling here also fires the sendComment listener, so sendComment is written
                // twice with the same value.
                sendComment.setChecked(!sendComment.isChecked());

                if (travelParams != null) {
                    if (sendComment.isChecked()) travelParams.setSendComment(1);
                    else travelParams.setSendComment(0);
                }
            }
        });

        sendComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (travelParams != null) {
                    if (isChecked) travelParams.setSendComment(1);
                    else travelParams.setSendComment(0);
                }
            }
        });


        // Chat starts from chatCode. Its listener is attached afterwards, so this setChecked does
        // not call back.
        if (travelParams.getChatCode() == 1)
            chatMode.setChecked(true);
        else chatMode.setChecked(false);

        chatModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths write chatCode as 1 or 0. A download uses the same flag form from
                // chatcode.
                chatMode.setChecked(!chatMode.isChecked());

                if (travelParams != null) {
                    if (chatMode.isChecked()) travelParams.setChatCode(1);
                    else travelParams.setChatCode(0);
                }
            }
        });

        chatMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (travelParams != null) {
                    if (isChecked) travelParams.setChatCode(1);
                    else travelParams.setChatCode(0);
                }
            }
        });

        // viewMode starts from the trip before its listener exists, the same order as the other
        // checkboxes.
        if (travelParams.getViewMode() == 1)
            viewMode.setChecked(true);
        else viewMode.setChecked(false);

        viewModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view flag is written as 1 or 0 by the row click and again by the checkbox
                // listener.
                viewMode.setChecked(!viewMode.isChecked());

                if (travelParams != null) {
                    if (viewMode.isChecked()) travelParams.setViewMode(1);
                    else travelParams.setViewMode(0);
                }
            }
        });

        viewMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (travelParams != null) {
                    if (isChecked) travelParams.setViewMode(1);
                    else travelParams.setViewMode(0);
                }
            }
        });


        // Choosing a send type also decides which interval list intervalDialog offers next.
        sendTravelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTypeDialog();
            }
        });

        intervalTravelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intervalDialog();
            }
        });

        accessTravelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessDialog();
            }
        });

        commentModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentDialog();
            }
        });

        // Save checks that the name is not empty and not already used by another trip, as judged
        // by travelManager. It then stores the template, decides whether anything changed, and
        // only then sends the request.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isUpdated = true;
                if (travelName.getText().toString().equals("")) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_name_empty));

                } else {
                    if (travelManager.isTravelNameExist(travelParams)) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_name_exist));
                    } else {
                        // The current settings become the template for the next new trip,
                        // committed synchronously.
                        preferences.edit().putString("travel_params", new Gson().toJson(travelParams)).commit();
                        // When extended mode is off, the template gets its mode and switch reset
                        // to the values read at load. The values forced for new trips lower in
                        // onCreate therefore do not leak into the template.
                        if (!preferences.getBoolean("pref_extended_mode", false)) {
                            // The Gson round trip gives an independent copy, so changing
                            // predTravel never touches travelParams.
                            TravelManager.Travel predTravel = new Gson().fromJson(preferences.getString("travel_params", ""), type);
                            if (predTravel != null) {
                                predTravel.setPreMode(oldMode);
                                predTravel.setSwitchPremode(oldSwitch);
                                preferences.edit().putString("travel_params", new Gson().toJson(predTravel)).commit();
                            }

                        }

                        // The name is taken from the view, which is the value the rename dialog
                        // and the default timestamp write.
                        travelParams.setTravelName(travelName.getText().toString());
                        // When no trip is current yet, this one becomes current, whatever the
                        // current checkbox shows.
                        if (travelManager.getCurrentTravel() == null)
                            travelParams.setIsCurrent(TravelManager.TRIP_CURRENT);

                        // A new trip takes its site id from travelManager.getLastSiteId. An edited
                        // trip keeps its own.
                        if (!isEdit) travelParams.setSiteId(travelManager.getLastSiteId());

                        if (isEdit) {
                            TravelManager.Travel compare = travelManager.getTravelById(travelParams.getId());
                            // Change detection uses Travel.equals against the stored record. If
                            // they are equal, no request is sent and the result reports
                            // updated=false.
                            isUpdated = !travelParams.equals(compare);
                        } else isUpdated = true;

                        if (isUpdated) {
                            // The answer arrives in the getAddTravelResult observer, which also
                            // finishes the activity.
                            viewModel.addTravel(travelManager, travelParams, isGo, isEdit);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("mode", isEdit);
                            intent.putExtra("isgo", isGo);
                            intent.putExtra("updated", false);
                            setResult(RESULT_OK, intent);

                            // Pressing go still starts the tracker when nothing changed: the
                            // broadcast is posted for 1.5 s later and runs after finish().
                            if (isGo) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendBroadcast(new Intent("starttracker"));
                                    }
                                }, 1500);                            }

                            finish();
                        }
                    }
                }
            }
        });

        // Cancel reports RESULT_CANCELED with the edit flag. If a code-7 save needs undoing, the
        // trip is first restored from the launch extras.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("mode", isEdit);
                setResult(RESULT_CANCELED, intent);
                if (isNeedRestore) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        // Restores from the JSON the activity was launched with, not from
                        // travelParams, which may hold rejected edits.
                        travelParams = new Gson().fromJson(bundle.getString("travel"),
                                new TypeToken<TravelManager.Travel>() {
                                }.getType());
                        if (travelParams != null) {
                            // The listener only shows a confirmation toast. It is registered
                            // before restoreTravel so the callback has somewhere to go.
                            travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                                @Override
                                public void OnAddItem(int result, HashMap<String, String> map) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.restore_travel_message));

                                }
                            });
                            travelManager.restoreTravel(travelParams);
                        }

                    }
                }
                finish();
            }
        });

        // A brand-new trip gets a timestamp name in the "yyyy-MM-dd, HH:mm:ss" pattern, copied
        // into travelParams at once. After recreation the saved name is shown instead.
        if (!isEdit) {
            if (savedInstanceState == null) {
                travelName.setText(getDate(System.currentTimeMillis()));
                travelParams.setTravelName(travelName.getText().toString());
            } else travelName.setText(travelParams.getTravelName());
        } else travelName.setText(travelParams.getTravelName());

        // One pass over the presets finds the label for the trip's premode and also remembers the
        // label of row _id 3. If no row matches, for example premode 9 with rows 1 to 5, the trip
        // falls back to premode 3 and that label.
        boolean isSelected = false;
        String item = "";

        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndex("_id")) == travelParams.getPreMode()) {
                    travelMode.setText(cursor.getString(cursor.getColumnIndex("premode_name")));
                    isSelected = true;
                }

                if (cursor.getInt(cursor.getColumnIndex("_id")) == 3)
                    item = cursor.getString(cursor.getColumnIndex("premode_name"));

            } while (cursor.moveToNext());
            if (!isSelected) {
                travelParams.setPreMode(3);
                travelMode.setText(item);
            }
        }

        // Sets the checkboxes from the final travelParams. Their listeners are attached, but they
        // write back the same values.
        changeMode.setChecked(travelParams.getSwitchPremode() == 1);
        currentMode.setChecked(travelParams.getIsCurrent() == TravelManager.TRIP_CURRENT);
        joinMode.setChecked(travelParams.getJoinParts() == 1);

        // The current-trip caption follows the checkbox state.
        if (currentMode.isChecked()) curText.setText(getString(R.string.travel_current_mode));
        else curText.setText(getString(R.string.travel_notcurrent_mode));

        initType(travelParams.getSendType());
        initAccess(travelParams.getAccessMode());
        initComment(travelParams.getCommentMode());

        // The trip that is already current cannot be switched off here, and only a toast is shown.
        // Otherwise the box is toggled, which first runs the checked listener below.
        currentModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (travelManager.getCurrentTravel() != null && travelParams.getId() == travelManager.getCurrentTravel().getId()) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_current_warning));
                } else {
                    currentMode.setChecked(!currentMode.isChecked());

                    if (travelParams != null) {
                        // setChecked above has already run the checked listener, which may have
                        // opened the confirmation dialog. These writes happen first, and the
                        // dialog's buttons can override them later.
                        if (currentMode.isChecked()) {
                            travelParams.setIsCurrent(TravelManager.TRIP_CURRENT);
                            curText.setText(getString(R.string.travel_current_mode));
                        } else {
                            travelParams.setIsCurrent(0);
                            curText.setText(getString(R.string.travel_notcurrent_mode));
                        }
                    }
                }
            }
        });

        // Turning the box on for an edited trip is refused when getTodayById returns more than 31.
        // Otherwise a confirmation dialog decides, and turning it off just clears isCurrent.
        currentMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (travelParams != null) {
                    if (travelManager.getCurrentTravel() != null && travelParams.getId() == travelManager.getCurrentTravel().getId()) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_current_warning));
                        // Re-checks the box for the trip that is already current. The nested
                        // callback stops once the state no longer changes.
                        currentMode.setChecked(true);
                    } else {
                        if (isChecked) {

                            boolean warning = false;
                            if (isEdit) {
                                if (travelManager.getTodayById(travelParams.getId()) > 31)
                                    warning = true;
                            }

                            if (warning) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.day_limit_error));
                                currentMode.setChecked(false);
                            } else {
                                new AlertDialog.Builder(TravelParamsActivity.this)
                                        .setCancelable(false)
                                        .setTitle(getText(R.string.external_gps_alert_title))
                                        .setMessage(getString(R.string.current_trave_message))
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                // Change the user status to checked
                                                travelParams.setIsCurrent(TravelManager.TRIP_CURRENT);
                                                curText.setText(getString(R.string.travel_current_mode));
                                                // Confirming while GPSService runs stops the
                                                // service, sending the restart_service_stop
                                                // broadcast first.
                                                if (ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                                    sendBroadcast(new Intent("restart_service_stop"));
                                                    Commons.stop_tracker(getApplicationContext(), "Stop GPSService");
                                                }
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Change the user status to unchecked
                                                travelParams.setIsCurrent(0);
                                                // Unchecking fires the listener's else branch, which
                                                // writes isCurrent 0 and the not-current caption
                                                // again.
                                                currentMode.setChecked(false);
                                                curText.setText(getString(R.string.travel_notcurrent_mode));

                                            }
                                        })
                                        .show();
                            }
                        } else {
                            travelParams.setIsCurrent(0);
                            curText.setText(getString(R.string.travel_notcurrent_mode));
                        }
                    }
                }
            }

        });

        // Go is disabled while the tracking service runs, so a trip cannot be started over a
        // running one.
        if (ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
            goBtn.setEnabled(false);


        //без расширенного режима выбор предустановленного режима скрыт,
        //новая поездка стартует в режиме 3 с автопереключением


        if (!preferences.getBoolean("pref_extended_mode", false)) {
            // Both the mode row and the switch row are hidden, so a user outside extended mode
            // never changes them directly.
            changeModeLayout.setVisibility(View.GONE);
            modeTravelLayout.setVisibility(View.GONE);
            //установка переключателей в режим путешествия
            if (!isEdit) {
                // Only new trips are forced. Edited trips keep their stored mode and switch.
                // setChecked also fires the switch listener, which writes the same value.
                changeMode.setChecked(true);
                travelParams.setSwitchPremode(1);
                travelParams.setPreMode(3);
            }
        }


        // sendInfo is fetched in the background and is used by the update dialog. New trips have
        // nothing on the server yet, so the update button is disabled.
        if (isEdit) {
            travelManager.getSendInfo(travelParams.getId(), new TravelManager.OnSendInfoListener() {
                @Override
                public void onComplete(TravelManager.SendInfo send) {
                    sendInfo = send;
                }
            });
        } else {
            updateBtn.setEnabled(false);
        }

        // The default result. Any path that leaves without saving, such as Back, reports
        // RESULT_CANCELED with the edit flag.
        Intent intent = new Intent();
        intent.putExtra("mode", isEdit);
        setResult(RESULT_CANCELED, intent);

    }

    /**
     * Called from outside this activity with any context. It reads the pending trip ids from
     * "not_sync_travels" and cancels work tagged "syncTravels". Only when ids remain does it
     * enqueue a network-constrained SyncTravelsWorker.
     */
    public static void initSyncWorker(Context context, SharedPreferences preferences) {
        HashSet<Integer> travels = new HashSet<>();
        String json = preferences.getString("not_sync_travels", "");
        if (json.length() != 0) {
            // The stored JSON is a set of integer trip ids. An empty string means nothing is
            // pending.
            travels.addAll(new Gson().fromJson(json, new TypeToken<HashSet<Integer>>() {
            }.getType()));
        }

        Logger.v(Tag, "Init sync travel worker. Queue has uncompleted tasks: " + travels.size(), true);

        WorkManager.getInstance(context).cancelAllWorkByTag("syncTravels");

        if (travels.size() != 0) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest syncTravelsWork = new OneTimeWorkRequest.Builder(SyncTravelsWorker.class)
                    .setConstraints(constraints)
                    .build();
            // Clears every WorkManager request of this app before enqueuing the unique
            // "syncTravels" job with the KEEP policy.
            WorkManager.getInstance(context).cancelAllWork();
            WorkManager.getInstance(context).enqueueUniqueWork("syncTravels", ExistingWorkPolicy.KEEP, syncTravelsWork);

        }
    }

    /**
     * Adds this trip's local id to the pending set and queues the upload job like initSyncWorker,
     * except that a job is always enqueued. Because the ids are kept in a set, adding one twice
     * changes nothing: {4, 9} plus 9 stays {4, 9}.
     */
    private void setSyncWorker() {
        HashSet<Integer> travels = new HashSet<>();
        String json = preferences.getString("not_sync_travels", "");
        if (json.length() != 0) {
            travels.addAll(new Gson().fromJson(json, new TypeToken<HashSet<Integer>>() {
            }.getType()));
        }

        travels.add(travelParams.getId());
        // Committed synchronously before the job is enqueued, so the worker reads a set that
        // already contains this id.
        preferences.edit().putString("not_sync_travels", new Gson().toJson(travels)).commit();
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("syncTravels");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest syncTravelsWork = new OneTimeWorkRequest.Builder(SyncTravelsWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getApplicationContext()).cancelAllWork();
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("syncTravels", ExistingWorkPolicy.KEEP, syncTravelsWork);
    }

    @Override
    public void onBackPressed() {
        //если нажата кнопка назад на экране с расширенными настройками, то переходим назад
        // на базовые настройки
        if (extLayout.getVisibility() == View.VISIBLE) {
            primaryLayout.setVisibility(View.VISIBLE);
            extLayout.setVisibility(View.INVISIBLE);
        } else {
            // Same restore as the Cancel button, so leaving by Back after a code-7 save also puts
            // the original trip back.
            if (isNeedRestore) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    travelParams = new Gson().fromJson(bundle.getString("travel"),
                            new TypeToken<TravelManager.Travel>() {
                            }.getType());
                    if (travelParams != null) {
                        travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                            @Override
                            public void OnAddItem(int result, HashMap<String, String> map) {
                                CustomTools.ShowToast(getApplicationContext(),getString(R.string.restore_travel_message));

                            }
                        });
                        travelManager.restoreTravel(travelParams);
                    }

                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Offers two checkboxes, trip settings and recorded track, and Apply is enabled while at least
     * one is ticked. The track choice is taken back when this trip is current and GPSService runs.
     * It shows a warning when sendInfo reports unsent points. Only type 1 performs a download.
     */
    private void warningDialog(String caption, int type) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_travel_update, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        // The visible frame gives the sizes for every dialog here: landscape is 70% of the width
        // wide and 50% of the width high, and portrait is a square of 90% of the width. For
        // example, a 1080 px portrait width gives 972×972.
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout's own
        // background shows.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        // Back closes the dialog, but touching outside does not.
        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button cancel = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });


        CheckBox travelCheck = dlg.findViewById(R.id.travel_check);
        CheckBox trackCheck = dlg.findViewById(R.id.track_check);
        // Trip settings start ticked, so Apply starts enabled.
        travelCheck.setChecked(true);
        Button apply = dlg.findViewById(R.id.apply_btn_dlg);

        travelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Apply turns grey and is disabled only when both boxes are clear.
                boolean condition = isChecked || trackCheck.isChecked();
                if (!condition) {
                    apply.setEnabled(false);
                    apply.setTextColor(Color.GRAY);
                } else {
                    apply.setEnabled(true);
                    apply.setTextColor(Color.WHITE);
                }        }
        });

        TextView errorText = dlg.findViewById(R.id.warning_text);

        trackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean condition = isChecked || travelCheck.isChecked();

                // This refuses track download for the trip currently being recorded while the
                // service runs. setChecked(false) re-enters this listener, which then takes the
                // else branch.
                if (isChecked && travelParams.getIsCurrent() == TravelManager.TRIP_CURRENT &&
                        ServiceManagerImpl.isServiceRunning(getApplicationContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.check_track_update_warning));
                    trackCheck.setChecked(false);
                } else {
                    // A null sendInfo, before the fetch returns, counts as no unsent points, so
                    // the warning stays hidden.
                    boolean isNoSend = sendInfo != null && sendInfo.getNoSendPoint() > 0;

                    errorText.setVisibility(View.GONE);
                    if (isChecked && isNoSend)
                        errorText.setVisibility(View.VISIBLE);

                    if (!condition) {
                        apply.setEnabled(false);
                        apply.setTextColor(Color.GRAY);
                    } else {
                        apply.setEnabled(true);
                        apply.setTextColor(Color.WHITE);
                    }
                }
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The track flag is stored before any download starts, so the trip-data observer
                // knows whether to chain a track download.
                viewModel.setLoadTrack(trackCheck.isChecked());
                if (type == 1) {
                    if (!CustomTools.haveNetworkConnection(getApplicationContext(), "TravelList")) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.tracker_fixpointvariants_error_notinternet));
                        // Returning without dismissing keeps the dialog open after the no-internet
                        // toast.
                        return;
                    } else {
                        // A trip without a server id is first offered for upload through the
                        // parameterless warningDialog instead of being downloaded.
                        if (travelParams.getSiteId() < 0) warningDialog();
                        else {
                            // Trip data takes priority. When both boxes are ticked, only the trip
                            // data is requested here and the track follows from the observer.
                            if (travelCheck.isChecked())
                                viewModel.loadTavelData(travelParams, travelManager);
                            else if (trackCheck.isChecked()) {
                                ArrayList<TravelManager.Travel> list = new ArrayList<>();
                                list.add(travelParams);
                                viewModel.loadTrack(list, travelManager);
                            }
                        }

                    }
                }
                dlg.dismiss();
            }
        });


        TextView captionText = (TextView) dlg.findViewById(R.id.caption_text);
        captionText.setText(caption);

        dlg.show();
    }

    /**
     * A single-button message dialog: Cancel is hidden and Apply is relabelled Close. Closing also
     * sets taskStart to false, which dismisses the progress dialog.
     */
    private void errorDialog(String caption) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button cancel = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });


        Button apply = (Button) dlg.findViewById(R.id.apply_btn_dlg);

        apply.setText(getString(R.string.close));
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                if (viewModel != null) viewModel.getTaskStart().setValue(false);
            }
        });

        TextView captionText = (TextView) dlg.findViewById(R.id.caption_text);
        captionText.setText(caption);

        dlg.show();
    }

    /**
     * Shown for codes 5 and 6. Both buttons replace the site id with travelManager.getLastSiteId.
     * Cancel then updates the trip locally and finishes, while Apply runs the whole save again.
     */
    private void recreateDialog(String caption) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button cancel = (Button) dlg.findViewById(R.id.cancel_btn_dlg);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel != null) viewModel.getTaskStart().setValue(false);
                // The new site id is set before updateLocalTravel, so the stored record carries
                // it.
                travelParams.setSiteId(travelManager.getLastSiteId());
                travelManager.updateLocalTravel(travelParams);
                dlg.dismiss();
                finish();
            }
        });


        Button apply = (Button) dlg.findViewById(R.id.apply_btn_dlg);

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                if (viewModel != null) viewModel.getTaskStart().setValue(false);
                travelParams.setSiteId(travelManager.getLastSiteId());
                // Re-enters the save listener. The duplicate-name check and change detection run
                // again, and a new trip gets its site id reassigned there as well.
                saveBtn.callOnClick();
            }
        });

        TextView captionText = (TextView) dlg.findViewById(R.id.caption_text);
        captionText.setText(caption);

        dlg.show();
    }

    /**
     * Keys here must match those read at the start of onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("travel", new Gson().toJson(travelParams));
        outState.putInt("len", tempLenInterval);
        outState.putInt("time", tempTimeInterval);
        outState.putInt("size", tempSizeInterval);

        outState.putInt("mode", oldMode);
        outState.putInt("switch", oldSwitch);

        outState.putBoolean("edit", isEdit);
        outState.putBoolean("isgo", isGo);
        // Only primaryLayout's visibility is saved. onCreate derives the extended panel's state
        // from it.
        outState.putInt("visibility", primaryLayout.getVisibility());


    }

    /**
     * Asks whether to upload a trip that has no server id. Apply sends a single-item list with
     * sendTravelToServer and reports the outcome through a listener registered before the send.
     */
    private void warningDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button cancel = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });


        Button apply = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<TravelManager.Travel> travels = new ArrayList<>();
                travels.add(travelParams);

                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int result, HashMap<String, String> map) {
                        if (result == 0) {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated));
                            if (map != null && map.size() != 0) {
                                try {
                                    // On success the map, keyed by the old site id string, may
                                    // carry the server's id. Only values above 100 replace it:
                                    // "57" mapped to "812" sets site id 812, while "57" mapped to
                                    // "3" keeps 57.
                                    int siteId = Integer.valueOf(map.get(String.valueOf(travelParams.getSiteId())));
                                    if (siteId > 100) travelParams.setSiteId(siteId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                        if (result == 1)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1));
                        if (result == 2)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_2));
                        if (result == 3)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
                        if (result == 4)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_4));
                        if (result == 5)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_5));
                        if (result == 6)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_6));
                        if (result == 1001)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                        if (result == 1002)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                        if (result == 1003)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                        if (result == 1004)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                        if (result == 1005)
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));

                    }
                });
                travelManager.sendTravelToServer(travels);
                dlg.dismiss();
            }
        });

        TextView captionText = (TextView) dlg.findViewById(R.id.caption_text);
        captionText.setText(getString(R.string.travel_sync_warning));

        dlg.show();
    }


    /**
     * The interval list depends on the send type: 0 gives time, 1 gives length, and 2 gives
     * file-size strings. Any other type leaves the array empty, so the dialog shows no rows.
     */
    private void intervalDialog() {
        ArrayList<String> elements = new ArrayList<>();
        String[] modes = new String[0];
        if (travelParams.getSendType() == 0)
            modes = getResources().getStringArray(R.array.timeinterval);

        if (travelParams.getSendType() == 1)
            modes = getResources().getStringArray(R.array.lengthinterval);

        if (travelParams.getSendType() == 2)
            modes = getResources().getStringArray(R.array.filesizeinterval);

        for (int i = 0; i < modes.length; i++)
            elements.add(modes[i]);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.list_row, elements);

        ListView listView = (ListView) dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // The lambda needs an effectively final reference to the array that was chosen.
        String[] finalModes = modes;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position itself is stored as sendInterval, which setInterval later uses
                // as the index to show its label.
                if (travelParams != null)
                    travelParams.setSendInterval(position);
                travelInterval.setText(finalModes[position]);
                dlg.dismiss();
            }
        });


        Button cancelButton = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * index must be a valid position in R.array.arr_sendtype. setInterval then refreshes the
     * interval label or disables the row for type 3.
     */
    private void initType(int index) {
        String[] item = getResources().getStringArray(R.array.arr_sendtype);
        travelSendType.setText(item[index]);
        setInterval(index);
    }

    /**
     * Access and comment modes share the R.array.access labels and both store plain indexes into
     * it.
     */
    private void initAccess(int index) {
        String[] item = getResources().getStringArray(R.array.access);
        travelAccess.setText(item[index]);
    }

    private void initComment(int index) {
        String[] item = getResources().getStringArray(R.array.access);
        travelComment.setText(item[index]);
    }

    /**
     * Switching the send type keeps one interval per type. The outgoing type's interval is stored
     * in its temp field and the incoming type's interval is restored. For example, type 0 with
     * interval 4 switched to type 2 for the first time stores 4 and sets the interval to 2, and
     * switching back to 0 restores 4.
     */
    private void sendTypeDialog() {
        ArrayList<String> elements = new ArrayList<>();
        final String[] modes = getResources().getStringArray(R.array.arr_sendtype);

        for (int i = 0; i < modes.length; i++)
            elements.add(modes[i]);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);


        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }


        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.list_row, elements);

        ListView listView = (ListView) dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (travelParams != null) {
                    switch (travelParams.getSendType()) {
                        case 0:
                            tempTimeInterval = travelParams.getSendInterval();
                            break;
                        case 1:
                            tempLenInterval = travelParams.getSendInterval();
                            break;
                        case 2:
                            tempSizeInterval = travelParams.getSendInterval();
                            break;
                    }

                    // Position 3 matches no case, so sendInterval keeps its old value and the
                    // interval row is disabled below.
                    travelParams.setSendType(position);
                    switch (travelParams.getSendType()) {
                        case 0:
                            travelParams.setSendInterval(tempTimeInterval);
                            break;
                        case 1:
                            travelParams.setSendInterval(tempLenInterval);
                            break;
                        case 2:
                            travelParams.setSendInterval(tempSizeInterval);
                            break;
                    }
                }
                travelSendType.setText(modes[position]);
                // Type 3 has no interval list. The others re-enable the row and show the label for
                // the restored index.
                if (position == 3)
                    setIntervalEnabled(false);
                else {
                    setIntervalEnabled(true);
                    setInterval(position);
                }
                dlg.dismiss();
            }
        });

        Button cancelButton = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void accessDialog() {
        ArrayList<String> elements = new ArrayList<>();
        final String[] modes = getResources().getStringArray(R.array.access);

        for (int i = 0; i < modes.length; i++)
            elements.add(modes[i]);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }


        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.list_row, elements);

        ListView listView = (ListView) dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (travelParams != null) {
                    travelParams.setAccessMode(position);
                }
                travelAccess.setText(modes[position]);
                dlg.dismiss();
            }
        });

        Button cancelButton = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }


    private void commentDialog() {
        ArrayList<String> elements = new ArrayList<>();
        final String[] modes = getResources().getStringArray(R.array.access);

        for (int i = 0; i < modes.length; i++)
            elements.add(modes[i]);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }


        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.list_row, elements);

        ListView listView = (ListView) dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (travelParams != null) {
                    travelParams.setCommentMode(position);
                }
                travelComment.setText(modes[position]);
                dlg.dismiss();
            }
        });

        Button cancelButton = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * sendInterval is used directly as the index into the array for the type. Type 3 only disables
     * the row, and any other value changes nothing.
     */
    private void setInterval(int item) {
        if (item == 0) {
            String[] mode = getResources().getStringArray(R.array.timeinterval);
            travelInterval.setText(mode[travelParams.getSendInterval()]);
            setIntervalEnabled(true);
        }
        if (item == 1) {
            String[] mode = getResources().getStringArray(R.array.lengthinterval);
            travelInterval.setText(mode[travelParams.getSendInterval()]);
            setIntervalEnabled(true);
        }

        if (item == 2) {
            String[] mode = getResources().getStringArray(R.array.filesizeinterval);
            travelInterval.setText(mode[travelParams.getSendInterval()]);
            setIntervalEnabled(true);
        }
        if (item == 3) {
            setIntervalEnabled(false);
        }
    }

    /**
     * A disabled row no longer responds to taps, so intervalDialog cannot be opened for a type
     * without intervals. The title and value text are greyed out with it.
     */
    private void setIntervalEnabled(boolean status) {
        TextView intervalText = (TextView) findViewById(R.id.interval_title);
        intervalText.setEnabled(status);
        travelInterval.setEnabled(status);
        intervalTravelLayout.setEnabled(status);
    }

    /**
     * Labels are added in cursor order, so list position n maps back to cursor row n through
     * moveToPosition when an item is picked.
     */
    private void modeTravelDialog() {
        ArrayList<String> elements = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                elements.add(cursor.getString(cursor.getColumnIndex("premode_name")));
            } while (cursor.moveToNext());
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_list_with_apply, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }


        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.list_row, elements);

        ListView listView = (ListView) dlg.findViewById(R.id.list_dlg);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Repositions the shared cursor. Every other reader calls moveToFirst before
                // looping, so leaving it here does not affect them.
                cursor.moveToPosition(position);
                travelMode.setText(cursor.getString(cursor.getColumnIndex("premode_name")));
                if (travelParams != null)
                    travelParams.setPreMode(cursor.getInt(cursor.getColumnIndex("_id")));

                dlg.dismiss();
            }
        });

        Button cancelButton = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Each row is stretched to an equal share of the list's height, but only when that share is
     * above 60 px. selectedIndex is stored but not read by getView.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private int selectedIndex = -1;

        public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_row, parent, false);
            }
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // With a 600 px list and 4 items each row becomes 150 px. With 20 items the share is
            // 30 px, so the row keeps its inflated height.
            int height = parent.getHeight() / items.size();
            if (60 < height) params.height = height;
            v.setLayoutParams(params);
            TextView tt = (TextView) v.findViewById(R.id.textview_caption);
            tt.setText(items.get(position));
            return v;
        }

        public void setSelectedIndex(int ind) {
            selectedIndex = ind;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the title every time the activity loses the foreground.
        setTitle("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor and database are closed here, and SQLite or null-pointer failures are only
        // logged, so destroying the activity never throws from cleanup.
        try {
            cursor.close();
        } catch (SQLiteException e) {
            Logger.e(Tag, "", e, false);
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            SQL_DataBaseManager.getInstance().closeDatabase();
        } catch (SQLiteException e) {
            Logger.e(Tag, "", e, false);
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

    }

    /**
     * Formats the given milliseconds in the device's default time zone using the "yyyy-MM-dd,
     * HH:mm:ss" pattern. It is used for default trip names.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
        Date resultdate = new Date(milliSeconds);
        return formatter.format(resultdate);
    }

    /**
     * A modal rename dialog that starts with the current name. Clear empties the field, autoname
     * writes a fresh timestamp, and Apply stores the cleaned name in both the view and
     * travelParams.
     */
    public void NewGroupNameDlg() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.groupnamedlg);
        dialog.setTitle(getString(R.string.tracker_newgrname_dlg));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        EditText gedit = (EditText) dialog.findViewById(R.id.group_edit_name);
        gedit.setText(travelName.getText());
        gedit.setSingleLine(true);

        // Clear button
        Button cbutton = (Button) dialog.findViewById(R.id.name_clear_button);
        cbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText gedit = (EditText) dialog.findViewById(R.id.group_edit_name);
                gedit.setText("");
            }
        });

        //autoname
        Button aubutton = (Button) dialog.findViewById(R.id.name_autoname_button);
        aubutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText gedit = (EditText) dialog.findViewById(R.id.group_edit_name);
                gedit.setText(getDate(System.currentTimeMillis()));
            }
        });

        //Apply button
        Button setbutton = (Button) dialog.findViewById(R.id.name_sett_button);
        setbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText gedit = (EditText) dialog.findViewById(R.id.group_edit_name);
                String name = gedit.getText().toString();
                if (!name.equals("")) {
                    // Removes CRLF pairs, double quotes and single quotes: My "Trip" becomes My
                    // Trip. A lone newline is not a CRLF pair and stays. Apply ignores an empty
                    // field and leaves the dialog open.
                    String travNewName = name.replaceAll("\r\n", "")
                            .replaceAll("\"", "")
                            .replaceAll("'", "");
                    travelName.setText(travNewName);
                    if (travelParams != null) {
                        travelParams.setTravelName(travNewName);
                    }
                    dialog.dismiss();
                }
            }
        });

        // Cancel button
        Button button = (Button) dialog.findViewById(R.id.name_cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Shown when go is pressed on a finished trip. Continue sets active to 2 on both the stored
     * copy and travelParams and calls finishTravel, and its callback handles the result. The
     * create button is hidden.
     */
    private void showFinishDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_three_buttons, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Panel));


        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dlg.setContentView(view);

        dlg.setCancelable(true);

        dlg.setCanceledOnTouchOutside(false);

        int orientationSet = getResources().getConfiguration().orientation;

        if (orientationSet == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientationSet == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button cancelButton = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancelButton.setText(getString(R.string.cancel));

        Button createButton = (Button) dlg.findViewById(R.id.create_btn_dlg);
        createButton.setText(getString(R.string.create_button));

        Button continueButton = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        continueButton.setText(getString(R.string.continue_button));


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                // A separate progress dialog, not the shared pd field. The listener dismisses it
                // when the result arrives.
                final ProgressDialog progressDialog = new ProgressDialog(TravelParamsActivity.this);
                progressDialog.setMessage(getString(R.string.load_message));
                progressDialog.show();

                TravelManager.Travel travel = travelManager.getTravelById(travelParams.getId());
                travel.setActive(2);
                travelParams.setActive(2);

                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int result, HashMap<String, String> map) {
                        if(progressDialog != null) progressDialog.dismiss();
                        int res = 0;
                        if (result == 0) {
                            if(map != null) {
                                try {
                                    // The per-trip code is looked up by the stored trip's site id.
                                    // A missing or non-numeric value leaves res at 0.
                                    res = Integer.parseInt(map.get(String.valueOf(travel.getSiteId())));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // Codes 0 and 1 press go again, which reads the stored trip's
                                // active flag once more before saving and starting.
                                if (res == 0 || res == 1) goBtn.callOnClick();
                                if (res == 2)
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_2));
                                if (res == 4)
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_4));

                                if (res == 5) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_5) + "\n" + getString(R.string.travel_error_5_dlg));
                                }
                                if (res == 6) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_6) + "\n" + getString(R.string.travel_error_5_dlg));
                                }
                                if (res == 7) {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.pass_no_access));
                                }
                            }
                        }
                            if (result == 3 || res == 3) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_3));
                                String json = preferences.getString("finish_travels", "");
                                ArrayList<TravelManager.Travel> finishedTravels = new ArrayList<>();
                                if (json.length() != 0) {
                                    finishedTravels = new Gson().fromJson(json,
                                            new TypeToken<ArrayList<TravelManager.Travel>>() {
                                            }.getType());
                                }

                                if (finishedTravels != null) {
                                    boolean isItem = false;
                                    int index = 0;
                                    // Updates the entry whose id matches, or appends the trip. The
                                    // "finish_travels" list therefore holds at most one copy per
                                    // trip id.
                                    for (TravelManager.Travel item : finishedTravels) {
                                        if (travel.getId() == item.getId()) {
                                            isItem = true;
                                            break;
                                        }
                                        index++;
                                    }
                                    if (!isItem) finishedTravels.add(travel);
                                    else finishedTravels.set(index, travel);
                                    preferences.edit()
                                            .putString("finish_travels", new Gson().toJson(finishedTravels))
                                            .commit();
                                    Constraints constraints = new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build();
                                    OneTimeWorkRequest finishTravelsWork = new OneTimeWorkRequest.Builder(FinishTravelService.class)
                                            .setConstraints(constraints)
                                            .build();
                                    WorkManager.getInstance().cancelAllWorkByTag(FinishTravelService.class.getName());
                                    WorkManager.getInstance().enqueue(finishTravelsWork);
                                }
                            }
                            if (result == 1001)
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1001));
                            if (result == 1002)
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1002));
                            if (result == 1003)
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_recreated) + " " + getString(R.string.travel_error_1003));
                            if (result == 1004)
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                            if (result == 1005)
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                    }
                });

                travelManager.finishTravel(travel);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        createButton.setVisibility(View.GONE);

        dlg.setTitle(getString(R.string.external_gps_alert_title));
        TextView captionText = (TextView) dlg.findViewById(R.id.caption_text);
        captionText.setText(getString(R.string.travel_finished_dialog_message));
        captionText.setTextSize(16f);

        dlg.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 1006 comes from the go button's permission request. If the permission is now
            // granted, go is pressed again, and otherwise nothing happens.
            case 1006:
                if (CustomTools.check_permission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION"))
                    goBtn.callOnClick();
                break;
        }
    }
}

/*
 * Runs the main screen of a GPS track recorder. It shows whether the recording service is running,
 * the current coordinates, time and distance totals for the current travel, the last recorded
 * point, and the state of the last upload, with controls to start, pause, stop, share and send.
 * onCreateView caches views, reads SharedPreferences and the application-wide TravelManager, wires
 * the buttons and registers one BroadcastReceiver, which onDestroy removes; onReceive then keeps
 * the screen in step with broadcast actions. SharedPreferences is the shared store: keys such as
 * allwaytime, localwaydistance, send_msg, send_time and lostlat are read back to rebuild the views
 * after a restart. isStartPress follows whether the GPS service runs and decides what the start
 * control does, while static helpers such as sendButtonClick, showFinishDialog and finishListener
 * need only an Activity and can run without this fragment.
 */
package com.app.LiveGPSTracker.app.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.FileManagerImpl;
import com.app.LiveGPSTracker.app.FinishTravelService;
import com.app.LiveGPSTracker.app.FirstSyncWorker;
import com.app.LiveGPSTracker.app.HTTPThreadImpl;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.SendStatActivity;
import com.app.LiveGPSTracker.app.SendTravelReceiver;
import com.app.LiveGPSTracker.app.SendTravelService;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.TravelParamsActivity;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgtlogin.Activity_LoginForm;
import com.app.lgtregistration.Activity_Registration;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the day-overflow callback so that TravelManager.checkTravelOnDayOverflow, called from
 * onCreateView while this fragment is set as the listener, can re-create the current travel
 * through onOverflow.
 */
public class MainFragment  extends Fragment implements TravelManager.OnTravelDaysOverflowListener{

    private final String Tag = "MainFragment";

    private static final int DIALOG_REALLY_EXIT_ID = 0;
    public static final int DIALOG_SMS_SENDED_ID = 1;
    public final static int DIALOG_START_NEW_GROUP = 2;

    /**
     * Request codes for PermissionActivity.startForResult and startActivityForResult.
     * onActivityResult acts on WRITE_REQUEST, PLAY_TRAVEL_REQUEST, TASK_TRAVEL_REQUEST,
     * SEND_TRAVEL_REQUEST and NEW_TRAVEL_REQUEST, and each permission code replays the click that
     * asked for it. The values must stay distinct from each other and from the literal codes 10004
     * and 1111 used elsewhere in this class.
     */
    public final static int WRITE_REQUEST = 1001;
    public final static int START_TRAVEL_REQUEST = 1002;
    public final static int PLAY_TRAVEL_REQUEST = 1003;
    public final static int TASK_TRAVEL_REQUEST = 1004;
    public final static int SEND_TRAVEL_REQUEST = 1005;
    public final static int CREATE_TRAVEL_REQUEST = 1006;
    public final static int START_AND_GO_REQUEST = 1007;
    public final static int LOAD_TRAVELS_REQUEST = 1008;
    public static final int SEND_TRAVELS_REQUEST = 1009;
    public static final int FILE_OPEN_REQUEST = 1010;
    public static final int PHOTO_OPEN_REQUEST = 1011;
    public static final int TPOINT_REQUEST = 1012;
    public static final int TTPOINT_REQUEST = 1013;
    public static final int PPOINT_REQUEST = 1014;
    public static final int NEW_TRAVEL_REQUEST = 1015;

    public static final int MODULE_GPS = 0;
    public static final int MODULE_LBS = 1;

    /**
     * Tag strings stored on the gps_state view so the indicator colour can be read back later.
     * onCreateView starts the tag at red, and only WaitGPSAnimation, SetButtonStartStopped and
     * UpdateActivityColor replace it, each time with one of these four constants, which
     * setTravelStatus compares and getGpsState returns.
     */
    public static final String GPS_STATE_YELLOW = "gps_state_yellow";
    public static final String GPS_STATE_GREEN = "gps_state_green";
    public static final String GPS_STATE_RED = "gps_state_red";
    public static final String GPS_STATE_GREY = "gps_state_grey";

    /**
     * Action strings for the receiver's IntentFilter. SEND_INTENT is the exception:
     * sendButtonClick sends it when the GPS service runs. UPDATE_ACTIVITY_INTENT carries optional
     * extras (color, satcount, lat, lon, id, text, toast, distance and the time values) that
     * onReceive applies one by one.
     */
    public static final String NO_GPS_INTENT = "no_gps_intent";
    public static final String SEND_INTENT = "send_intent";
    public static final String START_PROPERTIES_INTENT = "start_properties_intent";
    public static final String THREAD_EXIST_INTENT = "thread_exist_intent";
    public static final String THREAD_START_INTENT = "thread_start_intent";
    public static final String THREAD_STOP_INTENT = "thread_stop_intent";
    public static final String UPDATE_ACTIVITY_INTENT = "lgt_update_activity_intent";

    /**
     * Counts from the last upload: index 0 holds text points and index 1 holds photos. They are
     * loaded from send_textcount and send_photocount, replaced by the send service's stop command
     * and passed on to SendStatActivity.
     */
    private int[] pointCount = {0,0};

    private TextView timeText;//текстовый вывод времени последней отправки данных на сервер
    private TextView travelStatus;//текстовый вывод статуса запуска службы записи треков
    private TextView coordsText;//текстовый вывод текущих координат
    private TextView tview_allwaytime, tview_allwaydistance;//текстовое поле в таблице трека
    private TextView tview_localwaytime, tview_localwaydistance;//текстовое поле в таблице трека
    private TextView sendText;//текстовый вывод кол-ва посланных пакетов
    private TextView startButtonText, pauseButtonText, stopButtonText; // Надписи около кнопок управления поездкой
    private ImageButton btnSendTracks;//кнопка отправки трека
    private RelativeLayout beginTravelLayout;//Layout кнопок управления поездкой
    private ImageView warningImage,pauseIcon; // иконка отсутствия авторизации на сервере // иконка кнопки паузы поездки
    private LinearLayout buttonTravelLayout;//Layout кнопок управления поездкой

    private AnimationDrawable wait_gps_drawable;//анимация поиска спутников
    private ImageView gps_state;//иконка состояния движения

    private SharedPreferences settings;// глобальные настройки приложения
    private SharedPreferences.Editor settings_editor;// глобальные настройки приложения
    private StatModel statModel;// модель статистики

    /**
     * Upload thread created by StartSendThread; Progress.onBackPressed stops it when it exists.
     */
    private HTTPThreadImpl httpThread;
    /**
     * Built in onCreateView over prefs_app_folder plus /Tracks/. StartSendThread uses it to write
     * a log line and call PackInZip before the upload thread starts.
     */
    private FileManagerImpl filemrg;

    /**
     * Point currently shown in the point card. GetPointTask compares ids with it so an unchanged
     * point is not redrawn, and a tap on the card opens this point by id.
     */
    private TravelManager.TravelPoint travelPoint;
    private ImageView pointIcon;
    private TextView pointName;
    private TextView pointDate;
    private TextView pointStatus;

    private CardView pointCard, taskCard;
    private CardView coordsShareCard;
    private ImageView coordsShareButton;

    public CardView beginTravelButton; // кнопки управления поездкой
    private CardView startButton, stopButton;

    private TravelManager travelManager;
    private TravelManager.Travel curTravel;
    /**
     * Newest last-point load. Each getLastPoint call replaces it, so onPause can only cancel the
     * most recent task.
     */
    private GetPointTask pointTask;
    /**
     * Id of curTravel taken in onCreateView and used by UpdateDistanceView to reload stats. It
     * stays 0 when no travel exists.
     */
    private int curTravelId = 0;

    /**
     * Last satellite count received by broadcast. Values above 3 switch the status to the count
     * text and the indicator to green.
     */
    private int satCount = 0;

    /**
     * True until the first onResume, so that resume skips the point reload and button rebuild that
     * onCreateView has just done.
     */
    private boolean isCreate = true;

    /**
     * Progress dialog of a running upload. StartSendThread sets it and THREAD_STOP_INTENT
     * dismisses it.
     */
    private Progress dialog;

    private View mView; // View for main fragment

    /**
     * Set by SetButtonStartStarted and setRunningButton when the service runs, and cleared by
     * SetButtonStartStopped. While it is true, start() does nothing and the start card calls
     * stopTravel instead.
     */
    private boolean isStartPress; // нажата ли кнопка старта

    /**
     * Read from pref_lgt_login in onCreateView and again when the login or registration form
     * returns with code 10004. An empty login together with an empty password hides the send time
     * and shows the warning icon.
     */
    private String login;

    /**
     * Called by TravelManager during checkTravelOnDayOverflow, after onCreateView has already
     * assigned curTravel. The same curTravel object gets a name built from the current time, a new
     * created time and the last site id, and is then added as a new travel. runOnUiThread runs the
     * work at once when already on the main thread and posts it otherwise.
     */
    @Override
    public void onOverflow(TravelManager.Travel travel) {
        LiveGPSTracker activity = (LiveGPSTracker) requireActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.v(Tag, "Create new travel by days overflow",true);
                    // The dialog is not cancelable, so the user waits until the add listener below
                    // reports a result.
                    ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setMessage(getString(R.string.create_travel_hint));
                    pd.setCancelable(false);
                    pd.show();
                    // TravelParamsActivity.getDate turns the current time into the name, so the
                    // re-added travel is named and dated from now.
                    curTravel.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
                    curTravel.setCreated(System.currentTimeMillis());
                    curTravel.setSiteId(travelManager.getLastSiteId());
                    // Registered before addTravel so the callback is in place when the result
                    // arrives. Whatever the code and error map are, it closes the dialog and
                    // announces the new travel.
                    travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                        @Override
                        public void OnAddItem(int code, HashMap<String, String> error) {
                            if (pd != null){
                                pd.dismiss();
                            }
                            // new_travel_gps_create is sent after every add result, success or
                            // not.
                            requireActivity().sendBroadcast(new Intent("new_travel_gps_create"));
                        }
                    });
                    travelManager.addTravel(curTravel);
                }
            });
        }
    }

    /**
     * Builds the screen in one pass: inflate the layout, cache views, load preferences, pick the
     * current travel, set the send card from the stored login, wire the send and travel buttons,
     * fill the status and coordinates, start a last-point load, register the receiver, possibly
     * restart recording, and observe stats. Order matters: setTravelStatus reads gps_state's tag,
     * so the red tag is set before it, and start() reads beginTravelLayout, so initTravelButtons
     * runs before the autostart check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        Logger.v(Tag,"OnCreate",false);
        mView = inflater.inflate(R.layout.main_fragment_layout, parent, false);

        timeText = (TextView) mView.findViewById(R.id.list_date);//текст времени последней отправки на сервер
        sendText = (TextView) mView.findViewById(R.id.list_packets);//текст кол-ва отправленных пакетов

        tview_allwaytime = (TextView)mView.findViewById(R.id.tbl_time);
        tview_localwaytime = (TextView)mView.findViewById(R.id.tbl_time_local);
        tview_allwaydistance = (TextView)mView.findViewById(R.id.tbl_way);
        tview_localwaydistance = (TextView)mView.findViewById(R.id.tbl_way_local);

        gps_state = (ImageView)mView.findViewById(R.id.gps_indicator);//иконка состояния движения
        // Default shared preferences of the app. settings_editor is one editor kept for the
        // instance methods' writes, while static methods create their own.
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        settings_editor = settings.edit();

        pointIcon = (ImageView)mView.findViewById(R.id.preview_image);
        pointName = (TextView)mView.findViewById(R.id.point_name_text);
        pointDate = (TextView)mView.findViewById(R.id.point_date_text);
        pointStatus = (TextView)mView.findViewById(R.id.point_status_text);

        login = settings.getString("pref_lgt_login","");

        // Scoped to the activity, so other fragments of the same activity share the same stats
        // LiveData.
        statModel = new ViewModelProvider(requireActivity()).get(StatModel.class);

        // An unset prefs_app_folder gives the relative path /Tracks/.
        String app_folder = settings.getString("prefs_app_folder", "")+"/Tracks/";
        filemrg = new FileManagerImpl(getContext(),app_folder);

        // When the manager has no travels, curTravel stays null and every block below that needs
        // curTravel is skipped.
        if (getActivity() != null){
            travelManager = App_Application.getInstance().getTravelManager();
        }
            getString(R.string.travel_epsent);
        if (travelManager != null && travelManager.getTravelsCount() != 0){
            // The listener is attached only around checkTravelOnDayOverflow, so only this check
            // can reach onOverflow; later checks made without a listener do not call back into
            // this fragment.
            travelManager.setOnTravelDaysOverflowListener(MainFragment.this);
            curTravel = travelManager.getCurrentTravel();
            travelManager.checkTravelOnDayOverflow();
            travelManager.setOnTravelDaysOverflowListener(null);
            curTravelId = curTravel.getId();
        }

        warningImage = (ImageView)mView.findViewById(R.id.warning_image);

        // Both login and password empty counts as signed out: hide the time, show the warning, and
        // reset the stored send state. Here both must be empty, while the task-card click treats
        // either one being empty as signed out.
        if (login.equals("") && settings.getString("pref_lgt_passwd","").equals("")){

            timeText.setVisibility(View.GONE);
            warningImage.setVisibility(View.VISIBLE);
            sendText.setText("-");
            settings_editor.putString("send_msg",getString(R.string.no_send_travel));
            settings_editor.putString("send_time","00:00");
            settings_editor.putLong("timemillies",0L);
            settings_editor.commit();

        } else {

            timeText.setVisibility(View.VISIBLE);
            warningImage.setVisibility(View.GONE);
            sendText.setText(settings.getString("send_msg",getString(R.string.no_send_travel)));
            timeText.setText(settings.getString("send_time","00:00"));//текст времени последней отправки на сервер

        }

        // Loaded here so the task card can hand the last upload's counts to SendStatActivity
        // before any new send finishes.
        pointCount[0] = settings.getInt("send_textcount", 0);//количество посланных точек
        pointCount[1] = settings.getInt("send_photocount", 0);//количество посланных фотографий

        // One animation drawable is loaded and reused. WaitGPSAnimation starts it, and the stopped
        // and colour paths stop it.
        wait_gps_drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.wait_gps);

        // The indicator starts red with the matching tag. setTravelStatus below and getGpsState
        // both rely on the tag being set.
        gps_state.setImageDrawable(getResources().getDrawable(R.drawable.indicator_red));
        gps_state.setTag(GPS_STATE_RED);
        // These three calls cache the views that start, SetButtonStartStarted,
        // SetButtonStartStopped and UpdateActivityColor use later, so they must run before the
        // receiver and the autostart below can fire.
        SetButtonSendTracks();
        initTravelButtons();
        setTravelStatus();
        getLastPoint();

        // Получаем интент от сервиса записи треков
        IntentFilter filter = new IntentFilter(UPDATE_ACTIVITY_INTENT);
        // A single receiver covers every service and app action below, and onReceive dispatches on
        // the action string.
        filter.addAction(THREAD_EXIST_INTENT);
        filter.addAction(THREAD_START_INTENT);
        filter.addAction(THREAD_STOP_INTENT);
        filter.addAction(NO_GPS_INTENT);
        filter.addAction(START_PROPERTIES_INTENT);
        filter.addAction("start_go_button");
        filter.addAction("rename_travel_intent");
        filter.addAction("restart_service_stop");
        filter.addAction("restart_service_start");
        filter.addAction(SendTravelService.SEND_SERVICE_INTENT);
        filter.addAction("com.app.LiveGPSTracker.checkgps");
        filter.addAction("com.app.LiveGPSTracker.travelname");
        filter.addAction("com.app.LiveGPSTracker.permission");
        filter.addAction("com.app.LiveGPSTracker.satcount");
        filter.addAction("com.app.LiveGPSTracker.WritePoint");
        filter.addAction("sending");
        filter.addAction("starttracker");
        filter.addAction("travel_server_delete");
        filter.addAction("com.app.LiveGPSTracker.app.reload_travels");
        // On API 26 and above the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered. It is registered on the activity, and onDestroy removes it
        // through getContext(), which is the same activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getActivity().registerReceiver(fromServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(fromServiceReceiver, filter);

        // With pref_autostart_new at its default "1" and work_before_reboot true, recording
        // restarts when the GPS service is not already running.
        if (settings.getString("pref_autostart_new", "1").equals("1")){
            if (settings.getBoolean("work_before_reboot", false) && !ServiceManagerImpl.isServiceRunning(requireActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                start();
            }
        }

        // The totals show a dash until the stats observer below delivers numbers.
        tview_allwaydistance.setText("-");
        tview_allwaytime.setText("-");

        // Runs on each indicator change but reads the current value of the stat-info LiveData
        // rather than the indicator. A null stat info leaves the dashes in place.
        statModel.getIndicatorData().observe(getViewLifecycleOwner(), new Observer<TravelManager.TravelIndicator>() {
            @Override
            public void onChanged(TravelManager.TravelIndicator indicator) {
                Logger.v("StatFragment", "Get data for travel in main activity",false);

                TravelManager.TravelStatInfo travelStatInfo = statModel.getStatInfoData().getValue();
                if (travelStatInfo != null) {

                    // Converts meters to kilometers. Float.toString keeps the printed float
                    // digits, and scale 2 with RoundingMode.UP rounds away from zero, so 1234
                    // gives 1.234, then 1.24.
                    float temp = Float.valueOf(travelStatInfo.getDistanceWay())/1000;

                    BigDecimal bigDecimal = new BigDecimal(Float.toString(temp));
                    BigDecimal roundedWithScale = bigDecimal.setScale(2, RoundingMode.UP);

                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    tview_allwaydistance.setText(String.format("%.2f",roundedWithScale.doubleValue()));

                    // The value is divided by 60 into the minute count that UpdateTimeView also
                    // takes, then printed as hh:mm: 7500 gives 125, shown as 02:05.
                    long temptime = travelStatInfo.getTimeWay()/60;

                    tview_allwaytime.setText(String.format("%02d:%02d",(int)temptime/60, temptime-((int)temptime/60)*60));

                    // Totals are saved so that setRunningButton and SetButtonStartStarted can
                    // redraw them from preferences without waiting for stats.
                    settings_editor.putInt("allwaytime",travelStatInfo.getTimeWay()/60);
                    settings_editor.putInt("allwaydistance", travelStatInfo.getDistanceWay());

                    // The local counters are capped at the travel totals each time stats arrive,
                    // so a per-session value is not shown larger than the whole travel.
                    if (settings.getInt("localwaytime",0) > travelStatInfo.getTimeWay()/60){
                        settings_editor.putInt("localwaytime", travelStatInfo.getTimeWay()/60);
                    }

                    if (settings.getInt("localwaydistance",0) > travelStatInfo.getDistanceWay()){
                        settings_editor.putInt("localwaydistance", travelStatInfo.getDistanceWay());
                    }
                    settings_editor.commit();
                }

            }
        });

        return mView;
    }

    /**
     * Runs while bbox_create is true (its default), a TravelManager exists and a network
     * connection is present. It shows a progress dialog with i/max counts while
     * TravelManager.createTravelsBbox works through the travels, then clears the flag so later
     * launches skip it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (travelManager != null && CustomTools.haveNetworkConnection(getContext(), "MainFragment") && settings.getBoolean("bbox_create",true)){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.check_message, "0/0"));
            dialog.show();
            travelManager.createTravelsBbox(new TravelManager.OnBboxListener() {
                @Override
                public void OnProgress(int i, int max) {
                    // Progress text is only updated while the fragment is not detached, and any
                    // exception raised here is ignored.
                    try {
                        if (dialog != null) {
                            if (!isDetached()) {
                                dialog.setMessage(getString(R.string.check_message, String.valueOf(i)+"/"+String.valueOf(max)));
                            }
                        }
                    } catch (Exception e){

                    }
                }
                @Override
                public void OnComplete(ArrayList<TravelManager.Travel> list, String error) {
                    if (dialog != null){
                        if (!isDetached()){
                            dialog.dismiss();
                        }
                    }
                    // The flag is cleared whatever the error string holds, so a failed run is not
                    // repeated on the next launch.
                    settings.edit().putBoolean("bbox_create",false).commit();
                }
            });
        }
    }

    /**
     * Loads the latest point of curTravel in the background without forcing a redraw, so a point
     * with the same id as the shown one leaves the card unchanged. Nothing happens before a travel
     * exists.
     */
    public void getLastPoint(){
        if (travelManager != null && curTravel != null){
            pointTask = new GetPointTask(curTravel.getId(), false);
            pointTask.execute();
        }
    }

    /**
     * Same load with update set, which redraws even an unchanged point. onResume uses it, and so
     * do WritePoint broadcasts that carry lastpointupdate.
     */
    public void getLastPoint(boolean update){
        if (travelManager != null && curTravel != null){
            pointTask = new GetPointTask(curTravel.getId(), update);
            pointTask.execute();
        }
    }

    /**
     * Cancels an unfinished point load. Once an AsyncTask is cancelled, onCancelled runs instead
     * of onPostExecute, so the card is not touched while paused.
     */
    @Override
    public void onPause() {
        Logger.v(Tag,"OnPause",false);
        if (pointTask != null && pointTask.getStatus() != AsyncTask.Status.FINISHED){
            pointTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Caches the status, coordinate and card views, wires the point, task and share click
     * handlers, shows the last saved coordinates, and picks the status text from curTravel and
     * whether the GPS service runs.
     */
    public void setTravelStatus()
    {
        travelStatus = (TextView) mView.findViewById(R.id.status_service_text);//текстовый вывод статуса
        coordsText = (TextView) mView.findViewById(R.id.coords_text);//текстовый вывод координат
        coordsShareButton = (ImageView) mView.findViewById(R.id.coords_share_button);// кнопка поделиться координатами
        coordsShareCard = (CardView) mView.findViewById(R.id.coords_card);// кнопка поделиться координатами
        pointCard = (CardView) mView.findViewById(R.id.point_card);
        taskCard = (CardView) mView.findViewById(R.id.task_card);

        // Opens the shown point in the activity by id. It does nothing before the first point load
        // completes.
        pointCard.setOnClickListener(v -> {
            if (travelPoint != null){
                if (getActivity() != null)((LiveGPSTracker)getActivity()).showLastPoint(travelPoint.getId());
            }
        });

        // The task card shares onClickListener, which opens upload stats or the sign-in dialog.
        taskCard.setOnClickListener(onClickListener);

        // A tap anywhere on the coordinates card runs the share icon's handler.
        coordsShareCard.setOnClickListener(v -> coordsShareButton.callOnClick());

        coordsShareButton.setOnClickListener(v -> {

            // A dash is the placeholder for no known position, so sharing is refused with a toast.
            if (coordsText.getText().toString().equals("-")){
                CustomTools.ShowToast(getContext(), getString(R.string.loc_share_error));
            } else {

                // Item 0 copies the coordinates to the clipboard and item 1 opens a share chooser.
                // The positive button only closes the dialog.
                String items[] = new String[]{getString(R.string.copy_clipboard),getString(R.string.menu_log_send)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.menu_premode_title))
                        .setPositiveButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                builder.setItems(items,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0){
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(getString(R.string.my_location),coordsText.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            CustomTools.ShowToast(getContext(), getString(R.string.copy_clipboard_complete));
                        } else {

                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_location));// Add data to the intent, the receiving app will decide what to do with it.

                            // If the package lookup fails, the version stays an empty string in
                            // the shared text.
                            String version = "";
                            try {
                                version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            settings.getString("m_platform","");

                            // The shared text is the coordinates plus string resources filled with
                            // the app version and the web addresses returned by WebApi.
                            String share_text = getString(R.string.my_location)+": "+coordsText.getText().toString()+"\n\n"+getString(R.string.share_body_p2, version, WebApi.getHttpsDomainPath(requireContext()))+"\nhttps://play.google.com/store/apps/details?id=com.app.LiveGPSTracker&hl=ru&gl=US";

                            share_text += "\n\n"+getString(R.string.service_site_http,WebApi.getMonitoringPlatformName(requireContext())+"\n"+WebApi.getHttpsDomainPath(requireContext()));

                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                            intent.putExtra(Intent.EXTRA_TEXT, share_text);
                            // Request code 1111 matches no branch in onActivityResult, so the
                            // chooser's result only reaches the super call.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_content_description)), 1111);

                        }
                    }
                });
                builder.show();
            }
        });

        // Last known coordinates come from lostlat and lostlon as strings. If either is empty or
        // not a number, a dash is shown; otherwise each prints with six decimals, latitude above
        // longitude, so "55.7" shows as 55.700000.
        if (settings.getString("lostlat","").length() == 0 || settings.getString("lostlon","").length() == 0)
        {
            coordsText.setText("-");
        }
        else
        {
            try
            {
                coordsText.setText(String.format("%.6f",Double.parseDouble(settings.getString("lostlat","")))
                        +"\n"+
                        String.format("%.6f",Double.parseDouble(settings.getString("lostlon",""))));

            } catch (NumberFormatException e)
            { coordsText.setText("-"); }


        }

        // Status order: no data, service stopped and active not 1 gives the new text; data
        // present, stopped and active not 1 gives the stopped text; active 1 gives the finish
        // text. Otherwise the service is running, and the indicator is redrawn from its tag
        // through UpdateActivityColor, which may also rewrite the status.
        if (curTravel != null){
            if (!curTravel.isDataPresent() && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && curTravel.getActive() != 1){
                travelStatus.setText(R.string.status_gps_new);//считываем в текстовый вывод надпись-статус
            } else if (curTravel.isDataPresent() && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && curTravel.getActive() != 1){
                travelStatus.setText(R.string.status_gps_stop);//считываем в текстовый вывод надпись-статус
            } else if (curTravel.getActive() == 1){
                travelStatus.setText(R.string.status_gps_finish);//считываем в текстовый вывод надпись-статус
            } else {
                // Yellow restarts the waiting animation, while green and red set the image and tag
                // again and re-check the status text.
                if (gps_state.getTag().equals(GPS_STATE_GREEN)) {
                    UpdateActivityColor(R.drawable.indikator);
                }
                if (gps_state.getTag().equals(GPS_STATE_YELLOW)) {
                    UpdateActivityColor(R.drawable.indicator_yellow);
                }
                if (gps_state.getTag().equals(GPS_STATE_RED)) {
                    UpdateActivityColor(R.drawable.indicator_red);
                }
            }
        }
    }

    /**
     * Caches the start, pause and stop controls and picks which layout shows: the single begin
     * button, or the row of travel buttons. It runs from onCreateView and again on every later
     * onResume, so the click listeners are set anew each time.
     */
    public void initTravelButtons()
    {
        beginTravelButton = (CardView) mView.findViewById(R.id.begin_travel);
        startButton = (CardView) mView.findViewById(R.id.start_travel);
        stopButton = (CardView) mView.findViewById(R.id.stop_travel);

        beginTravelLayout = (RelativeLayout) mView.findViewById(R.id.begin_travel_layout);
        buttonTravelLayout = (LinearLayout) mView.findViewById(R.id.btn_travel_layout);

        startButtonText = (TextView) mView.findViewById(R.id.start_button_text);
        pauseButtonText = (TextView) mView.findViewById(R.id.pause_button_text);
        stopButtonText = (TextView) mView.findViewById(R.id.stop_button_text);

        pauseIcon = (ImageView)mView.findViewById(R.id.c1);

        if (travelManager != null && curTravel != null){

            // A travel with no data, not recording and active not 1 shows the begin button only
            // while new_travel is set (default true); the begin click clears that flag. Active 1
            // also shows the begin layout, labelled to create a new travel. Every other case shows
            // the button row.
            if (!curTravel.isDataPresent() && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && curTravel.getActive() != 1){
                if (settings.getBoolean("new_travel", true)) {
                    beginTravelLayout.setVisibility(View.VISIBLE);
                    buttonTravelLayout.setVisibility(View.INVISIBLE);

                    startButtonText.setText(R.string.start_new_travel_button);
                } else {
                    beginTravelLayout.setVisibility(View.INVISIBLE);
                    buttonTravelLayout.setVisibility(View.VISIBLE);
                }
            } else if (curTravel.getActive() == 1){
                beginTravelLayout.setVisibility(View.VISIBLE);
                buttonTravelLayout.setVisibility(View.INVISIBLE);

                startButtonText.setText(R.string.create_new_travel_button);
            } else {
                beginTravelLayout.setVisibility(View.INVISIBLE);
                buttonTravelLayout.setVisibility(View.VISIBLE);
            }

            // The pause icon and label follow the service, and the start card is disabled while it
            // runs.
            if (ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                    pauseIcon.setImageResource(R.drawable.ic_pause);
                    pauseButtonText.setText(R.string.pause_travel_button);
                startButton.setEnabled(false);
            } else {
                    pauseIcon.setImageResource(R.drawable.ic_play);
                    pauseButtonText.setText(R.string.play_travel_button);
                startButton.setEnabled(true);
            }
        }

        // When not started, recording starts if write-storage and fine-location permissions are
        // both granted; otherwise PermissionActivity asks with PLAY_TRAVEL_REQUEST, and its result
        // replays this click. When started, the same tap stops recording.
        startButton.setOnClickListener(v -> {
            // Обработка нажатии на кнопку старт
            if (!isStartPress){
                if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)){
                    start();
                } else {
                    PermissionActivity.startForResult(MainFragment.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE},PLAY_TRAVEL_REQUEST);
                }
            } else {
                stopTravel();
            }
        });

        // Finishing goes through the activity. If recording was started here but the service no
        // longer runs, a toast is shown instead; if it was not started, the travel is finished
        // directly.
        stopButton.setOnClickListener(v -> {

            if (getActivity() != null) {
                if (isStartPress){
                    if(ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                        ((LiveGPSTracker) getActivity()).finishTravel();
                    } else{
                        CustomTools.ShowToast(getContext(), getString(R.string.stop_travel_error));
                    }
                } else {
                    ((LiveGPSTracker) getActivity()).finishTravel();
                }
            }
        });

        // With both permissions and a current travel whose active is not 1, this clears new_travel
        // and either cross-fades from the begin layout to the button row before starting, or
        // starts at once when the row is already visible. With no travel, or active 1, it opens
        // TravelParamsActivity for a new travel instead.
        beginTravelButton.setOnClickListener(v -> {
            // Создание новой поездки и запуск записи треков
            beginTravelLayout.clearAnimation();
            // Pending fades on both layouts are cleared first, so a repeated tap begins from a
            // clean state.
            buttonTravelLayout.clearAnimation();
            if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (curTravel != null && curTravel.getActive() != 1) {
                        settings.edit().putBoolean("new_travel", false).commit();
                        if (buttonTravelLayout.getVisibility() != View.VISIBLE){
                            // The button is disabled during the 500 ms fade so a second tap cannot
                            // start twice. start() runs in onAnimationEnd, after the begin layout
                            // is hidden, because start() itself re-clicks this button while that
                            // layout is visible.
                            beginTravelButton.setEnabled(false);
                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setInterpolator(new AccelerateInterpolator());
                            fadeOut.setDuration(500);

                            AnimationSet fadeOutSet = new AnimationSet(false);
                            fadeOutSet.addAnimation(fadeOut);
                            beginTravelLayout.setAnimation(fadeOutSet);

                            fadeOutSet.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    beginTravelLayout.setVisibility(View.INVISIBLE);
                                    beginTravelButton.setEnabled(true);
                                    start();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(500);
                            // The fade-in waits 500 ms, which is exactly the fade-out's length, so
                            // the two layouts swap instead of overlapping.
                            fadeIn.setStartOffset(500);

                            AnimationSet fadeInSet = new AnimationSet(false);
                            fadeInSet.addAnimation(fadeIn);

                            fadeInSet.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    buttonTravelLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            buttonTravelLayout.setAnimation(fadeInSet);
                        } else {
                            // The button row is already visible, so recording starts without
                            // animation.
                            start();
                        }
                    } else {
                        // Создать новую поездку
                        if (curTravel == null || curTravel.getActive() == 1){
                            // newTravel starts TravelParamsActivity from the activity, so the
                            // NEW_TRAVEL_REQUEST result arrives at the activity.
                            newTravel(getActivity());
                        }
                    }
                } else {
                    // Started from the activity, so the START_TRAVEL_REQUEST result goes to the
                    // activity's onActivityResult rather than this fragment's.
                    PermissionActivity.startForResult(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, START_TRAVEL_REQUEST);
                }
            } else {
                PermissionActivity.startForResult(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE}, START_TRAVEL_REQUEST);
            }
        });
    }

    /**
     * Acts only while the GPS service runs. It asks for confirmation unless show_stop_dialog was
     * turned off through the checkbox, then stops the tracker through Commons.stop_tracker and
     * sets the controls to the stopped state.
     */
    private void stopTravel(){

        if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){

            if (settings.getBoolean("show_stop_dialog", true)){

                // The checkbox sits inside its own layout with margins of 50, 30, 4 and 4 pixels
                // so it appears under the message.
                RelativeLayout checkboxLayout = new RelativeLayout(getContext());
                checkboxLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparams.setMargins(50, 30, 4, 4);
                CheckBox localChk = new CheckBox(getContext());
                localChk.setText(getString(R.string.no_show_message));
                localChk.setLayoutParams(lparams);
                checkboxLayout.addView(localChk);

                // The dialog cannot be cancelled and has only the confirm button, so it closes
                // only by confirming the stop.
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.stop_travel_warning))
                        .setTitle(getString(R.string.external_gps_alert_title))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.first_run_dialog_agree_button),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A ticked box saves show_stop_dialog as false, so later stops
                                // skip the dialog.
                                if (localChk.isChecked()){
                                    settings_editor.putBoolean("show_stop_dialog", false).commit(); // больше не показывать
                                }
                                Commons.stop_tracker(getActivity(), "MainFragment");
                                SetButtonStartStopped();
                            }
                        })
                        .create();
                alert.setView(checkboxLayout);
                alert.show();

            } else {
                Commons.stop_tracker(getActivity(), "MainFragment");
                SetButtonStartStopped();
            }
        }


    }

    /**
     * If travelManager is still null and write-storage permission is now granted, it is fetched
     * from the activity and the Logger is pointed at the current travel's Log folder and technical
     * log. After that, the send card is refreshed and the start state is synced with the service.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && travelManager == null ){
            if (getActivity() != null){
                travelManager = ((LiveGPSTracker)getActivity()).getTravelManager();
                Logger.setFilePath(travelManager.getCurrentTravelPath()+"/Log");
                Logger.setTravelParams(travelManager.createTechLog());
            }
        }

        // The login field only changes in onCreateView and on result 10004, so this shows the same
        // signed-in state unless one of those has run.
        if (login.equals("") && settings.getString("pref_lgt_passwd","").equals("")){

            timeText.setVisibility(View.GONE);
            warningImage.setVisibility(View.VISIBLE);
            sendText.setText("-");

        } else {

            timeText.setVisibility(View.VISIBLE);
            warningImage.setVisibility(View.GONE);
            sendText.setText(settings.getString("send_msg",getString(R.string.no_send_travel)));
            timeText.setText(settings.getString("send_time","00:00"));//текст времени последней отправки на сервер

        }

        // Every resume after the first reloads the last point with update set and rebuilds the
        // buttons, because the travel or the service may have changed while paused.
        if (!isCreate){
            getLastPoint(true);
            initTravelButtons();
        } else {
            isCreate = false;
        }

        // This runs on every resume, including the first, so isStartPress always follows the
        // service after resuming.
        setRunningButton();
    }

    /**
     * Syncs isStartPress with the service. When the service runs, it marks the fragment started,
     * shows pause, broadcasts activity_started_intent and keeps the screen on. When it is stopped,
     * it redraws the time and distance fields from the saved totals, while the running branch
     * leaves those fields as they are.
     */
    public void setRunningButton()
    {
        if (ServiceManagerImpl.isServiceRunning(requireActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){

            Logger.i(Tag, "Activity OnCreate. Service is runnig",true);

            isStartPress = true;
            pauseButtonText.setText(R.string.pause_travel_button);
            pauseIcon.setImageResource(R.drawable.ic_pause);

            // An intent with only an action and no component is delivered to every receiver
            // registered for activity_started_intent.
            Intent intent = new Intent();
            intent.setAction("activity_started_intent");
            getContext().sendBroadcast(intent);
            Logger.v(Tag,"send ACTIVITY_STARTED_INTENT",false);

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            Logger.i(Tag, "Activity OnCreate. Service is stopped",true);
            isStartPress = false;

            // Times are saved as minutes; UpdateTimeView turns 90 into 01:30.
            int TimeMinuts = settings.getInt("allwaytime", 0);
            int TimeLocalMinuts = settings.getInt("localwaytime", 0);

            UpdateTimeView(TimeMinuts);
            UpdateLocalTimeView(TimeLocalMinuts);
            UpdateDistanceView();
            UpdateLocalDistanceView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Two-button dialog whose apply button sends the current travel to the server. The result map
     * is keyed by the travel's site id as a string: a value above 100 refreshes TravelManager, and
     * anything else, including a missing or non-numeric entry read as 0, shows an error toast.
     */
    private void createDialog(String message) {

        View mDialog = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_two_buttons,null,false);

        Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect fullrect = new Rect();
        dlg.getWindow().getDecorView().getWindowVisibleDisplayFrame(fullrect);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(mDialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        // The size is taken from the visible frame's width: 70% by 50% of it in landscape, 90% by
        // 90% in portrait, so a 1000 px wide portrait frame gives a 900 by 900 dialog.
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int)(fullrect.width()*0.7F), (int)(fullrect.width()*0.5F));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int)(fullrect.width()*0.9F), (int)(fullrect.width()*0.9F));
        }

        Button cancel_btn = dlg.findViewById(R.id.cancel_btn_dlg);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Button apply_btn = dlg.findViewById(R.id.apply_btn_dlg);
        apply_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final ArrayList<TravelManager.Travel> travels = new ArrayList<>();
                // The list holds the single current travel, and its site id is read before sending
                // so the listener can look up its own answer.
                travels.add(travelManager.getCurrentTravel());

                final int siteid = travelManager.getCurrentTravel().getSiteId();

                travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                    @Override
                    public void OnAddItem(int code, HashMap<String, String> error) {
                        // Integer.valueOf of a missing entry throws NumberFormatException, which
                        // is caught and leaves 0.
                        int site_response = 0;
                        try{
                            site_response = Integer.valueOf(error.get(String.valueOf(siteid)));
                        } catch (NumberFormatException exp){

                        }
                        if (site_response > 100) {
                            travelManager.invalidate();
                        } else {
                            CustomTools.ShowToast(getContext(), getString(R.string.travel_error_3));
                        }
                        dlg.dismiss();
                    }
                });

                travelManager.sendTravelToServer(travels);
            }
        });

        TextView caption_text = dlg.findViewById(R.id.caption_text);
        caption_text.setText(message);

        dlg.show();
    }

    /** Opens the login form (also logged in, to log out); its result 10004 updates the send card. */
    public void openLoginForm() {
        Intent login_intent = new Intent(getActivity(), Activity_LoginForm.class);

        // A reg_state of 2 sends reg_not_confirm as true; any other value, including the default
        // -1, sends false.
        int reg_state = settings.getInt("reg_state",-1);

        if (reg_state == 2){
            login_intent.putExtra("reg_not_confirm", true);
        } else {
            login_intent.putExtra("reg_not_confirm", false);
        }

        login_intent.putExtra("start_from_settings", true);
        // If the package lookup fails, the version is sent as "na".
        try {
            login_intent.putExtra("app_version",getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            login_intent.putExtra("app_version","na");
        }
        login_intent.putExtra("app_prefix","lgt");
        login_intent.putExtra("device_reg",false);
        login_intent.putExtra("reg_hosting",false);
        login_intent.putExtra("login_caption",getActivity().getString(R.string.login_form_caption));
        startActivityForResult(login_intent,10004);
    }

    /**
     * Static, so any activity can start the new-travel form. The NEW_TRAVEL_REQUEST result goes to
     * that activity's onActivityResult.
     */
    public static void newTravel(Activity activity){
        Intent newTravelIntent = new Intent(activity, TravelParamsActivity.class);
        activity.startActivityForResult(newTravelIntent, NEW_TRAVEL_REQUEST);
    }

    /**
     * Task-card handler. It needs write-storage permission, asked with TASK_TRAVEL_REQUEST whose
     * result replays this click. While a travel is being recorded it broadcasts
     * write_cache_travel, then either offers registration or sign-in when the login or the
     * password is empty, or opens SendStatActivity with the last upload's status, counts and time.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                PermissionActivity.startForResult(MainFragment.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},TASK_TRAVEL_REQUEST);
            } else {
                if (travelManager != null) {
                    if (travelManager.isTravelStarted()) {
                        getContext().sendBroadcast(new Intent("write_cache_travel"));
                    }
                }

                // Here either value being empty counts as signed out, which is stricter than the
                // check in onCreateView and onResume.
                if (login.equals("") || settings.getString("pref_lgt_passwd","").equals("")){
                    View mDialog = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_two_buttons,null,false);

                    Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
                    Rect fullrect = new Rect();
                    dlg.getWindow().getDecorView().getWindowVisibleDisplayFrame(fullrect);
                    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dlg.setContentView(mDialog);
                    dlg.setCancelable(true);
                    dlg.setCanceledOnTouchOutside(false);

                    final int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        dlg.getWindow().setLayout((int)(fullrect.width()*0.7F), (int)(fullrect.width()*0.5F));
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        dlg.getWindow().setLayout((int)(fullrect.width()*0.9F), (int)(fullrect.width()*0.9F));
                    }

                    // The dialog's cancel button is relabelled as registration and its apply
                    // button as sign-in. Both refuse with a toast while the GPS service runs.
                    Button reg_btn = dlg.findViewById(R.id.cancel_btn_dlg);
                    reg_btn.setText(getString(R.string.auth_reg));
                    reg_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                                Intent reg_intent = new Intent(getActivity(), Activity_Registration.class);
                                try {
                                    reg_intent.putExtra("app_ver",getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    reg_intent.putExtra("app_version","na");
                                }

                                reg_intent.putExtra("reg_hosting",false);
                                reg_intent.putExtra("logo_caption",getActivity().getString(R.string.login_form_caption));
                                reg_intent.putExtra("app_theme",0);
                                // Registration and login share result code 10004, so
                                // onActivityResult re-reads the credentials after either one.
                                startActivityForResult(reg_intent,10004);
                                dlg.dismiss();
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.service_running_error));
                            }
                        }
                    });

                    Button login_btn = dlg.findViewById(R.id.apply_btn_dlg);
                    login_btn.setText(getString(R.string.auth_login));

                    login_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                                openLoginForm();
                                dlg.dismiss();
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.service_running_error));
                            }
                        }
                    });

                    TextView caption_text = dlg.findViewById(R.id.caption_text);
                    caption_text.setText(getString(R.string.auth_warning_dlg));

                    dlg.show();

                } else {

                    // The status is taken from the label on screen rather than from preferences,
                    // so it matches what the user sees.
                    TextView list_packets = (TextView) mView.findViewById(R.id.list_packets);
                    Intent intent = new Intent(getContext(), SendStatActivity.class);
                    intent.putExtra("status", list_packets.getText().toString());
                    intent.putExtra("textcount", pointCount[0]);
                    intent.putExtra("photocount", pointCount[1]);
                    intent.putExtra("timemillies", settings.getLong("timemillies",0));

                    // The launcher's callback handles the needsync answer from the stats screen.
                    statLauncher.launch(intent);
                }
            }
        }
    };

    /**
     * Registered as a field initializer, before the fragment is created, as the Activity Result
     * API requires. A result whose extras contain needsync makes the activity reload deleted
     * travels.
     */
    private ActivityResultLauncher<Intent> statLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) ->{
        if(result.getData() != null){
            Bundle extra = result.getData().getExtras();
            if (extra != null){
                if (extra.containsKey("needsync")){
                    LiveGPSTracker activity = (LiveGPSTracker) requireActivity();
                    if (activity != null) {
                        activity.reloadDeletedTravel();
                    }
                }
            }
        }
    });

    /**
     * Manual upload entry point that needs only an Activity and preferences. A current travel with
     * site id 5 is refused: an error status is stored with zeroed counts and travel_server_delete
     * is broadcast. Otherwise, with network and credentials present, it either schedules
     * SendTravelReceiver through an alarm when not recording, or broadcasts SEND_INTENT when
     * recording.
     */
    public static void sendButtonClick(Activity activity, SharedPreferences settings){

            TravelManager travelManager = App_Application.getInstance().getTravelManager();
            SharedPreferences.Editor editor = settings.edit();
            if (travelManager != null && travelManager.getCurrentTravel() != null) {
                // Site id 5 rejects manual sending before any service, network or credential check
                // runs.
                if (travelManager.getCurrentTravel().getSiteId() == 5) {
                    CustomTools.ShowToast(activity, activity.getString(R.string.handmode_send_failed_message));
                    if (editor != null){
                        editor.putString("send_msg",activity.getString(R.string.error_send_travel));
                        // send_time is stored as two lines, time then date, built from the current
                        // moment; getNormalDate takes seconds, hence the division by 1000.
                        editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis()/1000));//текст времени последней отправки на сервер
                        editor.putInt("send_textcount",0);//количество посланных точек
                        editor.putInt("send_photocount",0);//количество посланных фотографий
                        editor.putLong("timemillies", System.currentTimeMillis());
                        editor.commit();
                        activity.sendBroadcast(new Intent("travel_server_delete"));
                    }
                    return;
                }
            }

            // When the send service is already running, neither branch sends anything and no
            // message is shown.
            if (!ServiceManagerImpl.isServiceRunning(activity, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                if (!ServiceManagerImpl.isServiceRunning(activity, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService")){

                    if (CustomTools.haveNetworkConnection(activity, "SendTrack")){

                        // Either value being empty gives the login error toast and nothing is
                        // sent.
                        if (settings.getString("pref_lgt_login","").equals("") || settings.getString("pref_lgt_passwd","").equals("")){
                            CustomTools.ShowToast(activity, activity.getString(R.string.login_error) );
                        } else {

                            activity.sendBroadcast(new Intent("sending"));
                            if (editor != null){
                                editor.putString("send_msg",activity.getString(R.string.start_send_travel));
                                editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis()/1000));//текст времени последней отправки на сервер
                                editor.putInt("send_textcount",0);//количество посланных точек
                                editor.putInt("send_photocount",0);//количество посланных фотографий
                                editor.putLong("timemillies", System.currentTimeMillis());
                                editor.commit();
                            }

                            // When not recording, the send is started through an alarm that
                            // targets SendTravelReceiver, with handmode set to true.
                            Intent serviceintent = new Intent(activity, SendTravelReceiver.class);
                            serviceintent.putExtra("handmode", true);
                            String caption = "Send track";

                            CustomTools.start_alarm(activity, serviceintent, caption, 14, 1);
                        }

                    } else {
                        CustomTools.ShowToast(activity, activity.getString(R.string.no_internet_connection) );
                    }
                }

            } else if (!ServiceManagerImpl.isServiceRunning(activity, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService") ) {
                if (CustomTools.haveNetworkConnection(activity, "SendTrack")){
                    if (settings.getString("pref_lgt_login","").equals("") || settings.getString("pref_lgt_passwd","").equals("")){
                        CustomTools.ShowToast(activity, activity.getString(R.string.login_error) );
                    } else {

                        activity.sendBroadcast(new Intent("sending"));
                        if (editor != null){
                            editor.putString("send_msg",activity.getString(R.string.start_send_travel));
                            editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis()/1000));//текст времени последней отправки на сервер
                            editor.putInt("send_textcount",0);//количество посланных точек
                            editor.putInt("send_photocount",0);//количество посланных фотографий
                            editor.putLong("timemillies", System.currentTimeMillis());
                            editor.commit();
                        }

                        // While recording, the request goes out as a SEND_INTENT broadcast with
                        // handmode set to true, instead of an alarm.
                        Intent mIntent = new Intent();
                        mIntent.setAction(SEND_INTENT);
                        mIntent.putExtra("handmode", true);
                        activity.sendBroadcast(mIntent);
                    }
                } else {
                    CustomTools.ShowToast(activity, activity.getString(R.string.no_internet_connection) );
                }
            }
    }

    /**
     * The send button asks for write-storage permission with SEND_TRAVEL_REQUEST, whose result
     * replays this click, or else runs sendButtonClick.
     */
    private void SetButtonSendTracks()
    {
        btnSendTracks = (ImageButton) mView.findViewById(R.id.btn_sendtracks);
        btnSendTracks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    PermissionActivity.startForResult(MainFragment.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SEND_TRAVEL_REQUEST);
                } else {
                    sendButtonClick(getActivity(), settings);
                }
            }
        });
    }

    /**
     * Branches on the request code. Permission codes re-check the permission and replay the
     * original click, 10004 re-reads the credentials, and NEW_TRAVEL_REQUEST refreshes
     * TravelManager and the activity. The ifs are separate, but at most one can match since every
     * code is distinct.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_REQUEST){
            if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                if (getActivity() != null){
                    travelManager = ((LiveGPSTracker)getActivity()).getTravelManager();
                }
                // The travel name and view pager are rebuilt only when the manager's getResult
                // returns 0.
                if (travelManager.getResult() == 0) {
                    setOnPermissionTravelName();
                }
            }
        }
        // After sign-in or registration returns, the login is re-read. If signed in, the send card
        // resets to the not-sent text with 00:00 and a FirstSyncWorker job runs with isSync set to
        // true and the login.
        if (requestCode == 10004){
            login = settings.getString("pref_lgt_login","");
            if (login.equals("") && settings.getString("pref_lgt_passwd","").equals("")){

                timeText.setVisibility(View.GONE);
                warningImage.setVisibility(View.VISIBLE);
                sendText.setText("-");

            } else {

                timeText.setVisibility(View.VISIBLE);
                warningImage.setVisibility(View.GONE);
                sendText.setText(getString(R.string.no_send_travel));
                timeText.setText("00:00");
                WorkManager.getInstance(requireContext()).enqueue(new OneTimeWorkRequest.Builder(FirstSyncWorker.class)
                        .setInputData(new Data.Builder().putBoolean("isSync", true).putString("login", login).build()).build());
            }
        }
        // Replays the start tap only when both permissions are now granted. A refusal leaves the
        // controls unchanged.
        if(requestCode == PLAY_TRAVEL_REQUEST){
            if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)){
                    startButton.callOnClick();
                }
            }
        }
        if (requestCode == TASK_TRAVEL_REQUEST){
            if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                taskCard.callOnClick();
            }
        }
        if (requestCode == SEND_TRAVEL_REQUEST){
            if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                btnSendTracks.callOnClick();
            }
        }
        // The manager is refreshed for any result, including a cancel, since the form may have
        // changed stored travels.
        if (requestCode == NEW_TRAVEL_REQUEST){
            if (travelManager != null) {
                travelManager.invalidate();
                // The mode extra is inverted before it is passed on; a missing extra reads false,
                // so invalidate receives true.
                if (resultCode == Activity.RESULT_OK) {
                    boolean mode = !data.getExtras().getBoolean("mode");
                    if (getActivity() != null) {
                        ((LiveGPSTracker) getActivity()).invalidate(mode);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the stopped state: red indicator and tag, animation stopped, isStartPress false, play
     * icon, yellow enabled start card, stopped status text, the keep-screen-on flag cleared, and
     * the activity's travel list rebound. It runs after stopTravel, on checkgps and on
     * NO_GPS_INTENT.
     */
    private void SetButtonStartStopped()
    {
        gps_state.setImageDrawable(getResources().getDrawable(R.drawable.indicator_red));

        if (wait_gps_drawable.isRunning()){
            wait_gps_drawable.stop();
        }

        gps_state.setTag(GPS_STATE_RED);

        isStartPress = false;
        pauseButtonText.setText(R.string.play_travel_button);
        pauseIcon.setImageResource(R.drawable.ic_play);
        startButton.setEnabled(true);
        startButton.setCardBackgroundColor(getResources().getColor(R.color.colorYellow));
        travelStatus.setText(R.string.status_gps_stop);

        // The screen may sleep again once recording stops.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((LiveGPSTracker) getActivity()).rebindTravelList();

    }

    /**
     * Starts recording unless trip_current_update says a trip sync is running, in which case only
     * a toast is shown. This is the single start path used by the buttons, the autostart and the
     * starttracker and restart broadcasts.
     */
    public void start(){
        if (settings.getBoolean("trip_current_update",false)){
            CustomTools.ShowToast(getContext(), getString(R.string.sync_message));
        } else {
            // While the begin layout is visible, the begin button's handler is used; its fade path
            // hides that layout before it calls start() again.
            if (beginTravelLayout.getVisibility() == View.VISIBLE){
                beginTravelButton.callOnClick();
            } else {
                if (!isStartPress){
                    // The current travel is re-read after invalidate, so getActive reflects the
                    // manager's refreshed state.
                    travelManager.invalidate();
                    // Only active values 0 and 2 start the tracker; 2 is the value that the finish
                    // dialog's Continue sets. The controls switch to started only when
                    // start_tracker returns true.
                    if(travelManager.getCurrentTravel().getActive() == 0 || travelManager.getCurrentTravel().getActive() == 2){
                        if (Commons.start_tracker(getContext(), "MainFragment", 1)){
                            SetButtonStartStarted();
                        }
                    }
                    else{
                        // Any other active value opens the finish dialog with start set to true,
                        // which is passed on to the travelname broadcast.
                        showFinishDialog(getActivity(), travelManager, settings, true);
                    }
                }
            }
        }
    }

    /**
     * Shows the searching animation and tags yellow. A running animation is stopped and started
     * again so it plays from its first frame. A null drawable skips the image, and the
     * NullPointerException from isRunning falls back to the static yellow icon.
     */
    private void WaitGPSAnimation()
    {
        if (gps_state != null)
        {
            if (wait_gps_drawable != null)
                gps_state.setImageDrawable(wait_gps_drawable);

            gps_state.setTag(GPS_STATE_YELLOW);

            try
            {
                if (!wait_gps_drawable.isRunning())
                    wait_gps_drawable.start();
                else
                {
                    wait_gps_drawable.stop();
                    wait_gps_drawable.start();
                }
            }
            catch (NullPointerException ex)
            {
                Logger.e(Tag, "NullPointerException WaitGPSAnimation",ex,false);
                gps_state.setImageDrawable(getResources().getDrawable(R.drawable.indicator_yellow));
                gps_state.setTag(GPS_STATE_YELLOW);
            }
        }
    }

    /**
     * The started-state counterpart of SetButtonStartStopped: waiting animation and yellow tag,
     * isStartPress true, pause icon, start card disabled and recoloured, searching status, screen
     * kept on, and the travel list rebound. It then draws the saved total time, resets the local
     * time to 00:00 and redraws both distances, which also reloads stats.
     */
    public void SetButtonStartStarted() {

        WaitGPSAnimation();

        isStartPress = true;

        pauseButtonText.setText(R.string.pause_travel_button);
        pauseIcon.setImageResource(R.drawable.ic_pause);

        startButton.setEnabled(false);
        startButton.setCardBackgroundColor(getResources().getColor(R.color.colorList));
        travelStatus.setText(R.string.status_gps_search);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((LiveGPSTracker) getActivity()).rebindTravelList();

        // Total minutes come from preferences, so the total carries over between sessions while
        // the local time restarts at zero.
        int TimeMinuts = settings.getInt("allwaytime", 0);

        // Обновляем общее время трека
        UpdateTimeView(TimeMinuts);
        // Обновляем время трека
        UpdateLocalTimeView(0);
        // Обновляем общую дистанцию
        UpdateDistanceView();
        // Обновляем дистанцию трека
        UpdateLocalDistanceView();

    }

    /**
     * Formats minutes as hh:mm: 125 gives 02:05. Hours are not capped, so 1500 gives 25:00.
     */
    private void UpdateLocalTimeView(int minutes) {
        tview_localwaytime.setText(String.format("%02d:%02d",minutes/60, minutes-(minutes/60)*60));
    }

    /**
     * Same hh:mm format as UpdateLocalTimeView, for the travel total.
     */
    private void UpdateTimeView(int minutes) {
        tview_allwaytime.setText(String.format("%02d:%02d",minutes/60, minutes-(minutes/60)*60));
    }

    /**
     * Converts allwaydistance from meters to kilometers, rounded up to two decimals.
     * String.valueOf drops trailing zeros, so 1500 shows 1.5 while 1234 shows 1.24, unlike the
     * observer's fixed two-decimal format.
     */
    private void UpdateDistanceView() {
        double roundUp = (double)settings.getInt("allwaydistance",0)/1000;

        BigDecimal bigDecimal = BigDecimal.valueOf(roundUp);
        BigDecimal roundedWithScale = bigDecimal.setScale(2, RoundingMode.UP);

        tview_allwaydistance.setText(String.valueOf(roundedWithScale.doubleValue()));

        // Asks statModel to reload stats for curTravelId; the observer set in onCreateView then
        // redraws the totals.
        statModel.loadTravelStat(curTravelId);
    }

    /**
     * Same rounding as UpdateDistanceView for localwaydistance, without the stats reload.
     */
    private void UpdateLocalDistanceView() {
        double roundUp = (double)settings.getInt("localwaydistance",0)/1000;

        BigDecimal bigDecimal = BigDecimal.valueOf(roundUp);
        BigDecimal roundedWithScale = bigDecimal.setScale(2, RoundingMode.UP);

        tview_localwaydistance.setText(String.valueOf(roundedWithScale.doubleValue()));
    }

    /**
     * Shown by start() when the current travel's active value is neither 0 nor 2. Continue marks
     * the travel active 2 and calls finishTravel with finishListener reporting the answer, Create
     * opens TravelParamsActivity with NEW_TRAVEL_REQUEST, and Cancel closes.
     */
    public static void showFinishDialog(Activity activity, TravelManager travelManager, SharedPreferences settings, final boolean start){

        View mDialog = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_three_buttons,null,false);

        Dialog dlg = new Dialog(activity, android.R.style.Theme_Panel);

        new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Panel));
        Rect fullrect = new Rect();
        dlg.getWindow().getDecorView().getWindowVisibleDisplayFrame(fullrect);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(mDialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        // Sizing follows the same landscape and portrait shares of the visible width as
        // createDialog.
        final int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int)(fullrect.width()*0.7F), (int)(fullrect.width()*0.5F));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int)(fullrect.width()*0.9F), (int)(fullrect.width()*0.9F));
        }

        Button cancel = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        cancel.setText(activity.getString(R.string.cancel));

        Button create_button = (Button) dlg.findViewById(R.id.create_btn_dlg);
        create_button.setText(activity.getString(R.string.create_button));

        Button continue_button = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        continue_button.setText(activity.getString(R.string.continue_button));

        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice dialog closes first and a progress dialog covers the server round
                // trip; finishListener dismisses it.
                dlg.dismiss();
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.load_message));
                progressDialog.show();

                TravelManager.Travel currentTravel = travelManager.getCurrentTravel();
                // Active is set to 2 before finishTravel, which is a value start() accepts as
                // startable.
                currentTravel.setActive(2);
                travelManager.addOnAddTravelListener(finishListener(activity, progressDialog, currentTravel, settings, travelManager, start));
                travelManager.finishTravel(currentTravel);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        // The new-travel form is started from the given activity, so the result goes to that
        // activity.
        create_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newTravelIntent = new Intent(activity, TravelParamsActivity.class);
                activity.startActivityForResult(newTravelIntent, NEW_TRAVEL_REQUEST);
                dlg.dismiss();
            }
        });
        dlg.setTitle(activity.getString(R.string.external_gps_alert_title));
        TextView caption_text = dlg.findViewById(R.id.caption_text);
        caption_text.setText(activity.getString(R.string.travel_finished_dialog_message));
        caption_text.setTextSize(16);
        dlg.show();
    }

    /** The answer to a finish: the travel name on the main screen, or a toast; a finish the server didn't get is queued (repeatSend). */
    public static TravelManager.OnAddTravelListener finishListener(Activity activity, ProgressDialog progressDialog, TravelManager.Travel currentTravel,
                                                                   SharedPreferences settings, TravelManager travelManager, boolean start) {
        // Dismisses the progress dialog first whatever the result is.
        return new TravelManager.OnAddTravelListener() {
            @Override
            public void OnAddItem(int code, HashMap<String, String> error) {
                if (progressDialog != null) progressDialog.dismiss();

                // Code 0 means the answer is in the error map, keyed by the travel's site id as a
                // string.
                if (code == 0){
                    if (error != null){
                        int site_response = 0;
                        try {
                            // parseInt of a missing entry throws NumberFormatException, which is
                            // caught and leaves 0, so a missing answer is treated like 0.
                            site_response = Integer.parseInt(error.get(String.valueOf(currentTravel.getSiteId())));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Values 0, 1 and -1 broadcast travelname with the start flag so the main
                        // screen refreshes the travel name; values 2 to 7 show toasts.
                        if (site_response == 0 || site_response == 1 || site_response == -1){
                            Intent nameIntent = new Intent("com.app.LiveGPSTracker.travelname");
                            nameIntent.putExtra("start", start);
                            activity.sendBroadcast(nameIntent);
                        }
                        if (site_response == 2){
                            CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated)+" "+activity.getString(R.string.travel_error_2));

                        }
                        // Answer 3 also queues the finish for another try through repeatSend.
                        if (site_response == 3){
                            CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated)+" "+activity.getString(R.string.travel_error_3));
                            repeatSend(settings, travelManager);
                        }
                        if (site_response == 4){
                            CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_4));
                        }
                        if (site_response == 5){
                            CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_5)+"\n"+activity.getString(R.string.travel_error_5_dlg));
                        }
                        if (site_response == 6){
                            CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_6)+"\n"+activity.getString(R.string.travel_error_5_dlg));
                        }
                        if (site_response == 7){
                            CustomTools.ShowToast(activity, activity.getString(R.string.pass_no_access));
                        }
                    }
                }
                    // These checks sit outside the code 0 block: code 3 also queues a retry, and
                    // codes 1001 to 1005 show toasts. Any other code only closes the progress
                    // dialog.
                    if (code == 3){
                        CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated)+" "+activity.getString(R.string.travel_error_3));
                        repeatSend(settings, travelManager);
                    }
                    if (code == 1001){
                        CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated)+" "+activity.getString(R.string.travel_error_1001));
                    }
                    if (code == 1002){
                        CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated)+" "+activity.getString(R.string.travel_error_1002));
                    }
                    if (code == 1003){
                        CustomTools.ShowToast(activity, activity.getString(R.string.travel_recreated)+" "+activity.getString(R.string.travel_error_1003));
                    }
                    if (code == 1004){
                        CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_1004));
                    }
                    if (code == 1005){
                        CustomTools.ShowToast(activity, activity.getString(R.string.travel_error_1005));
                    }
            }
        };
    }

    /**
     * Keeps a JSON list of travels to finish later under finish_travels: parses it with Gson (an
     * empty string means an empty list), replaces the entry with the current travel's id or
     * appends it, saves it, then schedules FinishTravelService as a one-time WorkManager job that
     * waits for a network connection.
     */
    private static void repeatSend(SharedPreferences settings, TravelManager travelManager){
        ArrayList<TravelManager.Travel> travelList = new ArrayList<>();
        String json = settings.getString("finish_travels","");
        // Gson returns null for the JSON text null, which the check below covers.
        if (json.length() != 0){
            travelList = new Gson().fromJson(json, new TypeToken<ArrayList<TravelManager.Travel>>(){}.getType());
        }
        if (travelList != null){
            boolean check = false;
            int index = 0;
            for (TravelManager.Travel trv: travelList) {
                // Entries are matched by travel id, so a travel that is finished twice keeps one
                // entry holding its latest state.
                if (travelManager.getCurrentTravel().getId() == trv.getId()){
                    check = true;
                    break;
                }
                index++;
            }

            if (!check){
                travelList.add(travelManager.getCurrentTravel());
            } else {
                travelList.set(index, travelManager.getCurrentTravel());
            }

            json = new Gson().toJson(travelList);
            settings.edit().putString("finish_travels",json).commit();

            // The CONNECTED constraint holds the job until any network is available.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(FinishTravelService.class).setConstraints(constraints).build();
            // WorkManager tags each request with its worker's class name, so this cancel removes
            // earlier pending FinishTravelService requests before the new one is enqueued.
            WorkManager.getInstance().cancelAllWorkByTag(FinishTravelService.class.getName());
            WorkManager.getInstance().enqueue(myWorkRequest);
        }
    }

    /**
     * A progress dialog whose back press also stops the upload thread before closing.
     */
    public class Progress extends ProgressDialog {
        public Progress(Context context) {
            super(context);
        }
        @Override
        public void onBackPressed() {
            if (httpThread != null)	httpThread.stop();
            this.dismiss();
        }
    }

    /**
     * Runs on THREAD_START_INTENT: shows the cancelable Progress dialog, appends a line to the
     * current travel's log, calls PackInZip and starts HTTPThreadImpl on the Tracks folder.
     * THREAD_STOP_INTENT later dismisses the dialog.
     */
    private void StartSendThread()
    {
        dialog = new Progress(getActivity());
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.send_thread_message));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        try
        {
            // A log that cannot be opened shows up as a NullPointerException, which is caught so
            // the upload still starts.
            FileOutputStream logfile = filemrg.CreateLogStream(travelManager.getCurrentTravelPath());

            filemrg.WriteToLog(logfile, getString(R.string.write_to_log));

            filemrg.CloseLogFile(logfile);
        }
        catch(NullPointerException e)
        {
            //нет лог файла
        }

        String sourcepath = settings.getString("prefs_app_folder", "")+"/Tracks/";

        // PackInZip runs before the thread is created, so HTTPThreadImpl is started only after it
        // returns.
        filemrg.PackInZip();

        Resources res = getContext().getResources();
        httpThread = new HTTPThreadImpl(settings, res, sourcepath, filemrg, getContext(), 2);
        httpThread.start();
    }

    /**
     * List adapter over resolved activities. Each row shows the activity's icon and label loaded
     * through the PackageManager.
     */
    private class AppAdapter extends BaseAdapter{

        private AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            mInfos = apps;
            mPm = pm;
        }

        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a row is inflated only when convertView is null.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo info = mInfos.get(position);
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.custom_chooser_row, null);
            }
            ImageView mImage = (ImageView) convertView.findViewById(R.id.app_image);
            TextView name = (TextView) convertView.findViewById(R.id.app_name);
            mImage.setImageDrawable(info.activityInfo.loadIcon(mPm));
            name.setText(info.activityInfo.loadLabel(mPm));
            // One package name gets its label from a string resource instead of its own label.
            if (info.activityInfo.packageName.equals("com.vkontakte.android")) {
                name.setText(getString(R.string.vkontakte));
            }

            return convertView;
        }

        List<ResolveInfo> mInfos;
        PackageManager mPm;
    }

    /**
     * Sets the text of a TextView in this layout by resource id, as sent in the id and text extras
     * of UPDATE_ACTIVITY_INTENT.
     */
    private void UpdateActivityText( int field_name, String text) {
        Logger.v(Tag,"UpdateActivitytext. Set text: "+text,false);

            TextView tview_obj = (TextView) mView.findViewById(field_name);
            tview_obj.setText(text);

    }

    /**
     * Applies an indicator colour given as a drawable id. Yellow starts the waiting animation and
     * leaves the status as it is. Any other id stops the animation, sets the image and the
     * matching tag (an unlisted id keeps the old tag) and updates the status: red or yellow while
     * recording shows the lost text, and green with more than 3 satellites while recording shows
     * the count.
     */
    private void UpdateActivityColor( int icolor ) {

        // Every colour update re-enables the start card and colours it yellow, whatever colour is
        // applied.
        if(startButton != null) {
            startButton.setEnabled(true);
            startButton.setCardBackgroundColor(getResources().getColor(R.color.colorYellow));
        }

        // Yellow takes the animated path instead of a static image.
        if (icolor == R.drawable.indicator_yellow) {
            WaitGPSAnimation();
        } else {
            if(wait_gps_drawable.isRunning()){
                wait_gps_drawable.stop();
            }

            gps_state.setImageDrawable(getResources().getDrawable(icolor));

            switch (icolor){
                case R.drawable.indicator_red: gps_state.setTag(GPS_STATE_RED);
                    break;
                case R.drawable.indicator_yellow: gps_state.setTag(GPS_STATE_YELLOW);
                    break;
                case R.drawable.indikator: gps_state.setTag(GPS_STATE_GREEN);
                    break;
                default: break;
            }

            // The status view is null until setTravelStatus has run.
            if (travelStatus != null) {

                if ((gps_state.getTag().equals(GPS_STATE_RED) || gps_state.getTag().equals(GPS_STATE_YELLOW)) && ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    travelStatus.setText(R.string.status_gps_lost);//считываем в текстовый вывод надпись-статус
                }
                if (icolor == R.drawable.indikator) {
                    if (satCount > 3){
                        if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                            travelStatus.setText(getString(R.string.status_gps_find, String.valueOf(satCount)));//считываем в текстовый вывод надпись-статус
                        }
                    }
                }
            }

        }
    }

    /**
     * Asks the activity to refresh the travel name and then rebuild its view pager; each call
     * checks for the activity on its own.
     */
    private void setOnPermissionTravelName(){

        if (getActivity() != null){
            ((LiveGPSTracker)getActivity()).setTravelName();
        }
        if (getActivity() != null){
            ((LiveGPSTracker)getActivity()).initViewPager();
        }
    }

    /**
     * Dispatcher for every action registered in onCreateView. The first group of ifs is
     * independent; from UPDATE_ACTIVITY_INTENT on, the actions form one if/else-if chain, so only
     * one of those runs.
     */
    BroadcastReceiver fromServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts that arrive while the fragment is detached or not visible are dropped,
            // not queued; onResume later redraws the buttons, the last point and the start state.
            if (!isDetached() && isVisible()){

                // Shows a refused manual send: the error text and the current time as two lines,
                // time over date.
                if (intent.getAction().equalsIgnoreCase("travel_server_delete")){
                    if (sendText != null){
                        sendText.setText(R.string.error_send_travel);
                    }
                    if (timeText != null){
                        timeText.setText(TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis()/1000));//текст времени последней отправки на сервер
                    }
                }

                // Reloading travels passes true to the activity's invalidate.
                if (intent.getAction().equals("com.app.LiveGPSTracker.app.reload_travels") && getActivity() != null){
                    ((LiveGPSTracker) getActivity()).invalidate(true);
                }

                // starttracker goes through start(), with the same sync check and begin-layout
                // handling as the buttons.
                if (intent.getAction().equalsIgnoreCase("starttracker")){
                    start();
                }

                // Marks an upload as started at the current time; sendButtonClick sends this
                // action before each manual send.
                if (intent.getAction().equals("sending")){
                    timeText.setText(TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis()/1000));
                    sendText.setText(getString(R.string.start_send_travel));
                }

                // Only a point write that sets lastpointupdate forces a redraw of the point card.
                if (intent.getAction().equals("com.app.LiveGPSTracker.WritePoint")){
                    if (intent.getBooleanExtra("lastpointupdate", false)){
                        getLastPoint(true);
                    }
                }

                if (intent.getAction().equals("com.app.LiveGPSTracker.permission")){
                    setOnPermissionTravelName();
                }

                // Follows a finish answer: refresh the travel name, then, if the travel now has
                // data while the begin layout still shows, cross-fade to the button row and show
                // the stopped text.
                if (intent.getAction().equals("com.app.LiveGPSTracker.travelname")){
                    if (intent.getExtras() != null) {
                        if (intent.getExtras().containsKey("start")) {
                            intent.getExtras().getBoolean("start");
                            if (getActivity() != null) {
                                ((LiveGPSTracker) getActivity()).setTravelName();
                            }

                            // The fade needs both conditions; otherwise the start label is set to
                            // the start-new text instead.
                            if (travelManager.getCurrentTravel().isDataPresent() && beginTravelLayout.getVisibility() == View.VISIBLE) {
                                if (curTravel != null && curTravel.getActive() != 1) {

                                    Animation fadeOut = new AlphaAnimation(1, 0);
                                    fadeOut.setInterpolator(new AccelerateInterpolator());
                                    fadeOut.setDuration(500);

                                    AnimationSet fadeOutSet = new AnimationSet(false);
                                    fadeOutSet.addAnimation(fadeOut);
                                    beginTravelLayout.setAnimation(fadeOutSet);

                                    fadeOutSet.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            beginTravelLayout.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    Animation fadeIn = new AlphaAnimation(0, 1);
                                    fadeIn.setInterpolator(new DecelerateInterpolator());
                                    fadeIn.setDuration(500);
                                    fadeIn.setStartOffset(500);

                                    AnimationSet fadeInSet = new AnimationSet(false);
                                    fadeInSet.addAnimation(fadeIn);

                                    fadeInSet.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            buttonTravelLayout.setVisibility(View.VISIBLE);
                                            travelStatus.setText(R.string.status_gps_stop);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    buttonTravelLayout.setAnimation(fadeInSet);

                                }
                            } else {
                                // Reached when the travel has no data or the begin layout is
                                // already hidden.
                                startButtonText.setText(R.string.start_new_travel_button);
                            }
                        }
                    }
                }


                // The checkgps action resets the controls to the stopped state.
                if (intent.getAction().equals("com.app.LiveGPSTracker.checkgps")){
                    SetButtonStartStopped();
                }

                // The count is updated only when the satcount extra is present; more than 3
                // satellites shows the count and turns the indicator green.
                if (intent.getAction().equals("com.app.LiveGPSTracker.satcount")){
                    if (intent.getExtras().containsKey("satcount")) {
                        satCount = intent.getIntExtra("satcount", 0);
                    }
                    if (satCount > 3){
                        travelStatus.setText(getString(R.string.status_gps_find, String.valueOf(satCount)));//считываем в текстовый вывод надпись-статус
                        UpdateActivityColor(R.drawable.indikator);
                    }
                    // Coordinates print with six decimals; a missing lon extra reads 0.
                    if (intent.getExtras().containsKey("lat")) {
                        coordsText.setText(String.format("%.6f",intent.getDoubleExtra("lat", 0))+"\n"+String.format("%.6f",intent.getDoubleExtra("lon",0)));
                    }
                }

                // Main update from the recorder, built from optional extras: first a cross-fade
                // from the begin layout once the travel has data, then the satellite count, a
                // last-point reload, coordinates, indicator colour, text by view id, an optional
                // toast, distance and time views.
                if (intent.getAction().equals(UPDATE_ACTIVITY_INTENT ))
                {

                    if (travelManager != null){
                        if (travelManager.getCurrentTravel().isDataPresent() && beginTravelLayout.getVisibility() == View.VISIBLE) {
                            // curTravel is refreshed from the manager here, so later checks in
                            // this fragment use the travel that now has data.
                            curTravel = travelManager.getCurrentTravel();
                            if (curTravel != null && curTravel.getActive() != 1) {

                                Animation fadeOut = new AlphaAnimation(1, 0);
                                fadeOut.setInterpolator(new AccelerateInterpolator());
                                fadeOut.setDuration(500);

                                AnimationSet fadeOutSet = new AnimationSet(false);
                                fadeOutSet.addAnimation(fadeOut);
                                beginTravelLayout.setAnimation(fadeOutSet);

                                fadeOutSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        beginTravelLayout.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                Animation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setInterpolator(new DecelerateInterpolator());
                                fadeIn.setDuration(500);
                                fadeIn.setStartOffset(500);

                                AnimationSet fadeInSet = new AnimationSet(false);
                                fadeInSet.addAnimation(fadeIn);

                                fadeInSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        buttonTravelLayout.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                buttonTravelLayout.setAnimation(fadeInSet);

                            }
                        }
                    }
                    Logger.v(Tag,"UPDATE_ACTIVITY_INTENT",false);
                    // A missing colour reads -1 and leaves the indicator unchanged.
                    int icolor = intent.getIntExtra("color", -1);
                    if (intent != null && intent.getExtras() != null) {
                        if (intent.getExtras().containsKey("satcount")) {
                            satCount = intent.getIntExtra("satcount", 0);
                        }
                    }
                    // With more than 3 satellites while recording, the found text and green
                    // indicator are applied before any colour extra below, which may replace them.
                    if (ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                        if (satCount > 3){
                            travelStatus.setText(getString(R.string.status_gps_find, String.valueOf(satCount)));//считываем в текстовый вывод надпись-статус
                            UpdateActivityColor(R.drawable.indikator);
                        }
                    }

                    // The operators group as (deletepoint present) OR (service stopped), so while
                    // stopped every update reloads the point, and while recording only a
                    // deletepoint update does.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("deletepoint") || !ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")){
                        getLastPoint();
                    }

                    if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("lat")) {
                        coordsText.setText(String.format("%.6f",intent.getDoubleExtra("lat", 0))+"\n"+String.format("%.6f",intent.getDoubleExtra("lon",0)));
                    }

                    // Each colour change also asks the activity for a widget image through
                    // makeWidgetPhoto.
                    if (icolor != -1)
                    {
                        UpdateActivityColor(icolor);
                        LiveGPSTracker activity = (LiveGPSTracker) getActivity();
                        if (activity != null){
                            activity.makeWidgetPhoto();
                        }
                    }

                    // When toast is true, the text also appears as a toast and closeAfterPoint is
                    // called on the activity.
                    boolean toogle = intent.getBooleanExtra("toast", false);

                    // An id of -1 means there is no target view, so the text goes only to the log
                    // and the optional toast.
                    int text_field = intent.getIntExtra("id", -1);

                String text = intent.getStringExtra("text");

                    Logger.v(Tag,"Get intent text: " + text,false);

                    if (text_field != -1)
                    {
                        UpdateActivityText(text_field, text);
                    }

                    if (toogle)
                    {
                        CustomTools.ShowToast(getContext(), text);
                        if (getActivity() != null){
                            ((LiveGPSTracker) getActivity()).closeAfterPoint();
                        }
                    }

                    intent.getIntExtra("isenable", -1);

                    // Any positive distance only triggers the redraw; both distances are read from
                    // preferences, not from this extra.
                    int distance = intent.getIntExtra("distance", 0);
                    if (distance > 0)
                    {
                        UpdateDistanceView();
                        UpdateLocalDistanceView();
                    }

                    // Times use -1 for absent, so a value of 0 still redraws as 00:00.
                    int allwaytimeval = intent.getIntExtra("allwaytimeval", -1);
                    if (allwaytimeval >= 0)
                    {
                        UpdateTimeView(allwaytimeval);
                    }

                    int localwaytime = intent.getIntExtra("localwaytimeval", -1);
                    if (localwaytime >= 0)
                    {
                        UpdateLocalTimeView(localwaytime);
                    }

                    // containsKey is true even when toast is false, so any update that carries the
                    // key reloads the point.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("toast")) {
                        getLastPoint();
                    }

                }

                else if (intent.getAction().equals(THREAD_EXIST_INTENT ))
                {
                    // A toast tells the user that an upload is already running.
                    CustomTools.ShowToast(getContext(), getString(R.string.tracker_toast_snd_already_run));
                }

                else if (intent.getAction().equals(THREAD_START_INTENT ))
                {
                    // Starts the upload thread together with its progress dialog.
                    StartSendThread();
                }

                else if (intent.getAction().equals(THREAD_STOP_INTENT ))
                {
                    // Closes the dialog that StartSendThread opened.
                    dialog.dismiss();
                }

                else if (intent.getAction().equals(NO_GPS_INTENT ))
                {
                    // The controls return to the stopped state before the activity is asked to
                    // check GPS.
                    SetButtonStartStopped();

                    if (getActivity() != null){
                        ((LiveGPSTracker) getActivity()).checkGps(true, 0);
                    }
                }

                else if (intent.getAction().equals(START_PROPERTIES_INTENT ))
                {
                    // Asks the activity to open its properties screen, passing true.
                    LiveGPSTracker activity = (LiveGPSTracker) getActivity();
                    if (activity != null)
                        activity.StartPropertiesActivity(true);
                }

                else if (intent.getAction().equals("start_go_button"))
                {
                    // Запускаем запись в случае если служба не запущена
                    if (!ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {

                        // Acts only when not recording: it clicks whichever control is visible, so
                        // permissions and the fade are handled as for a user tap.
                        if (beginTravelLayout.getVisibility() == View.VISIBLE){
                            beginTravelButton.callOnClick();
                        } else {
                            startButton.callOnClick();
                        }

                    }
                }

                else if (intent.getAction().equals(SendTravelService.SEND_SERVICE_INTENT)){
                    // The start command shows the started text with the current time.
                    String command = intent.getExtras().getString("command");

                    if (command != null && command.equals("start")){
                        TextView mess = (TextView) mView.findViewById(R.id.list_packets);
                        timeText.setText(TravelManager.getTime(System.currentTimeMillis())+"\n"+TravelManager.getNormalDate(System.currentTimeMillis()/1000));//текст времени последней отправки на сервер
                        mess.setText(getString(R.string.start_send_travel));
                    }

                    // The stop command stores the message, counts and time both on screen and in
                    // preferences, so onCreateView can show the same send card later; missing
                    // counts read 0.
                    if (command != null && command.equals("stop")){
                        String message = intent.getExtras().getString("message");
                        pointCount[0] = intent.getExtras().getInt("textcount");
                        pointCount[1] = intent.getExtras().getInt("photocount");

                        TextView mess = (TextView) mView.findViewById(R.id.list_packets);

                        long millies = System.currentTimeMillis();

                        timeText.setText(TravelManager.getTime(millies)+"\n"+TravelManager.getNormalDate(millies/1000));//текст времени последней отправки на сервер

                        mess.setText(message);

                        if (settings_editor != null){
                            settings_editor.putString("send_msg",message);
                            // send_time is copied from the label just set, keeping the two-line
                            // time and date format.
                            settings_editor.putString("send_time",timeText.getText().toString());
                            settings_editor.putInt("send_textcount",pointCount[0]);
                            settings_editor.putInt("send_photocount",pointCount[1]);

                            settings_editor.putLong("timemillies", millies);
                            settings_editor.commit();
                        }

                        // Reloads the point so its card reflects the sent status after the upload.
                        getLastPoint();
                    }
                }

                else if (intent.getAction().equals("rename_travel_intent")) {
                    // The server's message is appended to the rename toast after the manager and
                    // travel name are refreshed.
                    String resp = intent.getExtras().getString("message");
                    if (travelManager != null){
                        travelManager.invalidate();
                    }
                    if (getActivity() != null){
                        ((LiveGPSTracker)getActivity()).setTravelName();
                    }
                    CustomTools.ShowToast(getContext(), getString(R.string.send_travel_track_rename)+" "+resp);
                }

                else if (intent.getAction().equals("restart_service_stop"))
                {
                    // A service restart arrives as a stop broadcast followed by a start broadcast.
                    stopTravel();
                } else if (intent.getAction().equals("restart_service_start"))
                {
                    // The start half needs both permissions. The restart text is set after
                    // start(), so it replaces the searching text that SetButtonStartStarted
                    // writes.
                    if(CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        if(CustomTools.check_permission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            start();
                            if (travelStatus != null){
                                travelStatus.setText(R.string.status_restart_service);//считываем в текстовый вывод надпись-статус
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        Logger.v(Tag,"OnStop",false);
    }

    /**
     * The receiver is removed here, so it stays registered for the fragment's whole lifetime.
     * unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the receiver is
     * not registered, and the catch ignores it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(Tag,"OnDestroy",false);
        try{
            getContext().unregisterReceiver(fromServiceReceiver);
            Logger.v(Tag,"unregister receiver",false);
        } catch (RuntimeException e){

        }

    }

    /**
     * Returns the indicator tag, which is one of the GPS_STATE constants, or an empty string
     * before onCreateView has cached the view.
     */
    public String getGpsState(){
        if (gps_state != null){
            return gps_state.getTag().toString();
        } else {
            return "";
        }
    }

    /**
     * String adapter whose rows share the list's height equally whenever that share exceeds 60 px.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private int selectedIndex = -1;

        public CustomListAdapter(Context context, int textViewResourceId,
                                 ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.list_row, parent, false);
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();
            int min_height = 60;

            // A 600 px list with 4 items gives 150 px rows; with 20 items the 30 px share is not
            // above 60, so the row keeps its layout height.
            int calc_height = parent.getHeight()/items.size();

            if (min_height < calc_height){
                params.height = calc_height;
            }

            view.setLayoutParams(params);

            TextView text_caption = view.findViewById(R.id.textview_caption);
            text_caption.setText(items.get(position));

            return view;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }
    }

    /**
     * Loads the last point of a travel in the background, then fills the point card on the main
     * thread if the fragment is still added.
     */
    private class GetPointTask extends AsyncTask<Void, Void, Void> {

        private int id;
        private TravelManager.TravelPoint point;
        private boolean update;

        public GetPointTask(int id, boolean update) {
            this.id = id;
            this.update = update;
        }

        @Override
        protected Void doInBackground(Void... voids) {


            Logger.v(Tag,"Get last point task",false);
            if (travelManager != null){
                // The cache is written to the database before the query, so points still in the
                // cache are included in the result.
                travelManager.writeCacheToDB();
                this.point = travelManager.getLastPointsById(id);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Views are touched only while the fragment is attached to its activity.
            if (!isDetached() && isAdded()){

                if (point != null){

                    // The first result is always shown; later ones are skipped when the id matches
                    // the shown point and update is false.
                    if (travelPoint == null){
                        travelPoint = point;
                    } else if (travelPoint.getId() == point.getId() && !update) {
                        return;
                    }

                    travelPoint = point;

                    // Type 3 is a photo: the saved image file loaded by Glide, or the stored
                    // thumbnail when the file is missing. Types 1 and 2 use fixed icons, and type
                    // 2 picks one by its icon number.
                    if (point.getPointType() == 3){
                        pointIcon.setImageResource(R.drawable.point_photo);
                        if (!point.getImageFile().equals("")){
                            TravelManager.Travel travel = travelManager.getTravelById(id);
                            File foto = travelManager.getImageFile(travel, point);

                            if (foto != null && foto.exists()){
                                // 72 by 60 dp are converted to pixels for the current density, so
                                // a density of 2 gives 144 by 120 px.
                                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
                                int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                Glide.with(getActivity()).load(foto).override(width, height).into(pointIcon);
                            } else {
                                // Without the file, TravelManager.stringToBitmap decodes the
                                // stored thumbnail bytes into the icon.
                                byte[] thumbnail = point.getThumbnail();
                                if (thumbnail != null && !thumbnail.equals(""))
                                    TravelManager.stringToBitmap(getActivity(), point.getThumbnail(), pointIcon);
                            }
                        }
                    }
                    if (point.getPointType() == 1)
                        pointIcon.setImageResource(R.drawable.point);
                    if (point.getPointType() == 2){
                        // The generic text-point icon is set first, so an icon number with no case
                        // below keeps it.
                        int icon = point.getIconPoint();
                        pointIcon.setImageResource(R.drawable.point_text);
                        switch (icon) {
                            case 1: // Точка (красная флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_red);
                                break;
                            case 2: // Точка (синий флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_blue);
                                break;
                            case 3: // Точка (желтый флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_yellow);
                                break;
                            case 4: // Точка (белый флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_white);
                                break;
                            case 5: // Точка (оранжевый флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_orange);
                                break;
                            case 6: // Точка (фиолетовый флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_purple);
                                break;
                            case 7: // Точка (зеленый флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_green);
                                break;
                            case 8: // Точка (черный флажок)
                                pointIcon.setImageResource(R.drawable.mm_20_black);
                                break;
                            case 12:
                                pointIcon.setImageResource(R.drawable.konus_red);
                                break;
                            case 13:
                                pointIcon.setImageResource(R.drawable.konus_red_white);
                                break;
                            case 14:// Палатка
                                pointIcon.setImageResource(R.drawable.palatka);
                                break;
                            case 15:
                                pointIcon.setImageResource(R.drawable.bad);
                                break;
                            case 16:// Ель
                                pointIcon.setImageResource(R.drawable.elka);
                                break;
                            case 17:// Еда
                                pointIcon.setImageResource(R.drawable.food);
                                break;
                            case 18:// Бензоколонка
                                pointIcon.setImageResource(R.drawable.petrol);
                                break;
                            case 19:
                                pointIcon.setImageResource(R.drawable.dps);
                                break;
                            case 20:// флаг красный
                                pointIcon.setImageResource(R.drawable.flag_red);
                                break;
                            case 21:// флаг синий
                                pointIcon.setImageResource(R.drawable.flag_blue);
                                break;
                            case 22:// флаг желтый
                                pointIcon.setImageResource(R.drawable.flag_yellow);
                                break;
                            case 23:// флаг розовый
                                pointIcon.setImageResource(R.drawable.flag_pink);
                                break;
                            case 24:// флаг оранжевый
                                pointIcon.setImageResource(R.drawable.flag_orange);
                                break;
                            case 25:// флаг фиолетовый
                                pointIcon.setImageResource(R.drawable.flag_purple);
                                break;
                            case 26:// флаг зеленый
                                pointIcon.setImageResource(R.drawable.flag_green);
                                break;
                            case 27:// Дом
                                pointIcon.setImageResource(R.drawable.dom);
                                break;
                            case 29:// клад
                                pointIcon.setImageResource(R.drawable.klad);
                                break;
                            case 30:// клад2
                                pointIcon.setImageResource(R.drawable.klad2);
                                break;
                            case 31:// лыжник
                                pointIcon.setImageResource(R.drawable.lyzhnik);
                                break;
                            case 32:// пешеход
                                pointIcon.setImageResource(R.drawable.peshehod);
                                break;
                            case 33:// пляж
                                pointIcon.setImageResource(R.drawable.plyazh);
                                break;
                            case 34:// самолет
                                pointIcon.setImageResource(R.drawable.samolet);
                                break;
                            case 35:// велик
                                pointIcon.setImageResource(R.drawable.velik);
                                break;
                            case 36:// вигвам
                                pointIcon.setImageResource(R.drawable.vigvam);
                                break;
                            case 37:// горные_лыжи
                                pointIcon.setImageResource(R.drawable.v_lyzhnik);
                                break;
                            case 38:// якорь
                                pointIcon.setImageResource(R.drawable.yakor);
                                break;
                            case 39:// магазин
                                pointIcon.setImageResource(R.drawable.shop);
                                break;
                            case 40:// ancientmonument
                                pointIcon.setImageResource(R.drawable.ancientmonument);
                                break;
                            case 41:// parking
                                pointIcon.setImageResource(R.drawable.parking);
                                break;
                            default:
                                break;
                        }
                    }

                    pointName.setText(point.getNamePoint());
                    // Date and time are digit strings split 4-2-2 and 2-2-2 into yyyy-MM-dd
                    // HH:mm:ss, so they must hold at least 8 and 6 characters.
                    String ndate = point.getmDate().substring(0, 4) + "-" + point.getmDate().substring(4, 6) + "-" + point.getmDate().substring(6, 8);

                    ndate += " "+point.getmTime().substring(0, 2) +":"+point.getmTime().substring(2, 4) + ":" + point.getmTime().substring(4, 6);
                    pointDate.setText(ndate);

                    // A sendId of 0 selects the not-sent text; any other value selects the sent
                    // text.
                    if (point.getSendId() == 0)
                        pointStatus.setText(getString(R.string.nosend_point));
                    else
                        pointStatus.setText(getString(R.string.send_point));

                    // A found point's name is kept to one line, while the no-point message below
                    // may wrap onto two.
                    pointName.setMaxLines(1);
                    pointName.setSingleLine(true);

                } else {
                    // No point yet: the card is cleared and the placeholder image shown.
                    pointDate.setText("");
                    pointName.setText(R.string.no_point_message);
                    pointName.setMaxLines(2);
                    pointName.setSingleLine(false);
                    pointStatus.setText("");
                    pointIcon.setImageResource(R.drawable.ic_baseline_image_24);
                }
            }
        }
    }
}

/*
 * Shows the statistics of one travel, picked by the "id" argument (1 when none is given): dates,
 * distance, time, altitude, speed, day and point counts, and unsent points. Data comes from a
 * StatModel scoped to the activity. Its indicator LiveData drives a single observer that fills
 * every view and clears the progress flag. Broadcast receivers reload the model when points are
 * written, tracking starts or stops, or a send finishes. The share button opens a file manager
 * card with a circular reveal, and the send button starts a manual upload, either through an alarm
 * or a broadcast, depending on whether the GPS service is running.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.filemanager.TravelFilesManager;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.lgt.permissions.PermissionActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class StatFragment extends Fragment {

    /**
     * Broadcast action used by the send button when the GPS service is already running, carrying a
     * "handmode" extra.
     */
    public static final String SEND_INTENT = "send_intent";

    private SharedPreferences preferences;

    private TextView totalText;

    /**
     * Travel shown by this fragment; stays 1 unless the arguments carry an "id".
     */
    private int id = 1;

    private TextView createdText;
    private TextView finishedText;
    private TextView updatedText;
    private TextView minAltText;
    private TextView maxAltText;
    private TextView maxSpeedText;
    private TextView avgSpeedText;

    private TextView dayText;

    private TextView distText;
    private TextView timeText;

    private TextView pointText;
    private TextView spointText;
    private TextView ppointText;

    private TextView noPoint;
    private TextView noText;
    private TextView noPhoto;

    private Button sendButton;

    public ImageView shareButton;

    private View mView;

    private TextView travelName;
    private TextView travelPath;

    private TravelManager travelManager;
    private TravelManager.Travel currentTravel;

    private StatModel statModel;

    /**
     * Starts empty and is replaced by the activity's map in onCreateView; loadErrors reads it as
     * site id (as a string) to an error code string.
     */
    private HashMap<String, String> map = new HashMap<>();

    private TravelManager.PointsCounter counter;
    private TravelManager.SendInfo sendInfo;
    private TravelManager.TravelIndicator travelIndicator;
    private TravelManager.TravelStatInfo statInfo;

    /**
     * True only when the shown travel is the travel manager's current one, so live point and
     * start/stop broadcasts reload it; other travels ignore them.
     */
    private boolean isNeedReload = false;

    /**
     * Registered in onViewCreated and unregistered in onDestroy, so it keeps listening while the
     * fragment is stopped but not yet destroyed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // "close_progress" always reloads the stat for this id, whether or not the travel is
            // current, and turns the progress flag off.
            if (intent.getAction().equals("close_progress")) {
                if (statModel != null) {
                    statModel.loadTravelStat(id);
                }
                statModel.getTaskStart().setValue(false);
            }

            // Утсановка при получении точки если трек = текущий
            if (intent.getAction().equals("lgt_update_activity_intent")
                    || intent.getAction().equals("com.app.LiveGPSTracker.start")
                    || intent.getAction().equals("com.app.LiveGPSTracker.stop")
                    || intent.getAction().equals("com.app.LiveGPSTracker.WritePoint")) {
                // The four live actions reload only the current travel. For
                // "lgt_update_activity_intent" the reload also needs extras that lack a
                // "gpsservice" key, so an intent with no extras at all is ignored.
                if (isNeedReload) {
                    Logger.v("StatFragment", "Load on broadcast", false);
                    if (intent.getAction().equals("lgt_update_activity_intent")) {
                        if (intent.getExtras() != null) {
                            // Перепроверим еще раз
                            if (!intent.getExtras().containsKey("gpsservice")) {
                                if (statModel != null) {
                                    statModel.loadTravelStat(id);
                                }
                            }
                        }
                    } else {
                        if (statModel != null) {
                            statModel.loadTravelStat(id);
                        }
                    }
                }

            }
        }
    };

    /**
     * Container of the TravelFilesManager fragment, shown and hidden by the reveal animations.
     */
    private CardView fileCard;

    // Видимость фаил менеджера
    private boolean fileVisible = false;

    /**
     * Inflates the layout, binds every view, reads the travel id and activity map, decides
     * isNeedReload, restores the file card visibility, and wires the share and send buttons. The
     * StatModel is not created here but in onActivityCreated, so the send handler relies on that
     * call having run before a click.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_stat_layout, container, false);
        Logger.v("StatFragment", "Create fragment", false);

        travelName = mView.findViewById(R.id.travel_name);

        travelPath = mView.findViewById(R.id.travel_path_folder);
        // Placeholder until the observer writes "travel_<id>" after the first data arrives.
        travelPath.setText(getString(R.string.folder_travel) + "  -");

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        Bundle arguments = getArguments();
        if (arguments != null) {
            id = arguments.getInt("id");
        }

        // Only the LiveGPSTracker activity supplies the error map; under any other host the empty
        // map stays and loadErrors keeps res at 0.
        if (getActivity() instanceof LiveGPSTracker) {
            map = ((LiveGPSTracker) getActivity()).getMap();
        }

        createdText = mView.findViewById(R.id.travel_start);
        finishedText = mView.findViewById(R.id.travel_end);
        updatedText = mView.findViewById(R.id.travel_update);
        minAltText = mView.findViewById(R.id.travel_alt_min);
        maxAltText = mView.findViewById(R.id.travel_alt_max);
        maxSpeedText = mView.findViewById(R.id.travel_speed_max);
        avgSpeedText = mView.findViewById(R.id.travel_speed_avg);

        distText = mView.findViewById(R.id.travel_path);
        timeText = mView.findViewById(R.id.travel_time);

        dayText = mView.findViewById(R.id.travel_day);

        totalText = mView.findViewById(R.id.travel_day_total);
        pointText = mView.findViewById(R.id.travel_point_total);
        spointText = mView.findViewById(R.id.travel_point_simple);
        ppointText = mView.findViewById(R.id.travel_point_photo);

        noPoint = mView.findViewById(R.id.travel_nosend_point_total);
        noText = mView.findViewById(R.id.travel_nosend_point_simple);
        noPhoto = mView.findViewById(R.id.travel_nosend_point_photo);

        sendButton = mView.findViewById(R.id.send_button);

        shareButton = mView.findViewById(R.id.share_button);

        travelManager = App_Application.getInstance().getTravelManager();
        if (travelManager != null) {
            // currentTravel is this fragment's travel by id, not the manager's current travel; the
            // two are compared just below.
            currentTravel = travelManager.getTravelById(id);
            if (travelManager.getCurrentTravel() != null) {
                if (travelManager.getCurrentTravel().getId() == id) {
                    isNeedReload = true;
                }
            }
        }

        fileCard = mView.findViewById(R.id.file_card);

        if (savedInstanceState != null) {
            // Restores the file card state written by onSaveInstanceState under the key "file".
            fileVisible = savedInstanceState.getBoolean("file");
            if (fileVisible) {
                fileCard.setVisibility(View.VISIBLE);
            }
        }

        shareButton.setOnClickListener(view -> {

            // Если не выданы разрешения на файловую систему то покажем диалог выдачи разрешения
            if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionActivity.startForResult(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1010);
            } else {
                // The fragment is added under the tag "file", which hideFileManager uses to find
                // it again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.file, TravelFilesManager.newInstance(travelManager.getTravelPath(id)), "file").commit();
                menuOpenReveal(shareButton, fileCard);
            }
        });

        // Runs before any stat is loaded, so the travel name already shows the sync or error
        // status from the map.
        loadErrors();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Without the storage permission the click does nothing; the observer also keeps
                // the button hidden in that case.
                if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
                // Site id 5 is the same case loadErrors shows as deleted from the server. Instead
                // of sending, it stores a failure message, time text and zero counts in
                // preferences, then broadcasts "travel_server_delete".
                if (travelManager.getTravelById(id).getSiteId() == 5) {
                    CustomTools.ShowToast(requireContext(), getString(R.string.handmode_send_failed_message));
                    SharedPreferences.Editor editor = globalPrefs.edit();
                    if (editor != null) {
                        editor.putString("send_msg", getString(R.string.error_send_travel));
                        editor.putString("send_time", TravelManager.getTime(System.currentTimeMillis())
                                + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000L));
                        editor.putInt("send_textcount", 0);
                        editor.putInt("send_photocount", 0);
                        editor.putLong("timemillies", System.currentTimeMillis());
                        editor.commit();
                        Intent intent = new Intent();
                        intent.setAction("travel_server_delete");
                        requireActivity().sendBroadcast(intent);
                    }
                    return;
                }
                // Both checks look the services up by package and class name; which branch runs
                // depends on whether GPS tracking is active.
                boolean isGPSServiceRun = ServiceManagerImpl.isServiceRunning(getContext(),
                        "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");
                boolean isSendServiceRun = ServiceManagerImpl.isServiceRunning(getContext(),
                        "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService");

                // Проверяем GPS сервис запущен или нет
                if (!isGPSServiceRun) {
                    // Если сервис отправки запущен то не будем дальше слушать
                    if (isSendServiceRun) {
                        // A send already in progress blocks a second one.
                        return;
                    }
                    // Проверка на сеть
                    if (!CustomTools.haveNetworkConnection(getContext(), "SendTrack")) {
                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet_connection));
                        return;
                    }
                    // Проверка на авторизацию
                    if (globalPrefs.getString("pref_lgt_login", "").equals("")
                            || globalPrefs.getString("pref_lgt_passwd", "").equals("")) {
                        CustomTools.ShowToast(getContext(), getString(R.string.login_error));
                        return;
                    }
                    // Переключим флаг чтобы у нас тут крутилось
                    statModel.getTaskStart().setValue(true);
                    // И запустим с ресивера ручную отправку
                    Intent intent = new Intent(getContext(), SendTravelReceiver.class);
                    intent.putExtra("handmode", true);
                    intent.putExtra("travelid", id);
                    CustomTools.start_alarm(getContext(), intent, "Send track", 14, 1);
                } else {
                    // Если сервис работает то проверим запущена ли там отправка
                    if (isSendServiceRun) {
                        return;
                    }
                    // Перепроверка сети
                    if (!CustomTools.haveNetworkConnection(getContext(), "SendTrack")) {
                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet_connection));
                        return;
                    }
                    // Перепроверка авторизации
                    if (globalPrefs.getString("pref_lgt_login", "").equals("")
                            || globalPrefs.getString("pref_lgt_passwd", "").equals("")) {
                        CustomTools.ShowToast(getContext(), getString(R.string.login_error));
                        return;
                    }
                    // Переключим флаг чтобы у нас тут крутилось
                    statModel.getTaskStart().setValue(true);
                    // запускаем отправку наряду с gps сервисом
                    Intent intent = new Intent();
                    // With the GPS service running, the send is requested by a broadcast instead,
                    // and no travel id is put in it.
                    intent.setAction(SEND_INTENT);
                    intent.putExtra("handmode", true);
                    getActivity().sendBroadcast(intent);
                }
            }
        });

        // A missing storage permission hides the card even if the saved state had it open.
        if (!CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            fileCard.setVisibility(View.INVISIBLE);
            fileVisible = false;
        }

        return mView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so the same StatModel instance is shared with anything else in
        // that activity that asks for it.
        statModel = new ViewModelProvider(requireActivity()).get(StatModel.class);
        statModel.updateTravelManager();
        statModel.loadTravelStat(id);

        if (getActivity() != null
                && CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && travelManager != null) {

            // Если это не текущий трек
            if (currentTravel != null && currentTravel.getIsCurrent() != TravelManager.TRIP_CURRENT) {
                // Turns on the progress flag for a travel that is not current; the observer clears
                // it once the data arrives.
                statModel.getTaskStart().setValue(true);
            }
        }

        // Переключатель для отображения
        statModel.getIndicatorData().observe(getViewLifecycleOwner(),
                new Observer<TravelManager.TravelIndicator>() {
            @Override
            public void onChanged(TravelManager.TravelIndicator indicator) {
                Logger.v("StatFragment", "Get data for travel id " + id, false);
                StatFragment.this.travelIndicator = indicator;

                statInfo = statModel.getStatInfoData().getValue();
                counter = statModel.getPointsCounterData().getValue();
                sendInfo = statModel.getSendInfoData().getValue();

                loadErrors();

                if (statInfo != null) {
                    if (!isDetached() && isAdded()) {
                        createdText.setText(TravelManager.getNormalDate(statInfo.getCreatedDate())
                                + " " + TravelManager.getTime(statInfo.getCreatedDate() * 1000L));
                        // Dates are in seconds (they are multiplied by 1000 for getTime). A
                        // finished date of 0 means the travel has not ended, so its duration runs
                        // up to now.
                        long workTime = statInfo.getFinishedDate() - statInfo.getCreatedDate();

                        if (statInfo.getFinishedDate() == 0) {
                            workTime = System.currentTimeMillis() / 1000 - statInfo.getCreatedDate();
                        }

                        // Days are rounded to the nearest whole number with a minimum of 1. For
                        // example, 129600 s gives 1.5, which rounds to 2, and 3000 s gives 0.03,
                        // which rounds to 0 and then becomes 1.
                        long totalDays = Math.round((float) workTime / 86400);
                        if (totalDays == 0) {
                            totalDays = 1;
                        }
                        totalText.setText(String.valueOf(totalDays));

                        if (statInfo.getFinishedDate() > 0) {
                            finishedText.setText(TravelManager.getNormalDate(statInfo.getFinishedDate())
                                    + " " + TravelManager.getTime(statInfo.getFinishedDate() * 1000L));
                        } else {
                            // "Active" is shown only for the current travel while the GPS service
                            // runs; otherwise an unfinished travel shows its created date as its
                            // end.
                            if (isNeedReload && ServiceManagerImpl.isServiceRunning(getContext(),
                                    "com.app.LiveGPSTracker",
                                    "com.app.LiveGPSTracker.app.GPSService")) {
                                finishedText.setText(getString(R.string.active_travel));
                            } else {
                                finishedText.setText(TravelManager.getNormalDate(statInfo.getCreatedDate())
                                        + " " + TravelManager.getTime(statInfo.getCreatedDate() * 1000L));
                            }
                        }
                        if (statInfo.getUpdatedDate() > 0) {
                            updatedText.setText(TravelManager.getNormalDate(statInfo.getUpdatedDate())
                                    + " " + TravelManager.getTime(statInfo.getUpdatedDate() * 1000L));
                        }

                        // Divided by 1000 and rounded up at the second decimal. For example, 12345
                        // becomes 12.345 and then 12.35; going through Float.toString keeps the
                        // float's printed digits.
                        float mdist = Float.valueOf(statInfo.getDistanceWay()) / 1000;
                        BigDecimal bd = new BigDecimal(Float.toString(mdist));
                        bd = bd.setScale(2, RoundingMode.UP);
                        distText.setText(String.format("%.2f", bd.doubleValue()));

                        // Divided by 60 twice to give hours and leftover minutes. For example,
                        // 5430 gives 90, which is 1 hour and 30, shown as "01:30"; seconds below a
                        // full minute are dropped.
                        long mduration = statInfo.getTimeWay() / 60;
                        int hours = (int) mduration / 60;
                        mduration = mduration - hours * 60;
                        timeText.setText(String.format("%02d:%02d", hours, mduration));

                    }
                }
                travelPath.setText(getString(R.string.folder_travel) + " travel_" + id);

                if (sendInfo != null) {
                    noPoint.setText(String.valueOf(sendInfo.getNoSendPoint()));
                    noText.setText(String.valueOf(sendInfo.getNoSendTextPoint()));
                    noPhoto.setText(String.valueOf(sendInfo.getNoSendPhotoPoint()));

                    // The send button hides when nothing is left to send. It only becomes visible
                    // with the storage permission; without it, the button keeps whatever
                    // visibility it had.
                    if (sendInfo.getNoSendPoint() == 0
                            && sendInfo.getNoSendTextPoint() == 0
                            && sendInfo.getNoSendPhotoPoint() == 0) {
                        sendButton.setVisibility(View.GONE);
                    } else {
                        // Отобразим если есть подключение к файловой системе
                        if (CustomTools.check_permission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            sendButton.setVisibility(View.VISIBLE);
                        }
                    }

                }

                if (indicator != null) {
                    minAltText.setText(String.format("%.2f", indicator.getMinaltitude()));
                    maxAltText.setText(String.format("%.2f", indicator.getMaxaltitude()));
                    // Speeds are multiplied by 3.6, the metres-per-second to kilometres-per-hour
                    // factor.
                    maxSpeedText.setText(String.format("%.2f", indicator.getMaxspeed() * 3.6));
                    avgSpeedText.setText(String.format("%.2f", indicator.getAvgspeed() * 3.6));
                    int days = indicator.getDayCount();

                    // The total day count shown is the larger of the date-based value and the
                    // indicator's day count. For example, a text of "1" with 3 indicator days
                    // becomes "3". A text that is not a number leaves the field unchanged.
                    try {
                        int total = Integer.parseInt(totalText.getText().toString());
                        if (total < days) {
                            total = days;
                        }
                        totalText.setText(String.valueOf(total));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    dayText.setText(String.valueOf(days));
                }
                if (counter != null) {
                    pointText.setText(String.valueOf(counter.getTotalCount()));
                    spointText.setText(String.valueOf(counter.getSimpleCount()));
                    ppointText.setText(String.valueOf(counter.getPhotoCount()));
                }
                statModel.getTaskStart().setValue(false);
            }
        });
    }

    /**
     * Sets the travel name line to a status text. Site id checks come first: a negative id means
     * syncing and 5 means deleted. After that come server error codes 2 to 6 from the activity
     * map. Otherwise the travel is listed as partly synced if its id is in the "not_sync_travels"
     * preference, and the line is left blank if not.
     */
    private void loadErrors() {
        if (travelManager != null) {
            int res = 0;
            try {
                if (map.size() != 0) {
                    // A site id missing from the map makes map.get return null, and
                    // Integer.valueOf then throws NumberFormatException, which leaves res at 0.
                    res = Integer.valueOf(map.get(String.valueOf((currentTravel != null ? currentTravel.getSiteId() : 0))));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Clears any click handler set by setNoTrackError, so each reload removes the no-track
            // dialog link.
            travelName.setOnClickListener(null);
            if (currentTravel != null) {
                if (currentTravel.getSiteId() < 0) {
                    travelName.setText(getString(R.string.travel_sync));
                } else if (currentTravel.getSiteId() == 5) {
                    travelName.setText(getString(R.string.travel_sync_deleted));
                } else if (res == 2) {
                    travelName.setText("* " + getString(R.string.travel_error_2));
                } else if (res == 3) {
                    travelName.setText("* " + getString(R.string.travel_error_3));
                } else if (res == 4) {
                    travelName.setText("* " + getString(R.string.travel_error_4));
                } else if (res == 5) {
                    travelName.setText("* " + getString(R.string.travel_error_5));
                } else if (res == 6) {
                    travelName.setText("* " + getString(R.string.travel_error_6));
                } else {
                    // The preference holds a JSON array of travel ids parsed by Gson into a set;
                    // an empty string means no ids.
                    String notSyncString = preferences.getString("not_sync_travels", "");
                    HashSet<Integer> tids = new HashSet<>();

                    if (notSyncString.length() != 0) {
                        tids.addAll(new Gson().fromJson(notSyncString, new TypeToken<HashSet<Integer>>() {
                        }.getType()));
                    }

                    if (!tids.contains(id)) {
                        travelName.setText("");
                    } else {
                        travelName.setText(getString(R.string.travel_sync_party));
                    }
                }

            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.v("StatFragment", "New config", false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Logger.v("StatFragment", "Save state", false);
        bundle.putBoolean("file", fileVisible);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1015 refreshes the travel manager. The activity is told whether this travel
        // is the current one through the boolean passed to invalidate.
        if (requestCode == 1015) {
            if (travelManager != null) {
                travelManager.invalidate();
                if (currentTravel.getIsCurrent() == TravelManager.TRIP_CURRENT) {
                    if (getActivity() instanceof LiveGPSTracker) {
                        ((LiveGPSTracker) getActivity()).invalidate(true);
                    }
                } else {
                    if (getActivity() instanceof LiveGPSTracker) {
                        ((LiveGPSTracker) getActivity()).invalidate(false);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a two-button dialog with the given caption. Apply uploads this travel and waits for
     * the manager's add listener. A result code above 100 for the travel's site id refreshes the
     * manager and reopens the file manager through the share button; any other result shows an
     * error toast. Both outcomes close the dialog.
     */
    private void createDialog(String capt) {

        final LayoutInflater factory = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View tform = factory.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        // The visible display frame is taken from the new dialog's decor view and used only to
        // size the window below.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(tform);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        int orientation = getResources().getConfiguration().orientation;

        // Landscape uses 70% of the frame width by 50% of it, so a 2000 px frame gives 1400 x
        // 1000. Portrait uses 90% by 90%, so 1000 px gives 900 x 900. Any other orientation keeps
        // the theme's size.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
            }
        }

        ((Button) dlg.findViewById(R.id.cancel_btn_dlg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        ((Button) dlg.findViewById(R.id.apply_btn_dlg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTravel != null) {
                    ArrayList<TravelManager.Travel> travels = new ArrayList<>();
                    travels.add(currentTravel);
                    // The site id is captured before sending so the listener can look up the
                    // result for this travel in the returned map.
                    int siteid = currentTravel.getSiteId();
                    // The listener is added before sendTravelToServer so its result is not missed.
                    travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
                        @Override
                        public void OnAddItem(int result, HashMap<String, String> map) {
                            int res = 0;
                            try {
                                res = Integer.valueOf(map.get(String.valueOf(siteid)));
                            } catch (NumberFormatException numberFormatException) {
                            }
                            if (res > 100) {
                                travelManager.invalidate();
                                shareButton.callOnClick();
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.travel_error_3));
                            }
                            dlg.dismiss();
                        }
                    });
                    // Only the one current travel is sent, wrapped in a list.
                    travelManager.sendTravelToServer(travels);
                }
            }
        });
        ((TextView) dlg.findViewById(R.id.caption_text)).setText(capt);
        dlg.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Live actions for point writing, start, stop, progress close and activity updates, all
        // handled by the receiver field above.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.app.LiveGPSTracker.WritePoint");
        filter.addAction("com.app.LiveGPSTracker.start");
        filter.addAction("com.app.LiveGPSTracker.stop");
        filter.addAction("close_progress");
        filter.addAction("lgt_update_activity_intent");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering throws if the receiver was not registered; the exception is caught and
            // only printed.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // sendReceiver is registered only between onResume and onPause, so send completions while
        // paused are not seen.
        IntentFilter intentFilter = new IntentFilter(SendTravelService.SEND_SERVICE_INTENT);
        getActivity().registerReceiver(sendReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(sendReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a "stop" command reloads, and only for the current travel.
            if (intent.getAction().equals(SendTravelService.SEND_SERVICE_INTENT)) {
                if (intent.getExtras().getString("command").equals("stop")) {
                    if (isNeedReload) {
                        if (statModel != null) {
                            statModel.loadTravelStat(id);
                        }
                    }
                }
            }
        }
    };

    /**
     * Shows the file card with a circular reveal. For a RelativeLayout card, it first places the
     * card below the button's screen y when there is room, or above it otherwise. For example, a
     * 2000 px screen, y 1500 and a card height of 600 leave 500 px, so the card spans 900 to 1500.
     * The reveal then starts from the left edge.
     */
    private void menuOpenReveal(View fab, View card) {
        int[] location = new int[2];
        fab.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        Logger.v("StatFragment", "Button Location x = " + x + " y = " + y, false);

        // Вычисления для получения и установки позиции контейнера
        if (card instanceof RelativeLayout) {
            int cheight = card.getHeight();
            int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            if (height - y >= cheight) {
                card.setTop(y);
                card.setBottom(y + cheight);
            } else {
                card.setBottom(y);
                card.setTop(y - cheight);
            }
            // Moves the reveal centre to the card's left edge, because the card now sits at the
            // button's height rather than under its x position.
            x = 0;
        }

        card.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // create the animator for this view (the start radius is zero)

            Animator anim = ViewAnimationUtils.createCircularReveal(card, x, 0, 0, (float) Math.max(card.getWidth(), card.getHeight()));
            // start the animation
            if (card instanceof RelativeLayout) {
                // The repositioned RelativeLayout card animates in 200 ms, and any other card in
                // 100 ms.
                anim.setDuration(200);
            } else {
                anim.setDuration(100);
            }
            anim.start();
        } else {
            card.setVisibility(View.VISIBLE);
        }
        // Marks the card open so onSaveInstanceState can keep it across recreation.
        fileVisible = true;
    }

    /**
     * Hides the card with a shrinking circular reveal centred at the button's screen x and 20 px
     * from the card's top. The card becomes invisible only when the animation ends, or at once
     * below Lollipop.
     */
    private void menuExitReveal(View fab, final View card) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] location = new int[2];
            fab.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];

            int initialRadius = card.getWidth();

            // create the animation (the final radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(card, x, 20, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    card.setVisibility(View.INVISIBLE);
                }
            });

            // start the animation

            anim.setDuration(200);
            anim.start();

        } else {
            card.setVisibility(View.INVISIBLE);
        }
        // The flag is cleared straight away, before the animation ends, so a state save during the
        // animation records the card as closed.
        fileVisible = false;
    }

    /**
     * Returns true when the call acted on an open card and false when it was already hidden. It
     * first lets the file manager clear its selection; only when nothing was cleared does it close
     * the card.
     */
    public boolean hideFileManager() {
        if (fileCard.getVisibility() == View.VISIBLE) {
            TravelFilesManager manager = (TravelFilesManager) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("file");
            if (manager != null) {
                if (manager.clearSelected()) {
                    return true;
                }
            }
            menuExitReveal(shareButton, fileCard);
            return true;
        }
        return false;
    }

    /**
     * Shows a load error on the travel name and makes it open the activity's no-track dialog after
     * storing "no_track_dialog_show". The next loadErrors call removes this click handler.
     */
    public void setNoTrackError() {
        travelName.setText("* " + getString(R.string.load_track_error));
        travelName.setOnClickListener(v -> {
            if (getActivity() instanceof LiveGPSTracker) {
                preferences.edit().putBoolean("no_track_dialog_show", true).commit();
                ((LiveGPSTracker) getActivity()).showNoTrackDialog();
            }
        });
    }
}

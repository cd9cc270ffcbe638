/*
 * Lets the user edit the recorded GPS track of one travel for a chosen set of days on an osmdroid
 * map. onCreate reads the travel id, the days (a JSON set) and an optional color from the
 * launching intent, and refuses to continue when the id is missing or the view model forbids
 * editing now. Otherwise it builds the map, asks TrackEditViewModel to load points, and turns the
 * view model's LiveData (task running, tracks, paths, temporary paths, track changed, save result)
 * into progress dialogs, overlays and the save button. Every marker tap, and the start/end
 * buttons, go through the view model's marker-clicked LiveData into one observer. That observer
 * uses the select mode set from the bottom navigation (0 points, 1 path between markers, 2 link)
 * to update the selection and the bottom sheet; the sheet's delete button then calls back into the
 * view model. The result stays RESULT_CANCELED unless saveTrack starts a save.
 */
package com.app.LiveGPSTracker.app.trackedit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.MapFragment;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.lgt.settings.Activity_Settings_Map;
import com.app.lgt.settings.SettingsScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.config.Configuration;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class TrackEditActivity extends AppCompatActivity {

    /**
     * Logger tag taken from the runtime class name, so log lines from this screen carry the full
     * class name.
     */
    private final String Tag = getClass().getName();

    /**
     * Path and marker base color from the intent. Color.WHITE is the default when the extra is
     * absent, and elsewhere it means "use the view model's palette instead".
     */
    private int color = Color.WHITE;

    /**
     * Stays -1 when the intent has no "travel_id"; onCreate then shows an error dialog and none of
     * the map setup runs.
     */
    private int travelId;
    private TrackEditViewModel trackEditViewModel;
    private SharedPreferences preferences;
    /**
     * Day numbers whose tracks are edited. In the editing branch of onCreate it is set to an empty
     * set when the extra is missing or decodes to null; every per-day loop below iterates it.
     */
    private Set<Integer> daysSet;

    private Toolbar toolbar;
    /**
     * Pending task that hides the zoom controls; non-null means a hide is already scheduled. It is
     * cancelled on touch down and cleared by SndTask when it fires.
     */
    private Timer zoomTimer;
    private boolean zoomTrack = true; // если это первый вызов данных, будем позиционировать трек при завершении загрузки
    /**
     * Passed as the animate flag of zoomToBoundingBox: false for the very first fit after loading
     * so the map jumps there, then set to true.
     */
    private boolean isZoom = false;

    private BottomNavigationView bottomNavigation;
    private ImageView expandButton;
    /**
     * Raw-typed behavior of bottom_sheet; its HIDDEN state is the point where the current
     * selection is reset (see the callback registered in onCreate).
     */
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout bottom_sheet;

    private MapView mapView;
    private MapController mapController;
    private FrameLayout mainLayout;
    private ZoomControls zoomControls;
    private FloatingActionButton centerButton;
    private ImageView saveTrackButton;

    // параметр для хранения точек, расположенных в выделенной области
    private List<TravelManager.TravelPoint> pointsList;
    private TextView pointCoordsText;
    private TextView pointDateText;
    private LinearLayout extPointsLayout;

    private RecyclerView pointsRV; // таблица списка точек
    private TextView deletePointButton;
    private TextView cancelDeletePointButton;
    private TextView startPointButton;
    private TextView endPointButton;
    /**
     * Built over the same list instance as pointsList, so code here mutates pointsList and then
     * calls notifyDataSetChanged.
     */
    private SheetPointAdapter pointAdapter;

    /**
     * Passed as the join flag to deletePoint and deletePoints; reset to checked every time the
     * sheet is hidden.
     */
    private AppCompatCheckBox joinPointsCheck;
    /**
     * When checked, the adapter's points are added to the selected count and passed to the delete
     * calls with a true flag; reset to unchecked when the sheet hides.
     */
    private AppCompatCheckBox assignedCheck;



    /**
     * A new dialog is created each time the task-running LiveData turns true; only the latest one
     * is kept here and dismissed when it turns false.
     */
    private ProgressDialog pd ;

    /**
     * Registered as a field initializer, which runs during construction, before the activity
     * starts, as registerForActivityResult requires. Whatever the settings screen returns, initMap
     * rebuilds the tile source so a newly chosen map type or folder takes effect.
     */
    private ActivityResultLauncher<Intent> settingsMapLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    initMap();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout is inflated with localized
        // strings.
        Commons.initLocale(this);
        setContentView(R.layout.track_edit_activity_layout);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Activity-scoped view model; it holds the loaded tracks, selected markers and select
        // mode, and outlives configuration changes.
        trackEditViewModel = new ViewModelProvider(this).get(TrackEditViewModel.class);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Toolbar back arrow: with unsaved changes it asks whether to save, otherwise it closes
        // without setting RESULT_OK.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trackEditViewModel.isTrackChanged()) {
                    showSaveDialog();
                } else {
                    finish();
                }
            }
        });

        // нижнее окно
        bottom_sheet = findViewById(R.id.edit_bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        // The sheet starts hidden and is opened only by the marker observer once something is
        // selected.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        pointCoordsText = findViewById(R.id.track_sheet_coords);
        pointDateText = findViewById(R.id.track_sheet_date);
        extPointsLayout = findViewById(R.id.ext_points_layout);

        pointsRV = findViewById(R.id.points_recycle);
        expandButton = findViewById(R.id.expand_sheet_button);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        deletePointButton = findViewById(R.id.delete_sheet_button);
        cancelDeletePointButton = findViewById(R.id.close_sheet_button);
        joinPointsCheck = findViewById(R.id.join_check);
        assignedCheck = findViewById(R.id.assigned_check);
        saveTrackButton = findViewById(R.id.save_track_button);
        centerButton = findViewById(R.id.center_fab);

        // кнопки для отметки точек началы/конца
        startPointButton = findViewById(R.id.select_start_button);
        endPointButton = findViewById(R.id.select_end_button);


        // Defaults to empty so that a missing "days" extra skips JSON parsing and leaves daysSet
        // to become an empty set.
        String daysSetJSON = "";
        if (getIntent() != null) {
            if(getIntent().getStringExtra("days") != null)
                daysSetJSON = getIntent().getStringExtra("days");
            // -1 is the sentinel for "no travel id" checked right below.
            travelId = getIntent().getIntExtra("travel_id", -1);
            Logger.v(Tag, "Get tracks for travels with ID: " + travelId, false);
            color = getIntent().getIntExtra("color", Color.WHITE);
        }
        // Without an id the only way forward is the dialog's button, which finishes the activity.
        if (travelId == -1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.track_edit_get_travel_id_error)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {
            // The view model decides whether this travel may be edited now; the message shown
            // names the current travel as running.
            if (!trackEditViewModel.canEditTrackNow(travelId)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.track_edit_current_travel_running_error)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            } else {
                if (daysSetJSON != null && !daysSetJSON.isEmpty()) {
                    Gson gson = new Gson();
                    // TypeToken keeps the generic type so Gson builds a Set of Integer, e.g.
                    // "[1,3]" becomes {1, 3}; the iteration order of that set is the day order
                    // used everywhere below.
                    daysSet =  gson.fromJson(daysSetJSON, new TypeToken<Set<Integer>>(){}.getType());
                    Logger.v(Tag, "Get " + (daysSet != null ? daysSet.size() : "null") + " days for track edit", false);
                }
                // Gson returns null for the literal "null", so this guard keeps every later loop
                // over daysSet free of a null check.
                if (daysSet == null) {
                    daysSet = new HashSet<>();
                }
                mainLayout = findViewById(R.id.map_view);
                // The MapView is created in code and configured by initMap before
                // mainLayout.addView attaches it further down.
                mapView = new MapView(this);
                initMap();
                zoomControls = findViewById(R.id.zoomcontrols);
                // Zoom controls and the center button stay hidden until the user touches the map.
                zoomControls.setVisibility(View.GONE);

                centerButton.hide();

                ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(mapView);
                myScaleBarOverlay.setLineWidth(1);
                myScaleBarOverlay.setTextSize(11);
                mapView.getOverlays().add(myScaleBarOverlay);

                mapController = (MapController) mapView.getController();

                // слушатель карты
                mapView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Touch events already arrive on the UI thread, where
                                // runOnUiThread runs the block at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        zoomControls.setVisibility(View.VISIBLE);
                                        centerButton.show();
                                    }
                                });
                                if (zoomTimer != null) {
                                    zoomTimer.cancel();
                                    zoomTimer = null;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (zoomTimer == null) {
                                    // Timer runs its task on a background thread, which is why
                                    // SndTask moves its view changes back to the UI thread.
                                    zoomTimer = new Timer();
                                    zoomTimer.schedule(new SndTask(), 5000);
                                }
                                break;
                        }

                        return mapView.onTouchEvent(event);
                    }
                });


                // слушатели кнопок приближения/удаления
                zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mapController.zoomIn();
                    }
                });
                zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mapController.zoomOut();
                    }
                });

                // задаем центр карты на основе сохраненных настроечных параметров
                setMapCenter();
                mainLayout.addView(mapView);

                // Selected and assigned points shown in the sheet list; refilled by the marker
                // observer.
                pointsList = new ArrayList<>();
                pointAdapter = new SheetPointAdapter(pointsList);
                pointsRV.setLayoutManager(new LinearLayoutManager(this));
                pointsRV.setAdapter(pointAdapter);

                // слушатели вьюмодели
                trackEditViewModel.getTaskRunning().observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean running) {
                        if (running != null) {
                            if (running) {
                                pd = new ProgressDialog(TrackEditActivity.this);
                                pd.setMessage(getString(R.string.load_message));
                                pd.setCancelable(false);
                                pd.show();
                            } else {
                                // Any exception thrown while dismissing is printed and ignored so
                                // the observer does not crash the screen.
                                if (pd != null && pd.isShowing()) {
                                    try {
                                        pd.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });

                saveTrackButton.setOnClickListener(view -> saveTrack());

                // Toggles between expanded and collapsed; rotation 0 marks expanded and 180
                // collapsed, the same values the sheet callback sets.
                expandButton.setOnClickListener(view -> {
                    if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        expandButton.setRotation(0);
                    } else {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        expandButton.setRotation(180);
                    }
                });

                // Choosing a tool sets select mode 0 (delete point), 1 (delete path) or 2 (link
                // path). Before that the sheet is hidden and the selection and temporary paths are
                // cleared and markers redrawn in the base color, so no selection survives a mode
                // change.
                bottomNavigation.setOnItemSelectedListener(item -> {
                    if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    trackEditViewModel.getSelectedMarkers().clear();
                    trackEditViewModel.clearTempPaths(mapView);

                    for (Integer intData : daysSet) {
                        trackEditViewModel.redrawSelectedMarkers(mapView, color, String.valueOf(intData));
                    }
                    mapView.invalidate();

                    if (item.getItemId() == R.id.delete_point) {
                        showMessage(getString(R.string.select_point_for_delete));
                        trackEditViewModel.setSelectMode(TrackEditViewModel.SINGLE_MODE_SELECT);
                    }
                    if (item.getItemId() == R.id.delete_path) {
                        showMessage(getString(R.string.select_point_for_delete_path));
                        trackEditViewModel.setSelectMode(TrackEditViewModel.MULTIPLY_MODE_SELECT);
                    }
                    if (item.getItemId() == R.id.link_path) {
                        showMessage(getString(R.string.select_point_for_link));
                        trackEditViewModel.setSelectMode(TrackEditViewModel.LINK_MODE_SELECT);
                    }
                    return true;
                });

                // слушатель кнопки удаления точки (точек) в нижней панели
                deletePointButton.setOnClickListener(view -> {
                    // проверим - не выбрано ли для всех треков всех точек
                    // в противном случае удалять точки запрещено
                    int totalPointsInTracks = 0;
                    // Totals run over all days. In mode 0 each selected marker is resolved once
                    // per day, so 3 markers over 2 days count 6; mode 1 counts the points of each
                    // day's path; mode 2 skips counting and only the total grows.
                    int selectedPointsCount = 0;
                    for (Integer intData : daysSet) {
                        totalPointsInTracks += trackEditViewModel.getTrackSize(intData);
                        if (trackEditViewModel.getSelectMode() == TrackEditViewModel.SINGLE_MODE_SELECT) {
                            selectedPointsCount += getPoints(intData).size();
                        } else if (trackEditViewModel.getSelectMode() == TrackEditViewModel.MULTIPLY_MODE_SELECT) {
                            selectedPointsCount += trackEditViewModel.getPathPoints(intData).size();
                        } else {
                            // если это режим редактирования связок - не учитываем точки
                            continue;
                        }
                    }
                    // Points assigned to the selection are counted as deleted too when the
                    // checkbox is on.
                    if (assignedCheck.isChecked()) {
                        selectedPointsCount += pointAdapter.getPoints().size();
                    }

                    // Deletion is allowed only while at least one point would remain: with 90
                    // points in total and 6 selected, 6 < 90 passes; selecting all 90 shows the
                    // deny dialog.
                    if ((selectedPointsCount < totalPointsInTracks)) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        // Mode 0 removes the selected points day by day, together with the listed
                        // assigned points when assignedCheck is on.
                        if (trackEditViewModel.getSelectMode() == TrackEditViewModel.SINGLE_MODE_SELECT) {
                            for (Integer intData : daysSet) {
                                List<TravelManager.TravelPoint> selectPoints = getPoints(intData);
                                trackEditViewModel.deletePoint(intData, selectPoints, pointAdapter.getPoints(), joinPointsCheck.isChecked(), assignedCheck.isChecked());
                            }
                        } else if (trackEditViewModel.getSelectMode() == TrackEditViewModel.MULTIPLY_MODE_SELECT) {
                            // Mode 1 needs a path of more than two points; a path of two or fewer
                            // shows the warning and nothing is deleted.
                            List<TravelManager.TravelPoint> pathPoints = getAllPathPoints();
                            if (pathPoints != null && pathPoints.size() <= 2) {
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.warning_title)
                                        .setMessage(R.string.delete_three_point_requered)
                                        .setPositiveButton(R.string.close, null)
                                        .show();
                            } else {
                                // Only the days that hold part of the path are edited.
                                for (Integer intData : daysSet) {
                                    if (trackEditViewModel.getPathPoints(intData).size() != 0)
                                        trackEditViewModel.deletePoints(intData, pointAdapter.getPoints(), joinPointsCheck.isChecked(), assignedCheck.isChecked());
                                }
                            }
                        } else {
                            // Mode 2 requires exactly two path points before splitPath is called
                            // for each day holding the path; any other count shows the split
                            // warning.
                            List<TravelManager.TravelPoint> pathPoints = getAllPathPoints();
                            if (pathPoints != null && pathPoints.size() != 2) {
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.warning_title)
                                        .setMessage(R.string.split_point_requered)
                                        .setPositiveButton(R.string.close, null)
                                        .show();
                            } else {
                                for (Integer intData : daysSet) {
                                    if (trackEditViewModel.getPathPoints(intData).size() != 0)
                                        trackEditViewModel.splitPath(intData);
                                }
                            }
                        }
                    } else {
                        // Shown when the selection covers every point of the tracks.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.warning_title)
                                .setMessage(R.string.delete_deny_message)
                                .setPositiveButton(R.string.i_agree_button, null)
                                .show();
                    }
                });

                // слушатель кнопки отмены в нижней панели
                cancelDeletePointButton.setOnClickListener(view -> {
                    // Only hides the sheet; the HIDDEN branch of the sheet callback does the
                    // actual reset of selection and buttons.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                });

                // True shows the save button with a toast; false (set after a successful save)
                // hides it again.
                trackEditViewModel.getTrackChanged().observe(this, changed -> {
                    if (changed != null) {
                        if (changed) {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.ready_button));
                            saveTrackButton.setVisibility(View.VISIBLE);
                        } else {
                            saveTrackButton.setVisibility(View.GONE);
                        }
                    }
                });

                // HIDDEN is the single reset point: every path that hides the sheet clears
                // selected markers and temporary paths, redraws markers per day, restores the
                // checkboxes and brings back the delete button.
                sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        switch (newState) {
                            case BottomSheetBehavior.STATE_HIDDEN:
                                Logger.v(Tag, "Bottom sheet hidden", false);
                                trackEditViewModel.getSelectedMarkers().clear();
                                trackEditViewModel.clearTempPaths(mapView);

                                for (Integer intData : daysSet) {
                                    trackEditViewModel.redrawSelectedMarkers(mapView, color, String.valueOf(intData));
                                }

                                // сброс переключателей
                                joinPointsCheck.setChecked(true);
                                assignedCheck.setChecked(false);

                                mapView.invalidate();

                                // Mode 1 with one marker swaps the delete button for start/end
                                // buttons; hiding restores the default layout.
                                startPointButton.setVisibility(View.GONE);
                                endPointButton.setVisibility(View.GONE);
                                deletePointButton.setVisibility(View.VISIBLE);

                                break;
                            case BottomSheetBehavior.STATE_EXPANDED:
                                expandButton.setRotation(0);
                                break;
                            case BottomSheetBehavior.STATE_COLLAPSED:
                                expandButton.setRotation(180);
                                break;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
                // Слушатель обновления, а также получения данных
                trackEditViewModel.getTracksListData().observe(this, tracksList -> {
                    // tracksList maps day number to its points. Nothing loaded recenters on the
                    // saved position and stops the task so the progress dialog closes.
                    if (tracksList == null || tracksList.size() == 0) {
                        setMapCenter();
                        trackEditViewModel.stopTask();
                    } else {
                        // All overlays are removed before each requested day is redrawn from the
                        // fresh data.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(myScaleBarOverlay);

                        // Index into the view model's color palette, advanced only when a palette
                        // color is taken.
                        int index = 0;
                        for (Integer intData : daysSet) {
                            if (tracksList.containsKey(intData)) {
                                ArrayList<TravelManager.TravelPoint> pathPoints = tracksList.get(intData);
                                Logger.v(Tag, "Loaded track for day number " + intData + ". Count of points: " + (pathPoints != null ? pathPoints.size() : "null"), false);

                                // Each day's points go to the view model's bounding box, later
                                // read for zooming and the center button.
                                trackEditViewModel.setNewBoundingBox(pathPoints);

                                // With an intent color (not WHITE) index stays 0, so every day is
                                // drawn in that color. With WHITE the days take palette entries 0,
                                // 1, 2… in set order, e.g. days {1, 3} draw in colors 0 and 1.
                                int pathColor = color;
                                if (color == Color.WHITE || index != 0) {
                                    pathColor = trackEditViewModel.getColors().get(index);
                                    index++;
                                }
                                // The drawn overlays come back through getPathsData, observed
                                // below.
                                trackEditViewModel.drawPath(mapView, travelId, pathPoints, pathColor,String.valueOf(intData));
                            }
                        }
                    }
                });

                // Adds the returned path overlays; only the first non-empty batch (zoomTrack) fits
                // the map to the tracks.
                trackEditViewModel.getPathsData().observe(this, paths -> {
                    if (paths != null && paths.size() != 0) {
                        for (Overlay path : paths) {
                            mapView.getOverlays().add(path);
                        }
                        // если это первый вызов данных, будем позиционировать трек при завершении загрузки
                        if (zoomTrack) {
                            zoomTrack = false;
                            // установка зума
                            BoundingBox boundingBox = trackEditViewModel.getBoundingBox();
                            // The fit is skipped when there is no bounding box or one of its edges
                            // is exactly 0.
                            if (boundingBox != null && boundingBox.getLatNorth() != 0 && boundingBox.getLonEast() != 0 && boundingBox.getLatSouth() != 0 && boundingBox.getLonWest() != 0) {
                                if (mapView != null) {
                                    // Posted so the fit runs after the map view has been laid out
                                    // and has a size.
                                    mapView.post(() -> {
                                        Logger.v(Tag, "Set zoom to bbox (" + boundingBox.getLatNorth() + ", " + boundingBox.getLonEast() + ", " + boundingBox.getLatSouth() + ", " + boundingBox.getLonWest() + ", ", false);
                                        mapView.zoomToBoundingBox(boundingBox, isZoom);
                                        isZoom = true;
                                    });
                                }
                            }
                        }
                        mapView.invalidate();
                    }
                    // Called whether or not paths arrived, so the progress dialog always closes
                    // after drawing.
                    trackEditViewModel.stopTask();
                    if (daysSet == null || daysSet.size() == 0) return;
                    // Builds " (1, 3 day)" style text: " (" before the first day, ", " between
                    // days, then the lowercased day caption and ")".
                    String subtitle = "";
                    for (Integer day : daysSet) {
                        if(subtitle.isEmpty()) {
                            subtitle += " (";
                        } else {
                            subtitle += ", ";
                        }
                        subtitle += day;
                    }
                    if (!subtitle.isEmpty()) subtitle += (" " + getString(R.string.day_caption).toLowerCase() + ")");
                    toolbar.setTitle(getString(R.string.track_edit_title) + subtitle);
                });

                // слушатель центрирования карты по кнопке
                centerButton.setOnClickListener(view -> {
                    // Refits the map to the loaded tracks with animation; does nothing while the
                    // bounding box is missing or has a zero edge.
                    BoundingBox boundingBox = trackEditViewModel.getBoundingBox();
                    if (boundingBox != null && boundingBox.getLatNorth() != 0 && boundingBox.getLonEast() != 0 && boundingBox.getLatSouth() != 0 && boundingBox.getLonWest() != 0) {
                        if (mapView != null) {
                            mapView.post(() -> {
                                Logger.v(Tag, "Set zoom to bbox (" + boundingBox.getLatNorth() + ", " + boundingBox.getLonEast() + ", " + boundingBox.getLatSouth() + ", " + boundingBox.getLonWest() + ", ", false);
                                mapView.zoomToBoundingBox(boundingBox, true);
                            });
                        }
                    }
                });

                // Temporary highlighted paths are inserted at size() - 2, below the last two
                // overlays (5 overlays gives index 3), and are not added at all when the map has
                // no overlays. The selected markers are then redrawn per day.
                trackEditViewModel.getTempPathData().observe(this, paths -> {
                    if (paths != null && paths.size() != 0) {
                        for (Overlay path : paths) {
                            if (mapView.getOverlays().size() != 0) {
                                mapView.getOverlays().add(mapView.getOverlays().size() - 2, path);
                            }
                        }
                        for (Integer intData : daysSet) {
                            trackEditViewModel.redrawSelectedMarkers(mapView, color, String.valueOf(intData));
                        }
                        mapView.invalidate();
                    }
                });

                // Starts loading; results arrive through getTracksListData and then getPathsData.
                trackEditViewModel.loadPoint(travelId, daysSet);
            }
        }

        // This code treats 1000 as success: the changed flag goes false, which hides the save
        // button. Any other code is shown as text from travelManager.getServerAnswer.
        trackEditViewModel.getSaveTrackResult().observe(this, resultCode -> {
            if (resultCode != null) {
                if (resultCode != 1000) {
                    TravelManager travelManager = trackEditViewModel.getTravelManager();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(travelManager.getServerAnswer(resultCode))
                            .setPositiveButton(R.string.close, null)
                            .show();
                } else {
                    trackEditViewModel.getTrackChanged().setValue(false);
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.ready_button));
                }
            }
            // The task is stopped for every result so the progress dialog closes even after an
            // error.
            trackEditViewModel.stopTask();
        });


        // слушатели кнопок выбора начала и конца трека
        startPointButton.setOnClickListener(view -> {
            // Finds the first point of a day's track, then the marker at exactly the same
            // coordinates, and posts it to the marker-clicked data as if it had been tapped.
            List<Overlay> overlays = mapView.getOverlays();
            if (overlays == null) return;

            // для каждого дня надо найти начальные точки и найти для них маркеры
            TravelManager.TravelPoint startPoint = null;
            for (Integer intData : daysSet) {
                ArrayList<TravelManager.TravelPoint> day_points = (ArrayList<TravelManager.TravelPoint>) trackEditViewModel.getTracksListData().getValue().get(intData);
                if (day_points == null || day_points.size() == 0) continue;
                startPoint = day_points.get(0);
            }
            if (startPoint == null) return;

            // находим маркер
            for (Overlay overlay : overlays) {
                if(overlay == null || !(overlay instanceof Marker)) continue;
                Marker marker = (Marker) overlay;
                GeoPoint position = marker.getPosition();
                // Exact double comparison; the first matching marker in overlay order wins and the
                // search ends.
                if (position.getLatitude() == startPoint.getLatitude() && position.getLongitude() == startPoint.getLongitude()) {
                    trackEditViewModel.getMarkerClickedData().setValue(marker);
                    return;
                }
            }
        });

        // Looks for the last point of type 0 in each day's points and posts the marker at that
        // point to the marker-clicked data as if it had been tapped.
        endPointButton.setOnClickListener(view -> {
            List<Overlay> overlays = mapView.getOverlays();
            if (overlays == null) return;

            // для каждого дня надо найти конечные точки (по ним не будет ссылки) и найти для них маркеры
            TravelManager.TravelPoint endPoint = null;
            for (Integer intData : daysSet) {
                ArrayList<TravelManager.TravelPoint> day_points = (ArrayList<TravelManager.TravelPoint>) trackEditViewModel.getTracksListData().getValue().get(intData);
                if (day_points == null || day_points.size() == 0) continue;
                // Scans backwards so the first type-0 point found is the latest one in that day.
                for (int idx = day_points.size() - 1; idx >= 0; idx--) {
                    if (day_points.get(idx).getPointType() == 0) {
                        endPoint = day_points.get(idx);
                        break;
                    }
                }
            }
            // Nothing happens when no day has a point of type 0.
            if (endPoint == null) return;

            // находим маркер. Т.к. мы пытаемся найти последний маркер, а он всегда идет в линке, начнем искать с последнего
            for (int idx = overlays.size() - 1; idx >= 0; idx--) {
                Overlay overlay = overlays.get(idx);
                if(overlay == null || !(overlay instanceof Marker)) continue;
                Marker marker = (Marker) overlay;
                GeoPoint position = marker.getPosition();
                if (position.getLatitude() == endPoint.getLatitude() && position.getLongitude() == endPoint.getLongitude()) {
                    trackEditViewModel.getMarkerClickedData().setValue(marker);
                    return;
                }
            }
        });

        // ----------------------------
        // ОБРАБОТЧИК НАЖАТИЙ НА МАРКЕР
        // ----------------------------
        trackEditViewModel.getMarkerClickedData().observe(this, marker -> {
            // Markers without an id are not track points and are ignored.
            if (marker == null || marker.getId() == null) return;

            // общее количество точек во всех треках
            int pointsCount = 0;
            // Total over all edited days, shown as the denominator of the "selected/total" label.
            for (Integer intData : daysSet) {
                pointsCount += trackEditViewModel.getTrackSize(intData);
            }
            // Mode 0 toggles single markers in and out of the selection.
            if (trackEditViewModel.getSelectMode() == TrackEditViewModel.SINGLE_MODE_SELECT) {
                ArrayList<Marker> selected_markers = trackEditViewModel.getSelectedMarkers();
                // Deselecting restores the normal icon in the base color (intent color, or palette
                // entry 0 when WHITE): a size-16 dot, or a size-34 text badge for ids containing
                // "start_marker_".
                if (selected_markers != null && selected_markers.contains(marker)) {
                    if (marker.getId() != null && !marker.getId().contains("start_marker_")) {
                        marker.setIcon(new MapFragment.MarkerDrawable(this, getResources(), color != Color.WHITE ? color : trackEditViewModel.getColors().get(0), 16));
                    } else {
                        String markerText = getmMarkerText(marker);
                        marker.setIcon(new MapFragment.TextDrawable(getResources(), markerText, color != Color.WHITE ? color : trackEditViewModel.getColors().get(0), 34));
                    }
                    selected_markers.remove(marker);

                    List<TravelManager.TravelPoint> points = null;
                    // Removing the last selected marker hides the sheet (which triggers the reset)
                    // and empties the list.
                    if (selected_markers.size() == 0) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        pointsList.clear();
                        pointAdapter.notifyDataSetChanged();
                        extPointsLayout.setVisibility(View.GONE);
                    } else {
                        // The list shows points assigned to the selected points, recomputed from
                        // the current selection for the days in daysSet.
                        points = new ArrayList<>();
                        for (Integer intData : daysSet) {
                            points.addAll(trackEditViewModel.getAssignedPoints(getPoints(intData), intData));
                        }
                        pointsList.clear();
                        pointsList.addAll(points);
                        pointAdapter.notifyDataSetChanged();
                        if (points.size() == 0) {
                            extPointsLayout.setVisibility(View.GONE);
                        } else {
                            extPointsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // Label is "selected/total", e.g. 3 markers out of 90 points shows "3/90";
                    // pointDateText then shows the number of assigned points, not a date.
                    pointCoordsText.setText(String.valueOf(trackEditViewModel.getSelectedMarkers().size()) + "/" + pointsCount);
                    if(points != null) {
                        pointDateText.setText(String.valueOf(points.size()));
                    } else {
                        pointDateText.setText("-");
                    }
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } else {
                    // Selecting draws the marker in the highlight color #004ba0, with a larger
                    // size-22 dot or the same text badge for start markers.
                    if (marker.getId() != null && marker.getId().contains("start_marker_")) {
                        String markerText = getmMarkerText(marker);
                        marker.setIcon(new MapFragment.TextDrawable(getResources(), markerText, Color.parseColor("#004ba0"), 34));
                    } else {
                        marker.setIcon(new MapFragment.MarkerDrawable(this, getResources(), Color.parseColor("#004ba0"), 22));
                    }
                    selected_markers.add(marker);

                    List<TravelManager.TravelPoint> points = new ArrayList<>();
                    for (Integer intData : daysSet) {
                        points.addAll(trackEditViewModel.getAssignedPoints(getPoints(intData), intData));
                    }
                    pointsList.clear();
                    pointsList.addAll(points);
                    pointAdapter.notifyDataSetChanged();

                    if (points.size() == 0) {
                        extPointsLayout.setVisibility(View.GONE);
                    } else {
                        extPointsLayout.setVisibility(View.VISIBLE);
                    }

                    // 165 dp is converted to pixels for the sheet's peek height, e.g. 330 px at a
                    // display density of 2.0.
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());
                    sheetBehavior.setPeekHeight(px);
                    pointCoordsText.setText(String.valueOf(trackEditViewModel.getSelectedMarkers().size()) + "/" + pointsCount);
                    if(points != null) {
                        pointDateText.setText(String.valueOf(points.size()));
                    } else {
                        pointDateText.setText("-");
                    }
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            } else {
                if (marker.getId() != null && marker.getId().contains("start_marker_")) {
                    String markerText = getmMarkerText(marker);
                    marker.setIcon(new MapFragment.TextDrawable(getResources(), markerText, Color.parseColor("#004ba0"), 34));
                } else {
                    marker.setIcon(new MapFragment.MarkerDrawable(this, getResources(), Color.parseColor("#004ba0"), 22));
                }
                // если пока не отмечено ни одной точки - просто добавляем точку в список, остальное не делаем
                if (trackEditViewModel.getSelectedMarkers().size() == 0) {
                    trackEditViewModel.getSelectedMarkers().add(marker);
                } else {
                    // Tapping a marker that is already selected changes nothing in the list but
                    // still triggers the redraw below.
                    if (!trackEditViewModel.getSelectedMarkers().contains(marker)) {
                        // если выбрано уже 2 точки - можно менять - например вторую, принадлежащую дню, чтобы задать другой, а первую оставить.
                        // в противном случае требуется во всех треках найти "большую" и "меньшую метку" (у большей id идет в списке вторым и в него заносится информация о расхождении)
                        if (trackEditViewModel.getSelectedMarkers().size() != 2) {
                            if (trackEditViewModel.getPointIdFromMarker(marker) <  trackEditViewModel.getPointIdFromMarker(trackEditViewModel.getSelectedMarkers().get(0))) {
                                // если меньшее - вставляем в начало
                                trackEditViewModel.getSelectedMarkers().add(0, marker);
                            } else {
                                // если большее - вставляем как есть ("на свое место")
                                trackEditViewModel.getSelectedMarkers().add(marker);
                            }
                        } else {
                            if (trackEditViewModel.getPointIdFromMarker(marker) <  trackEditViewModel.getPointIdFromMarker(trackEditViewModel.getSelectedMarkers().get(0))) {
                                // если меньшее - вставляем в начало
                                trackEditViewModel.getSelectedMarkers().set(0, marker);
                            } else {
                                // если большее - вставляем как есть ("на свое место")
                                trackEditViewModel.getSelectedMarkers().set(1, marker);
                            }
                        }
                    }
                    // для каждого дня еще раз перерисовка
                    for (Integer intData : daysSet) {
                        // Draws the highlighted path between the selected markers for each day;
                        // the overlays come back through getTempPathData.
                        trackEditViewModel.drawDeletedPath(mapView, travelId, Color.parseColor("#004ba0"), intData);
                    }
                }
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());
                sheetBehavior.setPeekHeight(px);

                // список точек из trackEditViewModel
                if (trackEditViewModel.getSelectMode() == TrackEditViewModel.MULTIPLY_MODE_SELECT) {
                    List<TravelManager.TravelPoint> points = null;
                    List<TravelManager.TravelPoint> basePoints = getAllPathPoints();
                    for (Integer intData : daysSet) {
                        List<TravelManager.TravelPoint> dayPath = trackEditViewModel.getPathPoints(intData);
                        if (dayPath == null) continue;
                        if (points == null) points = new ArrayList<>();
                        points.addAll(trackEditViewModel.getAssignedPoints(dayPath, intData));
                    }
                    if (points != null && points.size() != 0) {
                        pointsList.clear();
                        pointsList.addAll(points);
                        pointAdapter.notifyDataSetChanged();
                        extPointsLayout.setVisibility(View.VISIBLE);
                    } else {
                        extPointsLayout.setVisibility(View.GONE);
                    }

                    // Shows the path length when there is one, e.g. a 12-point path of 90 gives
                    // "12/90", otherwise the number of selected markers.
                    pointCoordsText.setText((basePoints != null && basePoints.size() != 0 ? String.valueOf(basePoints.size()) :
                            String.valueOf(trackEditViewModel.getSelectedMarkers().size())) + "/" + pointsCount);
                    if (points != null) {
                        pointDateText.setText(String.valueOf(points.size()));
                    } else {
                        pointDateText.setText("-");
                    }
                } else {
                    // Mode 2 shows no point list; only the count label is updated.
                    pointsList.clear();
                    pointAdapter.notifyDataSetChanged();
                    pointDateText.setText("-");
                    extPointsLayout.setVisibility(View.GONE);

                    List<TravelManager.TravelPoint> basePoints = getAllPathPoints();
                    pointCoordsText.setText((basePoints != null && basePoints.size() != 0 ? String.valueOf(basePoints.size()) :
                            String.valueOf(trackEditViewModel.getSelectedMarkers().size())) + "/" + pointsCount);
                }

                // Mode 1 deletes with the join option; mode 2 hides the join option and labels the
                // button split or merge according to needSplit.
                if (trackEditViewModel.getSelectMode() == TrackEditViewModel.MULTIPLY_MODE_SELECT) {
                    joinPointsCheck.setVisibility(View.VISIBLE);
                    deletePointButton.setText(getString(R.string.delete));
                } else if (trackEditViewModel.getSelectMode() == TrackEditViewModel.LINK_MODE_SELECT) {
                    joinPointsCheck.setVisibility(View.INVISIBLE);
                    boolean splitMode = false;
                    for (Integer intData : daysSet) {
                        if (trackEditViewModel.needSplit(intData)) splitMode = true;
                    }
                    if (splitMode) {
                        deletePointButton.setText(getString(R.string.split));
                    } else {
                        deletePointButton.setText(getString(R.string.merge));
                    }
                }

                if (trackEditViewModel.getSelectMode() == TrackEditViewModel.MULTIPLY_MODE_SELECT) {

                    // With one marker in mode 1, the start/end buttons replace delete and the peek
                    // height grows to 205 dp to fit them; with two it returns to 165 dp.
                    if (trackEditViewModel.getSelectedMarkers().size() == 1) {
                        startPointButton.setVisibility(View.VISIBLE);
                        endPointButton.setVisibility(View.VISIBLE);
                        deletePointButton.setVisibility(View.GONE);

                        int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 205, getResources().getDisplayMetrics());
                        sheetBehavior.setPeekHeight(px2);

                    } else {
                        startPointButton.setVisibility(View.GONE);
                        endPointButton.setVisibility(View.GONE);
                        deletePointButton.setVisibility(View.VISIBLE);

                        int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());
                        sheetBehavior.setPeekHeight(px2);
                    }
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } else {
                    // In mode 2 the sheet opens only once two markers are selected.
                    if (trackEditViewModel.getSelectedMarkers().size() > 1 && sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
            mapView.invalidate();
        });

        // Default result; only saveTrack switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    /**
     * Возвращает список точек, выбранных пользователем на экране
     * @param dayNum - день для которого выбираем точки
     */
    private List<TravelManager.TravelPoint> getPoints(Integer dayNum) {
        // One entry per selected marker, in selection order, looked up for the given day; empty
        // when nothing is selected.
        List<TravelManager.TravelPoint> points = new ArrayList<>();
        for (Marker marker : trackEditViewModel.getSelectedMarkers()) {
            points.add(trackEditViewModel.getPoint(marker, dayNum));
        }
        return points;
    }

    /**
     * Returns the path points of all edited days joined in day order; null when no day has a path.
     */
    private List<TravelManager.TravelPoint> getAllPathPoints() {
        List<TravelManager.TravelPoint> pathPoints = null;
        for (Integer intData : daysSet) {
            List<TravelManager.TravelPoint> dayPath = trackEditViewModel.getPathPoints(intData);
            if (dayPath == null) continue;
            if (pathPoints == null) pathPoints = new ArrayList<>();
            pathPoints.addAll(dayPath);
        }
        return pathPoints;
    }

    /**
     * Save starts saveTrack and leaves the screen open; No finishes with RESULT_CANCELED.
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.unsaved_track_message)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    saveTrack();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
    }

    /**
     * A server update is requested only when the travel has a site id above 100 and the view model
     * reports the track as already sent; otherwise the save is local only.
     */
    private void saveTrack() {
        TravelManager.Travel travel = trackEditViewModel.getTravelManager().getTravelById(travelId);
        boolean needUpdateInServer = false;
        if (travel != null) {
            if (travel.getSiteId() > 100 && trackEditViewModel.isTrackSendedOnServer()) {
                Logger.v(Tag, "Travel synced and track sent. Update on server is possible.", false);
                needUpdateInServer = true;
            } else {
                Logger.v(Tag, "Travel not synced or track not sent. Update on server is impossible.", false);
            }
        }

        // If a server update is needed but there is no network, only a toast is shown and nothing
        // is saved. Otherwise RESULT_OK is set first and each day is saved; outcomes arrive
        // through getSaveTrackResult.
        if ( (needUpdateInServer) && !CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.save_track_error_no_internet_connection));
        } else {
            setResult(RESULT_OK);
            for (Integer intData : daysSet) {
                trackEditViewModel.saveTrack(travelId, intData, needUpdateInServer);
            }
        }
    }

    /**
     * Back steps down one level at a time: expanded with a list collapses, expanded without a list
     * or collapsed hides the sheet, then unsaved changes prompt, and only then the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        if(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            if (extPointsLayout.getVisibility() == View.VISIBLE) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } else if(sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (trackEditViewModel.isTrackChanged()) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lists the points shown in the bottom sheet; the list is held by reference, not copied.
     */
    private class SheetPointAdapter extends RecyclerView.Adapter<SheetPointAdapter.ViewHolder> {

        private List<TravelManager.TravelPoint> points;

        public SheetPointAdapter(List<TravelManager.TravelPoint> points) {
            this.points = points;
        }

        /**
         * Replaces the held list reference and redraws; after this the activity's pointsList no
         * longer feeds the adapter.
         */
        public void setDays(List<TravelManager.TravelPoint> points) {
            this.points = points;
            notifyDataSetChanged();
        }


        /**
         * Хранимый список точек (выбранных на экране)
         */
        public List<TravelManager.TravelPoint> getPoints() {
            return points;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private TextView date;
            private TextView coords;
            private ImageView icon;
            private CardView cv;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                date = (TextView) itemView.findViewById(R.id.date);
                coords = (TextView) itemView.findViewById(R.id.coords);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                cv = (CardView) itemView.findViewById(R.id.card_view);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.point_item, parent,false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // mDate must have at least 8 characters and mTime at least 6: the date is split 4-2-2
            // with hyphens and the time 2-2-2 with colons, e.g. "12345678" and "091530" give
            // "1234-56-78 09:15:30"; shorter strings throw.
            String namePoint = points.get(position).getNamePoint();

            String dateStr = points.get(position).getmDate().substring(0, 4) + "-" + points.get(position).getmDate().substring(4, 6) + "-" + points.get(position).getmDate().substring(6, 8)
                    + " " + points.get(position).getmTime().substring(0, 2) + ":" + points.get(position).getmTime().substring(2, 4) + ":" + points.get(position).getmTime().substring(4, 6);

            if (!namePoint.isEmpty()) {
                holder.name.setText(namePoint);
                holder.name.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.GONE);
            }
            holder.date.setText(dateStr);
            // Icon by point type 0 to 3; other types leave the icon unchanged.
            if (points.get(position).getPointType() == 0) {
                holder.icon.setImageResource(R.drawable.ic_location);
            } else if (points.get(position).getPointType() == 1) {
                holder.icon.setImageResource(R.drawable.point);
            } else if (points.get(position).getPointType() == 2) {
                holder.icon.setImageResource(R.drawable.point_text);
            } else if (points.get(position).getPointType() == 3) {
                holder.icon.setImageResource(R.drawable.point_photo);
            }
            // Five decimals in the default locale, which may use a comma as the decimal separator.
            holder.coords.setText(String.format("%.5f; %.5f", points.get(position).getLatitude(), points.get(position).getLongitude()));
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if(points != null) {
                return points.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Shows a 2-second snackbar with centered, enlarged text, raised by the bottom navigation's
     * height plus 10 px so the bar does not cover it.
     */
    private void showMessage(String message) {
        Snackbar snack = Snackbar.make(mainLayout, message, 2000);
        View view = snack.getView();
        TextView tv = view.findViewById(com.app.LiveGPSTracker.R.id.snackbar_text);
        tv.setTextSize(17);
        tv.setTextColor(getResources().getColor(R.color.colorWhite));
        snack.setBackgroundTint(getResources().getColor(R.color.colorScreenSubCard));
        // setTextAlignment needs API 17; older versions use horizontal gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        CoordinatorLayout.LayoutParams viewLayoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        viewLayoutParams.setMargins(viewLayoutParams.leftMargin + 10, viewLayoutParams.topMargin, viewLayoutParams.rightMargin + 10, viewLayoutParams.bottomMargin +  bottomNavigation.getHeight() + 10);
        view.setLayoutParams(viewLayoutParams);

        view.setBackgroundColor(getResources().getColor(R.color.colorNavBackground));
        snack.show();
    }

    // таск для скрытия элементов управления картой по истечении времени
    private class SndTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; the view changes are posted to the UI thread, and clearing
            // zoomTimer lets the next touch-up schedule a new hide.
            Logger.v(Tag, "Timer Task enabled", false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (zoomTimer != null) {
                        zoomTimer.cancel();
                    }
                    zoomTimer = null;
                    zoomControls.setVisibility(View.GONE);
                    centerButton.hide();
                }
            });
        }
    }

    /**
     * Возвращает текст метки, помеченной по начало/конец дня (или задачи)
     */
    private String getmMarkerText(Marker marker) {
        // Ids split on "_" into exactly four parts yield the third part, e.g. "start_marker_A_7"
        // gives "A"; any other shape gives an empty label.
        String markerText = "";
        String[] split_id = marker.getId().split("_");
        if (split_id != null && split_id.length == 4) {
            markerText = split_id[2];
        }
        return markerText;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the title; the day subtitle returns only when the paths observer runs again.
        toolbar.setTitle(R.string.track_edit_title);
    }

    /**
     * Points osmdroid's base path and tile cache at the view model's map folder when it is
     * writable, otherwise may alert. Then selects the tile source by layer type: below 9 standard
     * tiles (max zoom 30), 9 Bing (unscaled tiles, max zoom 19.9), 10 offline mapsforge files.
     * Type 10 without storage permission falls back to type 0, saves it and reruns once.
     */
    private void initMap() {
        boolean permission_granted = !CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mapFolder = trackEditViewModel.getMapFolder();
        if (CustomTools.is_write_access(mapFolder)) {
            Configuration.getInstance().setOsmdroidBasePath(new File(mapFolder));
            Configuration.getInstance().setOsmdroidTileCache(new File(mapFolder + "/tiles"));
            Configuration.getInstance().setUserAgentValue("lgtmd");
        } else {
            if (!permission_granted) {
                MapFragment.show_alert(this, getWindow(), getString(R.string.map_folder_error));
            }
        }

        // The default provider is set on every call, so a rerun after the settings screen starts
        // from a fresh provider before a mapsforge one replaces it.
        mapView.setMinZoomLevel(3.0);
        mapView.setTileProvider(new MapTileProviderBasic(this));
        int mapLayerType = trackEditViewModel.getCurrentMapType();
        if (mapLayerType < MapFragment.MAP_BING) {
            MapFragment.setTile(mapView, mapLayerType);
            mapView.setMaxZoomLevel(30.0);
        }
        if (mapLayerType == MapFragment.MAP_BING) {
            MapFragment.setBingTile(this, mapView);
            mapView.setTilesScaledToDpi(false);
            mapView.setMaxZoomLevel(19.9);
        }

        if (mapLayerType == MapFragment.MAP_OFFLINE) {
            boolean has_storage_permission = CustomTools.check_permission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (has_storage_permission) {
                final String mapFolder2 = trackEditViewModel.getMapsForgeFolder();
                // The mapsforge graphic factory must exist before any mapsforge render theme or
                // tile source is built.
                AndroidGraphicFactory.createInstance(this);
                AssetsRenderTheme renderTheme = null;
                // The theme is read from assets; on failure it stays null and is passed on as is.
                try {
                    renderTheme = new AssetsRenderTheme(getAssets(), "mapsforge/", "osmarender.xml");
                } catch (Exception e) {
                    Logger.e("MapFragment", e.getMessage(), false);
                }

                // With scoped storage the map folder is a stored tree URI; .map files are opened
                // through the content resolver, and an empty stored value asks the user to pick
                // maps.
                if (FileUtils.isNewApiRequired()) {
                    String mapsForgeFolder = FileUtils.getMapsForgeStorage(this);
                    if(mapsForgeFolder.length() == 0) {
                        downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                    } else {
                        Uri uri = Uri.parse(mapsForgeFolder);
                        DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), uri);
                        Logger.v(Tag, "Found file " +  uri.getPath() +
                                " path: " + FileUtils.getFullPathFromTreeUri(getApplicationContext(), uri), true);
                        if (documentFile != null && documentFile.exists() && documentFile.canRead()) {
                            Logger.v(Tag, "Mapsforge folder access granted", true);
                            int counter = 0;
                            DocumentFile[] files = documentFile.listFiles();
                            Logger.v(Tag, "Mapsforge folder access granted.", true);
                            if (files != null) {
                                ArrayList<File> maps = new ArrayList<>();
                                for (DocumentFile file : files) {
                                    // Unreadable entries and files without a ".map" extension are
                                    // skipped.
                                    if (!file.canRead() || !file.getName().toLowerCase().endsWith(".map"))
                                        continue;
                                    try {
                                        // Any failure opening a file, including the
                                        // FileInputStream cast, logs it as corrupted and skips
                                        // only that file.
                                        new MapFile(
                                                (FileInputStream) getContentResolver().openInputStream(file.getUri())).close();
                                        maps.add(new File(FileUtils.getFullPathFromTreeUri(getApplicationContext(), uri), file.getName()));
                                        counter++;
                                        Logger.v(Tag,  "Found file " + file.getName() + " with size " + file.length()
                                                + " URI " + file.getUri().getLastPathSegment() + ". File loaded", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.v(Tag, "Found file " + file.getName() + " with size " + file.length()
                                                + " URI " + file.getUri().getLastPathSegment() + ". File corrupted", true);
                                        continue;
                                    }
                                }
                                Logger.v(Tag, "Loaded " + counter + " map files.", true);
                                // All readable map files are combined into one tile source; the
                                // old tile cache is cleared so tiles from a previous source are
                                // not reused.
                                if (counter != 0) {
                                    MapsForgeTileSource multiSource = MapsForgeTileSource.createFromFiles(maps.toArray(new File[maps.size()]),
                                            renderTheme, "osmarender.xml");
                                    final MapsForgeTileProvider forgeTileProvider = new MapsForgeTileProvider(
                                            new SimpleRegisterReceiver(getApplicationContext()), multiSource, null);
                                    forgeTileProvider.clearTileCache();
                                    mapView.setTileProvider(forgeTileProvider);
                                } else {
                                    // no maps
                                    downloadMapDialog (R.string.map_nofiles_message);
                                }
                            }
                            if (files == null) {
                                // no maps
                                downloadMapDialog(R.string.map_nofiles_message);
                            }

                        } else {
                            downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                        }
                    }
                } else {
                    // Legacy storage scans the folder directly; an empty result shows the download
                    // dialog.
                    Set<File> files = MapFragment.findMapFiles(mapFolder2);
                    if (files.size() == 0) {
                        downloadMapDialog(R.string.map_nofiles_message);
                    }
                    File[] mapFiles = files.toArray(new File[files.size()]);
                    try {
                        if (!FileUtils.isNewApiRequired()) {
                            MapsForgeTileSource multiSource = MapsForgeTileSource.createFromFiles(mapFiles, renderTheme, "osmarender.xml");
                            final MapsForgeTileProvider forgeTileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(getApplicationContext()),
                                    multiSource, null);
                            forgeTileProvider.clearTileCache();
                            mapView.setTileProvider(forgeTileProvider);
                        }
                    } catch (RuntimeException e) {
                        Logger.v(Tag, e.toString(), false);
                        // When building the combined source fails, each file is opened alone to
                        // find the one that throws; num then points at it.
                        int num = 0;
                        try {
                            for (; num < mapFiles.length; num++) {
                                MapFile mapFile = new MapFile(mapFiles[num]);
                                mapFile.close();
                            }
                        } catch (RuntimeException e2) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Panel));
                            builder.setTitle(getString(R.string.error));
                            String [] parse = e2.getMessage().split(":");
                            long filesize = 0;
                            try {
                                // Takes the number after the first ":" in the error message as
                                // bytes and converts to MB, e.g. "...: 52428800" gives 50; on
                                // parse failure it stays 0 and the generic message is used.
                                filesize = Long.valueOf(parse[1].trim())  / (1024 * 1024);
                            }catch (RuntimeException e3) {

                            }
                            if (filesize != 0) {
                                builder.setMessage(mapFiles[num].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(filesize) + " Mb" +
                                        "\n" + getString(R.string.map_question_error));
                            }else{
                                builder.setMessage(mapFiles[num].getName() + "\n" + getString(R.string.map_load1_error) + " " + getString(R.string.map_question_error));
                            }

                            // Yes deletes the failing map file and closes the screen; No just
                            // closes it.
                            final File erroredFile = mapFiles[num];
                            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    erroredFile.delete();
                                    finish();
                                }});

                            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }});

                            builder.show();
                        }
                    }
                }
            } else {
                // The fallback is saved to preferences too, so the next start does not try
                // mapsforge again without permission.
                trackEditViewModel.setCurrentMapType(MapFragment.MAP_ONLINE);
                preferences.edit().putInt("map_layer_type", MapFragment.MAP_ONLINE).commit();
                initMap();
            }
        }

        // Applied for every layer type: network tiles allowed, built-in zoom buttons off (the
        // ZoomControls view is used), multi-touch gestures on.
        mapView.setUseDataConnection(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);
    }

    /**
     * Uses the "lostlat"/"lostlon" preference strings; when either is missing, empty or "0.0", a
     * fixed default point is chosen by the country preference ("ru" or "by" versus any other). A
     * non-numeric saved value makes Double.valueOf throw.
     */
    private void setMapCenter() {
        GeoPoint center;
        String slat = preferences.getString("lostlat", "");
        String slon = preferences.getString("lostlon", "");
        if (slat == null || slon == null || slat.equals("") || slon.equals("")|| slat.equals("0.0") || slon.equals("0.0")) {
            if (WebApi.getCountryPreference(this).equalsIgnoreCase("ru") || WebApi.getCountryPreference(this).equalsIgnoreCase("by")) {
                Logger.d(Tag, "Set ru position", false);
                center = new GeoPoint(55.75222, 37.61714);
            } else {
                Logger.d(Tag, "Set et position", false);
                center = new GeoPoint(59.43739,24.74539);
            }
        } else {
            Logger.d(Tag, "Set saved position", false);
            center = new GeoPoint(Double.valueOf(slat), Double.valueOf(slon));
        }
        // Posted so zoom 16 and the center are applied after the map has been laid out.
        mapView.post(() -> {
            mapController.setZoom(16.0);
            mapController.setCenter(center);
        });

    }

    /**
     * Shows a panel-style dialog sized from the visible frame width: 70% by 50% in landscape, 90%
     * square in portrait (1080 px wide gives 972 x 972).
     */
    private void downloadMapDialog(int messageId) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = mLayoutInflater.inflate(R.layout.dlg_two_buttons, null, false);

        final Dialog mapDialog = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        mapDialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        mapDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mapDialog.setContentView(dialogView);
        mapDialog.setCancelable(true);
        //dont cancel on touch out
        mapDialog.setCanceledOnTouchOutside(false);

        switch (getResources().getConfiguration().orientation) {
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                mapDialog.getWindow().setLayout((int)(displayRectangle.width() * 0.7f), (int)(displayRectangle.width() * 0.5f));
                break;
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                mapDialog.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
                break;
        }

        Button cancelButton = mapDialog.findViewById(R.id.cancel_btn_dlg);
        // Only the apply button is used; cancelling is done with back, which the cancel listener
        // below handles.
        cancelButton.setVisibility(View.GONE);
        Button applyButton = mapDialog.findViewById(R.id.apply_btn_dlg);
        applyButton.setText(getString(R.string.map_settings_go_text));
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty settings password opens the map settings directly; otherwise the
                // password dialog must succeed first, and a wrong password only shows a toast.
                if ( preferences.getString(getString(R.string.pref_in_passwd), "").length() == 0 ) {
                    // нет пароля, просто переходим к картам
                    Intent intent = new Intent(getApplicationContext(), Activity_Settings_Map.class);
                    settingsMapLauncher.launch(intent);
                    mapDialog.dismiss();
                } else {
                    SettingsScreen.enterPropertiesPasswordDlg(TrackEditActivity.this, new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean res) {
                            if (res) {
                                Intent intent = new Intent(TrackEditActivity.this, Activity_Settings_Map.class);
                                settingsMapLauncher.launch(intent);
                                mapDialog.dismiss();
                            } else {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.enter_passwd_error));
                                mapDialog.dismiss();
                            }
                        }

                        @Override
                        public void onPasswordCancel() {
                            mapDialog.dismiss();
                        }
                    });

                }
            }
        });

        // Cancelling writes the view model's previous map layer back to preferences and rebuilds
        // the map.
        mapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                preferences.edit().putInt("map_layer_type", trackEditViewModel.getOldMapLayer()).commit();
                initMap();
            }
        });
        TextView caption = mapDialog.findViewById(R.id.caption_text);
        caption.setText(getString(messageId));
        mapDialog.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag, "OnAttach", false);
        // Wraps the base context with the app locale before the activity uses it; SplitCompat then
        // makes split-installed code and resources available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    /**
     * Encodes the days as JSON in "days" next to "travel_id" and launches through the caller's
     * launcher, which receives RESULT_OK once a save has been started. Gson turns a null set into
     * "null", which onCreate decodes back to an empty set.
     */
    public static void start(Context context, int travel_id, Set<Integer> daysSet, ActivityResultLauncher<Intent> editTrackLauncher) {
        Intent intent = new Intent(context, TrackEditActivity.class);
        Gson gson = new Gson();
        String daysSetJson = gson.toJson(daysSet);
        intent.putExtra("travel_id", travel_id);
        if (daysSetJson != null) {
            intent.putExtra("days", daysSetJson);
        }
        editTrackLauncher.launch(intent);
    }


    /**
     * Same as the other start, plus a "color" extra; passing Color.WHITE selects palette colors
     * per day.
     */
    public static void start(Context context, int travel_id, Set<Integer> daysSet, int color, ActivityResultLauncher<Intent> editTrackLauncher) {
        Intent intent = new Intent(context, TrackEditActivity.class);
        Gson gson = new Gson();
        String daysSetJson = gson.toJson(daysSet);
        intent.putExtra("travel_id", travel_id);
        intent.putExtra("color", color);
        if (daysSetJson != null) {
            intent.putExtra("days", daysSetJson);
        }
        editTrackLauncher.launch(intent);
    }

}

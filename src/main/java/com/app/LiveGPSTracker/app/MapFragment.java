/*
 * Shows the recorded tracks of one travel, chosen by the "id" argument, on an osmdroid MapView,
 * together with map controls, a bottom sheet listing the drawn days, and an optional chart
 * fragment. onCreateView builds the views, reads the day selection and registers a broadcast
 * receiver. onViewCreated, onResume, the dialogs and that receiver then start DrawPathTask, which
 * loads each selected day from TravelManager off the UI thread and calls drawPath once per day on
 * the UI thread. drawPath adds polylines, Glide-loaded point markers kept in the shared clusterer,
 * and a summary marker that becomes myLocation. The selection lives in selected_days, where
 * index i stands for day childCode - i. initMap picks online, Bing or mapsforge tiles from the
 * map_layer_type preference, and two timers hide the controls and resume following the device.
 */
package com.app.LiveGPSTracker.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.images.RoundedCornersTransformation;
import com.app.LiveGPSTracker.app.trackedit.TrackEditActivity;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgt.settings.Activity_Settings_Map;
import com.app.lgt.settings.SettingsScreen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.config.Configuration;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class MapFragment extends Fragment {

    /**
     * Styling passed to RoundedCornersTransformation for photo-point thumbnails in drawPath:
     * border width, border color string, corner radius and margin.
     */
    public static int sBorder = 10;
    public static String sColor = "#FFFFFF";
    public static int sCorner = 15;
    public static int sMargin = 2;

    private final String Tag = "MapFragment";
    private View mView;
    /**
     * Travel whose tracks are shown, read from the "id" argument and left at 1 when there are no
     * arguments. A value of -1 makes the day, chart and point buttons show a toast instead of
     * acting, and skips drawing in onViewCreated.
     */
    private int id = 1;
    private MapView mapView;
    private FrameLayout fml;
    private ZoomControls zoomControls;
    /**
     * Holds point markers while points are hidden. The hide button moves the clusterer's items
     * here and back, and drawPath's Glide callbacks add new markers here instead of to the
     * clusterer while isShowPoints is false.
     */
    private ArrayList<Marker> tempList;
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout bottom_sheet;
    private TextView sheetCloseButton, sheetNameText, sheetDateText, sheetEditButton;
    private ImageView sheetIcon, sheetExpandButton;
    private RecyclerView sheetRV;
    private SheetTrackAdapter trackAdapter;
    /**
     * One entry per drawn day with points, filled by DrawPathTask.onPostExecute. The same list
     * instance is handed to trackAdapter, so clearing and refilling it followed by
     * notifyDataSetChanged updates the bottom sheet.
     */
    private List<TrackItem> trackItems;
    private SharedPreferences settings;
    /**
     * Groups every point marker of all drawn days. drawPath adds it to the overlays, and
     * DrawPathTask.onPreExecute empties it before each redraw so markers are not duplicated.
     */
    private MyRadiusMarkerClusterer clusterer;

    private LinearLayout navigation, dayButton, chartButton;
    private FloatingActionButton layerButton, hidePointButton, centerButton, trackEditButton;
    private TextView noDataText;
    /**
     * Day selection keyed by index: index i selects day childCode - i, so index 0 is the newest
     * day. The DrawPathTask, getDays, getSelectedDays, SparseToHashSet and the day dialog all rely
     * on this mapping, and only indices below childCode are read.
     */
    private SparseBooleanArray selected_days = new SparseBooleanArray();
    /**
     * Snapshot of selected_days taken when the day dialog opens; cancelling the dialog puts it
     * back, because the dialog edits selected_days directly.
     */
    private SparseBooleanArray tempselected = new SparseBooleanArray();
    /**
     * Set to true in onPostExecute when at least one selected day has points; decides whether
     * noDataText is shown.
     */
    private boolean isData = false;

    /**
     * Track color and width last applied; onResume compares them with the preferences and redraws
     * everything when either changed.
     */
    private int currentColor;
    private int curTrackColor = Color.RED;
    private int curentWidth;
    /**
     * Track palette indexed by a path's position in DrawPathTask.paths. Entry 0 is the user's
     * track_color preference and is replaced in onResume; the other twelve are fixed resources,
     * and positions past the end wrap to entry 0.
     */
    ArrayList<Integer> colors = new ArrayList<>();
    /**
     * When true, a finished redraw zooms to the box around all drawn days (only while the GPS
     * service is not running). Saved in state, and set to true whenever the day dialog opens.
     */
    private boolean isAutoZoom = true;

    private MapController mapController;
    /**
     * Summary marker added by the most recent drawPath call. Because DrawPathTask draws oldest day
     * first, after a redraw it belongs to the newest selected day with points; centering and the
     * start/stop receiver read its position and its id.
     */
    private Marker myLocation;
    /**
     * Single marker moved by setMapPoint. DrawPathTask.onPreExecute clears all overlays and sets
     * it to null, so the next setMapPoint call creates it again.
     */
    private Marker chartMarker;
    private long timeInt = 0;

    private ArrayList<TravelManager.TravelPoint> cache = new ArrayList<>();

    /**
     * Pending task that hides the controls 5 s after the last touch-up; null when none is
     * scheduled, which lets a touch-up schedule a new one.
     */
    private Timer zoom_timer;
    /**
     * Pending task that sets centerOnDevice back to true 20 s after the last touch-up that
     * followed a pan.
     */
    private Timer returnTrackerTimer;
    /**
     * True while the layer dialog is meant to be open; saved in state so onCreateView can reopen
     * the dialog after the fragment is recreated.
     */
    private boolean selectMap = false;
    /**
     * Layer type in use before the last radio change in the layer dialog; written back to
     * map_layer_type when offline maps are denied or their dialog is cancelled.
     */
    private int oldMapLayer = MAP_ONLINE;
    private int SETTINGS_MAP = 1001;
    private final int POINT_REQUEST = 1002;

    /**
     * False right after returning from PointActivity, so that the next finished redraw does not
     * zoom or re-center away from the point just shown; every place that skips the centering sets
     * it back to true, so only one redraw is affected.
     */
    private boolean isCenterOnPointExit = true;
    /**
     * Guards against starting PointActivity twice from quick marker taps; set when the activity
     * starts, cleared in onActivityResult.
     */
    private boolean isActivityOpen = false;

    private boolean isShowPoints = true;

    private TravelManager travelManager;
    /**
     * Day number of the current day of this travel. While this travel is recording, the summary
     * marker of the day whose number equals it gets the arrow icon instead of the numbered circle.
     */
    private int todayCount = 1;
    /**
     * Number of days in the travel; every loop over selected_days stops below it and every
     * index-to-day conversion subtracts from it.
     */
    private int childCode = 1;
    /**
     * True only when this fragment's travel is TravelManager's current travel; the receiver
     * redraws for live updates and start/stop only in that case.
     */
    private boolean isNeedReload = false;
    private DrawPathTask drawPathTask;
    /**
     * Time of the last redraw caused by an update broadcast; while the GPS service runs, a new
     * redraw is skipped until 9 s have passed.
     */
    private long lastDrawTime = 0;
    /**
     * When true, the view follows the device: redraws during recording center on myLocation, and
     * setMapCenter moves the view. A pan of more than 30 px clears it.
     */
    private boolean centerOnDevice = true;
    /**
     * Map scroll offsets read on the last touch-up to decide whether the user panned.
     */
    float dx = 0, dy = 0;
    /**
     * Set by ACTION_DATE_CHANGED and cleared by setNewDateParams once the day count has been
     * refreshed; saved in state.
     */
    private boolean dateChanged = false;
    /**
     * Travel record used by drawPath to read its joinParts flag and to find photo files of photo
     * points.
     */
    private TravelManager.Travel currentTravel;

    /**
     * Map layer codes stored in the map_layer_type preference. initMap sends every code below
     * MAP_BING to setTile, so online sources must keep values below MAP_BING and MAP_BING must
     * stay below MAP_OFFLINE.
     */
    public final static int MAP_ONLINE = 0;
    public final static int DE_ONLINE = 1;
    public final static int HOT_ONLINE = 2;
    public final static int FR_ONLINE = 3;
    public final static int OTM_ONLINE = 4;
    public final static int CYCL_ONLINE = 5;
    public final static int HYDDA_ONLINE = 6;
    public final static int STAMEN_ONLINE = 7;
    public final static int CARTO_ONLINE = 8;
    public final static int MAP_BING = 9;
    public final static int MAP_OFFLINE = 10;

    /**
     * Request code for PermissionActivity asking for storage access before offline maps are shown.
     */
    public final static int WRITE_MAP_REQUEST = 5000;

    /**
     * Layer code applied by the last initMap call; onResume calls initMap again when the
     * preference differs.
     */
    private int currentMapType = 0;
    /**
     * True until the sheet is expanded once after being hidden; that first expansion isolates and
     * zooms to the selected day.
     */
    private boolean firstOpenBottomSheet = true;

    public MapFragment() {
    }

    /**
     * Lets the activity route the back key here: an expanded sheet collapses, a collapsed sheet
     * hides, and true means the press was used. A hidden, dragging or settling sheet returns false
     * so the caller handles the press.
     */
    public boolean backPressed() {
        Logger.v(Tag, "Back pressed fragment", false);
        if (sheetBehavior != null) {
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup order matters here: settings must be read before the palette, travelManager and
        // the day count before the saved selection is restored, and mapView must exist before
        // initMap, the overlays and the touch listener.
        mView = inflater.inflate(R.layout.fragment_map_layout, container, false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Baselines for onResume's check; default width 10 when no preference is stored.
        currentColor = settings.getInt("track_color", getResources().getColor(R.color.color1));
        curentWidth = settings.getInt("track_width", 10);

        noDataText = (TextView) mView.findViewById(R.id.nodata_text);
        layerButton = (FloatingActionButton) mView.findViewById(R.id.layer_button);
        hidePointButton = (FloatingActionButton) mView.findViewById(R.id.point_fab);
        trackEditButton = (FloatingActionButton) mView.findViewById(R.id.edit_track_fab);
        dayButton = (LinearLayout) mView.findViewById(R.id.day_layout);
        chartButton = (LinearLayout) mView.findViewById(R.id.chart_layout);
        centerButton = (FloatingActionButton) mView.findViewById(R.id.center_fab);
        bottom_sheet = mView.findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        // The sheet starts hidden and is only opened by the edit button when more than one day is
        // selected.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetCloseButton = mView.findViewById(R.id.close_sheet_button);
        sheetExpandButton = mView.findViewById(R.id.expand_sheet_button);
        sheetRV = mView.findViewById(R.id.sheet_recycler_view);
        sheetNameText = mView.findViewById(R.id.tracK_sheet_name);
        sheetDateText = mView.findViewById(R.id.track_sheet_date);
        sheetIcon = mView.findViewById(R.id.track_sheet_icon);
        sheetEditButton = mView.findViewById(R.id.edit_sheet_button);
        trackItems = new ArrayList<>();
        // The adapter keeps a reference to trackItems rather than a copy, so DrawPathTask can
        // refill the list in place.
        trackAdapter = new SheetTrackAdapter(trackItems);
        sheetRV.setLayoutManager(new LinearLayoutManager(requireContext()));
        sheetRV.setAdapter(trackAdapter);
        // Sheet state changes keep the expand arrow's rotation in sync and switch between showing
        // one day and all days.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        sheetExpandButton.setRotation(180);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        sheetExpandButton.setRotation(0);
                        // Only the first expansion after the sheet was hidden isolates and zooms
                        // to the selected day; later expansions keep whatever row the user tapped.
                        if (firstOpenBottomSheet) {
                            firstOpenBottomSheet = false;
                            if (trackAdapter != null && trackAdapter.getSelected() != null) {
                                showTrack(trackAdapter.getSelected().getDay());
                                // Posted so the zoom runs after the map has been laid out; the box
                                // gets a 0.02 degree margin on each side.
                                mapView.post(() -> {
                                    BoundingBox boundingBox = getBoundingBoxForTrack(trackAdapter.getSelected().getTrack(), 0.02);
                                    mapView.zoomToBoundingBox(boundingBox, true);
                                    mapView.invalidate();
                                });
                            }
                        }
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        Logger.v(Tag, "Bottom sheet hidden", false);
                        // Hiding the sheet makes every polyline and marker overlay visible again
                        // and re-arms the first-expansion zoom.
                        showTrack(-1);
                        mapView.invalidate();
                        firstOpenBottomSheet = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Palette entry 0 is the same preference value as currentColor, so the first drawn day
        // uses the user's track color.
        colors.add(settings.getInt("track_color", getResources().getColor(R.color.color1)));
        colors.add(getResources().getColor(R.color.color2));
        colors.add(getResources().getColor(R.color.color3));
        colors.add(getResources().getColor(R.color.color4));
        colors.add(getResources().getColor(R.color.color5));
        colors.add(getResources().getColor(R.color.color6));
        colors.add(getResources().getColor(R.color.color7));
        colors.add(getResources().getColor(R.color.color8));
        colors.add(getResources().getColor(R.color.color9));
        colors.add(getResources().getColor(R.color.color10));
        colors.add(getResources().getColor(R.color.color11));
        colors.add(getResources().getColor(R.color.color12));
        colors.add(getResources().getColor(R.color.color13));

        navigation = (LinearLayout) mView.findViewById(R.id.navigation);
        dayButton.setOnClickListener(buttonsClickListener);
        chartButton.setOnClickListener(buttonsClickListener);

        // TravelManager is only fetched when storage permission is granted; every later use checks
        // it for null, and without it no tracks are drawn.
        if (CustomTools.check_permission(getContext(), WRITE_EXTERNAL_STORAGE))
            travelManager = App_Application.getInstance().getTravelManager();

        Bundle args = getArguments();
        if (args != null) id = args.getInt("id");

        // Day count, current day and travel record come from the manager for this id; without a
        // manager todayCount and childCode keep their default of 1.
        if (travelManager != null) {
            todayCount = travelManager.getTodayById(id);
            childCode = travelManager.getChildCodeById(id);
            currentTravel = travelManager.getTravelById(id);
        }
        // Live redraws are enabled only when this fragment shows the travel that TravelManager
        // reports as current.
        if (travelManager != null && travelManager.getCurrentTravel() != null &&
                travelManager.getCurrentTravel().getId() == id) {
            isNeedReload = true;
        }

        // While this travel is recording, a "write_cache_travel" broadcast is sent when the view
        // is created.
        if (travelManager != null && travelManager.getCurrentTravel() != null &&
                travelManager.getCurrentTravel().getId() == id && travelManager.isTravelStarted())
            getActivity().sendBroadcast(new Intent("write_cache_travel"));


        // With more than one day selected, the button opens the sheet so one day can be picked
        // there; with one or none selected, the editor opens directly with that set. For example,
        // childCode 3 with only index 0 selected passes {3}.
        trackEditButton.setOnClickListener(view -> {
            if (getDays().size() > 1) {
                if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                    setButtonsVisibility(false);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            } else {
                Set<Integer> selectedTrack = getDays();
                TrackEditActivity.start(requireContext(), id, selectedTrack, trackEditLauncher);
            }
        });
        sheetCloseButton.setOnClickListener(view -> sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
        // Opens the editor for the day chosen in the sheet, passing that day's palette color;
        // nothing happens when no day is selected.
        sheetEditButton.setOnClickListener(view -> {
            Set<Integer> selectedTrack = new HashSet<>();
            if (trackAdapter != null && trackAdapter.getSelected() != null) {
                selectedTrack.add(trackAdapter.getSelected().getDay());
                TrackEditActivity.start(requireContext(), id, selectedTrack, trackAdapter.getSelected().getColor(), trackEditLauncher);
            }
        });
        // Toggles the sheet between expanded and collapsed; the arrow is rotated here as well as
        // in the state callback.
        sheetExpandButton.setOnClickListener(view -> {
            if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                sheetExpandButton.setRotation(0);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                sheetExpandButton.setRotation(180);
            }
        });
        // Default selection is index 0, the newest day.
        selected_days.append(0, true);

        // Restores the selection from a JSON set of indices. Only indices below the travel's
        // current day count are kept, and the previous default is always replaced, so a missing or
        // empty set leaves no day selected.
        if (savedInstanceState != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<Set<Integer>>() {
            }.getType();
            Set<Integer> obj = gson.fromJson(savedInstanceState.getString("selected"), type);
            selected_days = new SparseBooleanArray();
            if (obj != null && obj.size() != 0 && travelManager != null) {
                for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                    if (obj.contains(i))
                        selected_days.append(i, true);
                }

            }
            // Missing keys read as false, so an old bundle turns off auto-zoom and point display.
            isAutoZoom = savedInstanceState.getBoolean("zoom");
            selectMap = savedInstanceState.getBoolean("mapview");
            isShowPoints = savedInstanceState.getBoolean("show_points");
            dateChanged = savedInstanceState.getBoolean("date");
        }

        if (isShowPoints) {
            hidePointButton.setImageResource(R.drawable.ic_point_show);
        } else {
            hidePointButton.setImageResource(R.drawable.ic_point_hide);
        }

        FrameLayout fl = (FrameLayout) mView.findViewById(R.id.map_view);
        // The MapView is built in code and added to the map_view frame further down, after its
        // overlays and listeners are set.
        mapView = new MapView(this.getContext());
        initMap();

        zoomControls = (ZoomControls) mView.findViewById(R.id.zoomcontrols);
        // Controls stay hidden until the first touch on the map.
        setButtonsVisibility(false);

        // With a summary marker, zooms to 16 on it and resumes following; without one, falls back
        // to the saved or default center.
        centerButton.setOnClickListener(view -> {
            if (myLocation != null) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapController.zoomTo(16);
                        mapController.animateTo(myLocation.getPosition());
                        mapController.setCenter(myLocation.getPosition());
                        centerOnDevice = true;
                    }
                });
            } else {
                setMapCenter();
            }
        });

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

        fml = (FrameLayout) mView.findViewById(R.id.chart_view);
        // The chart container takes a third of the screen along its long side: a 1080 x 1920
        // portrait screen gives a height of 640, a 1920 x 1080 landscape screen a width of 640.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams params = fml.getLayoutParams();
        if (height > width) {
            params.height = height / 3;
        } else {
            params.width = width / 3;
        }
        fml.setLayoutParams(params);

        // Scale bar drawn in the map corner. DrawPathTask.onPreExecute clears all overlays, so it
        // stays only until the first redraw.
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setLineWidth(1.0f);
        scaleBarOverlay.setTextSize(11.0f);
        mapView.getOverlays().add(scaleBarOverlay);

        mapController = (MapController) mapView.getController();
        // Touch handling drives the two timers: a press shows the controls and stops the pending
        // hide, a release schedules the hide again and checks for a pan.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // A press also collapses an expanded sheet so the map is usable.
                    case MotionEvent.ACTION_DOWN:
                        if (zoom_timer != null) {
                            zoom_timer.cancel();
                            zoom_timer = null;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setButtonsVisibility(true);
                            }
                        });
                        if (sheetBehavior != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        break;
                    // A new hide task is scheduled only when none is pending, so the controls
                    // disappear 5 s after a release.
                    case MotionEvent.ACTION_UP:
                        if (zoom_timer == null) {
                            zoom_timer = new Timer();
                            zoom_timer.schedule(new SndTask(), 5000);
                        }
                        // The map was scrolled: stop following the device for a while
                        dx = mapView.getMapScrollX();
                        dy = mapView.getMapScrollY();
                        // A pan counts when either offset exceeds 30 px; for example dx 12 and dy
                        // -40 stops following because |dy| is 40.
                        if (Math.abs(dx) > 30 || Math.abs(dy) > 30) {
                            centerOnDevice = false;
                        }
                        if (!centerOnDevice) {
                            // Every release while not following restarts the 20 s countdown, so
                            // following resumes 20 s after the last release rather than the first.
                            if (returnTrackerTimer != null) {
                                returnTrackerTimer.cancel();
                                returnTrackerTimer = null;
                            }
                            if (returnTrackerTimer == null) {
                                returnTrackerTimer = new Timer();
                                returnTrackerTimer.schedule(new ReturnToObject(), 20000);
                            }
                        }
                        break;
                }
                // Returns the map's own result so panning and pinch zoom keep working.
                return mapView.onTouchEvent(event);
            }
        });

        // Saved zoom and center are applied in a posted runnable, after the immediate zoomTo(16)
        // below, so the restored values win. The key "x" holds latitude and "y" longitude,
        // matching onSaveInstanceState.
        if (savedInstanceState != null) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    mapView.getController().setZoom(savedInstanceState.getDouble("zoomlevel"));
                    mapView.setExpectedCenter(new GeoPoint(savedInstanceState.getDouble("x"),
                            savedInstanceState.getDouble("y")));
                }
            });
        }
        mapController.zoomTo(16.0);
        fl.addView(mapView);
        // Opening the layer dialog first hides the sheet.
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                selectMapLayer();

            }
        });

        // Reopens the layer dialog when it was open before recreation.
        if (selectMap) {
            selectMapLayer();
        }
        // Point markers within 80 px of each other are grouped. The cluster icon is loaded
        // asynchronously through Glide at 200 x 200, and the result is cast to BitmapDrawable
        // because the clusterer takes a Bitmap.
        clusterer = new MyRadiusMarkerClusterer(getContext());
        clusterer.setRadius(80);
        Drawable db = getResources().getDrawable(R.drawable.ic_marker);
        Glide.with(getContext())
                .load(db)
                .fitCenter()
                .into(new CustomTarget<Drawable>(200, 200) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        Bitmap bm = ((BitmapDrawable) resource).getBitmap();
                        clusterer.setIcon(bm);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

        // Toggles point markers between the clusterer and tempList; the sheet is hidden first.
        hidePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                // Without a travel there are no points to hide.
                if (id == -1) {
                    CustomTools.ShowToast(getContext(), getString(R.string.travel_epsent1));
                    return;
                }

                // Hiding copies the clusterer's items into a fresh tempList and then empties the
                // clusterer; showing moves them back when tempList exists.
                if (isShowPoints) {
                    hidePointButton.setImageResource(R.drawable.ic_point_hide);
                    isShowPoints = false;
                    tempList = new ArrayList<>();
                    tempList.addAll(clusterer.getItems());
                    clusterer.getItems().clear();
                } else {
                    hidePointButton.setImageResource(R.drawable.ic_point_show);
                    isShowPoints = true;
                    if (tempList != null)
                        clusterer.getItems().addAll(tempList);
                }

                // The clusterer must be invalidated as well as the map so its groups are rebuilt
                // from the changed item list.
                clusterer.invalidate();
                mapView.invalidate();

            }
        });
        // The receiver handles point writes, recording start and stop, activity updates, date
        // changes and time ticks; it is registered on the activity here and unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.app.LiveGPSTracker.WritePoint");
        filter.addAction("com.app.LiveGPSTracker.start");
        filter.addAction("com.app.LiveGPSTracker.stop");
        filter.addAction("lgt_update_activity_intent");
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);

        getActivity().registerReceiver(broadcastReceiver, filter);
        return mView;
    }

    /**
     * Hiding mixes states: navigation and the layer button become INVISIBLE and keep their space,
     * the rest become GONE. SndTask and onPause call this with false, touches with true.
     */
    private void setButtonsVisibility(boolean visible) {
        if (visible) {
            zoomControls.setVisibility(View.VISIBLE);
            navigation.setVisibility(View.VISIBLE);
            layerButton.setVisibility(View.VISIBLE);
            hidePointButton.setVisibility(View.VISIBLE);
            trackEditButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
        } else {
            zoomControls.setVisibility(View.GONE);
            navigation.setVisibility(View.INVISIBLE);
            layerButton.setVisibility(View.INVISIBLE);
            hidePointButton.setVisibility(View.GONE);
            trackEditButton.setVisibility(View.GONE);
            centerButton.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a modal message with one OK button; the second button is hidden. It is not cancellable
     * by back or an outside touch, so only OK dismisses it.
     */
    public static void show_alert(Context cntx, android.view.Window win, String msg) {
        LayoutInflater inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = inflater.inflate(R.layout.custom_alert, null, false);
        TextView txtview_msg = null;
        TextView txtview_YesButton = null;
        TextView txtview_NoButton = null;
        Rect displayRectangle = new Rect();
        win.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final Dialog custom_alert = new Dialog(cntx, android.R.style.Theme_Panel);
        custom_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custom_alert.setContentView(dlg_view);
        // Width is 80% of the visible window frame, for example 864 px on a 1080 px wide frame;
        // height wraps the content.
        custom_alert.getWindow().setLayout((int) (displayRectangle.width() * 0.80f), LinearLayout.LayoutParams.WRAP_CONTENT);
        custom_alert.setCancelable(false);
        custom_alert.setCanceledOnTouchOutside(false);


        txtview_msg = (TextView) dlg_view.findViewById(R.id.Alert_Message);
        txtview_msg.setText(msg);

        txtview_YesButton = (TextView) dlg_view.findViewById(R.id.Alert_Yes);
        txtview_YesButton.setText(cntx.getString(R.string.ok));
        LinearLayout.LayoutParams buttonlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonlp.weight = 2.2f;
        buttonlp.gravity = Gravity.CENTER;
        txtview_YesButton.setLayoutParams(buttonlp);

        txtview_YesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                custom_alert.dismiss();
            }
        });

        txtview_NoButton = (TextView) dlg_view.findViewById(R.id.Alert_No);
        txtview_NoButton.setVisibility(View.GONE);

        custom_alert.show();
    }

    /**
     * Applies the layer stored in map_layer_type to mapView. It is called on creation, after
     * settings or permission results, after layer changes and when onResume sees a different
     * preference, so every branch must fully replace the tile provider or source.
     */
    private void initMap() {
        currentMapType = settings.getInt("map_layer_type", MAP_ONLINE);
        // True when storage permission is missing; then no folder error is shown, since the folder
        // cannot be used anyway.
        boolean isOSMap = !CustomTools.check_permission(getActivity(), WRITE_EXTERNAL_STORAGE);
        String map_path = settings.getString("pref_map_folder", Commons.getMapPath(requireContext()));
        // osmdroid's base path and tile cache are moved to pref_map_folder (with a "tiles"
        // subfolder) only when that folder is writable.
        if (CustomTools.is_write_access(map_path)) {
            Configuration.getInstance().setOsmdroidBasePath((new File(map_path)));
            Configuration.getInstance().setOsmdroidTileCache(new File(map_path + "/tiles"));
            Configuration.getInstance().setUserAgentValue("lgtmd");
        } else {
            if (!isOSMap) {
                Window win = getActivity().getWindow();
                show_alert(getActivity(), win, getString(R.string.map_folder_error));
            }
        }
        mapView.setMinZoomLevel(3.0);

        // A fresh basic provider is set every time, so a mapsforge provider from an earlier call
        // is replaced when switching back to an online layer.
        mapView.setTileProvider(new MapTileProviderBasic(getContext()));
        // Codes 0 to 8 are online XY sources handled by setTile, all capped at zoom 19.9.
        if (currentMapType < MAP_BING) {
            setTile(mapView, currentMapType);
            mapView.setMaxZoomLevel(19.9);
        }

        // The Bing source draws tiles unscaled to screen density.
        if (currentMapType == MAP_BING) {
            setBingTile(getActivity(), mapView);
            mapView.setTilesScaledToDpi(false);
            mapView.setMaxZoomLevel(19.9);
        }

        // Offline maps need storage permission; without it the preference is reset to MAP_ONLINE
        // and initMap runs again, taking the online branch on the second pass.
        if (currentMapType == MAP_OFFLINE) {
            if (CustomTools.check_permission(getContext(), WRITE_EXTERNAL_STORAGE)) {
                String mapDirectory = settings.getString("pref_mapsforge_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtt");
                // The mapsforge graphics factory must exist before the render theme and MapFile
                // objects are created.
                AndroidGraphicFactory.createInstance(requireActivity().getApplication());
                AssetsRenderTheme theme = null;
                // When the bundled theme cannot be loaded, the error is logged and the null theme
                // is passed on as it is.
                try {
                    theme = new AssetsRenderTheme(getActivity().getAssets(), "mapsforge/", "osmarender.xml");
                } catch (Exception e) {
                    Logger.e(Tag, e.getMessage(), false);
                }
                // On newer storage rules the map folder is a stored tree URI string; an empty
                // string means no folder has been chosen, and the user is sent to map settings.
                if (FileUtils.isNewApiRequired()) {
                    String folder = FileUtils.getMapsForgeStorage(requireContext());
                    if (folder.length() == 0) {
                        downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                    } else {
                        Uri uriTree = Uri.parse(folder);
                        DocumentFile documentFile = DocumentFile.fromTreeUri(requireContext(), uriTree);
                        Logger.v(Tag, "Found file " + uriTree.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(requireContext(), uriTree), true);
                        // The folder must exist and be readable; otherwise the same settings
                        // dialog is shown.
                        if (documentFile != null && documentFile.exists() && documentFile.canRead()) {
                            Logger.v(Tag, "Mapsforge folder access granted", true);
                            // Each readable entry whose name ends in ".map" (any case) is opened
                            // through the content resolver as a MapFile. Files that fail to open
                            // are logged and skipped, and counter counts only the loaded ones.
                            DocumentFile[] mapDir = documentFile.listFiles();
                            Logger.v(Tag, "Mapsforge folder access granted.", true);
                            int counter = 0;
                            if (mapDir != null) {
                                ArrayList<File> mapFiles = new ArrayList<>();
                                for (DocumentFile entry : mapDir) {
                                    if (entry.canRead() && entry.getName().toLowerCase().endsWith(".map")) {
                                        InputStream mapStream = null;
                                        try {
                                            mapStream = requireActivity().getContentResolver().openInputStream(entry.getUri());
                                            MapFile mapFile = new MapFile(((FileInputStream) mapStream));
                                            mapFiles.add(new File(FileUtils.getFullPathFromTreeUri(requireContext(), uriTree), entry.getName()));
                                            mapFile.close();
                                            counter++;
                                            Logger.v(Tag, "Found file " + entry.getName() + " with size " + entry.length() + " URI " + entry.getUri().getLastPathSegment() + ". File loaded", true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Logger.v(Tag, "Found file " + entry.getName() + " with size " + entry.length() + " URI " + entry.getUri().getLastPathSegment() + ". File corrupted", true);
                                            if (mapStream != null) {
                                                try {
                                                    mapStream.close();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    }
                                }
                                Logger.v(Tag, "Loaded " + counter + " map files.", true);
                                // When at least one file loaded, a mapsforge provider built from
                                // them replaces the basic provider, and its tile cache is cleared
                                // first.
                                if (counter != 0) {
                                    MapsForgeTileProvider tileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(getContext()),
                                            MapsForgeTileSource.createFromFiles(mapFiles.toArray(new File[mapFiles.size()]), theme, "osmarender.xml"), null);
                                    tileProvider.clearTileCache();
                                    mapView.setTileProvider(tileProvider);
                                } else
                                    downloadMapDialog(R.string.map_nofiles_message);
                            }
                            if (mapDir == null) {
                                downloadMapDialog(R.string.map_nofiles_message);
                            }
                        } else {
                            downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                        }
                    }
                } else {
                    // On older storage rules the files are found by scanning pref_mapsforge_folder
                    // directly.
                    Set<File> files = findMapFiles(mapDirectory);
                    if (files.size() == 0) {
                        downloadMapDialog(R.string.map_nofiles_message);
                    }
                    File[] filesAsArray = new File[files.size()];
                    files.toArray(filesAsArray);
                    try {
                        if (!FileUtils.isNewApiRequired()) {
                            MapsForgeTileProvider tileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(getContext()),
                                    MapsForgeTileSource.createFromFiles(filesAsArray, theme, "osmarender.xml"), null);
                            tileProvider.clearTileCache();
                            mapView.setTileProvider(tileProvider);
                        }
                    } catch (RuntimeException e) {
                        // When building the provider throws, each file is opened on its own to
                        // find the first one that fails, so that file can be named in the error
                        // dialog.
                        Logger.v(Tag, e.toString(), false);
                        // Find the first map file that can not be opened
                        int errorMapFile = -1;
                        RuntimeException mapError = null;
                        for (int i = 0; i < filesAsArray.length; i++) {
                            try {
                                new MapFile(filesAsArray[i]).close();
                            } catch (RuntimeException e1) {
                                errorMapFile = i;
                                mapError = e1;
                                break;
                            }
                        }
                        // The dialog appears only when some single file failed; if every file
                        // opens alone, only the log entry remains.
                        if (mapError != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Panel));
                            alert.setTitle(getString(R.string.error));
                            // The part of the error message after the first colon is read as a
                            // byte count and shown in MB, for example "...: 2147483648" becomes
                            // 2048. When it cannot be parsed, size stays 0 and the shorter message
                            // is used.
                            String[] parse = mapError.getMessage().split(":");
                            final File finalMaps = filesAsArray[errorMapFile];
                            long size = 0;
                            try {
                                size = Long.valueOf(parse[1].trim()) / 1048576;
                            } catch (RuntimeException e2) {

                            }
                            if (size != 0)
                                alert.setMessage(filesAsArray[errorMapFile].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(size) + " Mb\n" + getString(R.string.map_question_error));
                            else
                                alert.setMessage(filesAsArray[errorMapFile].getName() + "\n" + getString(R.string.map_load1_error) + " " + getString(R.string.map_question_error));
                            // Yes deletes the failing file and closes the activity; No only closes
                            // it.
                            alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finalMaps.delete();
                                    getActivity().finish();
                                }
                            });
                            alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().finish();
                                }
                            });
                            alert.show();
                        }
                    }
                }
            } else {
                // commit() writes synchronously so the recursive initMap reads MAP_ONLINE and does
                // not come back into this branch.
                settings.edit().putInt("map_layer_type", MAP_ONLINE).commit();
                initMap();
            }
        }
        // Common view settings applied whatever the layer: network tiles allowed, built-in zoom
        // buttons off (ZoomControls are used instead), multi-touch zoom on.
        mapView.setUseDataConnection(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);

    }

    /**
     * Collects the ".map" files directly inside mapDirectory without descending into subfolders; a
     * missing directory gives an empty set.
     */
    public static Set<File> findMapFiles(String mapDirectory) {
        Set<File> result = new HashSet<>();
        // all files from maps directory
        File dir = new File(mapDirectory);
        if (dir.exists()) {
            result.addAll(scan(dir));
        }

        return result;
    }

    /**
     * Handles three results: the storage permission for offline maps, return from map settings,
     * and return from PointActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With permission granted, the offline folder is checked and loaded; when denied, the
        // layer preference goes back to the layer used before the radio change.
        if (requestCode == WRITE_MAP_REQUEST) {
            if (CustomTools.check_permission(getContext(), WRITE_EXTERNAL_STORAGE)) {
                Logger.v(Tag, "Permission WRITE_EXTERNAL_STORAGE granted", false);
                showMapsForge();
            } else {
                Logger.v(Tag, "Permission WRITE_EXTERNAL_STORAGE not granted", false);
                settings.edit().putInt("map_layer_type", oldMapLayer).commit();
            }
        }


        // Map settings may have changed folders or layers, so the layer is applied again.
        if (requestCode == SETTINGS_MAP) {
            initMap();
        }

        // Coming back from a point suppresses the next auto-center, allows PointActivity to open
        // again, and pans to every marker whose id begins with "point_<returned id>_".
        if (requestCode == POINT_REQUEST) {
            isCenterOnPointExit = false;
            isActivityOpen = false;
            // This local id is the point id returned by PointActivity and hides the fragment's
            // travel id within this block.
            int id = data.getExtras().getInt("id");
            for (Marker m : clusterer.getItems()) {
                if (m.getId().startsWith("point_" + id + "_")) {
                    mapView.getController().animateTo(m.getPosition());
                }
            }
        }
    }

    /**
     * Checks that the offline folder holds at least one readable ".map" file before calling
     * initMap; otherwise the user is sent to map settings. Files are only counted here, and
     * initMap opens them.
     */
    private void showMapsForge() {
        String mapDirectory = settings.getString("pref_mapsforge_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtt");
        AndroidGraphicFactory.createInstance(requireActivity().getApplication());
        if (FileUtils.isNewApiRequired()) {
            String folder = FileUtils.getMapsForgeStorage(requireContext());
            if (folder.length() == 0) {
                downloadMapDialog(R.string.mapsforge_scoped_empty_message);
            } else {
                Uri uriTree = Uri.parse(folder);
                DocumentFile documentFile = DocumentFile.fromTreeUri(requireContext(), uriTree);
                Logger.v(Tag, "Found file " + uriTree.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(requireContext(), uriTree), true);
                if (documentFile != null && documentFile.exists() && documentFile.canRead()) {
                    Logger.v(Tag, "Mapsforge folder access granted", true);
                    DocumentFile[] mapDir = documentFile.listFiles();
                    Logger.v(Tag, "Mapsforge folder access granted.", true);
                    int counter = 0;
                    // A null listing counts as no files.
                    if (mapDir != null) {
                        for (DocumentFile entry : mapDir) {
                            if (entry.canRead() && entry.getName().toLowerCase().endsWith(".map")) {
                                counter++;
                            }
                        }
                    }
                    if (counter == 0) {
                        downloadMapDialog(R.string.map_nofiles_message);
                    } else {
                        initMap();
                    }
                }
            }
        } else {
            // Older storage rules: the same check using a direct scan of pref_mapsforge_folder.
            Set<File> files = findMapFiles(mapDirectory);
            if (files.size() == 0) {
                downloadMapDialog(R.string.map_nofiles_message);
            } else {
                initMap();
            }
        }

    }

    /**
     * Shows a dialog whose only button opens map settings, guarded by the settings password when
     * one is stored. Cancelling restores the previous layer type and applies it, so the map is not
     * left on an offline layer without files.
     */
    private void downloadMapDialog(int message) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        TextView caption_text = dlg_view.findViewById(R.id.caption_text);
        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = dlg.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(dlg_view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        // Size follows orientation: landscape gives 70% by 50% of the frame width, portrait a
        // square of 90% of the width, for example 972 x 972 on a 1080 px frame.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));

        } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));

        }
        Button bcancel = (Button) dlg.findViewById(R.id.cancel_btn_dlg);
        bcancel.setVisibility(View.GONE);

        Button bOk = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        bOk.setText(getString(R.string.map_settings_go_text));
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty pref_in_passwd means the settings password must be entered first; a
                // wrong password shows a toast and closes the dialog without opening settings.
                if (settings.getString(getString(R.string.pref_in_passwd), "").length() != 0) {
                    SettingsScreen.enterPropertiesPasswordDlg(requireActivity(), new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean success) {
                            if (success) {
                                Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                                startActivityForResult(intent, SETTINGS_MAP);
                                dlg.dismiss();
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.enter_passwd_error));
                                dlg.dismiss();
                            }
                        }

                        @Override
                        public void onPasswordCancel() {
                            dlg.dismiss();
                        }
                    });
                } else {
                    Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                    startActivityForResult(intent, SETTINGS_MAP);
                    dlg.dismiss();
                }
            }
        });

        // Cancel is reachable by the back key because the dialog is cancelable but ignores outside
        // touches.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                settings.edit().putInt("map_layer_type", oldMapLayer).commit();
                initMap();
            }
        });

        caption_text.setText(getString(message));
        dlg.show();
    }

    /**
     * Returns the direct children of path whose lower-cased name ends in ".map"; listFiles returns
     * null when path is not a readable directory, and then the list is empty.
     */
    public static Collection<? extends File> scan(File path) {
        File[] files;
        List<File> result = new ArrayList<>();
        if ((files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                if (name.endsWith(".map"))
                    return true;
                return false;
            }
        })) != null) {
            for (int i = 0; i < files.length; i++) {
                result.add(files[i]);
            }
        }
        return result;
    }

    public static void setBingTile(Context context, MapView mapView) {
        try {
            // The language tag is the ISO 639-2 code joined to itself, for example "eng-eng" for
            // an English locale.
            String language = Locale.getDefault().getISO3Language() + "-" + Locale.getDefault().getISO3Language();
            BingMapTileSource bingMapTileSource = new BingMapTileSource(language);
            // Fetches the Bing key through the given context before the style is set; any
            // exception is logged and the map keeps its previous source.
            BingMapTileSource.retrieveBingKey(context);
            bingMapTileSource.setStyle("AerialWithLabels");
            mapView.setTileSource(bingMapTileSource);
        } catch (Exception e) {
            Logger.e("set bing tile", "", e, false);

        }
    }

    private void setMapTile(ITileSource tile, boolean isBing) {

        if (isBing) {
            setBingTile(getActivity(), mapView);
            mapView.setTilesScaledToDpi(false);
        } else {
            mapView.setTileSource(tile);
            mapView.setTilesScaledToDpi(true);
        }
        mapView.invalidate();

    }

    /**
     * Saves the selection as a JSON set of indices, the flags, and the zoom and center when the
     * map exists; the keys must match what onCreateView reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        String json = gson.toJson(SparseToHashSet(selected_days));
        outState.putString("selected", json);
        outState.putBoolean("zoom", isAutoZoom);
        if (mapView != null) {
            // Latitude goes under "x" and longitude under "y".
            outState.putDouble("zoomlevel", mapView.getZoomLevelDouble());
            outState.putDouble("x", mapView.getMapCenter().getLatitude());
            outState.putDouble("y", mapView.getMapCenter().getLongitude());
        }
        outState.putBoolean("mapview", selectMap);
        outState.putBoolean("show_points", isShowPoints);
        outState.putBoolean("date", dateChanged);
    }

    /**
     * Метод анализирует массив точек, строит траекторию, добавляет маркеры точек на карту
     *
     * @param track
     * @param trackColor
     */

    public void drawPath(ArrayList<TravelManager.TravelPoint> track, int trackColor, String markerid) {

        // An empty day draws nothing. The toast appears only when the GPS service is not running,
        // since a live recording may not have points yet.
        if (track.size() == 0) {
            if (!ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService"))
                CustomTools.ShowToast(getContext(), getString(R.string.track_empty));
            return;
        }
        // Builds one polyline per section of type-0 points while gathering speed, altitude, count,
        // distance and time figures for the summary marker, and queues asynchronous marker loads
        // for text and photo points.
        List<GeoPoint> path_points = new ArrayList<GeoPoint>();

        Polyline line = new Polyline();
        // Extremes start from the first point so negative altitudes are handled without special
        // values.
        double maxSpeed = track.get(0).getSpeed();
        double maxAltitude = track.get(0).getAltitude();
        double minAltitude = track.get(0).getAltitude();
        int pointCount = 0;
        int imageCount = 0;
        int trackCount = 0;
        double avgSpeed = 0;
        TravelManager.TravelPoint lastPoint = null;
        double distance = 0;
        double time = 0;
        for (TravelManager.TravelPoint point : track) {

            if (maxSpeed < point.getSpeed()) maxSpeed = point.getSpeed();
            if (maxAltitude < point.getAltitude()) maxAltitude = point.getAltitude();
            if (minAltitude > point.getAltitude()) minAltitude = point.getAltitude();
            avgSpeed += point.getSpeed();

            // Point types: 0 is a track fix, 1 and 2 are text points, 3 is a photo point.
            if (point.getPointType() == 0) trackCount++;
            if (point.getPointType() > 0 && point.getPointType() < 3) pointCount++;
            if (point.getPointType() == 3) imageCount++;
            if (lastPoint != null) {
                // When the travel does not join parts, a point that begins a section adds no
                // distance or time, so gaps between sections are left out. For example A at t=100,
                // B beginning a section at t=160, C at t=190 add up to 30 s, not 90 s.
                if (currentTravel != null && currentTravel.getJoinParts() == 0 && point.getBeginSection() == 1) {
                    distance += 0;
                    time += 0;
                } else {
                    distance += TravelManager.distanceBetween(lastPoint, point);
                    time += point.getUnixtime() - lastPoint.getUnixtime();
                }
            }

            GeoPoint gpsPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
            // A point that begins a section closes the current polyline with the points gathered
            // so far and starts a new one; such a point at the very start produces an empty
            // polyline.
            if (point.getBeginSection() == 1) {
                line.setPoints(path_points);
                line.setId(markerid);
                line.setColor(trackColor);
                // Width comes from the track_width preference, falling back to the polyline's own
                // default width.
                int curentWidth = settings.getInt("track_width", Math.round(line.getWidth()));
                line.setWidth(curentWidth);
                mapView.getOverlays().add(line);
                line = new Polyline();
                path_points = new ArrayList<GeoPoint>();
            }

            // Only type-0 points become polyline vertices; text and photo points appear as markers
            // only.
            if (point.getPointType() == 0) {
                path_points.add(gpsPoint);
            }
            // Photo points pick their icon in order: stored thumbnail bytes at 150 px with rounded
            // corners, then the photo file found by TravelManager, then the generic photo icon at
            // 100 px.
            if (point.getPointType() == 3) {
                if (point.getThumbnail() != null && point.getThumbnail().length != 0) {
                    byte[] bytes = point.getThumbnail();
                    ((RequestBuilder) Glide.with(getContext()).load(bytes).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .override(150))
                            .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getContext(), sCorner, sMargin, sColor, sBorder)))
                            .into(new CustomTarget<Drawable>(150, 150) {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                    // Glide delivers the icon after drawPath has returned, so the
                                    // callback checks the map again and adds its marker later than
                                    // the polyline.
                                    if (mapView != null) {
                                        Marker poiMarker = null;
                                        // Marker creation failures are ignored and no marker is
                                        // added.
                                        try {
                                            poiMarker = new Marker(mapView);
                                        } catch (Exception e) {

                                        }
                                        if (poiMarker != null) {
                                            poiMarker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                            poiMarker.setAnchor(0.5f, 0.5f);
                                            poiMarker.setIcon(resource);
                                            // Marker ids are "point_<pointId>_<day>":
                                            // onActivityResult finds markers by the
                                            // "point_<pointId>_" prefix and showTrack by the
                                            // "_<day>" part.
                                            poiMarker.setId("point_" + point.getId() + "_" + markerid);
                                            poiMarker.setTitle(point.getNamePoint());
                                            poiMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                    // Tapping a point opens PointActivity with the point
                                                    // as JSON, the travel id and the selected days. The
                                                    // thumbnail is removed from a clone first, so its
                                                    // bytes are not placed in the intent and the drawn
                                                    // point keeps its own thumbnail.
                                                    Intent intent = new Intent(getContext(), PointActivity.class);
                                                    TravelManager.TravelPoint clone = point.clone();
                                                    clone.setThumbnail(null);
                                                    intent.putExtra("point", new Gson().toJson(clone));
                                                    intent.putExtra("id", id);
                                                    intent.putExtra("days", getSelectedDays(id));
                                                    // Only one PointActivity is started at a time; the
                                                    // flag is cleared when its result comes back.
                                                    if (!isActivityOpen) {
                                                        startActivityForResult(intent, POINT_REQUEST);
                                                        isActivityOpen = true;
                                                    }
                                                    return true;
                                                }
                                            });
                                            // While points are hidden, new markers go to tempList
                                            // so they appear when points are shown again.
                                            if (isShowPoints)
                                                clusterer.add(poiMarker);
                                            else {
                                                if (tempList == null)
                                                    tempList = new ArrayList<>();
                                                tempList.add(poiMarker);
                                            }
                                            mapView.invalidate();
                                            clusterer.invalidate();
                                        }
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                } else {
                    // Without a thumbnail, a photo point falls back to its image file only when
                    // the file name is not empty; otherwise no marker is created for it.
                    if (!point.getImageFile().equals("")) {
                        File imageFile = travelManager.getImageFile(currentTravel, point);
                        // A file that is missing or cannot be resolved falls through to the
                        // generic photo icon.
                        if (imageFile != null && imageFile.exists())
                            ((RequestBuilder) Glide.with(getContext()).
                                    load(imageFile)
                                    .fitCenter())
                                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getContext(), sCorner, sMargin, sColor, sBorder)))
                                    .into(new CustomTarget<Drawable>(150, 150) {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            Marker poiMarker = new Marker(mapView);
                                            poiMarker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                            poiMarker.setAnchor(0.5f, 0.5f);
                                            poiMarker.setIcon(resource);
                                            poiMarker.setId("point_" + point.getId() + "_" + markerid);
                                            poiMarker.setTitle(point.getNamePoint());
                                            // Markers built from a photo file are rotated 45
                                            // degrees; the thumbnail and generic icons are not.
                                            poiMarker.setRotation(45);
                                            poiMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                    Intent intent = new Intent(getContext(), PointActivity.class);
                                                    TravelManager.TravelPoint clone = point.clone();
                                                    clone.setThumbnail(null);
                                                    intent.putExtra("point", new Gson().toJson(clone));
                                                    intent.putExtra("id", id);
                                                    intent.putExtra("days", getSelectedDays(id));
                                                    if (!isActivityOpen) {
                                                        startActivityForResult(intent, POINT_REQUEST);
                                                        isActivityOpen = true;
                                                    }
                                                    return true;
                                                }
                                            });
                                            if (isShowPoints)
                                                clusterer.add(poiMarker);
                                            else {
                                                if (tempList == null)
                                                    tempList = new ArrayList<>();
                                                tempList.add(poiMarker);
                                            }
                                            mapView.invalidate();
                                            clusterer.invalidate();
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                        else {
                            ((RequestBuilder) Glide.with(getContext()).
                                    load(getResources().getDrawable(R.drawable.map_point_photo))
                                    .fitCenter())
                                    .into(new CustomTarget<Drawable>(100, 100) {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            Marker poiMarker = new Marker(mapView);
                                            poiMarker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                            poiMarker.setAnchor(0.5f, 0.5f);
                                            poiMarker.setIcon(resource);
                                            poiMarker.setId("point_" + point.getId() + "_" + markerid);
                                            poiMarker.setTitle(point.getNamePoint());
                                            poiMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                    Intent intent = new Intent(getContext(), PointActivity.class);
                                                    TravelManager.TravelPoint clone = point.clone();
                                                    clone.setThumbnail(null);
                                                    intent.putExtra("point", new Gson().toJson(clone));
                                                    intent.putExtra("id", id);
                                                    intent.putExtra("days", getSelectedDays(id));
                                                    if (!isActivityOpen) {
                                                        startActivityForResult(intent, POINT_REQUEST);
                                                        isActivityOpen = true;
                                                    }
                                                    return true;
                                                }
                                            });
                                            if (isShowPoints)
                                                clusterer.add(poiMarker);
                                            else {
                                                if (tempList == null)
                                                    tempList = new ArrayList<>();
                                                tempList.add(poiMarker);
                                            }
                                            mapView.invalidate();
                                            clusterer.invalidate();
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                        }
                    }
                }
            }

            // Type-2 points use the icon chosen by the point's icon code through getIcon.
            if (point.getPointType() == 2) {
                ((RequestBuilder) Glide.with(getContext()).
                        load(getResources().getDrawable(getIcon(point.getIconPoint())))
                        .fitCenter())
                        .into(new CustomTarget<Drawable>(100, 100) {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                if (mapView != null) {
                                    Marker poiMarker = null;
                                    try {
                                        poiMarker = new Marker(mapView);
                                    } catch (Exception e) {

                                    }
                                    if (poiMarker != null) {
                                        poiMarker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                        poiMarker.setAnchor(0.5f, 0.5f);
                                        poiMarker.setIcon(resource);
                                        poiMarker.setId("point_" + point.getId() + "_" + markerid);
                                        poiMarker.setTitle(point.getNamePoint());
                                        poiMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                            @Override
                                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                Intent intent = new Intent(getContext(), PointActivity.class);
                                                TravelManager.TravelPoint clone = point.clone();
                                                clone.setThumbnail(null);
                                                intent.putExtra("point", new Gson().toJson(clone));
                                                intent.putExtra("id", id);
                                                intent.putExtra("days", getSelectedDays(id));
                                                if (!isActivityOpen) {
                                                    startActivityForResult(intent, POINT_REQUEST);
                                                    isActivityOpen = true;
                                                }
                                                return true;
                                            }
                                        });
                                        if (isShowPoints)
                                            clusterer.add(poiMarker);
                                        else {
                                            if (tempList == null)
                                                tempList = new ArrayList<>();
                                            tempList.add(poiMarker);
                                        }
                                        mapView.invalidate();
                                        clusterer.invalidate();
                                    }
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }

            // Type-1 points use the plain point icon.
            if (point.getPointType() == 1) {
                ((RequestBuilder) Glide.with(getContext()).
                        load(getResources().getDrawable(R.drawable.map_point))
                        .fitCenter())
                        .into(new CustomTarget<Drawable>(100, 100) {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                if (mapView != null) {
                                    Marker poiMarker = null;
                                    try {
                                        poiMarker = new Marker(mapView);
                                    } catch (Exception e) {
                                    }
                                    if (poiMarker != null) {
                                        poiMarker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                        poiMarker.setAnchor(0.5f, 0.5f);
                                        poiMarker.setIcon(resource);
                                        poiMarker.setId("point_" + point.getId() + "_" + markerid);
                                        poiMarker.setTitle(point.getNamePoint());
                                        poiMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                            @Override
                                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                Intent intent = new Intent(getContext(), PointActivity.class);
                                                TravelManager.TravelPoint clone = point.clone();
                                                clone.setThumbnail(null);
                                                intent.putExtra("point", new Gson().toJson(clone));
                                                intent.putExtra("id", id);
                                                intent.putExtra("days", getSelectedDays(id));
                                                if (!isActivityOpen) {
                                                    startActivityForResult(intent, POINT_REQUEST);
                                                    isActivityOpen = true;
                                                }
                                                return true;
                                            }
                                        });
                                        if (isShowPoints)
                                            clusterer.add(poiMarker);
                                        else {
                                            if (tempList == null)
                                                tempList = new ArrayList<>();
                                            tempList.add(poiMarker);
                                        }
                                        mapView.invalidate();
                                        clusterer.invalidate();
                                    }
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
            // The previous point is needed for the distance and time of the next step.
            lastPoint = point;
        }
        // The average is taken over every point of the day, text and photo points included; speeds
        // 2, 4 and 6 m/s give 4 m/s, shown as 14 km/h.
        avgSpeed = avgSpeed / track.size();
        line.setPoints(path_points);
        // Like the section polylines, the last polyline of the day carries the day number as its
        // id, which showTrack and the tap handler below compare against.
        line.setId(markerid);
        line.setColor(trackColor);
        int curentWidth = settings.getInt("track_width", Math.round(line.getWidth()));
        line.setWidth(curentWidth);
        // Tapping a track moves it to the top of the overlay stack by removing and re-adding it,
        // and does the same for markers whose id equals the track's id.
        line.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                String trackId = polyline.getId();
                mapView.getOverlays().remove(polyline);
                mapView.getOverlayManager().add(polyline);

                for (Overlay overlay : mapView.getOverlays()) {
                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        if (marker.getId().equals(trackId)) {
                            mapView.getOverlays().remove(overlay);
                            mapView.getOverlayManager().add(marker);
                        }
                    }
                }
                mapView.invalidate();
                return true;
            }
        });
        mapView.getOverlays().add(line);

        // Add StartMarker *****************************
        Marker startMarker = new Marker(mapView);
        // The summary marker sits on the last type-0 point found when scanning backwards, or on
        // the last point of any type when the day has no track fixes.
        TravelManager.TravelPoint startPoint = null;
        for (int i = track.size() - 1; i >= 0; i--) {
            if (track.get(i).getPointType() == 0) {
                startPoint = track.get(i);
                break;
            }
        }
        if (startPoint == null) {
            startPoint = track.get(track.size() - 1);
        }

        startMarker.setPosition(new GeoPoint(startPoint.getLatitude(), startPoint.getLongitude()));
        // While this travel records and this day is today, the marker is an arrow rotated by 360
        // minus the last point's azimuth, for example azimuth 90 gives rotation 270; otherwise it
        // is a circle with the day number.
        if (travelManager.isTravelStarted() && travelManager.getCurrentTravel().getId() == id &&
                markerid.equals(String.valueOf(todayCount))) {
            startMarker.setAnchor(0.5f, 0.5f);
            startMarker.setIcon(new MarkerDrawable(getContext(), getResources(), trackColor, 24));
            startMarker.setRotation(360 - track.get(track.size() - 1).getAzimuth());
        } else {
            startMarker.setAnchor(0.5f, 0.5f);
            startMarker.setIcon(new TextDrawable(getResources(), markerid, trackColor, 34));
        }
        // Time is a duration in seconds formatted as a UTC clock, for example 3725 s gives
        // 3,725,000 ms and prints "01:02:05"; durations of 24 hours or more wrap to the start of
        // the clock.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The id "start_marker_<day>_<color>" is split on "_" by the start/stop receiver to
        // rebuild this marker's icon.
        startMarker.setId("start_marker_" + markerid + "_" + trackColor);
        startMarker.setTitle(getString(R.string.track_data_title));
        StringBuilder info = new StringBuilder();
        // The snippet is HTML. Distance in meters is divided by 1000 and shown with two decimals;
        // speeds in m/s are multiplied by 3.6 and rounded to whole km/h when above 1, so 5 m/s
        // shows 18, while 0.2 m/s shows 0.72.
        info.append("<br>").
                append("<b><font color=\"#00BCD4\">").append(getString(R.string.distance_label)).append("</font></b> ").append(String.format("%.2f", distance / 1000)).append(" ").
                append(getString(R.string.dist_vlt_text)).
                append("<br>").
                append("<b><font color=\"#00BCD4\">").append(getString(R.string.time_label)).append("</font></b> ").append(format.format(time * 1000)).
                append("<br>").
                append("<br>").append("<b>").append(getString(R.string.speed_label)).append("</b>").
                append("<br>").append("<b><font color=\"#00BCD4\">").append("  ").append(getString(R.string.vmax_label)).append("</font></b> ").append(maxSpeed * 3.6 > 1 ? Math.round(maxSpeed * 3.6) : String.format("%.2f", maxSpeed * 3.6)).append(" ").
                append(getString(R.string.speed_vlt_text)).
                append("<br>").append("<b><font color=\"#00BCD4\">").append("  ").append(getString(R.string.vavg_label)).append("</font></b> ").append(avgSpeed * 3.6 > 1 ? Math.round(avgSpeed * 3.6) : String.format("%.2f", avgSpeed * 3.6)).append(" ").
                append(getString(R.string.speed_vlt_text)).
                append("<br>").
                append("<br>").append("<b>").append(getString(R.string.alt_label)).append("</b>").
                append("<br>").append("<b><font color=\"#00BCD4\">").append("  ").append(getString(R.string.hmax_label)).append("</font></b> ").append(String.format("%.1f", maxAltitude)).append(" ").
                append(getString(R.string.alt_vlt_text)).
                append("<br>").append("<b><font color=\"#00BCD4\">").append("  ").append(getString(R.string.hmin_label)).append("</font></b> ").append(String.format("%.1f", minAltitude)).append(" ").append(getString(R.string.alt_vlt_text)).
                append("<br>").
                append("<br>").
                append(getString(R.string.track_label)).append(" ").append(trackCount).
                append("<br>").
                append(getString(R.string.textpoint_label)).append(" ").append(pointCount).
                append("<br>").
                append(getString(R.string.photopoint_label)).append(" ").append(imageCount).
                append("<br>");

        startMarker.setSnippet(info.toString());
        // Tapping the summary marker opens its info window with the snippet.
        startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                startMarker.showInfoWindow();
                return true;
            }
        });
        // The clusterer is added before the summary marker, so the summary marker is drawn above
        // the point markers.
        mapView.getOverlays().add(clusterer);
        mapView.getOverlays().add(startMarker);
        // Each call replaces myLocation, so after a full redraw it is the summary marker of the
        // last path drawn.
        myLocation = startMarker;
        mapView.invalidate();
        clusterer.invalidate();
    }

    /**
     * First draw once the view exists: when this travel has at least one selected day below
     * childCode and storage access, the tracks load; otherwise the map is centered on the saved or
     * default position.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        if (id != -1) {
            boolean isPathDrawed = false;
            if (travelManager != null && CustomTools.check_permission(getContext(), WRITE_EXTERNAL_STORAGE)) {
                for (int i = 0; i < childCode; i++) {
                    if (selected_days.get(i))
                        isPathDrawed = true;
                }
            }

            if (isPathDrawed) {
                drawPaths(new OnDrawPathListener() {
                    @Override
                    public void onDraw(int count) {
                        // A count of 0 means no selected day had any points, so the map falls back
                        // to setMapCenter unless it is returning from a point.
                        if (count == 0) {
                            if (isCenterOnPointExit) {
                                setMapCenter();
                            } else {
                                isCenterOnPointExit = true;
                            }
                            mapView.invalidate();
                        }
                    }
                });
            } else {
                // The point-return flag is consumed here too, so the next draw centers normally.
                if (isCenterOnPointExit) {
                    setMapCenter();
                } else {
                    isCenterOnPointExit = true;
                }
                mapView.invalidate();
            }
        }


    }

    /**
     * Builds a comma-separated list of selected day numbers in index order, so newest first; for
     * example childCode 3 with indices 0 and 2 selected gives "3,1".
     */
    private String getSelectedDays(int travelId) {
        String res = "";
        for (int i = 0; i < childCode; i++) {
            if (selected_days.get(i)) {
                if (res.length() > 0) res += ",";
                res += String.valueOf(childCode - i);

            }
        }
        return res;
    }


    /**
     * Converts selected indices below childCode into day numbers; for example childCode 4 with
     * indices 0 and 1 gives {4, 3}.
     */
    private Set<Integer> getDays() {
        Set<Integer> selectedTrack = new HashSet<>();
        for (int i = 0; i < childCode; i++) {
            if (selected_days.get(i)) {
                selectedTrack.add(childCode - i);
            }
        }

        return selectedTrack;
    }


    /**
     * On return the screen is kept on while this travel records, the chart comes back if its
     * fragment still exists, the no-data text matches the permission state, and the tracks or
     * layer are refreshed if the settings changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The keep-screen-on flag is set only while this fragment's travel is recording; onPause
        // clears it under the same test.
        if (travelManager != null && travelManager.getCurrentTravel() != null &&
                travelManager.getCurrentTravel().getId() == id && travelManager.isTravelStarted() &&
                getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The chart fragment outlives the view state, so its container and the navigation bar are
        // shown again when it still exists.
        if (getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("chartfragment") != null) {
            navigation.setVisibility(View.VISIBLE);
            fml.setVisibility(View.VISIBLE);
        }

        // Without storage permission the no-data text explains the missing permission instead of
        // an empty travel.
        if (CustomTools.check_permission(getContext(), WRITE_EXTERNAL_STORAGE)) {
            noDataText.setText(R.string.nodata_caption);
        } else
            noDataText.setText(R.string.map_no_write_permission);


        // A changed track color or width in settings updates palette entry 0 and redraws all
        // selected days; for example width going from 10 to 14 triggers a full redraw.
        int color = settings.getInt("track_color", getResources().getColor(R.color.color1));
        int width = settings.getInt("track_width", 10);
        if (currentColor != color || curentWidth != width) {
            colors.set(0, color);
            currentColor = color;
            curentWidth = width;
            int curId = id;
            // Redraw only happens for a real travel with a selected day below childCode and
            // storage access.
            if (curId != -1) {
                boolean isPathDrawed = false;
                if (travelManager != null && CustomTools.check_permission(getContext(), WRITE_EXTERNAL_STORAGE)) {
                    for (int i = 0; i < childCode; i++) {
                        if (selected_days.get(i))
                            isPathDrawed = true;
                    }
                }

                if (isPathDrawed)
                    drawPaths(new OnDrawPathListener() {
                        @Override
                        public void onDraw(int count) {
                            if (count == 0) {
                                if (isCenterOnPointExit) {
                                    setMapCenter();
                                } else {
                                    isCenterOnPointExit = true;
                                }
                                mapView.invalidate();
                            }
                        }
                    });
            }
        }


        // A layer changed elsewhere, for example in map settings, is applied when the fragment
        // returns.
        if (currentMapType != settings.getInt("map_layer_type", MAP_ONLINE)) {
            initMap();
        }
    }


    /**
     * Leaving the screen cancels the pending hide task, hides the controls and the sheet, and
     * clears the keep-screen-on flag set in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The cancelled timer object stays in zoom_timer.
        if (zoom_timer != null) zoom_timer.cancel();
        setButtonsVisibility(false);
        if (travelManager != null && travelManager.getCurrentTravel() != null &&
                travelManager.getCurrentTravel().getId() == id && travelManager.isTravelStarted())
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hiding the sheet here runs its state callback, which makes all tracks visible again.
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

    }


    /**
     * Removes the receiver and stops a running track load.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped because it throws when the receiver is not registered; the
        // exception is ignored.
        if (getActivity() != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
            }
        }

        // A cancelled task does not run onPostExecute, so no drawing happens after the fragment is
        // destroyed.
        if (drawPathTask != null && drawPathTask.getStatus() != AsyncTask.Status.FINISHED) {
            drawPathTask.cancel(true);
        }
    }


    /**
     * Returns the smallest box holding every non-null point; for example (10, 20) and (12, 18)
     * give north 12, south 10, east 20, west 18. An empty list gives a box with all four edges at
     * 0.
     */
    public static BoundingBox computeArea(ArrayList<TravelManager.TravelPoint> points) {
        double nord = 0;
        double east = 0;
        double south = 0;
        double west = 0;
        // The first element seeds all four edges through the i == 0 test; later points only widen
        // the box.
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i) != null) {
                double lat = points.get(i).getLatitude();
                double lon = points.get(i).getLongitude();
                if (i == 0 || lon > east) east = lon;
                if (i == 0 || lon < west) west = lon;
                if (i == 0 || lat < south) south = lat;
                if (i == 0 || lat > nord) nord = lat;
            }
        }
        // BoundingBox takes north, east, south, west in that order.
        return new BoundingBox(nord, east, south, west);
    }


    /**
     * Метод установки центра карт при запуске
     */
    private void setMapCenter() {
        // The center comes from the stored lostlat and lostlon strings; empty or "0.0" values are
        // ignored, and then one of two fixed coordinates is chosen by the country preference.
        final GeoPoint center;
        String savedLat = settings.getString("lostlat", "");
        String savedLon = settings.getString("lostlon", "");
        if (savedLat != null && savedLon != null &&
                !savedLat.equals("") && !savedLon.equals("") &&
                !savedLat.equals("0.0") && !savedLon.equals("0.0")) {
            center = new GeoPoint(Double.valueOf(savedLat), Double.valueOf(savedLon));
        } else if (WebApi.getCountryPreference(requireContext()).equalsIgnoreCase("ru") ||
                WebApi.getCountryPreference(requireContext()).equalsIgnoreCase("by")) {
            center = new GeoPoint(55.752220, 37.617140);
        } else {
            center = new GeoPoint(59.437390, 24.745390);
        }

        // Posted so it runs after layout; zoom 16 is always applied, but the view only moves when
        // the device is being followed.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (center != null) {
                    mapController.zoomTo(16.0);
                    if (centerOnDevice) {
                        mapController.animateTo(center);
                        mapController.setCenter(center);
                    }
                }
            }
        });
    }

    /**
     * Метод установки маркера поиска на карту
     *
     * @param lat
     * @param lon
     */
    public void setMapPoint(final double lat, final double lon) {

        // Places or moves the chart marker and centers the map on it. A zero latitude or a zero
        // longitude alone sends the marker to the same fixed fallback coordinates setMapCenter
        // uses.
        final GeoPoint gpsPoint;
        if (lat != 0 && lon != 0) {
            gpsPoint = new GeoPoint(Double.valueOf(lat), Double.valueOf(lon));
        } else {
            if (WebApi.getCountryPreference(requireContext()).equalsIgnoreCase("ru") ||
                    WebApi.getCountryPreference(requireContext()).equalsIgnoreCase("by")) {
                gpsPoint = new GeoPoint(55.752220, 37.617140);
            } else {
                gpsPoint = new GeoPoint(59.437390, 24.745390);
            }
        }
        // The marker is created once and moved afterwards; a redraw clears the overlays and nulls
        // chartMarker, so the next call creates it again.
        if (chartMarker == null) {
            chartMarker = new Marker(mapView);
            chartMarker.setPosition(gpsPoint);
            chartMarker.setAnchor(0.5f, 0.5f);
            chartMarker.setId("chart");
            // An empty label gives a plain accent-colored circle of radius 18 px.
            chartMarker.setIcon(new TextDrawable(getResources(), "", getResources().getColor(R.color.colorAccent), 18));
            mapView.getOverlays().add(chartMarker);
        } else {
            chartMarker.setPosition(gpsPoint);
        }
        mapView.invalidate();
        // Centering is posted through a Handler on the current thread's looper, so it runs after
        // the invalidate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (gpsPoint != null) {
                    mapController.animateTo(gpsPoint);
                    mapController.setCenter(gpsPoint);
                }
            }
        });

    }


    /**
     * Receives the total number of points loaded over all selected days; 0 means nothing was
     * drawn.
     */
    private interface OnDrawPathListener {
        void onDraw(int count);
    }

    /**
     * One load-and-draw run: the selected days are read in the background, then drawn, listed in
     * the sheet and framed on the UI thread. Each run builds a new task, because an AsyncTask runs
     * only once.
     */
    private class DrawPathTask extends AsyncTask<Void, Void, Void> {


        /**
         * Totals for this run: points loaded, and days loaded.
         */
        private int dataSize = 0;
        private int pathsCount = 0;
        private int count = 0;
        private BoundingBox boundingBox = null;
        /**
         * Loaded days, oldest first, because doInBackground walks the indices from the highest
         * down.
         */
        List<ArrayList<TravelManager.TravelPoint>> paths = new ArrayList<>();

        private OnDrawPathListener listener;

        public DrawPathTask(OnDrawPathListener listener) {
            this.listener = listener;
        }

        /**
         * Runs on the UI thread before loading: removes every overlay, closes info windows and
         * empties the marker holders, so the redraw starts from an empty map without duplicates.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mapView.getOverlays().clear();
            chartMarker = null;
            isData = false;
            InfoWindow.closeAllInfoWindowsOn(mapView);
            // Hidden markers in tempList are dropped too, otherwise showing points later would
            // bring back markers of the old drawing.
            if (!isShowPoints && tempList != null) {
                tempList.clear();
            }
            if (clusterer != null)
                clusterer.getItems().clear();
        }



        /**
         * Loads the tracks on a pool thread; it reads childCode and selected_days, which the UI
         * thread may change meanwhile.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            count = childCode;
            Logger.v(Tag, "Start load travel track", false);
            for (int i = count; i > 0; i--) {

                if (selected_days.get(i - 1)) {
                    // Index i - 1 maps to day count - (i - 1); with childCode 3, i = 3 reads index
                    // 2 as day 1 and i = 1 reads index 0 as day 3.
                    ArrayList<TravelManager.TravelPoint> list = travelManager.getTrackById(id, count - (i - 1));
                    dataSize += list.size();
                    pathsCount++;
                    paths.add(list);
                }
            }
            return null;
        }


        /**
         * Runs on the UI thread: draws each non-empty day with its palette color, fills the sheet
         * list and unions the bounding boxes, then frames or follows the map.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Nothing is drawn once the fragment is no longer attached to its activity.
            if (isDetached() || !isAdded())
                return;
            if (mapView == null) return;
            trackItems.clear();
            // The color index moves with the path index even for empty days.
            for (int i = 0, color = 0; i < paths.size(); i++, color++) {
                if (paths.get(i).size() != 0) {
                    isData = true;
                    // Wraps past the last palette entry; with 13 colors, the path at index 13 uses
                    // entry 0.
                    if (color > colors.size() - 1) color = 0;
                    if (i == 1) curTrackColor = colors.get(color);
                    try {
                        if (mapView != null) {
                            // The day number written in the summary marker and the polyline id
                            // comes from the first point's stored child code.
                            drawPath(paths.get(i), colors.get(color), String.valueOf(paths.get(i).get(0).getChildCode()));
                        }
                    } catch (Exception e) {
                        // A failure while drawing one day is logged and the remaining days are
                        // still drawn.
                        Logger.v(Tag, "Error of draw path. " + e.getMessage(), true);
                    }

                    // Sheet rows keep the palette color and the whole point list, so the sheet can
                    // zoom to and edit a single day.
                    if (paths != null && paths.get(i).size() != 0) {
                        TrackItem item = new TrackItem(paths.get(i).get(0).getChildCode(), colors.get(color), TravelManager.getNormalDate(paths.get(i).get(0).getUnixtime()));
                        item.setTrack(paths.get(i));
                        trackItems.add(item);
                    }

                    // The combined box starts from the first non-empty day and grows to cover each
                    // later one.
                    if (boundingBox == null) {
                        boundingBox = computeArea(paths.get(i));
                    } else {
                        BoundingBox b = computeArea(paths.get(i));
                        boundingBox.set(Math.max(boundingBox.getLatNorth(), b.getLatNorth()), Math.max(boundingBox.getLonEast(), b.getLonEast()),
                                Math.min(boundingBox.getLatSouth(), b.getLatSouth()), Math.min(boundingBox.getLonWest(), b.getLonWest()));
                    }
                }
            }

            // Reversal puts the newest day first, and that day becomes the sheet's selection.
            Collections.reverse(trackItems);
            if (trackItems.size() != 0) trackAdapter.setSelected(trackItems.get(0));
            trackAdapter.notifyDataSetChanged();


            // Without a running GPS service, the map zooms to all drawn days when auto-zoom is on
            // and it is not returning from a point; while the service runs, it re-centers on the
            // newest summary marker if following is on.
            if (!ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                if (boundingBox != null && isAutoZoom && isCenterOnPointExit) {
                    final BoundingBox finalBoundingBox = boundingBox;
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.zoomToBoundingBox(finalBoundingBox, true);
                            mapView.setMinZoomLevel(3.0);
                        }
                    });
                } else {
                    // When the zoom is skipped, the point-return flag is reset so the next redraw
                    // may zoom.
                    isCenterOnPointExit = true;
                }
            } else {
                if (centerOnDevice && myLocation != null && mapView != null) {
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mapController.animateTo(myLocation.getPosition());
                            mapController.setCenter(myLocation.getPosition());
                        }
                    });

                }
            }

            mapView.invalidate();
            if (noDataText != null) {
                // The no-data text appears only when nothing was drawn and nothing is recording.
                if (!isData && !ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            }
            // The listener gets the point total, not the number of days.
            if (listener != null)
                listener.onDraw(dataSize);

        }

    }


    /**
     * Starts a new load; drawPathTask keeps only the latest task, which onDestroy cancels. The
     * pool executor lets loads run in parallel with other AsyncTasks.
     */
    private void drawPaths(OnDrawPathListener listener) {
        if (drawPathTask != null && drawPathTask.getStatus() != AsyncTask.Status.FINISHED) {
            drawPathTask.cancel(true);
        }
        drawPathTask = new DrawPathTask(listener);
        if (Build.VERSION.SDK_INT >= 11)
            drawPathTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            drawPathTask.execute();
    }

    /**
     * Shared handler for the day and chart buttons in the navigation bar, told apart by view id.
     */
    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.day_layout) {
                selectDays();
            } else if (viewId == R.id.chart_layout) {
                selectChart();
            }
        }
    };

    /**
     * Opens the day picker. Checkbox changes edit selected_days immediately, Cancel restores
     * the snapshot, and Apply needs at least one day, redraws, and rebuilds an open chart for the
     * new days.
     */
    private void selectDays() {
        if (id == -1) {
            CustomTools.ShowToast(getContext(), getString(R.string.travel_epsent1));
            return;
        }
        // Opening the picker re-enables zooming to all drawn days after Apply.
        isAutoZoom = true;


        final Dialog widgets_dlg = initAlert(getContext(), getActivity(), R.layout.dlg_list_with_apply_check);
        ArrayList<String> list = new ArrayList<>();
        int car_count = childCode;


        // The snapshot is a clone, so edits during the dialog do not reach it.
        tempselected.clear();
        tempselected = selected_days.clone();
        // Rows are listed newest first so row position equals selection index; childCode 3 gives
        // "Day 3", "Day 2", "Day 1" for positions 0 to 2.
        while (car_count > 0) {
            list.add(getString(R.string.day_caption) + " " + car_count);
            car_count--;
        }

        // The adapter shares the live selection array, so notifyDataSetChanged shows each change.
        final Adapter_Widgets_MultiSelect adapter = new Adapter_Widgets_MultiSelect(getContext(), R.layout.checked_list_row, list, selected_days);
        final ListView list_widgets = (ListView) widgets_dlg.findViewById(R.id.list_dlg);
        list_widgets.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list_widgets.setAdapter(adapter);

        // A tap flips the row's index in the live selection.
        list_widgets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selected_days.get(position)) {
                    selected_days.append(position, false);
                } else {
                    selected_days.append(position, true);
                }
                adapter.notifyDataSetChanged();
            }

        });

        Button bselectAll = (Button) widgets_dlg.findViewById(R.id.select);

        Button bunselectAll = (Button) widgets_dlg.findViewById(R.id.unselect);
        // Select all and Unselect all cover every row, which is every index below childCode.
        bselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = list_widgets.getCount();
                for (int i = 0; i < count; i++) selected_days.append(i, true);
                adapter.notifyDataSetChanged();
            }
        });

        bunselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = list_widgets.getCount();
                for (int i = 0; i < count; i++) selected_days.append(i, false);
                adapter.notifyDataSetChanged();
            }
        });

        Button bapply = (Button) widgets_dlg.findViewById(R.id.apply_btn_dlg);
        bapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply checks that at least one day below childCode is selected; otherwise it
                // shows a toast and keeps the dialog open.
                boolean res = false;
                for (int i = 0; i < childCode; i++) {
                    if (selected_days.get(i))
                        res = true;
                }
                if (res) {
                    // The empty listener leaves the view where it is when nothing was loaded.
                    drawPaths(new OnDrawPathListener() {
                        @Override
                        public void onDraw(int count) {

                        }
                    });
                    FragmentManager childFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = childFragmentManager.beginTransaction();
                    // An open chart is removed and replaced by a new one with the new days,
                    // keeping its speed and height choices; without an open chart none is created.
                    ChartFragment fragment = (ChartFragment) childFragmentManager.findFragmentByTag("chartfragment");
                    if (fragment != null) {
                        navigation.setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", id);
                        Gson gson = new Gson();
                        String json = gson.toJson(SparseToHashSet(selected_days));
                        bundle.putString("days", json);
                        bundle.putBoolean("speed", fragment.isSpeed());
                        bundle.putBoolean("height", fragment.isHeight());
                        transaction.remove(fragment).commit();
                        FragmentTransaction trans = childFragmentManager.beginTransaction();
                        fragment = new ChartFragment();
                        fragment.setArguments(bundle);
                        trans.replace(R.id.chart_view, fragment, "chartfragment");
                        trans.commit();
                        fml.setVisibility(View.VISIBLE);
                    }


                    widgets_dlg.dismiss();

                } else {
                    CustomTools.ShowToast(getActivity(), getString(R.string.noselectedday_caption));
                }
            }
        });

        // Restores the selection from before the dialog when it is cancelled.
        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selected_days = tempselected.clone();
            }
        });
        widgets_dlg.show();

    }

    /**
     * Returns the selected indices below childCode, not day numbers; this is the form onCreateView
     * restores and ChartFragment receives as "days".
     */
    private Set<Integer> SparseToHashSet(SparseBooleanArray array) {
        Set<Integer> resultSet = new HashSet<>();
        for (int i = 0; i < childCode; i++)
            if (selected_days.get(i))
                resultSet.add(i);
        return resultSet;
    }


    /**
     * Opens the chart choice dialog; Apply needs speed, height or both checked and at least one
     * selected day, then replaces any chart with a new ChartFragment for the selected indices.
     */
    private void selectChart() {
        if (id == -1) {
            CustomTools.ShowToast(getContext(), getString(R.string.travel_epsent1));
            return;
        }
        final Dialog widgets_dlg = initAlert(getContext(), getActivity(), R.layout.dlg_list_with_apply_check_chart);
        TextView caption = widgets_dlg.findViewById(R.id.title_text);
        caption.setText(getString(R.string.chart_dlg_caption));
        final CheckBox speedBtn = widgets_dlg.findViewById(R.id.speed_check);
        final CheckBox heightBtn = widgets_dlg.findViewById(R.id.height_check);

        // Both series start checked.
        speedBtn.setChecked(true);
        heightBtn.setChecked(true);

        Button bapply = (Button) widgets_dlg.findViewById(R.id.apply_btn_dlg);
        bapply.setText(getString(R.string.map_dlg_button));
        bapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!speedBtn.isChecked() && !heightBtn.isChecked()) {
                    CustomTools.ShowToast(getActivity(), getString(R.string.noselected_caption));
                } else {
                    boolean res = false;
                    for (int i = 0; i < childCode; i++) {
                        if (selected_days.get(i))
                            res = true;
                    }
                    if (res) {

                        FragmentManager childFragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction trans = childFragmentManager.beginTransaction();
                        navigation.setVisibility(View.VISIBLE);
                        ChartFragment fragment = new ChartFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", id);
                        Gson gson = new Gson();
                        String json = gson.toJson(SparseToHashSet(selected_days));
                        bundle.putString("days", json);
                        bundle.putBoolean("speed", speedBtn.isChecked());
                        bundle.putBoolean("height", heightBtn.isChecked());
                        fragment.setArguments(bundle);
                        trans.replace(R.id.chart_view, fragment, "chartfragment");
                        trans.commit();
                        fml.setVisibility(View.VISIBLE);
                        widgets_dlg.dismiss();
                    } else {
                        CustomTools.ShowToast(getActivity(), getString(R.string.noselectedday_caption));
                    }
                }
            }
        });

        // Cancelling leaves the chart unchanged.
        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        widgets_dlg.show();

    }

    /**
     * Opens the layer picker with the stored layer checked. Picking a radio button saves the layer
     * at once and applies it, going through the permission screen or the offline-file check for
     * offline maps; the button opens map settings.
     */
    private void selectMapLayer() {
        // Marked open so the dialog is reopened if the fragment is recreated while it shows.
        selectMap = true;
        final Dialog widgets_dlg = initAlert(getContext(), getActivity(), R.layout.map_layers_dlg_layout);
        TextView caption = widgets_dlg.findViewById(R.id.title_text);
        caption.setText(getString(R.string.map_title));
        final CheckBox speedBtn = widgets_dlg.findViewById(R.id.speed_check);
        final CheckBox heightBtn = widgets_dlg.findViewById(R.id.height_check);
        final RadioGroup group = widgets_dlg.findViewById(R.id.radiogroup);
        RadioButton osmbtn = widgets_dlg.findViewById(R.id.osm_button);
        RadioButton bingbtn = widgets_dlg.findViewById(R.id.bing_button);
        RadioButton mapbtn = widgets_dlg.findViewById(R.id.mapsforge_button);
        RadioButton de_button = widgets_dlg.findViewById(R.id.de_button);
        RadioButton hot_button = widgets_dlg.findViewById(R.id.hot_button);
        RadioButton fr_button = widgets_dlg.findViewById(R.id.fr_button);
        RadioButton otm_button = widgets_dlg.findViewById(R.id.otm_button);
        RadioButton cycl_button = widgets_dlg.findViewById(R.id.cycl_button);
        RadioButton hydda_button = widgets_dlg.findViewById(R.id.hydda_button);
        RadioButton stamen_button = widgets_dlg.findViewById(R.id.stamen_button);
        RadioButton carto_button = widgets_dlg.findViewById(R.id.carto_button);
        // An unknown stored code leaves every radio button unchecked.
        int layerType = settings.getInt("map_layer_type", MAP_ONLINE);
        if (layerType == MAP_ONLINE) osmbtn.setChecked(true);
        if (layerType == DE_ONLINE) de_button.setChecked(true);
        if (layerType == HOT_ONLINE) hot_button.setChecked(true);
        if (layerType == FR_ONLINE) fr_button.setChecked(true);
        if (layerType == OTM_ONLINE) otm_button.setChecked(true);
        if (layerType == CYCL_ONLINE) cycl_button.setChecked(true);
        if (layerType == HYDDA_ONLINE) hydda_button.setChecked(true);
        if (layerType == STAMEN_ONLINE) stamen_button.setChecked(true);
        if (layerType == CARTO_ONLINE) carto_button.setChecked(true);
        if (layerType == MAP_BING) bingbtn.setChecked(true);
        if (layerType == MAP_OFFLINE) mapbtn.setChecked(true);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The layer in use is captured before the new one is saved, so a denied permission
                // or a cancelled file dialog can restore it.
                oldMapLayer = settings.getInt("map_layer_type", MAP_ONLINE);
                // Any id not matched below saves MAP_ONLINE.
                int value = MAP_ONLINE;
                if (checkedId == R.id.de_button) value = DE_ONLINE;
                if (checkedId == R.id.hot_button) value = HOT_ONLINE;
                if (checkedId == R.id.fr_button) value = FR_ONLINE;
                if (checkedId == R.id.otm_button) value = OTM_ONLINE;
                if (checkedId == R.id.cycl_button) value = CYCL_ONLINE;
                if (checkedId == R.id.hydda_button) value = HYDDA_ONLINE;
                if (checkedId == R.id.stamen_button) value = STAMEN_ONLINE;
                if (checkedId == R.id.carto_button) value = CARTO_ONLINE;
                if (checkedId == R.id.bing_button) value = MAP_BING;
                if (checkedId == R.id.mapsforge_button) value = MAP_OFFLINE;
                settings.edit().putInt("map_layer_type", value).commit();
                widgets_dlg.dismiss();
                selectMap = false;
                // Offline maps without permission go through PermissionActivity, and
                // onActivityResult with WRITE_MAP_REQUEST continues; with permission the folder is
                // checked first.
                if (value == MAP_OFFLINE) {
                    if (!CustomTools.check_permission(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                        PermissionActivity.startForResult(MapFragment.this, new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_MAP_REQUEST);
                    } else {
                        showMapsForge();
                    }
                } else
                    initMap();
            }
        });

        Button bapply = (Button) widgets_dlg.findViewById(R.id.apply_btn_dlg);
        bapply.setText(getString(R.string.map_settings_button));
        bapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgets_dlg.dismiss();
                selectMap = false;
                // The settings password, when set, must be entered before map settings open; a
                // cancel leaves everything as it was.
                if (settings.getString(getString(R.string.pref_in_passwd), "").length() != 0) {
                    SettingsScreen.enterPropertiesPasswordDlg(requireActivity(), new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean success) {
                            if (success) {
                                Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                                startActivityForResult(intent, SETTINGS_MAP);
                            } else {
                                CustomTools.ShowToast(getContext(), getString(R.string.enter_passwd_error));
                            }
                        }

                        @Override
                        public void onPasswordCancel() {

                        }
                    });
                } else {
                    Intent intent = new Intent(getContext(), Activity_Settings_Map.class);
                    startActivityForResult(intent, SETTINGS_MAP);
                }
            }

        });

        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectMap = false;
            }
        });
        widgets_dlg.show();
    }

    /**
     * Registered as a field so the launcher exists before the fragment is started, as
     * registerForActivityResult requires. Whatever the editor returns, point markers are cleared
     * and all selected days are redrawn.
     */
    private ActivityResultLauncher<Intent> trackEditLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (clusterer != null)
            clusterer.getItems().clear();
        drawPaths(new OnDrawPathListener() {
            @Override
            public void onDraw(int count) {
                if (count == 0) {
                    if (isCenterOnPointExit) {
                        setMapCenter();
                    } else {
                        isCenterOnPointExit = true;
                    }
                    mapView.invalidate();
                }

            }
        });
    });

    /**
     * Removes the chart fragment when present; the container and the marker are handled by
     * hideMarker.
     */
    public void closeChart() {
        FragmentManager childFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = childFragmentManager.beginTransaction();
        ChartFragment fragment = (ChartFragment) childFragmentManager.findFragmentByTag("chartfragment");
        if (fragment != null) {
            trans.remove(fragment);
            trans.commit();
        }
    }

    /**
     * Builds, without showing, a cancelable dialog from a layout, with a transparent background,
     * ignoring outside touches and sized like downloadMapDialog: 70% by 50% of the window width in
     * landscape, a 90% square in portrait.
     */
    public static Dialog initAlert(Context cntx, Activity win, int RID) {
        LayoutInflater inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = inflater.inflate(RID, null, false);


        Rect displayRectangle = new Rect();
        win.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final Dialog dlg = new Dialog(cntx, android.R.style.Theme_Panel);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dlg.setContentView(dlg_view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        int orientation = cntx.getResources().getConfiguration().orientation;

        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));

        } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));

        }
        return dlg;

    }

    /**
     * Removes the chart marker and hides the chart container; the navigation bar is hidden only
     * when the zoom controls are hidden too.
     */
    public void hideMarker() {
        mapView.getOverlays().remove(chartMarker);
        if (zoomControls.getVisibility() != View.VISIBLE)
            navigation.setVisibility(View.INVISIBLE);
        chartMarker = null;
        mapView.invalidate();
        fml.setVisibility(View.GONE);
    }

    /**
     * Sets one of the online sources for codes MAP_ONLINE to CARTO_ONLINE. Each XY source serves
     * 256 px PNG tiles for zoom 1 to 20 from three mirror URLs with the same download policy; any
     * other code leaves the current source in place.
     */
    public static void setTile(MapView mapView, int mapType) {
        switch (mapType) {
            case MAP_ONLINE:
                mapView.setTileSource(TileSourceFactory.MAPNIK);
                break;
            case DE_ONLINE:
                mapView.setTileSource(new XYTileSource("OpenStreetMap.DE", 1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.de/tiles/osmde/",
                                "https://b.tile.openstreetmap.de/tiles/osmde/",
                                "https://c.tile.openstreetmap.de/tiles/osmde/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case HOT_ONLINE:
                mapView.setTileSource(new XYTileSource("OpenStreetMap.HOT", 1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.fr/hot/",
                                "https://b.tile.openstreetmap.fr/hot/",
                                "https://c.tile.openstreetmap.fr/hot/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case FR_ONLINE:
                mapView.setTileSource(new XYTileSource("OpenStreetMap.France", 1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.fr/osmfr/",
                                "https://b.tile.openstreetmap.fr/osmfr/",
                                "https://c.tile.openstreetmap.fr/osmfr/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case OTM_ONLINE:
                mapView.setTileSource(new XYTileSource("OpenTopoMap", 1, 20, 256, ".png",
                        new String[]{"https://a.tile.opentopomap.org/",
                                "https://b.tile.opentopomap.org/",
                                "https://c.tile.opentopomap.org/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case CYCL_ONLINE:
                mapView.setTileSource(new XYTileSource("CyclOSM", 1, 20, 256, ".png",
                        new String[]{"https://dev.a.tile.openstreetmap.fr/cyclosm/",
                                "https://dev.b.tile.openstreetmap.fr/cyclosm/",
                                "https://dev.c.tile.openstreetmap.fr/cyclosm/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case HYDDA_ONLINE:
                mapView.setTileSource(new XYTileSource("Hydda.Full", 1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.se/hydda/full/",
                                "https://b.tile.openstreetmap.se/hydda/full/",
                                "https://c.tile.openstreetmap.se/hydda/full/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case STAMEN_ONLINE:
                mapView.setTileSource(new XYTileSource("Stamen.Terrain", 1, 20, 256, ".png",
                        new String[]{"https://stamen-tiles-a.a.ssl.fastly.net/terrain/",
                                "https://stamen-tiles-b.a.ssl.fastly.net/terrain/",
                                "https://stamen-tiles-c.a.ssl.fastly.net/terrain/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            case CARTO_ONLINE:
                mapView.setTileSource(new XYTileSource("CartoDB.Voyager", 1, 20, 256, ".png",
                        new String[]{"https://a.basemaps.cartocdn.com/rastertiles/voyager/",
                                "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
                                "https://c.basemaps.cartocdn.com/rastertiles/voyager/"},
                        "\u00a9 OpenStreetMap contributors", new TileSourcePolicy(2, 15)));
                break;
            default:
                break;
        }
    }

    /**
     * List adapter for the day dialog that checks each row's box from the shared selection array
     * passed in; rows are recycled through convertView.
     */
    public class Adapter_Widgets_MultiSelect extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private Context context;
        private SparseBooleanArray selected_days = new SparseBooleanArray();


        public Adapter_Widgets_MultiSelect(Context context, int textViewResourceId, ArrayList<String> objects, SparseBooleanArray selected_days) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
            this.selected_days = selected_days;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.checked_list_row, parent, false);
            }

            TextView textview_caption = (TextView) v.findViewById(R.id.textview_caption);
            textview_caption.setText(items.get(position));
            CheckBox box = (CheckBox) v.findViewById(R.id.chekbox_selected);

            // The checkbox is always set here, so a recycled row never keeps the previous row's
            // state.
            if (selected_days.get(position)) {
                box.setChecked(true);
            } else {
                box.setChecked(false);
            }
            return v;
        }

    }


    /**
     * Draws a filled circle in the given color, with a radius of size raw pixels, and white
     * centered text over it. Used for numbered summary markers and the label-less chart marker.
     */
    public static class TextDrawable extends Drawable {

        private static final int DEFAULT_COLOR = Color.WHITE;
        private static final int DEFAULT_TEXTSIZE = 15;
        private Paint mPaint;
        private CharSequence mText;
        private int mIntrinsicWidth;
        private int mIntrinsicHeight;
        private Resources resources;
        private int color;
        private int size;

        public TextDrawable(Resources resources, CharSequence text, int color, int size) {
            this.resources = resources;
            this.color = color;
            this.size = size;
            mText = text;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(DEFAULT_COLOR);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Text is 15 sp, converted to pixels through the display metrics.
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXTSIZE, resources.getDisplayMetrics()));
            // Intrinsic width is the measured text width rounded to the nearest pixel, for example
            // 23.6 becomes 24; empty text gives width 0.
            mIntrinsicWidth = (int) (mPaint.measureText(mText, 0, mText.length()) + 0.5);
            // Intrinsic height is the font's recommended line spacing.
            mIntrinsicHeight = mPaint.getFontMetricsInt(null);
        }

        /**
         * The circle is centered in the bounds; the baseline is a third of the bounds' height
         * below the center, which places the text near the middle.
         */
        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            mPaint.setColor(color);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), size, mPaint);
            mPaint.setColor(Color.WHITE);
            Rect textBounds = new Rect();
            mPaint.getTextBounds(mText.toString(), 0, mText.length(), textBounds);
            canvas.drawText(mText, 0, mText.length(), bounds.centerX(), bounds.centerY() + (bounds.height() / 3), mPaint);
        }

        @Override
        public int getOpacity() {
            return mPaint.getAlpha();
        }

        @Override
        public int getIntrinsicWidth() {
            return mIntrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mIntrinsicHeight;
        }

        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int i) {
            mPaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }
    }

    /**
     * Draws a filled arrowhead in the given color for the live position marker. Its intrinsic size
     * is size dp converted to pixels, for example 24 at density 2.0 gives 48 px square.
     */
    public static class MarkerDrawable extends Drawable {

        private static final int DEFAULT_COLOR = Color.RED;
        private static final int DEFAULT_TEXTSIZE = 15;
        private Paint mPaint;
        private int mIntrinsicWidth;
        private int mIntrinsicHeight;
        private Resources resources;
        private int color;
        private int size;
        private Context context;


        public MarkerDrawable(Context context, Resources resources, int color, int size) {
            this.resources = resources;
            this.color = color;
            this.size = size;
            this.context = context;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(DEFAULT_COLOR);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXTSIZE, resources.getDisplayMetrics()));
            float min = size * context.getResources().getDisplayMetrics().density;
            mIntrinsicHeight = Math.round(min);
            mIntrinsicWidth = Math.round(min);

        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            // The same dp-to-pixel size is recomputed on every draw from the current display
            // metrics.
            float min = size * context.getResources().getDisplayMetrics().density;

            Path mOuterPath = new Path();

            // The shape starts at the tip above center at min / 1.5; with min 48 the tip is 32 px
            // up.
            mOuterPath.moveTo(bounds.centerX(), bounds.centerY() - Math.round(min / 1.5));
            mOuterPath.setFillType(Path.FillType.EVEN_ODD);
            // The left corner is min / 2 to the left and min / 1.5 below center, for example 24 px
            // left and 32 px down.
            mOuterPath.lineTo(bounds.centerX() - Math.round(min / 2f), bounds.centerY() + Math.round(min / 1.5));
            // The notch sits on the center line min / 2.5 below center, 19 px for min 48, which
            // gives the arrow its cut-out base.
            mOuterPath.lineTo(bounds.centerX(), bounds.centerY() + Math.round(min / 2.5));
            mOuterPath.lineTo(bounds.centerX() + Math.round(min / 2f), bounds.centerY() + Math.round(min / 1.5));
            mOuterPath.lineTo(bounds.centerX(), bounds.centerY() - Math.round(min / 1.5));
            mOuterPath.close();
            canvas.drawPath(mOuterPath, mPaint);

        }

        @Override
        public int getOpacity() {
            return mPaint.getAlpha();
        }

        @Override
        public int getIntrinsicWidth() {
            return mIntrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mIntrinsicHeight;
        }

        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int i) {
            mPaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }
    }

    /**
     * Maps a text point's icon code to a drawable; codes without a case, such as 9 to 11 and 28,
     * fall through to the default icon.
     */
    public static int getIcon(int icon) {

        switch (icon) {
            case 1:
                return R.drawable.mm_20_red;
            case 2:
                return R.drawable.mm_20_blue;
            case 3:
                return R.drawable.mm_20_yellow;
            case 4:
                return R.drawable.mm_20_white;
            case 5:
                return R.drawable.mm_20_orange;
            case 6:
                return R.drawable.mm_20_purple;
            case 7:
                return R.drawable.mm_20_green;
            case 8:
                return R.drawable.mm_20_black;
            case 12:
                return R.drawable.konus_red;
            case 13:
                return R.drawable.konus_red_white;
            case 14:
                return R.drawable.palatka;
            case 15:
                return R.drawable.bad;
            case 16:
                return R.drawable.elka;
            case 17:
                return R.drawable.food;
            case 18:
                return R.drawable.petrol;
            case 19:
                return R.drawable.dps;
            case 20:
                return R.drawable.flag_red;
            case 21:
                return R.drawable.flag_blue;
            case 22:
                return R.drawable.flag_yellow;
            case 23:
                return R.drawable.flag_pink;
            case 24:
                return R.drawable.flag_orange;
            case 25:
                return R.drawable.flag_purple;
            case 26:
                return R.drawable.flag_green;
            case 27:
                return R.drawable.dom;
            case 29:
                return R.drawable.klad;
            case 30:
                return R.drawable.klad2;
            case 31:
                return R.drawable.lyzhnik;
            case 32:
                return R.drawable.peshehod;
            case 33:
                return R.drawable.plyazh;
            case 34:
                return R.drawable.samolet;
            case 35:
                return R.drawable.velik;
            case 36:
                return R.drawable.vigvam;
            case 37:
                return R.drawable.v_lyzhnik;
            case 38:
                return R.drawable.yakor;
            case 39:
                return R.drawable.shop;
            case 40:
                return R.drawable.ancientmonument;
            case 41:
                return R.drawable.parking;

        }

        // Default icon for unknown codes.
        return R.drawable.map_point_text;
    }

    /**
     * Класс таймера, по умолчанию зум становится недоступен ч определенное время
     */
    private class SndTask extends TimerTask {
        /**
         * Runs on the Timer thread, so the view work is moved to the UI thread, and getActivity()
         * is checked because the fragment may have been detached meanwhile.
         */
        @Override
        public void run() {
            Logger.v(Tag, "Timer Task enabled", false);
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field lets the next touch-up schedule a new hide task.
                        if (zoom_timer != null) {
                            zoom_timer.cancel();
                        }
                        zoom_timer = null;
                        // The navigation bar is left alone while a chart is open.
                        if (getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("chartfragment") == null)
                            navigation.setVisibility(View.INVISIBLE);
                        setButtonsVisibility(false);
                    }
                });
        }
    }

    /**
     * Timer task that resumes following the device; it runs on the Timer thread, sets the two
     * fields and ends its timer.
     */
    private class ReturnToObject extends TimerTask {
        @Override
        public void run() {
            // The next redraw during recording will center on myLocation again.
            centerOnDevice = true;
            if (returnTrackerTimer != null) {
                returnTrackerTimer.cancel();
            }
            returnTrackerTimer = null;
        }
    }

    /**
     * After a date change, refreshes the day count and today's number and selects the new day. It
     * does nothing unless dateChanged is set and a manager exists, and it clears the flag at the
     * end so it runs once per change.
     */
    private void setNewDateParams() {
        if (dateChanged && travelManager != null) {
            // While this travel is recording, the count comes from the live recording; otherwise
            // it is read for this travel id.
            if (isNeedReload && ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                childCode = travelManager.getChildCode();
            } else
                childCode = travelManager.getChildCodeById(id);
            todayCount = travelManager.getTodayById(id);
            // When the host activity is LiveGPSTracker, its travel name is refreshed.
            LiveGPSTracker activity = requireActivity() instanceof LiveGPSTracker ? (LiveGPSTracker) requireActivity() : null;
            // Index i stands for day childCode - i, so each selected day moves up one index and
            // index 0, the new day, is marked as selected.
            SparseBooleanArray previous = selected_days.clone();
            selected_days.clear();
            selected_days.append(0, true);
            for (int i = 0; i < previous.size(); i++) {
                if (previous.valueAt(i))
                    selected_days.append(previous.keyAt(i) + 1, true);
            }
            if (activity != null) {
                activity.setTravelName();
            }
            dateChanged = false;
        }
    }

    /**
     * Reacts to the actions registered in onCreateView; actions are checked one after another, so
     * each intent runs only its own block.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // Time ticks are only logged.
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                Logger.v(Tag, "Time tick intent", false);
            }

            // The date change is only recorded here; setNewDateParams applies it on the next
            // update or point write.
            if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                Logger.v(Tag, "Date change intent", false);
                dateChanged = true;
            }


            // Update broadcasts without a "gpsservice" extra may trigger a redraw; those with the
            // extra, or without extras, are ignored.
            if (intent.getAction().equals("lgt_update_activity_intent")) {
                Logger.v(Tag, "Update activity intent", false);
                if (intent.getExtras() != null && !intent.getExtras().containsKey("gpsservice")) {
                    Logger.v(Tag, "Redraw paths on the map", false);
                    // While the GPS service runs, redraws are throttled to once every 9000 ms
                    // unless the intent has a "toast" or "delete" extra. For example, after a draw
                    // at t = 0, a plain update at t = 5 s is skipped and one at t = 10 s redraws.
                    boolean isRefresh = true;
                    if (ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService") && System.currentTimeMillis() - lastDrawTime <= 9000)
                        isRefresh = false;
                    // Only the fragment showing the current travel redraws, and the throttle time
                    // is updated before drawing.
                    if (isNeedReload && (isRefresh || intent.getExtras().containsKey("toast") || intent.getExtras().containsKey("delete"))) {
                        lastDrawTime = System.currentTimeMillis();
                        // When the count is unknown or differs from today's number, it is reread
                        // from the live recording.
                        if (childCode == 0 || childCode != todayCount) {
                            if (travelManager != null)
                                childCode = travelManager.getChildCode();
                        }

                        setNewDateParams();

                        // An empty selection with known days falls back to the newest day so
                        // something is drawn.
                        if (selected_days.size() == 0 && childCode != 0)
                            selected_days.append(0, true);
                        boolean res = false;
                        for (int i = 0; i < childCode; i++) {
                            if (selected_days.get(i))
                                res = true;
                        }
                        // With a selected day the tracks are reloaded; with none the map is only
                        // centered.
                        if (res) {
                            drawPaths(new OnDrawPathListener() {
                                @Override
                                public void onDraw(int count) {

                                    // While recording, an empty result leaves the view where it is
                                    // instead of jumping to the saved position.
                                    if (count == 0) {
                                        if (!ServiceManagerImpl.isServiceRunning(getActivity(), "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                                            if (isCenterOnPointExit) {

                                                setMapCenter();
                                            } else {
                                                isCenterOnPointExit = true;
                                            }
                                        }
                                    }
                                    mapView.invalidate();

                                }
                            });
                        } else {
                            if (isCenterOnPointExit) {
                                setMapCenter();
                            } else {
                                isCenterOnPointExit = true;
                            }
                            mapView.invalidate();
                        }
                    }

                }
            }


            // On recording start the day count comes from the live recording; on stop it is reread
            // for this travel and all selected days are redrawn. Either way the summary marker's
            // icon is rebuilt to match the recording state.
            if (intent.getAction().equals("com.app.LiveGPSTracker.start") || intent.getAction().equals("com.app.LiveGPSTracker.stop")) {
                Logger.v(Tag, "Start/stop intent", false);
                // Only the fragment showing the current travel reacts.
                if (mapView != null && isNeedReload) {

                    if (intent.getAction().equals("com.app.LiveGPSTracker.start") && isNeedReload) {
                        if (travelManager != null)
                            childCode = travelManager.getChildCode();
                    }

                    if (intent.getAction().equals("com.app.LiveGPSTracker.stop") && isNeedReload) {
                        if (travelManager != null) {
                            childCode = travelManager.getChildCodeById(id);
                            drawPaths(new OnDrawPathListener() {
                                @Override
                                public void onDraw(int count) {

                                }
                            });
                        }
                    }

                    List<Overlay> overlays = mapView.getOverlays();
                    if (overlays != null) {
                        for (Overlay overlay : overlays) {
                            if (myLocation != null) {
                                // The marker id "start_marker_<day>_<color>" splits into day at
                                // index 2 and color at index 3; for example
                                // "start_marker_4_-65536" gives day "4" and color -65536.
                                String currentMarkerId = myLocation.getId().split("_")[2];
                                int color = Integer.valueOf(myLocation.getId().split("_")[3]);
                                // Today's day of a recording travel gets the arrow, every other
                                // day the numbered circle, as in drawPath.
                                if (travelManager.isTravelStarted() &&
                                        travelManager.getCurrentTravel().getId() == id &&
                                        currentMarkerId.equals(String.valueOf(todayCount))) {
                                    MarkerDrawable markerDrawable = new MarkerDrawable(getContext(), getResources(), color, 24);
                                    myLocation.setIcon(markerDrawable);
                                } else {
                                    myLocation.setIcon(new TextDrawable(getResources(), currentMarkerId, color, 34));
                                }
                                mapView.invalidate();
                            }
                        }
                    }
                }


            }

            // A written point may start a new day, so the count is refreshed, date changes are
            // applied and all selected days are redrawn.
            if (intent.getAction().equals("com.app.LiveGPSTracker.WritePoint")) {

                if (childCode == 0 || childCode != todayCount) {
                    if (travelManager != null)
                        childCode = travelManager.getChildCodeById(id);
                }

                setNewDateParams();

                Logger.v(Tag, "Write point intent", false);
                if (isNeedReload) {
                    drawPaths(new OnDrawPathListener() {
                        @Override
                        public void onDraw(int count) {

                        }
                    });
                }
            }

        }
    };

    /**
     * Shows only the overlays of one day, or all of them for -1. Polylines must have an id equal
     * to the day, and markers must have an id starting with "start_marker_<day>_" or ending in
     * "_<day>". Point markers live inside the
     * clusterer rather than in the overlay list, so this loop does not change them.
     */
    public void showTrack(int id) {
        if (mapView != null) {
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay != null) {
                    if (overlay instanceof Polyline) {
                        Polyline polyline = (Polyline) overlay;
                        // For -1 every polyline becomes visible.
                        if (id == -1) {
                            polyline.setVisible(true);
                        } else {
                            // A polyline without an id is hidden whenever a single day is shown.
                            if (polyline.getId() != null && polyline.getId().equals(String.valueOf(id))) {
                                polyline.setVisible(true);
                            } else {
                                polyline.setVisible(false);
                            }
                        }

                    }

                    // Markers are matched on the summary marker id "start_marker_<day>_<color>"
                    // or on an id ending in "_<day>".
                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        if (id == -1) {
                            marker.setVisible(true);
                        } else {
                            if (marker.getId() != null && (marker.getId().startsWith("start_marker_" + id + "_") || marker.getId().endsWith("_" + id))) {
                                marker.setVisible(true);
                            } else {
                                marker.setVisible(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the box around a day's points widened by offset degrees on each side; for example
     * latitudes 55.70 to 55.80 with offset 0.02 give 55.68 to 55.82.
     */
    private BoundingBox getBoundingBoxForTrack(List<TravelManager.TravelPoint> track, double offset) {
        BoundingBox boundingBox = new BoundingBox();
        // Boxed Doubles start as null, so the first point seeds every edge.
        Double north = null, south = null, west = null, east = null;
        if (track != null) {
            for (TravelManager.TravelPoint trackPoint : track) {
                north = north == null ? trackPoint.getLatitude() : Math.max(north, trackPoint.getLatitude());
                south = south == null ? trackPoint.getLatitude() : Math.min(south, trackPoint.getLatitude());
                west = west == null ? trackPoint.getLongitude() : Math.max(west, trackPoint.getLongitude());
                east = east == null ? trackPoint.getLongitude() : Math.min(east, trackPoint.getLongitude());
            }
        }
        north += offset;
        south -= offset;
        west += offset;
        east -= offset;
        // Edges are passed in the order north, east, south, west that BoundingBox.set takes.
        boundingBox.set(north, west, south, east);
        return boundingBox;
    }

    /**
     * One row of the bottom sheet: the day number, its palette color, the formatted date of its
     * first point and the day's full point list.
     */
    public static class TrackItem {
        private final int day;
        private final int color;
        private final String date;
        /**
         * Set after construction by DrawPathTask and read when the sheet zooms to this day.
         */
        private List<TravelManager.TravelPoint> track;

        public TrackItem(int day, int color, String date) {
            this.day = day;
            this.color = color;
            this.date = date;
        }

        public int getDay() {
            return day;
        }

        public int getColor() {
            return color;
        }

        public String getDate() {
            return date;
        }

        public List<TravelManager.TravelPoint> getTrack() {
            return track;
        }

        public void setTrack(List<TravelManager.TravelPoint> track) {
            this.track = track;
        }
    }

    /**
     * Sheet list of drawn days. Tapping a row selects the day, shows only its overlays, zooms to
     * it and collapses the sheet; the selection also feeds the sheet's header, edit button and
     * first-expansion zoom.
     */
    private class SheetTrackAdapter extends RecyclerView.Adapter<SheetTrackAdapter.ViewHolder> {
        private List<TrackItem> days;
        /**
         * Null until a redraw produces at least one day; callers check for null before using it.
         */
        private TrackItem selected = null;

        public SheetTrackAdapter(List<TrackItem> days) {
            this.days = days;
        }

        public void setDays(List<TrackItem> days) {
            this.days = days;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item_layout, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Each row shows the day title, date and a color dot in the day's track color.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.name.setText(getString(R.string.travel_path_title, days.get(position).getDay()));
            holder.date.setText(days.get(position).getDate());
            holder.icon.setColorFilter(days.get(position).getColor());
            // The position is captured when the row is bound; data changes come with
            // notifyDataSetChanged, which binds the rows again.
            holder.cv.setOnClickListener(view -> {
                setSelected(days.get(position));
                showTrack(selected.day);
                // Zoom and collapse are posted so they run after the visibility change, with a
                // 0.02 degree margin around the day.
                mapView.post(() -> {
                    BoundingBox boundingBox = getBoundingBoxForTrack(selected.track, 0.02);
                    if (boundingBox != null)
                        mapView.zoomToBoundingBox(boundingBox, true);
                    mapView.invalidate();
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                });
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return days != null ? days.size() : 0;
        }

        public TrackItem getSelected() {
            return selected;
        }

        /**
         * Besides storing the selection, updates the sheet's header with the day title, date and
         * color while the fragment is attached.
         */
        public void setSelected(TrackItem selected) {
            this.selected = selected;
            if (!isDetached()) {
                if (sheetNameText != null)
                    sheetNameText.setText(getString(R.string.travel_path_title, selected.getDay()));
                if (sheetDateText != null)
                    sheetDateText.setText(selected.getDate());
                if (sheetIcon != null)
                    sheetIcon.setColorFilter(selected.getColor());
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private TextView date;
            private ImageView icon;
            private CardView cv;

            public ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                date = itemView.findViewById(R.id.date);
                icon = itemView.findViewById(R.id.icon);
                cv = itemView.findViewById(R.id.card_view);
            }
        }
    }

    /**
     * Clusterer that zooms in two levels when a tap lands within 50 px of a cluster holding more
     * than one marker, then runs the default tap handling and always reports the tap as consumed.
     */
    public static class MyRadiusMarkerClusterer extends RadiusMarkerClusterer {

        public MyRadiusMarkerClusterer(Context ctx) {
            super(ctx);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
            // Clusters are recomputed for the current view before being compared with the tap.
            List<StaticCluster> clusters = super.clusterer(mapView);
            for (StaticCluster cluster : clusters) {
                // Empty or missing clusters are skipped.
                if (cluster == null || cluster.getItem(0) == null) continue;
                // A cluster's position is that of its first marker, converted with the map's
                // projection.
                long pX = mapView.getProjection().getLongPixelXFromLongitude(cluster.getItem(0).getPosition().getLongitude());
                long pY = mapView.getProjection().getLongPixelYFromLatitude(cluster.getItem(0).getPosition().getLatitude());
                // Both axes must be within 50 px; a tap at (300, 400) matches a cluster at (330,
                // 380), and zoom 14 becomes 16.
                if (Math.abs(pX - event.getX()) < 50f && Math.abs(pY - event.getY()) < 50f) {
                    if (cluster.getSize() > 1)
                        mapView.getController().zoomTo(mapView.getZoomLevelDouble() + 2);
                }
            }
            // Single markers still get their normal tap behavior from the base class.
            super.onSingleTapConfirmed(event, mapView);
            return true;
        }
    }


}

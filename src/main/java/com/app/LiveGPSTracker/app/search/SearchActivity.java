/*
 * Lets the user search recorded travels by name, a dd.MM.yyyy date range and a rectangle drawn on
 * an osmdroid map, then lists each matching travel day and draws the chosen day's track with
 * statistics and point markers. The find button clears the map and starts
 * TravelManager.searchTravel; its completion callback fills searchTravels with one row per travel
 * and day, sorts them and shows them through TravelAdapter. Tapping a row runs LoadTrackTask,
 * which fetches points in the background and hands them to drawPath. The fields selectedTrack,
 * isActivityOpen and progressDialog are shared by the list, the markers and the tasks. The
 * "map_layer_type" preference picks the tile source in initMap, and the mapsforge layer goes
 * through a storage-permission request and file checks before it is built.
 */
package com.app.LiveGPSTracker.app.search;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.LocationService;
import com.app.LiveGPSTracker.app.MapFragment;
import com.app.LiveGPSTracker.app.PointActivity;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.images.RoundedCornersTransformation;
import com.app.lgt.permissions.PermissionActivity;
import com.app.lgt.settings.Activity_Settings_Map;
import com.app.lgt.settings.SettingsScreen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SearchActivity extends AppCompatActivity {

    private final String Tag = "SearchActivity";

    /**
     * Holds every photo and icon marker that drawPath creates, so nearby markers merge into
     * clusters; it is emptied before each search and track load and is added to the overlays again
     * after a track is drawn.
     */
    private MapFragment.MyRadiusMarkerClusterer clusterer;

    /**
     * paramsCard is the container that the circular reveal animates, while pCard is the
     * search-parameter card whose visibility enterReveal, exitReveal and onBackPressed toggle.
     */
    private RelativeLayout paramsCard;
    /**
     * listCard holds the result list; animationSlideUp and animationSlideDown move it in and out,
     * and several handlers read its visibility to decide whether to hide it.
     */
    private CardView pCard, listCard;
    private ImageView closeButton, deleteZoneButton, fromButton, toButton;
    private LinearLayout zoneButtonLayout, zoneButton;
    private Button applyZoneButton, cancelZoneButton, findButton;
    private CheckBox wayCheck, pointCheck;
    private TextView selectButtonLabel;
    private TextInputEditText nameEdit, dateFromEdit, dateToEdit;

    private MapView mapView;
    private MapController mapController;
    private FloatingActionButton fab, locFab, layerButton;
    private ZoomControls zoomControls;
    private LocationService locationService;
    private RecyclerView recyclerView;

    /**
     * The search rectangle, shared with paintingSurface through setGeoZone; an empty point list
     * means no zone is selected, and the same object is re-added after every overlay clear so the
     * zone stays visible.
     */
    private Polygon searchZone;

    private TravelManager travelManager;

    /**
     * Request code for the map settings screen; any result for it recreates the activity so the
     * new map settings take effect.
     */
    private int SETTINGS_MAP = 1001;
    /**
     * The layer type stored before the last radio choice; it is written back when mapsforge
     * permission is refused or the map-download dialog is cancelled.
     */
    private int oldMapLayer = 0;

    private TravelAdapter listAdapter;
    /**
     * One entry per matching travel and day, newest travel first; it backs TravelAdapter, and both
     * selectedTrack and LoadTrackTask.position index into it.
     */
    private ArrayList<SearchTravel> searchTravels;

    /**
     * Index in searchTravels of the track on the map, or -1 for none; the adapter highlights that
     * row and a return from PointActivity reloads it.
     */
    private int selectedTrack = -1;

    /**
     * Drawing layer laid over the map on which the user sizes the search rectangle; it writes the
     * result into searchZone.
     */
    private CustomPaintingSurface paintingSurface;

    private SharedPreferences settings;

    private Toolbar toolbar;

    /**
     * Copied from the checkboxes when a search starts; drawPath reads these copies, so the line is
     * drawn only when showTrack is set and markers only when showPoint is set.
     */
    private boolean showTrack = true, showPoint = false;
    /**
     * isActivityOpen is set when a marker opens PointActivity and blocks a second launch until the
     * result returns; LoadTrackTask also reads it to skip the zoom-to-track after such a return.
     * selectMap is raised while the layer dialog is open.
     */
    private boolean isActivityOpen = false, selectMap = false;

    /**
     * One dialog reference reused by the index run, the search and track loading; each new
     * operation replaces it and its callbacks dismiss whatever it points to at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so the progress dialog's cancel and onPause can stop a running search.
     */
    private TravelManager.SearchTravelTask searchTask;
    private LoadTrackTask loadTask;
    /**
     * Request code for PointActivity; its result triggers a reload of the selected track in
     * onActivityResult.
     */
    private static final int POINT_REQUEST = 1002;

    /**
     * Task that builds the travel index on first start; it is started once in onCreate when the
     * "first_coords_index" flag is still set.
     */
    private TravelManager.IndexTravelTask indexTravelTask;

    /**
     * These four values are passed to RoundedCornersTransformation for every photo thumbnail
     * marker drawn in drawPath.
     */
    public static int sCorner = 15; // Скругление (радиус скругления углов)
    public static int sMargin = 2; // Отступы от краев (для квадратного фото, чтоб жирная обводка не обрезалась)
    public static String sColor = "#FFFFFF"; // Цвет обводки
    public static int sBorder = 10; // Толщина обводки


    @Override
    protected void attachBaseContext(Context context) {
        Logger.v(Tag, "OnAttach", false);
        // The base context is wrapped with the app's chosen locale before the activity attaches,
        // so every string and resource afterwards resolves in that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(context));
        // Lets this activity load code and resources from on-demand feature splits once the base
        // context is attached.
        SplitCompat.installActivity(this);
    }

    /**
     * Sets up the screen in a fixed order: views and adapter, then the map (initMap, controls,
     * overlays), then the search zone and clusterer, then listeners. The one-time index run comes
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(Tag, "activity create", true);

        // Applies the stored locale again before inflating the layout.
        Commons.initLocale(this);
        setContentView(R.layout.search_activity_layout);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        paintingSurface = (CustomPaintingSurface) findViewById(R.id.search_surface);

        layerButton = (FloatingActionButton) findViewById(R.id.layer_button);
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMapLayer();
            }
        });

        // Created before the adapter so getItemCount always has a list to read.
        searchTravels = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the toolbar arrow reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Takes the app-wide TravelManager from the Application object, so searches, index runs
        // and track loads share its state with the rest of the app.
        travelManager = App_Application.getInstance().getTravelManager();

        // Used only by setMapCenter to get one location fix for centring the map.
        locationService = new LocationService(this);

        FrameLayout mapFragment = findViewById(R.id.map_view);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        locFab = (FloatingActionButton) findViewById(R.id.location_fab);

        paramsCard = (RelativeLayout) findViewById(R.id.param_card);

        pCard = (CardView) findViewById(R.id.params_card);

        closeButton = (ImageView) findViewById(R.id.close_button);
        zoneButton = (LinearLayout) findViewById(R.id.select_layout);
        zoneButtonLayout = (LinearLayout) findViewById(R.id.zone_buttons_layout);
        applyZoneButton = (Button) findViewById(R.id.apply_zone_button);
        cancelZoneButton = (Button) findViewById(R.id.cancel_zone_button);
        wayCheck = (CheckBox) findViewById(R.id.way_check);
        pointCheck = (CheckBox) findViewById(R.id.point_check);
        selectButtonLabel = (TextView) findViewById(R.id.select_label);
        deleteZoneButton = (ImageView) findViewById(R.id.delete_zone_button);
        nameEdit = (TextInputEditText) findViewById(R.id.name_edit);
        dateFromEdit = (TextInputEditText) findViewById(R.id.from_edit);
        dateToEdit = (TextInputEditText) findViewById(R.id.to_edit);
        findButton = (Button) findViewById(R.id.apply_button);
        fromButton = (ImageView) findViewById(R.id.from_button);
        toButton = (ImageView) findViewById(R.id.to_button);
        recyclerView = (RecyclerView) findViewById(R.id.list_recycle);
        listCard = (CardView) findViewById(R.id.list_card);

        // Rows are laid out in a single vertical column; the adapter reads searchTravels directly,
        // so every change to that list is followed by notifyDataSetChanged.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        listAdapter = new TravelAdapter();
        recyclerView.setAdapter(listAdapter);

        // The map is built in code with the application context and only later placed into the
        // map_view frame; initMap needs it to exist first because it sets its tile provider.
        mapView = new MapView(getApplicationContext());

        // Runs before the controller, overlays and touch listener are set, so the tile source and
        // zoom limits are in place when the map is first laid out.
        initMap();

        zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
        // The zoom buttons start hidden and appear only while the user touches the map.
        zoomControls.setVisibility(View.GONE);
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

        // Re-centres on the current location without changing the zoom.
        locFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMapCenter(false);
            }
        });


        // Scale bar drawn with a thin line and small text, added as the first overlay.
        ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(mapView);
        mScaleBarOverlay.setLineWidth(1.0f);
        mScaleBarOverlay.setTextSize(11.0f);
        mapView.getOverlays().add(mScaleBarOverlay);

        mapController = (MapController) mapView.getController();
        // Shows the zoom buttons on touch and hides them five seconds after release; the event is
        // always passed on to mapView.onTouchEvent so panning and pinching still work.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A new touch cancels any pending hide, so the controls stay visible for the
                    // whole gesture.
                    case MotionEvent.ACTION_DOWN: {
                        if (zoom_timer != null) {
                            zoom_timer.cancel();
                            zoom_timer = null;
                        }
                        // Touch callbacks already run on the UI thread, so this shows the controls
                        // at once.
                        SearchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                zoomControls.setVisibility(View.VISIBLE);
                            }
                        });
                        // Touching the map slides the result list away so it does not cover the
                        // area being dragged.
                        if (listCard.getVisibility() == View.VISIBLE) {
                            animationSlideDown(listCard);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // Only one hide timer is scheduled; because ACTION_DOWN clears it, each
                        // release starts a fresh 5000 ms countdown that ends in SndTask.
                        if (zoom_timer == null) {
                            zoom_timer = new Timer();
                            zoom_timer.schedule(new SndTask(), 5000);
                        }
                        break;
                    }
                }
                return mapView.onTouchEvent(event);
            }
        });
        // Starting zoom; setMapCenter(true) sets the same level again once a location fix arrives.
        mapController.zoomTo(16);

        // The map becomes visible only now, after its tile source, controller and touch handling
        // are ready.
        mapFragment.addView(mapView);

        // The painting surface is bound to the map so it can convert screen positions to
        // coordinates; setGeoZone follows once searchZone exists.
        paintingSurface.init(mapView);
        // Asks for one location fix and centres at zoom 16 when it arrives.
        setMapCenter(true);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterReveal();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitReveal();
            }
        });

        // The track box starts checked, and both type filters stay disabled until a zone is
        // applied; deleting the zone disables them again.
        wayCheck.setChecked(true);
        wayCheck.setEnabled(false);
        pointCheck.setEnabled(false);

        searchZone = new Polygon(mapView);
        // Translucent green fill with alpha 70 of 255, so tiles stay readable under the zone.
        searchZone.setFillColor(Color.argb(70, 0, 255, 0));
        searchZone.setStrokeColor(Color.GREEN);
        searchZone.setStrokeWidth(2);
        // Returning true consumes taps on the zone, so they are not passed on to overlays or the
        // map beneath it.
        searchZone.setOnClickListener(new Polygon.OnClickListener() {

            @Override
            public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {
                return true;
            }
        });
        // The zone overlay is added once here; later clears re-add this same object.
        mapView.getOverlays().add(searchZone);
        paintingSurface.setGeoZone(searchZone);

        // Photo and icon markers within the given radius are merged into one cluster icon.
        clusterer = new MapFragment.MyRadiusMarkerClusterer(this);
        clusterer.setRadius(80);

        // Switches to zone-drawing mode: the parameter panel is hidden, the fabs are hidden, and
        // the drawing surface with its apply and cancel buttons appears only when locFab's hide
        // animation ends.
        zoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramsCard.setVisibility(View.INVISIBLE);

                // The surface waits for this callback so it does not show while the fab is still
                // animating out.
                locFab.addOnHideAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        zoneButtonLayout.setVisibility(View.VISIBLE);
                        paintingSurface.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
                fab.hide();
                locFab.hide();
                zoomControls.setVisibility(View.GONE);

                // If a zone already exists, its bounds (north, west, south, east) are given to the
                // surface so the current rectangle is shown for editing rather than a new default.
                if (searchZone != null && searchZone.getPoints().size() != 0) {
                    BoundingBox boundingBox = searchZone.getBounds();
                    paintingSurface.setSize((float) boundingBox.getLatNorth(), (float) boundingBox.getLonWest(), (float) boundingBox.getLatSouth(), (float) boundingBox.getLonEast());
                }
            }
        });

        // Leaves drawing mode without touching searchZone, so the previous zone and its label stay
        // as they were.
        cancelZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paramsCard.setVisibility(View.VISIBLE);
                zoneButtonLayout.setVisibility(View.INVISIBLE);
                paintingSurface.setVisibility(View.INVISIBLE);
                fab.show();
                locFab.show();
            }
        });

        applyZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setNewZone writes the drawn rectangle into searchZone, and updateDistance then
                // computes the side lengths in metres that getDistW and getDistH return.
                paintingSurface.setNewZone();
                paintingSurface.updateDistance();
                paramsCard.setVisibility(View.VISIBLE);
                zoneButtonLayout.setVisibility(View.INVISIBLE);
                paintingSurface.setVisibility(View.INVISIBLE);
                fab.show();
                locFab.show();

                // Label and filters change only when the surface actually produced points; an
                // empty result leaves the "not selected" state in place.
                if (searchZone.getPoints().size() != 0) {
                    // For example, widths of 120 and 80 give the label "120m x 80m", inserted into
                    // the zone_selected string.
                    String label = String.valueOf(paintingSurface.getDistW()) + "m" + " x " + String.valueOf(paintingSurface.getDistH()) + "m";
                    selectButtonLabel.setText(getString(R.string.zone_selected, label));
                    deleteZoneButton.setVisibility(View.VISIBLE);

                    wayCheck.setEnabled(true);
                    pointCheck.setEnabled(true);
                }
            }
        });

        // Removes the zone but keeps the Polygon object, so the surface and the overlay list still
        // refer to the same instance for the next drawing.
        deleteZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the point list in place empties the zone; invalidate then redraws the
                // map without it.
                searchZone.getPoints().clear();
                mapView.invalidate();
                deleteZoneButton.setVisibility(View.GONE);
                selectButtonLabel.setText(getString(R.string.zone_not_selected));

                wayCheck.setEnabled(false);
                pointCheck.setEnabled(false);
            }
        });

        // At least one of the two types stays selected: unchecking the track box while the point
        // box is off checks it again at once.
        wayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) { // если отключено
                    if (!pointCheck.isChecked()) { // если оба отключено
                        wayCheck.setChecked(true); // включим
                    }
                }
            }
        });

        // Same rule seen from the point box: it cannot be the last one unchecked.
        pointCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) { // если отключено
                    if (!wayCheck.isChecked()) { // если оба отключено
                        pointCheck.setChecked(true); // включим
                    }
                }
            }
        });

        // One listener serves both calendar buttons and tells them apart by view id.
        fromButton.setOnClickListener(dateListener);
        toButton.setOnClickListener(dateListener);

        // Runs a search once at least one criterion is given, after checking both date fields,
        // resetting the map and list, and opening a cancellable progress dialog.
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no name, no dates and no zone there is nothing to filter by, so only a
                // toast is shown.
                if (nameEdit.getText().length() == 0 && dateFromEdit.getText().length() == 0 &&
                        dateToEdit.getText().length() == 0 && searchZone.getPoints().size() == 0) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.search_not_start));
                } else {
                    // The dates are parsed only to check they match dd.MM.yyyy; a ParseException
                    // shows a toast and stops before anything is cleared. The raw text, not the
                    // parsed value, goes to searchTravel.
                    if (dateFromEdit.getText().length() != 0) {
                        try {
                            Date d1 = new SimpleDateFormat("dd.MM.yyyy").parse(dateFromEdit.getText().toString());
                            Timestamp t1 = new Timestamp(d1.getTime());
                        } catch (ParseException e) {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.date_error));
                            return;
                        }
                    }

                    if (dateToEdit.getText().length() != 0) {
                        try {
                            Date d1 = new SimpleDateFormat("dd.MM.yyyy").parse(dateToEdit.getText().toString());
                            Timestamp t1 = new Timestamp(d1.getTime());
                        } catch (ParseException e) {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.date_error));
                            return;
                        }
                    }
                    hideKeyboard(SearchActivity.this);

                    // Clears every overlay, open info window and clustered marker from the
                    // previous result, then puts back only the search zone.
                    mapView.getOverlays().clear();
                    InfoWindow.closeAllInfoWindowsOn(mapView);
                    if(clusterer != null) {
                        clusterer.getItems().clear();
                    }
                    mapView.getOverlays().add(searchZone);
                    // No row is selected in the new result, so the highlight and the PointActivity
                    // "days" extra start fresh.
                    selectedTrack = -1;
                    searchTravels.clear();
                    listAdapter.notifyDataSetChanged();
                    mapView.invalidate();
                    if (listCard.getVisibility() == View.VISIBLE) {
                        animationSlideDown(listCard);
                    }

                    // Copies the filter state that drawPath uses for every track loaded from this
                    // result.
                    showPoint = pointCheck.isChecked();
                    showTrack = wayCheck.isChecked();

                    progressDialog = new ProgressDialog(SearchActivity.this);
                    progressDialog.setMessage(getString(R.string.search_progress_message, "0/0"));
                    // Cancelling the dialog interrupts the search task if it has not finished yet.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                                searchTask.cancel(true);
                            }
                        }
                    });
                    progressDialog.show();

                    // The travel manager gets the zone, name text, both date strings and the two
                    // type flags, and reports progress and completion back through this listener.
                    searchTask = travelManager.searchTravel(searchZone, nameEdit.getText().toString(), dateFromEdit.getText().toString(), dateToEdit.getText().toString(), wayCheck.isChecked(), pointCheck.isChecked(), new TravelManager.OnSearchListener() {
                        @Override
                        public void OnProgress(int position, int lenght) {
                            if(progressDialog != null) {
                                progressDialog.setMessage(getString(R.string.search_progress_message, String.valueOf(position) + "/" + String.valueOf(lenght)));
                            }
                        }

                        @Override
                        public void OnSearchComplete(ArrayList<TravelManager.Travel> travels, HashMap<Integer, ArrayList<Integer>> list) {
                            if(progressDialog != null) {
                                progressDialog.dismiss();

                                searchTravels.clear();
                                if(travels != null && list != null) {
                                    for (TravelManager.Travel travel : travels) {
                                        for (int day : list.get(travel.getId())) {
                                            searchTravels.add(new SearchTravel(travel, day));
                                        }
                                    }
                                }
                                // Orders rows by travel creation value, newest first; rows of the
                                // same travel keep no defined order between them.
                                Collections.sort(searchTravels, new DateComp());
                                listAdapter.notifyDataSetChanged();

                                // With results, the parameter card is hidden and the list slides
                                // in; with none, a dialog that only closes is shown.
                                if (searchTravels.size() != 0) {
                                    pCard.setVisibility(View.INVISIBLE);

                                    animationSlideUp(listCard);
                                } else {
                                    AlertDialog.Builder adb = new AlertDialog.Builder(SearchActivity.this);
                                    adb.setTitle(getString(R.string.search_header));
                                    adb.setMessage(getString(R.string.search_not_found));
                                    adb.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    adb.create().show();
                                }
                            }
                        }
                    });
                }
            }
        });

        Drawable drawable = getResources().getDrawable(R.drawable.ic_marker);
        Glide.with(this)
                .load(drawable)
                .fitCenter()
                .into(new CustomTarget<Drawable>(200, 200) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The cluster icon is set asynchronously once Glide delivers the marker
                        // drawable scaled into a 200 by 200 target; the resource is used as a
                        // BitmapDrawable.
                        Bitmap clusterIcon = ((BitmapDrawable)resource).getBitmap();
                        clusterer.setIcon(clusterIcon);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });

        // On first start, a non-cancellable dialog blocks the screen while createTravelsIndex
        // runs; the flag is cleared only in the completion callback, so an interrupted run starts
        // again next time.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if(settings.getBoolean("first_coords_index", true)) {
            progressDialog = new ProgressDialog(SearchActivity.this);
            progressDialog.setMessage(getString(R.string.index_message, "0/0"));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Progress arrives as position and length and replaces the dialog message, for example
            // "3/15".
            indexTravelTask = travelManager.createTravelsIndex(new TravelManager.OnSearchListener() {
                @Override
                public void OnProgress(int position, int lenght) {
                    progressDialog.setMessage(getString(R.string.index_message, String.valueOf(position) + "/" + String.valueOf(lenght)));
                }

                @Override
                public void OnSearchComplete(ArrayList<TravelManager.Travel> travels, HashMap<Integer, ArrayList<Integer>> list) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        // commit writes the flag synchronously, so the stored state is updated
                        // before the callback returns.
                        settings.edit().putBoolean("first_coords_index", false).commit();
                    }
                }
            });
        }
    }

    /**
     * Handles three request codes independently: 5000 for the storage permission, SETTINGS_MAP for
     * map settings, and POINT_REQUEST for a return from PointActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5000 is the code used when selectMapLayer asks for WRITE_EXTERNAL_STORAGE for the
        // mapsforge layer.
        if (requestCode == 5000) {
            if (CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Logger.v(Tag, "Permission WRITE_EXTERNAL_STORAGE granted", false);
                showMapsForge();
            } else {
                Logger.v(Tag, "Permission WRITE_EXTERNAL_STORAGE not granted", false);
                // Without permission the mapsforge choice is undone by restoring the layer saved
                // in oldMapLayer.
                settings.edit().putInt("map_layer_type", oldMapLayer).commit();
            }
        }
        // Recreating rebuilds the map from scratch so changed map settings are read in initMap.
        if (requestCode == SETTINGS_MAP) {
            recreate();
        }
        // After PointActivity closes, the selected track is loaded and drawn again; isActivityOpen
        // is still true, so LoadTrackTask keeps the current view instead of zooming to the track,
        // then clears the flag.
        if (requestCode == POINT_REQUEST) {
            if(selectedTrack != -1) {
                loadTask = new LoadTrackTask(selectedTrack);

                progressDialog = new ProgressDialog(SearchActivity.this);
                progressDialog.setMessage(getString(R.string.search_list_track));
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                            loadTask.cancel(true);
                            travelManager.setTrackLoadCancel(true);
                        }
                    }
                });
                progressDialog.show();
                loadTask.execute();
            } else {
                // With no track selected nothing is redrawn, but the launch guard must still be
                // released.
                isActivityOpen = false;
            }
        }
    }

    /**
     * Resizes the parameter card and the list for the new orientation; the same sizing runs in
     * onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pCard.getLayoutParams();

        View layoutView;

        // In landscape the card is right-aligned at full height and two thirds of the display
        // width, and the list is half the width; on a 1920-pixel display that gives 1280 and 960.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth()/1.5);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            layoutView = findViewById(R.id.list_layout);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) layoutView.getLayoutParams();
            listParams.width = getWindowManager().getDefaultDisplay().getWidth()/2;
        }
        else {
            // In portrait the card spans the width and wraps its height, and the list takes
            // width/1.2; on a 1080-pixel display that is 900.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            layoutView = findViewById(R.id.list_layout);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) layoutView.getLayoutParams();
            listParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth()/1.2);
        }
    }

    /**
     * Applies the orientation-dependent sizes of the card and the list each time the screen comes
     * back, then sets the toolbar title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pCard.getLayoutParams();

        View layoutView;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth()/1.5);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            layoutView = findViewById(R.id.list_layout);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) layoutView.getLayoutParams();
            listParams.width = getWindowManager().getDefaultDisplay().getWidth()/2;
        }
        else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            layoutView = findViewById(R.id.list_layout);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) layoutView.getLayoutParams();
            listParams.width = (int) (getWindowManager().getDefaultDisplay().getWidth()/1.2);
        }

        // The title is set here rather than once in onCreate, so it is applied again on every
        // resume.
        toolbar.setTitle(getString(R.string.search_header));
    }

    /**
     * Shows the parameter card; on Lollipop and later it grows as a circle from the centre of the
     * main fab over 500 ms, and earlier versions just make it visible.
     */
    private void enterReveal() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int myLocation[] = new int[2];
            fab.getLocationInWindow(myLocation);

            // The close button is re-enabled here because exitReveal disables it.
            closeButton.setEnabled(true);

            // The centre is the middle of the fab in its parent's coordinates, moved up by the
            // toolbar height; for example fab y 1400, height 112 and toolbar 168 give cy = 1400 +
            // 56 - 168 = 1288.
            int cx = (int) fab.getX() + fab.getWidth() / 2;
            int cy = (int) fab.getY() + fab.getHeight() / 2 - toolbar.getHeight();

            // The larger side of the container is used as the end radius; a 1080 by 1500 container
            // gives 1500.
            int finalRadius = Math.max(paramsCard.getWidth(), paramsCard.getHeight());

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(paramsCard, cx, cy, 0, finalRadius);

            // The card must be visible before the animation starts, or the reveal would have
            // nothing to draw.
            pCard.setVisibility(View.VISIBLE);
            anim.setDuration(500);
            anim.start();
        } else {
            pCard.setVisibility(View.VISIBLE);
        }
        int orientation = getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
    }

    /**
     * Hides the parameter card, on newer versions by shrinking the reveal circle back to the fab
     * centre, and always closes the soft keyboard.
     */
    private void exitReveal() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int myLocation[] = new int[2];
            fab.getLocationInWindow(myLocation);

            // Disabled while the circle shrinks so a second tap cannot start another exit;
            // enterReveal enables it again.
            closeButton.setEnabled(false);

            int cx = (int) fab.getX() + fab.getWidth() / 2;
            int cy = (int) fab.getY() + fab.getHeight() / 2 - toolbar.getHeight();

            int initialRadius = Math.max(paramsCard.getWidth(), paramsCard.getHeight());
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(paramsCard, cx, cy, initialRadius, 0);

            // The card may only turn invisible after the shrink finishes, otherwise it would
            // vanish at once.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    pCard.setVisibility(View.INVISIBLE);
                }
            });

            anim.setDuration(500);
            anim.start();
        } else {
            pCard.setVisibility(View.INVISIBLE);
        }
        hideKeyboard(this);
    }

    /**
     * Timer that hides the zoom controls; null means no hide is pending. It is set on touch
     * release and cleared on touch down and by SndTask.
     */
    private Timer zoom_timer;

    /**
     * Runs on the Timer's own thread, so both the view change and the reset of zoom_timer are
     * posted to the UI thread.
     */
    private class SndTask extends TimerTask {
        @Override
        public void run() {
            Logger.v("MapFragment", "Timer Task enabled", false);
            SearchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (zoom_timer != null) {
                        zoom_timer.cancel();
                    }
                    zoom_timer = null;
                    zoomControls.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Static so any activity can close the keyboard; SearchActivity calls it before searching and
     * when the parameter card closes.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Centres the map on the first location fix and then stops the location service, so each call
     * moves the map once; with zoom true it also sets zoom 16.
     */
    private void setMapCenter(boolean zoom) {
        locationService.addFusedLocationListener(new LocationService.OnFusedLocationListener() {
            @Override
            public void OnChangeLocation(Location location) {
                // Null fixes are ignored and the service keeps running until a real location
                // arrives.
                if (location != null) {
                    GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                    if(zoom) {
                        mapController.zoomTo(16.0);
                    }
                    mapController.animateTo(geoPoint);
                    mapController.setCenter(geoPoint);
                    locationService.stop();
                }
            }
        });
        // Started after the listener is registered, so the first fix is not missed.
        locationService.start();
    }

    /**
     * Configures the map from preferences: the tile cache folder, zoom limits, and one of three
     * tile paths chosen by "map_layer_type" (below 9 a preset online source, 9 Bing, 10 local
     * mapsforge files). The method also runs again after layer changes and dialog cancels.
     */
    private void initMap() {

        int map_type = settings.getInt("map_layer_type", 0);

        // perm is true when the write permission is missing; the folder error is shown only when
        // permission exists but the folder still cannot be written.
        boolean perm = !CustomTools.check_permission(SearchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String map_path_profile = settings.getString("pref_map_folder", Commons.getMapPath(SearchActivity.this));
        // Tiles are cached under the configured map folder's "tiles" subfolder; an unwritable
        // folder keeps osmdroid's current paths.
        if (CustomTools.is_write_access(map_path_profile)) {
            org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(new File(map_path_profile));
            org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new File(map_path_profile + "/tiles"));
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue("lgtmd");
        } else {
            if (!perm) {
                show_alert(SearchActivity.this, getWindow(), getString(R.string.map_folder_error));
            }
        }
        // Zoom cannot go below level 3 for any layer.
        mapView.setMinZoomLevel(3.0);
        // A fresh online tile provider is set first; the mapsforge branch replaces it when local
        // maps load.
        mapView.setTileProvider(new MapTileProviderBasic(SearchActivity.this));
        // Types 0 to 8 are passed to MapFragment.setTile, which picks the matching online source.
        if (map_type < MapFragment.MAP_BING) {
            MapFragment.setTile(mapView, map_type);
            mapView.setMaxZoomLevel(19.9);
        }
        if (map_type == MapFragment.MAP_BING) {
            setBingTile(SearchActivity.this, mapView);
            // Bing tiles are drawn at their native pixel size instead of being scaled to screen
            // density.
            mapView.setTilesScaledToDpi(false);
            mapView.setMaxZoomLevel(19.9);
        }
        // The mapsforge layer needs storage permission; without it the preference drops back to
        // layer 0 and initMap runs again.
        if (map_type == MapFragment.MAP_OFFLINE) {
            if (CustomTools.check_permission(SearchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The folder preference defaults to "rtt" under the external storage root; it is
                // used on the older storage path.
                String map_path_mapsforge = settings.getString("pref_mapsforge_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtt");

                AndroidGraphicFactory.createInstance(getApplication()); // Paint needs Android Graphic Context, initialize here with current Context

                // If the theme cannot be read from assets, the error is logged and the theme stays
                // null for the tile source.
                AssetsRenderTheme xmlRenderTheme = null;
                try {

                    xmlRenderTheme = new AssetsRenderTheme(SearchActivity.this.getAssets(), "mapsforge/", "osmarender.xml");
                } catch (Exception e) {
                    Logger.e("MapFragment", e.getMessage(), false);
                }

                // Counts map files that opened without error; zero leads to the download dialog.
                int count_maps = 0;
                // With scoped storage, maps are read from a tree URI the user granted earlier,
                // stored as a string; an empty string means no folder was chosen.
                if (FileUtils.isNewApiRequired()) {
                    String mapsforge_storage = FileUtils.getMapsForgeStorage(SearchActivity.this);
                    if (mapsforge_storage.length() == 0) {
                        downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                    } else {
                        Uri uri = Uri.parse(mapsforge_storage);
                        DocumentFile dir = DocumentFile.fromTreeUri(SearchActivity.this, uri);
                        Logger.v(Tag, "Found file " + uri.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(SearchActivity.this, uri), true);
                        // A missing or unreadable tree shows the scoped-storage message instead of
                        // loading maps.
                        if (dir != null && dir.exists() && dir.canRead()) {
                            Logger.v(Tag, "Mapsforge folder access granted", true);
                            DocumentFile[] files = dir.listFiles();
                            Logger.v(Tag, "Mapsforge folder access granted.", true);
                            if (files != null) {
                                ArrayList<File> mapsforgeList = new ArrayList<>();
                                for (DocumentFile file : files) {
                                    // Only readable files whose name ends in ".map", in any letter
                                    // case, are opened.
                                    if (file.canRead() && file.getName().toLowerCase().endsWith(".map")) {
                                        try {
                                            // Each file is opened through the content resolver,
                                            // and the stream is handed to MapFile as a
                                            // FileInputStream.
                                            MapFile mapFile = new MapFile((FileInputStream) getContentResolver().openInputStream(file.getUri()));
                                            mapsforgeList.add(new File(FileUtils.getFullPathFromTreeUri(SearchActivity.this, uri), file.getName()));
                                            mapFile.close();
                                            count_maps++;
                                            Logger.v(Tag, "Found file " + file.getName() + " with size " + file.length() + " URI " + file.getUri().getLastPathSegment() + ". File loaded", true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Logger.v(Tag, "Found file " + file.getName() + " with size " + file.length() + " URI " + file.getUri().getLastPathSegment() + ". File corrupted", true);
                                        }
                                    }
                                }
                                Logger.v(Tag, "Loaded " + count_maps + " map files.", true);
                                if (count_maps != 0) {
                                    MapsForgeTileSource mapsforge = MapsForgeTileSource.createFromFiles(mapsforgeList.toArray(new File[mapsforgeList.size()]), xmlRenderTheme, "osmarender.xml");
                                    MapsForgeTileProvider provider = new MapsForgeTileProvider(new SimpleRegisterReceiver(SearchActivity.this), mapsforge, null);
                                    // The tile cache is cleared so tiles rendered from an earlier
                                    // source are not shown over the new maps.
                                    provider.clearTileCache();
                                    mapView.setTileProvider(provider);
                                } else {
                                    downloadMapDialog(R.string.map_nofiles_message);
                                }
                            }
                            // Covers the case where listFiles returned null and no file was
                            // examined.
                            if (files == null) {
                                downloadMapDialog(R.string.map_nofiles_message);
                            }
                        } else {
                            downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                        }
                    }
                } else {
                    // On older storage the configured folder is scanned directly; an empty set
                    // shows the download dialog.
                    Set<File> maps = MapFragment.findMapFiles(map_path_mapsforge);
                    if (maps.size() == 0) {
                        downloadMapDialog(R.string.map_nofiles_message);
                    }
                    File[] mapsforgeFiles = maps.toArray(new File[maps.size()]);

                    try {
                        if (!FileUtils.isNewApiRequired()) {
                            MapsForgeTileSource mapsforge = MapsForgeTileSource.createFromFiles(mapsforgeFiles, xmlRenderTheme, "osmarender.xml");
                            MapsForgeTileProvider provider = new MapsForgeTileProvider(new SimpleRegisterReceiver(SearchActivity.this), mapsforge, null);
                            provider.clearTileCache();
                            mapView.setTileProvider(provider);
                        }
                    } catch (RuntimeException e) {
                        Logger.v(Tag, e.toString(), false);

                        int bad_file = 0;
                        int count_file = 0;
                        try {
                            // If every file opens on its own, the loop ends without an exception
                            // and no dialog is shown.
                            for (count_file = 0; count_file < mapsforgeFiles.length; count_file++) {
                                new MapFile(mapsforgeFiles[count_file]).close();
                                bad_file = count_file;
                            }
                        } catch (RuntimeException e1) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(SearchActivity.this, android.R.style.Theme_Panel));
                            adb.setTitle(getString(R.string.error));
                            // The text after the first colon in the error message is read as a
                            // byte count and shown in megabytes; for example 52428800 becomes 50
                            // Mb. If that text is not a number, a generic message is used instead.
                            String[] error_ = e1.getMessage().split(":");
                            long error__ = 0;
                            try {
                                error__ = Long.valueOf(error_[1].trim()) / (1024 * 1024);
                            } catch (RuntimeException e2) {

                            }
                            if (error__ != 0) {
                                adb.setMessage(mapsforgeFiles[count_file].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(error__) + " Mb\n" + getString(R.string.map_question_error));
                            } else {
                                adb.setMessage(mapsforgeFiles[count_file].getName() + "\n" + getString(R.string.map_load1_error) + " " + getString(R.string.map_question_error));
                            }

                            // A final copy is needed because the dialog callback may only capture
                            // effectively final variables.
                            final File finalMaps = mapsforgeFiles[count_file];
                            adb.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes deletes the failing map file and closes the screen; No
                                    // only closes it.
                                    finalMaps.delete();
                                    finish();
                                }
                            });
                            adb.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            adb.show();
                        }
                    }
                }
            } else {
                // Resetting to 0 ends the recursion, because type 0 never reaches this branch.
                settings.edit().putInt("map_layer_type", MapFragment.MAP_ONLINE).commit();
                initMap();
            }
        }
        // Online tiles may be downloaded; offline sources ignore this.
        mapView.setUseDataConnection(true);


        // Built-in zoom buttons are off because the screen uses its own ZoomControls, while pinch
        // zoom stays on.
        mapView.setBuiltInZoomControls(false);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);
    }
    /**
     * Shows a one-button panel that sends the user to map settings when no usable mapsforge maps
     * are found; backing out of it restores the previous layer.
     */
    private void downloadMapDialog(int int_resource) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_two_buttons, null, false);
        final Dialog alert = new Dialog(this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();
        Window window = alert.getWindow();
        // The size comes from the visible display frame read through the dialog window's decor
        // view.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(layout);
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);

        int orientation = getResources().getConfiguration().orientation;

        // Both sizes are fractions of the frame width; in portrait a 1080-pixel frame gives a 972
        // by 972 dialog, and in landscape a 1920-pixel frame gives 1344 by 960.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            alert.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            alert.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
        }

        Button cancel_btn = (Button) alert.findViewById(R.id.cancel_btn_dlg);
        // Only the settings button is offered; the dialog is dismissed with back.
        cancel_btn.setVisibility(View.GONE);
        Button apply_btn = (Button) alert.findViewById(R.id.apply_btn_dlg);
        apply_btn.setText(getString(R.string.map_settings_go_text));
        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored settings password must be entered first; a wrong password shows a toast
                // and closes the dialog without opening settings.
                if (settings.getString(getString(R.string.pref_in_passwd), "").length() != 0) {
                    SettingsScreen.enterPropertiesPasswordDlg(SearchActivity.this, new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean correctPasswrd) {
                            if (correctPasswrd) {
                                Intent intent = new Intent(SearchActivity.this, Activity_Settings_Map.class);
                                startActivityForResult(intent, SETTINGS_MAP);
                                alert.dismiss();
                            } else {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.enter_passwd_error));
                                alert.dismiss();
                            }
                        }

                        @Override
                        public void onPasswordCancel() {
                            alert.dismiss();
                        }
                    });
                } else {
                    // Opened for a result so that returning from map settings recreates this
                    // screen.
                    Intent intent = new Intent(getApplicationContext(), Activity_Settings_Map.class);
                    startActivityForResult(intent, SETTINGS_MAP);
                    alert.dismiss();
                }

            }
        });

        // Backing out restores the layer stored before the mapsforge choice and rebuilds the map
        // with it.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                settings.edit().putInt("map_layer_type", oldMapLayer).commit();
                initMap();
            }
        });

        // The message resource passed in selects which explanation is shown.
        TextView textMessage = (TextView) alert.findViewById(R.id.caption_text);
        textMessage.setText(getString(int_resource));

        alert.show();
    }

    /**
     * Switches a map to Bing aerial imagery with labels; any exception is logged and the previous
     * tile source stays.
     */
    public static void setBingTile(Context context, MapView view) {
        try {
            String Imagery = "AerialWithLabels";
            // Builds the language tag from the three-letter ISO language code twice, so an English
            // default locale gives "eng-eng".
            String Language = Locale.getDefault().getISO3Language() + "-" + Locale.getDefault().getISO3Language();
            BingMapTileSource bingSource = new BingMapTileSource(Language);
            // The API key is fetched through the given context before the style is applied.
            BingMapTileSource.retrieveBingKey(context);
            bingSource.setStyle(Imagery);
            view.setTileSource(bingSource);
        } catch (Exception e) {
            Logger.e("set bing tile", "", e, false);
        }
    }

    /**
     * Shows a non-cancellable message panel with a single OK button, 80 percent as wide as the
     * given window's visible frame.
     */
    public static void show_alert(Context context, Window window, String message) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_alert, null, false);
        Rect displayRectangle = new Rect();

        Window alert_window = window;
        // The frame is measured from the caller's window, not the new dialog, so the width follows
        // the screen behind it.
        alert_window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final Dialog custom_alert = new Dialog(context, android.R.style.Theme_Panel);
        custom_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custom_alert.setContentView(layout);

        custom_alert.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), LinearLayout.LayoutParams.WRAP_CONTENT);

        custom_alert.setCancelable(false);
        custom_alert.setCanceledOnTouchOutside(false);

        TextView text_ = (TextView) layout.findViewById(R.id.Alert_Message);
        text_.setText(message);

        TextView Alert_Yes = (TextView) layout.findViewById(R.id.Alert_Yes);
        Alert_Yes.setText(context.getString(R.string.ok));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The OK text is centred and given weight 2.2 within the button row, since the No button
        // is hidden.
        params.weight = (float) 2.2;
        params.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        Alert_Yes.setLayoutParams(params);

        Alert_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                custom_alert.dismiss();
            }
        });

        TextView Alert_No = (TextView) layout.findViewById(R.id.Alert_No);
        Alert_No.setVisibility(View.GONE);

        custom_alert.show();
    }

    /**
     * Stops a running search or track load when the screen leaves the foreground; a cancelled
     * AsyncTask does not run onPostExecute, so nothing is drawn afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        locationService.stop();
        super.onDestroy();
    }

    /**
     * Back closes the topmost layer first: the result list, then zone drawing, then the parameter
     * card, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if(listCard.getVisibility() == View.VISIBLE) {
            animationSlideDown(listCard);
        } else if(paintingSurface.getVisibility() == View.VISIBLE) {
            // Reuses the cancel button's handler so back leaves drawing mode exactly as cancel
            // does.
            cancelZoneButton.callOnClick();
        } else if(pCard.getVisibility() == View.VISIBLE) {
            exitReveal();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    /**
     * The search action toggles the result list, showing a toast when there are no results to
     * show.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            if (listCard.getVisibility() == View.VISIBLE) {
                animationSlideDown(listCard);
            } else if(searchTravels.size() != 0){
                animationSlideUp(listCard);
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.search_list_empty));
            }
        }

        // true is returned for every item, so no other handler receives the selection.
        return true;
    }

    /**
     * Binds searchTravels to the rows and starts track loading when a row is tapped.
     */
    private class TravelAdapter extends RecyclerView.Adapter<TravelAdapter.TariffViewHolder> {
        private SparseBooleanArray visibleList = new SparseBooleanArray();
        View view;

        //конструктор
        public TravelAdapter() {
        }


        /**
         * Rows are inflated from search_list_item without attaching, as RecyclerView requires.
         */
        @Override
        public TariffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false);
            return new TariffViewHolder(view);
        }

        /**
         * Highlights the row at selectedTrack, fills name, day and creation text, and makes the
         * card tappable; after the selection changes, the whole list is rebound.
         */
        @Override
        public void onBindViewHolder(TariffViewHolder holder, final int position) {

            // The selected row gets a grey background with white text and icon; other rows use the
            // list colour on white.
            if(position == selectedTrack) {
                holder.cv.setBackgroundColor(Color.parseColor("#BDBDBD"));
                holder.titleText.setTextColor(Color.WHITE);
                holder.dayText.setTextColor(Color.WHITE);
                holder.createText.setTextColor(Color.WHITE);
                holder.icon.setColorFilter(getApplicationContext().getResources().getColor(R.color.colorWhite));
            } else {
                holder.cv.setBackgroundColor(Color.parseColor("#FFFFFF"));
                holder.titleText.setTextColor((int) getApplicationContext().getResources().getColor(R.color.colorList));
                holder.dayText.setTextColor((int) getApplicationContext().getResources().getColor(R.color.colorList));
                holder.createText.setTextColor((int) getApplicationContext().getResources().getColor(R.color.colorList));
                holder.icon.setColorFilter(getApplicationContext().getResources().getColor(R.color.colorList));
            }

            holder.titleText.setText(getString(R.string.search_name_label, searchTravels.get(position).getTravel().getTravelName()));
            // Day 0 marks a travel with no day data, and the row shows the empty-track text
            // instead of a day number.
            if(searchTravels.get(position).getDay() != 0) {
                holder.dayText.setText(getString(R.string.search_day_label, String.valueOf(searchTravels.get(position).getDay())));
            } else {
                holder.dayText.setText(getString(R.string.load_track_empty));
            }
            // The creation value is shown through TravelManager.getNormalDate and also logged in
            // raw form.
            holder.createText.setText(getString(R.string.search_create_label, TravelManager.getNormalDate(searchTravels.get(position).getTravel().getCreated())));
            Logger.v(Tag, String.valueOf("date: " + searchTravels.get(position).getTravel().getCreated()), false);

            // position is captured when the row is bound, so the task loads the row shown at that
            // time.
            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchTravels.get(position).getDay() != 0) {
                        loadTask = new LoadTrackTask(position);

                        progressDialog = new ProgressDialog(SearchActivity.this);
                        progressDialog.setMessage(getString(R.string.search_list_track));
                        // selectedTrack is set before the task runs, so the highlight and the
                        // "days" extra in markers refer to this row.
                        selectedTrack = position;
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling both interrupts the task and sets the manager's
                                // cancel flag that getTrackByIdWithCancel checks.
                                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                    loadTask.cancel(true);
                                    travelManager.setTrackLoadCancel(true);
                                }
                            }
                        });
                        progressDialog.show();
                        loadTask.execute();
                    } else {
                        // A row without day data cannot be drawn; the list closes and a toast
                        // explains why.
                        animationSlideDown(listCard);
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.load_track_empty) + " " + getString(R.string.load_track_message));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return searchTravels.size();
        }

        private class TariffViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText, dayText, createText;
            private CardView cv;
            private ImageView icon;

            public TariffViewHolder(View view) {
                super(view);
                titleText = (TextView) view.findViewById(R.id.name_text);
                dayText = (TextView) view.findViewById(R.id.day_text);
                createText = (TextView) view.findViewById(R.id.create_text);
                cv = (CardView) view.findViewById(R.id.list_card);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }
    }

    /**
     * Pairs one travel with one matching day number; 0 marks a travel for which no day was found.
     */
    private class SearchTravel {
        TravelManager.Travel travel;
        int day;

        public SearchTravel(TravelManager.Travel travel, int day) {
            this.travel = travel;
            this.day = day;
        }

        public TravelManager.Travel getTravel() {
            return travel;
        }

        public void setTravel(TravelManager.Travel travel) {
            this.travel = travel;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }
    }

    /**
     * Makes the view visible and slides it in from the right by its own width over 200 ms;
     * fill-after keeps it at its final position.
     */
    public static void animationSlideUp(View view){
        view.setVisibility(View.VISIBLE);
        // The start offset is the current width, so a view that has not been laid out yet (width
        // 0) appears without sliding.
        TranslateAnimation animate = new TranslateAnimation(
                view.getWidth(),
                0,
                0,
                0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Slides a visible view out to the right over 200 ms and then makes it invisible; a view that
     * is already hidden is left alone.
     */
    public static void animationSlideDown(View view){
        if(view.getVisibility() == View.VISIBLE) {
            TranslateAnimation animate = new TranslateAnimation(
                    0,
                    view.getWidth(),
                    0,
                    0);
            animate.setDuration(200);
            animate.setFillAfter(true);
            view.startAnimation(animate);
            animate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before hiding, because fill-after would otherwise
                    // keep the view shifted and the next slide-in would start from there.
                    view.clearAnimation();
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Draws one day of a travel in a single pass over its points: it builds the track polylines,
     * collects statistics, and queues point and photo markers. It then adds an end marker whose
     * info window shows the statistics.
     */
    public void drawPath(ArrayList<TravelManager.TravelPoint> list, int travelId, int trackColor, String day) {
        // Every statistic is seeded from the first point, so an empty list only shows the "track
        // empty" toast.
        if(list.size() != 0) {
            List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
            Polyline trackLine = new Polyline();
            double maxSpeed = list.get(0).getSpeed();
            double maxAltitude = list.get(0).getAltitude();
            double minAltitude = list.get(0).getAltitude();
            double avgSpeedSum = 0;
            double totalDistance = 0;
            double totalTime = 0;
            int countTrack = 0, countPoint = 0, countPicture = 0;

            TravelManager.TravelPoint pointBefore = null;
            // Speed and altitude extremes and the speed sum include every point, whatever its
            // type.
            for (TravelManager.TravelPoint point : list) {
                if (maxSpeed < point.getSpeed()) {
                    maxSpeed = point.getSpeed();
                }
                maxAltitude = maxAltitude < point.getAltitude() ? point.getAltitude() : maxAltitude;
                minAltitude = minAltitude > point.getAltitude() ? point.getAltitude() : minAltitude;
                avgSpeedSum += point.getSpeed();

                // Type 0 points form the track line; types 1 and 2 count as points and type 3 as
                // pictures.
                if(point.getPointType() == 0) {
                    countTrack++;
                }
                if(point.getPointType() > 0 && point.getPointType() < 3) {
                    countPoint++;
                }
                if(point.getPointType() == 3) {
                    countPicture++;
                }

                // Distance and time add the step from the previous point unless a new section
                // starts in a travel whose parts are not joined; that jump is skipped.
                if (pointBefore != null) {
                    TravelManager.Travel travel = travelManager.getTravelById(travelId);
                    if(travel.getJoinParts() == 0 && point.getBeginSection() == 1) {
                        totalDistance += 0;
                        totalTime += 0;
                    } else {
                        // For example two points 35 m apart with unixtime 1000 and 1012 add 35 to
                        // totalDistance and 12 to totalTime.
                        totalDistance += TravelManager.distanceBetween(pointBefore, point); // метры - расстояние между точками
                        totalTime += (point.getUnixtime() - pointBefore.getUnixtime()); // в секундах
                    }
                }

                GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());

                TravelManager.Travel travel = travelManager.getTravelById(travelId);
                // When parts are not joined, a section start closes the current line and adds it
                // in the track colour, then opens a new one, so no segment bridges the gap. These
                // closed lines carry no id and no click handler.
                if(travel.getJoinParts() == 0 && point.getBeginSection() == 1) {
                    trackLine.setPoints(geoPoints);
                    trackLine.setColor(trackColor);
                    mapView.getOverlayManager().add(trackLine);
                    trackLine = new Polyline();
                    geoPoints = new ArrayList<GeoPoint>();
                }

                // Only type 0 points enter the line, and only when the track filter was on at
                // search time.
                if (showTrack && point.getPointType() == 0) {
                    geoPoints.add(geoPoint);
                }
                // A photo point gets a marker from its stored thumbnail if it has one, otherwise
                // from its image file, and otherwise the generic photo icon; all three are loaded
                // asynchronously by Glide.
                if (point.getPointType() == 3 && showPoint) { // точка фото - рисуем минитюру

                    // Thumbnail bytes skip both Glide caches and are scaled to 150 pixels with
                    // rounded, bordered corners.
                    if(point.getThumbnail() != null && point.getThumbnail().length != 0) {
                        final byte[] imageBitmap;
                        imageBitmap = point.getThumbnail();

                        Glide.with(getApplicationContext())
                                .load(imageBitmap)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .override(150)
                                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getApplicationContext(), sCorner, sMargin, sColor, sBorder)))
                                .into(new CustomTarget<Drawable>(150, 150) {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                                        // Marker ids have the form "point_" plus the point id; the
                                        // polyline's click handler compares marker ids with the
                                        // day string.
                                        Marker marker = new Marker(mapView);
                                        marker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                        marker.setIcon(resource);
                                        marker.setId("point_" + point.getId());

                                        marker.setTitle(point.getNamePoint());
                                        // Tapping opens PointActivity with the point as JSON, the
                                        // travel id and the selected row's day number.
                                        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                            @Override
                                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                Intent intent = new Intent(getApplicationContext(), PointActivity.class);
                                                TravelManager.TravelPoint travelPointBaseClone = point.clone();
                                                // The thumbnail is removed from the copy so the
                                                // image bytes are not serialized into the intent
                                                // extra.
                                                travelPointBaseClone.setThumbnail(null);
                                                intent.putExtra("point", new Gson().toJson(travelPointBaseClone));
                                                intent.putExtra("id", travelId);
                                                intent.putExtra("days", String.valueOf(searchTravels.get(selectedTrack).getDay()));
                                                // The guard stops repeated taps from opening several
                                                // detail screens; onActivityResult or LoadTrackTask
                                                // releases it.
                                                if (!isActivityOpen) {
                                                    startActivityForResult(intent, POINT_REQUEST);
                                                    isActivityOpen = true;
                                                }
                                                return true;
                                            }
                                        });
                                        // Markers go to the clusterer rather than the overlay
                                        // list; since Glide may deliver after drawPath returns,
                                        // both the map and the clusterer are invalidated here.
                                        clusterer.add(marker);
                                        mapView.invalidate();
                                        clusterer.invalidate();
                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {

                                    }
                                });
                    } else {
                        // With no thumbnail, the image file named in the point is looked up
                        // through the travel manager.
                        if(!point.getImageFile().equals("")) {
                            File photoFile = travelManager.getImageFile(travelManager.getTravelById(travelId), point);
                            if (photoFile != null && photoFile.exists()) {
                                Glide.with(getApplicationContext())
                                        .load(photoFile)
                                        .fitCenter()
                                        .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getApplicationContext(), sCorner, sMargin, sColor, sBorder)))
                                        .into(new CustomTarget<Drawable>(150, 150) {
                                            @Override
                                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                                                Marker marker = new Marker(mapView);
                                                marker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                                marker.setIcon(resource);
                                                marker.setId("point_" + point.getId());

                                                marker.setTitle(point.getNamePoint());
                                                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                    @Override
                                                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                        Intent intent = new Intent(getApplicationContext(), PointActivity.class);
                                                        TravelManager.TravelPoint travelPointBaseClone = point.clone();
                                                        travelPointBaseClone.setThumbnail(null);
                                                        intent.putExtra("point", new Gson().toJson(travelPointBaseClone));
                                                        intent.putExtra("id", travelId);
                                                        intent.putExtra("days", String.valueOf(searchTravels.get(selectedTrack).getDay()));
                                                        if (!isActivityOpen) {
                                                            startActivityForResult(intent, POINT_REQUEST);
                                                            isActivityOpen = true;
                                                        }
                                                        return true;
                                                    }
                                                });
                                                clusterer.add(marker);
                                                mapView.invalidate();
                                                clusterer.invalidate();
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {

                                            }
                                        });
                            } else {
                                // When the file is missing, a 100-pixel generic photo icon stands
                                // in, and its tap handler also requires a selected row.
                                Glide.with(getApplicationContext())
                                        .load(getResources().getDrawable(R.drawable.map_point_photo))
                                        .fitCenter()
                                        .into(new CustomTarget<Drawable>(100, 100) {
                                            @Override
                                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                                Marker marker = new Marker(mapView);
                                                marker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                                marker.setIcon(resource);
                                                marker.setId("point_" + point.getId());

                                                marker.setTitle(point.getNamePoint());
                                                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                    @Override
                                                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                        if (selectedTrack != -1) {
                                                            Intent intent = new Intent(getApplicationContext(), PointActivity.class);
                                                            TravelManager.TravelPoint travelPointBaseClone = point.clone();
                                                            travelPointBaseClone.setThumbnail(null);
                                                            intent.putExtra("point", new Gson().toJson(travelPointBaseClone));
                                                            intent.putExtra("id", travelId);
                                                            intent.putExtra("days", String.valueOf(searchTravels.get(selectedTrack).getDay()));
                                                            if (!isActivityOpen) {
                                                                startActivityForResult(intent, POINT_REQUEST);
                                                                isActivityOpen = true;
                                                            }
                                                        }
                                                        return true;
                                                    }
                                                });
                                                clusterer.add(marker);
                                                mapView.invalidate();
                                                clusterer.invalidate();
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {

                                            }
                                        });
                            }
                        }
                    }
                }

                // A type 2 point uses the icon that MapFragment.getIcon returns for the point's
                // icon index.
                if (point.getPointType() == 2 && showPoint) { // точка птички
                    Glide.with(getApplicationContext())
                            .load(getResources().getDrawable(MapFragment.getIcon(point.getIconPoint())))
                            .fitCenter()
                            .into(new CustomTarget<Drawable>(100, 100) {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    Marker marker = new Marker(mapView);
                                    marker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                    marker.setIcon(resource);
                                    marker.setId("point_" + point.getId());

                                    marker.setTitle(point.getNamePoint());
                                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            Intent intent = new Intent(getApplicationContext(), PointActivity.class);
                                            TravelManager.TravelPoint travelPointBaseClone = point.clone();
                                            travelPointBaseClone.setThumbnail(null);
                                            intent.putExtra("point", new Gson().toJson(travelPointBaseClone));
                                            intent.putExtra("id", travelId);
                                            intent.putExtra("days", String.valueOf(searchTravels.get(selectedTrack).getDay()));
                                            if (!isActivityOpen) {
                                                startActivityForResult(intent, POINT_REQUEST);
                                                isActivityOpen = true;
                                            }
                                            return true;
                                        }
                                    });
                                    clusterer.add(marker);
                                    mapView.invalidate();
                                    clusterer.invalidate();
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });
                }

                // A type 1 point always uses the map_point drawable.
                if (point.getPointType() == 1 && showPoint) { // точка распрыг
                    Glide.with(getApplicationContext())
                            .load(getResources().getDrawable(R.drawable.map_point))
                            .fitCenter()
                            .into(new CustomTarget<Drawable>(100, 100) {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    Marker marker = new Marker(mapView);
                                    marker.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                    marker.setIcon(resource);
                                    marker.setId("point_" + point.getId());
                                    marker.setTitle(point.getNamePoint());
                                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            Intent intent = new Intent(getApplicationContext(), PointActivity.class);
                                            TravelManager.TravelPoint travelPointBaseClone = point.clone();
                                            travelPointBaseClone.setThumbnail(null);
                                            intent.putExtra("point", new Gson().toJson(travelPointBaseClone));
                                            intent.putExtra("id", travelId);
                                            intent.putExtra("days", String.valueOf(searchTravels.get(selectedTrack).getDay()));
                                            if (!isActivityOpen) {
                                                startActivityForResult(intent, POINT_REQUEST);
                                                isActivityOpen = true;
                                            }
                                            return true;
                                        }
                                    });
                                    clusterer.add(marker);
                                    mapView.invalidate();
                                    clusterer.invalidate();
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });
                }
                // Remembered so the next point can add the distance and time between the two.
                pointBefore = point;
            }
            // Point speeds are treated as metres per second; 3.6 turns them into km/h. The average
            // is the plain mean over all points, so speeds 2 and 4 give 3 m/s, which is 10.8 km/h.
            maxSpeed *= 3.6; // вывод скорость умножил на 3,6
            // в км/ч
            double avgSpeed = (avgSpeedSum / list.size()) * 3.6;
            // The last open section becomes the clickable line, identified by the day number.
            trackLine.setPoints(geoPoints);
            trackLine.setId(day);
            trackLine.setColor(trackColor);
            trackLine.setId(day); // ставим день номер дня как идентификатор

            // Tapping the line moves it and any overlay whose id equals the day to the end of the
            // overlay list, so they are drawn above everything else.
            trackLine.setOnClickListener(new Polyline.OnClickListener() {
                @Override
                public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                    String id = polyline.getId();
                    // Removing and adding again places the polyline last in the list, which is the
                    // top drawing layer.
                    mapView.getOverlays().remove(polyline);
                    mapView.getOverlayManager().add(polyline);
                    // Only Marker overlays are checked; the end marker is the one that carries the
                    // day as its id.
                    for (Overlay overlay : mapView.getOverlays()) {
                        if (overlay instanceof Marker) {
                            Marker marker = (Marker) overlay;
                            if(marker.getId().equals(id)) {
                                mapView.getOverlays().remove(overlay);
                                mapView.getOverlayManager().add(marker);
                            }
                        }
                    }
                    mapView.invalidate();
                    return true;
                }
            });
            mapView.getOverlayManager().add(trackLine);

            // поиск последней точки трека
            Marker startMarker = new Marker(mapView);
            // The end marker goes on the last track point, found by scanning backwards; for point
            // types [0, 0, 3] that is the second point.
            TravelManager.TravelPoint lastPoint = null;
            for(int i = list.size()-1; i >= 0; i--){
                if(list.get(i).getPointType() == 0) {
                    lastPoint = list.get(i);
                    break;
                }
            }
            // With no type 0 point at all, the final point of the list is used.
            if(lastPoint == null) {
                lastPoint = list.get(list.size()-1);
            }
            startMarker.setPosition(new GeoPoint(lastPoint.getLatitude(), lastPoint.getLongitude()));
            // For the travel being recorded right now, on today's day, the end marker is a
            // direction arrow in the track colour; otherwise it shows the day number as text.
            if(travelManager.isTravelStarted() && travelManager.getCurrentTravel().getId() == travelId && day.equals(String.valueOf(travelManager.getTodayById(travelId)))) {
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                startMarker.setIcon(new MapFragment.MarkerDrawable(getApplicationContext(), getResources(), trackColor, 24));
                // The rotation is 360 minus the azimuth of the list's final point, so an azimuth
                // of 90 gives 270.
                startMarker.setRotation(360 - list.get(list.size()-1).getAzimuth());
            } else {
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                // The TextDrawable prints the day string in the track colour, at size 34.
                startMarker.setIcon(new MapFragment.TextDrawable(getResources(), day, trackColor, 34));
            }
            // The same id as the polyline, so a tap on the line also lifts this marker to the top.
            startMarker.setId(day);

            // The total seconds are formatted as a UTC time of day; 3725 seconds becomes
            // "01:02:05", and a total of 24 hours or more wraps past midnight.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            startMarker.setTitle(getString(R.string.track_data_title));

            // Builds the HTML snippet: distance in km with two decimals, the formatted duration,
            // top and average speed rounded to whole numbers above 1 km/h and shown with two
            // decimals otherwise (so 12.7 gives 13, 0.54 stays 0.54), altitudes with one decimal,
            // and the three point counts.
            String trackInfo = "<br><b><font color=\"#00BCD4\">" + getString(R.string.distance_label) + "</font></b> " + String.format("%.2f", (double) (totalDistance / 1000)) + " " + getString(R.string.dist_vlt_text) + "<br><b><font color=\"#00BCD4\">" + getString(R.string.time_label) + "</font></b> " + dateFormat.format((totalTime * 1000)) + "<br><br><b>" + getString(R.string.speed_label) + "</b><br><b><font color=\"#00BCD4\">  " + getString(R.string.vmax_label) + "</font></b> "
                    + (maxSpeed > 1 ? Math.round(maxSpeed) : String.format("%.2f", maxSpeed)) + " " + getString(R.string.speed_vlt_text) + "<br><b><font color=\"#00BCD4\">  " + getString(R.string.vavg_label) + "</font></b> " + (avgSpeed > 1 ? Math.round(avgSpeed) : String.format("%.2f", avgSpeed)) +
                    " " + getString(R.string.speed_vlt_text) + "<br><br><b>" + getString(R.string.alt_label) + "</b><br><b><font color=\"#00BCD4\">  " + getString(R.string.hmax_label) + "</font></b> " + String.format("%.1f", maxAltitude) + " " + getString(R.string.alt_vlt_text) + "<br><b><font color=\"#00BCD4\">"
                    + "  " + getString(R.string.hmin_label) + "</font></b> " + String.format("%.1f", minAltitude) + " " + getString(R.string.alt_vlt_text) + "<br><br>" + getString(R.string.track_label) + " " + countTrack + "<br>" + getString(R.string.textpoint_label) + " " + countPoint + "<br>" + getString(R.string.photopoint_label) + " " + countPicture + "<br>";

            startMarker.setSnippet(trackInfo);
            // Tapping the end marker only opens its statistics window.
            startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    startMarker.showInfoWindow();
                    return true;
                }
            });

            // The clusterer goes in before the end marker, so clusters are drawn beneath it.
            mapView.getOverlays().add(clusterer);
            mapView.getOverlays().add(startMarker);
            mapView.invalidate();
            clusterer.invalidate();
        } else {

            // An empty day shows a toast and leaves the map as prepared by the caller.
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.track_empty));
        }
    }


    /**
     * Opens the layer dialog with the stored layer pre-selected; choosing a radio button saves the
     * new type and rebuilds the map right away, except that mapsforge may need a permission
     * request first.
     */
    private void selectMapLayer() {
        selectMap = true;
        // The dialog is built by MapFragment.initAlert from the map_layers_dlg_layout layout.
        final Dialog widgets_dlg = MapFragment.initAlert(SearchActivity.this, this, R.layout.map_layers_dlg_layout);


        TextView title = (TextView) widgets_dlg.findViewById(R.id.title_text);
        title.setText(getString(R.string.map_title));

        CheckBox speed_check = (CheckBox) widgets_dlg.findViewById(R.id.speed_check);
        CheckBox height_check = (CheckBox) widgets_dlg.findViewById(R.id.height_check);

        RadioGroup radioGroup = (RadioGroup) widgets_dlg.findViewById(R.id.radiogroup);
        RadioButton osm_button = (RadioButton) widgets_dlg.findViewById(R.id.osm_button);
        RadioButton bing_button = (RadioButton) widgets_dlg.findViewById(R.id.bing_button);
        RadioButton mapsforge_button = (RadioButton) widgets_dlg.findViewById(R.id.mapsforge_button);
        RadioButton de_button = (RadioButton) widgets_dlg.findViewById(R.id.de_button);
        RadioButton hot_button = (RadioButton) widgets_dlg.findViewById(R.id.hot_button);
        RadioButton fr_button = (RadioButton) widgets_dlg.findViewById(R.id.fr_button);
        RadioButton otm_button = (RadioButton) widgets_dlg.findViewById(R.id.otm_button);
        RadioButton cycl_button = (RadioButton) widgets_dlg.findViewById(R.id.cycl_button);
        RadioButton hydda_button = (RadioButton) widgets_dlg.findViewById(R.id.hydda_button);
        RadioButton stamen_button = (RadioButton) widgets_dlg.findViewById(R.id.stamen_button);
        RadioButton carto_button = (RadioButton) widgets_dlg.findViewById(R.id.carto_button);

        // Stored types map to buttons: 0 osm, 1 de, 2 hot, 3 fr, 4 otm, 5 cycl, 6 hydda, 7 stamen,
        // 8 carto, 9 bing, 10 mapsforge.
        int map_type = settings.getInt("map_layer_type", 0);
        if (map_type == MapFragment.MAP_ONLINE) {
            osm_button.setChecked(true);
        }
        if (map_type == MapFragment.DE_ONLINE) {
            de_button.setChecked(true);
        }
        if (map_type == MapFragment.HOT_ONLINE) {
            hot_button.setChecked(true);
        }
        if (map_type == MapFragment.FR_ONLINE) {
            fr_button.setChecked(true);
        }
        if (map_type == MapFragment.OTM_ONLINE) {
            otm_button.setChecked(true);
        }
        if (map_type == MapFragment.CYCL_ONLINE) {
            cycl_button.setChecked(true);
        }
        if (map_type == MapFragment.HYDDA_ONLINE) {
            hydda_button.setChecked(true);
        }
        if (map_type == MapFragment.STAMEN_ONLINE) {
            stamen_button.setChecked(true);
        }
        if (map_type == MapFragment.CARTO_ONLINE) {
            carto_button.setChecked(true);
        }
        if (map_type == MapFragment.MAP_BING) {
            bing_button.setChecked(true);
        }
        if (map_type == MapFragment.MAP_OFFLINE) {
            mapsforge_button.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The current type is saved first so a refused permission or a cancelled download
                // dialog can restore it.
                oldMapLayer = settings.getInt("map_layer_type", 0);

                // Any id not listed below, including the osm button, maps to type 0.
                int map_type = MapFragment.MAP_ONLINE;
                if (checkedId == R.id.de_button) {
                    map_type = MapFragment.DE_ONLINE;
                }
                if (checkedId == R.id.hot_button) {
                    map_type = MapFragment.HOT_ONLINE;
                }
                if (checkedId == R.id.fr_button) {
                    map_type = MapFragment.FR_ONLINE;
                }
                if (checkedId == R.id.otm_button) {
                    map_type = MapFragment.OTM_ONLINE;
                }
                if (checkedId == R.id.cycl_button) {
                    map_type = MapFragment.CYCL_ONLINE;
                }
                if (checkedId == R.id.hydda_button) {
                    map_type = MapFragment.HYDDA_ONLINE;
                }
                if (checkedId == R.id.stamen_button) {
                    map_type = MapFragment.STAMEN_ONLINE;
                }
                if (checkedId == R.id.carto_button) {
                    map_type = MapFragment.CARTO_ONLINE;
                }
                if (checkedId == R.id.bing_button) {
                    map_type = MapFragment.MAP_BING;
                }
                if (checkedId == R.id.mapsforge_button) {
                    map_type = MapFragment.MAP_OFFLINE;
                }

                // commit writes synchronously, so initMap or the permission result reads the new
                // type.
                settings.edit().putInt("map_layer_type", map_type).commit();
                widgets_dlg.dismiss();
                selectMap = false;
                if (map_type == MapFragment.MAP_OFFLINE) {
                    // Without storage permission the request goes through PermissionActivity with
                    // code 5000, and onActivityResult continues from there.
                    if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionActivity.startForResult(SearchActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5000);
                    } else {
                        showMapsForge();
                    }
                } else {
                    // Online layers need no checks and are applied at once.
                    initMap();
                }
            }

        });

        // The settings button closes the dialog and opens map settings, behind the password when
        // one is stored; a wrong password only shows a toast.
        Button apply_btn = (Button) widgets_dlg.findViewById(R.id.apply_btn_dlg);
        apply_btn.setText(getString(R.string.map_settings_button));
        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgets_dlg.dismiss();
                selectMap = false;
                if (settings.getString(getString(R.string.pref_in_passwd), "").length() != 0) {
                    SettingsScreen.enterPropertiesPasswordDlg(SearchActivity.this, new SettingsScreen.OnSettingsPasswordInputListener() {
                        @Override
                        public void onPasswordInput(boolean correctPasswrd) {
                            if (correctPasswrd) {
                                Intent intent = new Intent(SearchActivity.this, Activity_Settings_Map.class);
                                startActivityForResult(intent, SETTINGS_MAP);
                            } else {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.enter_passwd_error));
                            }
                        }

                        @Override
                        public void onPasswordCancel() {

                        }
                    });
                } else {
                    startActivityForResult(new Intent(SearchActivity.this, Activity_Settings_Map.class), SETTINGS_MAP);
                }
            }
        });

        // Cancelling the dialog leaves selectMap set to true.
        widgets_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectMap = true;
            }
        });
        widgets_dlg.show();

    }

    /**
     * Orders search rows by their travel's creation value, largest first.
     */
    public static class DateComp implements Comparator<SearchTravel> {
        @Override
        public int compare(SearchTravel o1, SearchTravel o2) {
            // o1 is placed after o2 when its value is smaller, before it when larger, and equal
            // values compare as equal.
            if(o1.getTravel().getCreated() < o2.getTravel().getCreated()) {
                return 1;
            } else if(o1.getTravel().getCreated() > o2.getTravel().getCreated()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Opens a date picker for the from or to field, starting at the date already typed if it can
     * be read, and writes the chosen date back in dd.MM.yyyy form.
     */
    View.OnClickListener dateListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    int month = (monthOfYear + 1);
                    if (v.getId() == R.id.from_button) {
                        dateFromEdit.setText((dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth) + "." + (month < 10 ? "0" + month : month) + "." + year);
                    }
                    if (v.getId() == R.id.to_button) {
                        dateToEdit.setText((dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth) + "." + (month < 10 ? "0" + month : month) + "." + year);
                    }
                }
            };

            // Zero here means no date was read from the field.
            int calendar_year = 0;
            int calendar_month = 0;
            int calendar_day = 0;
            if (v.getId() == R.id.from_button && dateFromEdit.getText().length() != 0) {
                String date_setText = dateFromEdit.getText().toString();
                // The field text is split on dots; for example "05.03.2024" gives year 2024, month
                // 2 (Calendar months start at 0) and day 5.
                String[] date = date_setText.split("\\.");
                if (date.length == 3) {
                    try {
                        calendar_year = Integer.parseInt(date[2]);
                        calendar_month = (Integer.parseInt(date[1]) - 1);
                        calendar_day = Integer.parseInt(date[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (v.getId() == R.id.to_button && dateToEdit.getText().length() != 0) {
                String date_setText = dateToEdit.getText().toString();
                String[] date = date_setText.split("\\.");
                if (date.length == 3) {
                    try {
                        calendar_year = Integer.parseInt(date[2]);
                        calendar_month = (Integer.parseInt(date[1]) - 1);
                        calendar_day = Integer.parseInt(date[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            DatePickerDialog datePickerDialog = null;
            // A picker starting at the parsed date is used only when year and day are non-zero
            // (month 0 is January); it gets the date listener when created.
            if (calendar_year != 0 && calendar_day != 0) {
                datePickerDialog = new DatePickerDialog(SearchActivity.this, onDateSetListener, calendar_year, calendar_month, calendar_day);
            } else {
                // Before API 24 the picker is created with its own listener at today's date; from
                // API 24 the context-only constructor is used, which also starts at today.
                if (Build.VERSION.SDK_INT < 24) {
                    final Calendar c = Calendar.getInstance();
                    final DatePickerDialog dialog = new DatePickerDialog(SearchActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Day and month are padded to two digits, so 5 March 2024 becomes
                            // "05.03.2024", the format the find button parses.
                            int month = (monthOfYear + 1);
                            if (v.getId() == R.id.from_button) {
                                dateFromEdit.setText((dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth) + "." + (month < 10 ? "0" + month : month) + "." + year);
                            }
                            if (v.getId() == R.id.to_button) {
                                dateToEdit.setText((dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth) + "." + (month < 10 ? "0" + month : month) + "." + year);
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog = dialog;
                } else {
                    datePickerDialog = new DatePickerDialog(SearchActivity.this);
                }
            }

            // From API 24 the date listener is also attached after creation, which the
            // context-only picker needs.
            if (Build.VERSION.SDK_INT >= 24) {
                datePickerDialog.setOnDateSetListener(onDateSetListener);
            }


            datePickerDialog.show();

        }
    };

    /**
     * Checks that mapsforge map files exist before switching to that layer; if any are found
     * initMap builds the source, otherwise the download dialog is shown.
     */
    private void showMapsForge() {
        // Default folder for the older storage path, the same default as in initMap.
        String map_path_mapsforge = settings.getString("pref_mapsforge_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtt");

        AndroidGraphicFactory.createInstance(getApplication()); // Паинт требует андроидного GraphicsContext, проинициализируем в текущем контексте
        int count_maps = 0;

        // With scoped storage only the granted folder is checked, and only readable ".map" files
        // are counted; they are not opened here.
        if (FileUtils.isNewApiRequired()) {
            String mapsforge_storage = FileUtils.getMapsForgeStorage(SearchActivity.this);
            if (mapsforge_storage.length() == 0) {
                downloadMapDialog(R.string.mapsforge_scoped_empty_message);
            } else {
                Uri uri = Uri.parse(mapsforge_storage);
                DocumentFile dir = DocumentFile.fromTreeUri(SearchActivity.this, uri);
                Logger.v(Tag, "Found file " + uri.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(SearchActivity.this, uri), true);
                if (dir != null && dir.exists() && dir.canRead()) {
                    Logger.v(Tag, "Mapsforge folder access granted", true);
                    DocumentFile[] files = dir.listFiles();
                    Logger.v(Tag, "Mapsforge folder access granted.", true);
                    if (files != null) {
                        for (DocumentFile file : files) {
                            if (file.canRead() && file.getName().toLowerCase().endsWith(".map")) {
                                count_maps++;
                            }
                        }
                    }
                    // With files present, initMap does the actual loading and handles any files
                    // that fail.
                    if (count_maps == 0) {
                        downloadMapDialog(R.string.map_nofiles_message);
                    } else {
                        initMap();
                    }
                }
            }
        } else {
            // On the older path, the same folder scan as in initMap decides between the download
            // dialog and building the map.
            Set<File> maps = MapFragment.findMapFiles(map_path_mapsforge);
            if (maps.size() == 0) {
                downloadMapDialog(R.string.map_nofiles_message);
            } else {
                initMap();
            }
        }

    }

    /**
     * Loads one search row's track off the UI thread and draws it: the overlays are cleared before
     * the load and the drawing happens after it.
     */
    private class LoadTrackTask extends AsyncTask<Void, Void, Void> {

        /**
         * Index into searchTravels, fixed when the task is created; list receives the loaded
         * points.
         */
        private int position;
        private ArrayList<TravelManager.TravelPoint> list;

        public LoadTrackTask(int position) {
            this.position = position;
        }

        /**
         * Runs on the UI thread before loading, so the old track, info windows and clustered
         * markers disappear at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mapView.getOverlays().clear();
            InfoWindow.closeAllInfoWindowsOn(mapView);
            if(clusterer != null) {
                clusterer.getItems().clear();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Loads the points of the row's travel and day; the manager's cancel flag, set when
            // the progress dialog is cancelled, can end the load early.
            list = travelManager.getTrackByIdWithCancel(searchTravels.get(position).getTravel().getId(), searchTravels.get(position).getDay());
            return null;
        }

        /**
         * No drawing happens on cancel, since onPostExecute is skipped for a cancelled task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Back on the UI thread, the map is rebuilt only while the activity is still alive.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!isFinishing() && mapView != null) {

                // The zone is re-added first so it lies beneath the drawn track.
                mapView.getOverlays().add(searchZone);
                // Searched tracks are always drawn in red, labelled with the row's day number.
                drawPath(list, searchTravels.get(position).getTravel().getId(), Color.RED, String.valueOf(searchTravels.get(position).getDay()));
                animationSlideDown(listCard);
                // Bounds are computed from the loaded points for the zoom below.
                final BoundingBox bounds = MapFragment.computeArea(list);
                // Returning from PointActivity keeps the current view; otherwise the map zooms to
                // the track once layout has run, with 100 pixels of padding.
                if (!isActivityOpen) {
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.zoomToBoundingBox(bounds, true, 100);
                        }
                    });
                }
                // Released here as well as in onActivityResult, so markers can open details again.
                isActivityOpen = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Rebinding the list moves the highlight to the new selectedTrack.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Lets the user pick one map point by long-pressing an OpenStreetMap view, then returns it to the
 * calling activity. onCreate builds the map, a scale bar and the click and touch handlers. A long
 * press drops one marker and records rounded coordinates in point_lat/point_lon. The apply button
 * writes them to shared preferences under lostlat/lostlon and finishes with result 10005, and
 * SetMapCenter reads the same keys, so the next opening starts at the last applied point. Touches
 * show the zoom buttons, and a Timer hides them five seconds after the finger lifts; the touch
 * handler, the timer task and onDestroy all share zoom_timer.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class Activity_Map extends Activity {
    private static final String Tag = "LGTA_Activity_Map";
    private MapController mapController;
    private CustomMapView mapView;
    /**
     * Chosen point, rounded to four decimals. A value of 0.0 in either field means no point is
     * chosen: the apply button checks for it and the cancel button restores it.
     */
    private double point_lat;
    private double point_lon;
    /**
     * Taken from the launching intent's "point_type" extra and handed back unchanged in the result
     * intent. It stays 0 when the extra is missing.
     */
    private int point_type;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private ZoomControls zoomControls;
    /**
     * Pending hide of the zoom buttons; null means none is scheduled. At most one Timer exists at
     * a time, because ACTION_UP creates one only while this is null and ACTION_DOWN cancels it.
     */
    private Timer zoom_timer;
    public final Handler mHandler = new Handler();
    final Runnable close_zoom = new Runnable() {
        @Override
        public void run() {
            Activity_Map.this.zoom_timer = null;
            Activity_Map.this.zoomControls.setVisibility(8);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v("LGTA_Activity_Map", "OnAttach", false);
        // Wraps the context with the app locale before the activity uses it, then lets SplitCompat
        // make installed split modules available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("LGTA_Activity_Map", "activity create", true);
        Commons.initLocale(this);
        setContentView(R.layout.map_activity);
        // osmdroid settings are loaded from the default preferences before the map view is
        // constructed, so the view picks them up.
        Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        try {
            // getExtras() returns null when the intent has no extras. The resulting
            // NullPointerException is swallowed and point_type keeps its default 0.
            this.point_type = getIntent().getExtras().getInt("point_type");
        } catch (NullPointerException | NumberFormatException e) {
        }
        this.point_lat = 0.0d;
        this.point_lon = 0.0d;
        FrameLayout map_frame = (FrameLayout) findViewById(R.id.map_view);
        this.mapView = new CustomMapView(this);
        this.mapView.setTileSource(TileSourceFactory.MAPNIK);
        // Built-in zoom buttons are off because the layout's ZoomControls are shown and hidden by
        // the touch handler below.
        this.mapView.setBuiltInZoomControls(false);
        this.mapView.setClickable(true);
        this.settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        this.settings_editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

        ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(this.mapView);
        mScaleBarOverlay.setLineWidth(1.0f);
        mScaleBarOverlay.setTextSize(11.0f);
        this.mapView.getOverlays().add(mScaleBarOverlay);
        this.mapController = (MapController) this.mapView.getController();
        // Needs settings and mapController, which are both assigned just above. The centering
        // itself is posted and runs later.
        SetMapCenter();
        this.mapView.invalidate();
        // The confirm/cancel panel stays hidden until a long press places a point.
        final TransparentPanelBtns bottom_panel = (TransparentPanelBtns) findViewById(R.id.bottom_panel);
        bottom_panel.setVisibility(8);
        final TextView point_hint = (TextView) findViewById(R.id.make_point_hint);
        final TextView apply_text = (TextView) findViewById(R.id.apply_point_text);
        final TextView cancel_text = (TextView) findViewById(R.id.cancel_point_text);
        LinearLayout cancel_btn = (LinearLayout) findViewById(R.id.cancel_point);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling greys the label, hides the zoom buttons and the panel, removes the
                // marker and resets the point to the 0.0 "none" state. The activity stays open for
                // another long press.
                cancel_text.setTextColor(-7829368);
                if (Activity_Map.this.zoomControls.getVisibility() == 0) {
                    Activity_Map.this.zoomControls.setVisibility(8);
                }
                bottom_panel.setVisibility(8);
                Activity_Map.this.DeleteOverlay(ItemizedIconOverlay.class);
                Activity_Map.this.point_lat = 0.0d;
                Activity_Map.this.point_lon = 0.0d;
            }
        });
        LinearLayout apply_btn = (LinearLayout) findViewById(R.id.apply_point);
        apply_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                apply_text.setTextColor(-7829368);
                // A zero coordinate marks that no point is chosen. Applying without a long press
                // therefore shows an error toast and finishes without calling setResult.
                if (Activity_Map.this.point_lat == 0.0d || Activity_Map.this.point_lon == 0.0d) {
                    CustomTools.ShowToast(Activity_Map.this, Activity_Map.this.getString(R.string.tracker_fixpointvariants_error_wrong_point));
                    Activity_Map.this.finish();
                    return;
                }
                // Stored as strings because SetMapCenter reads them back with getString and parses
                // them. lostsignaltime records when the point was applied.
                Activity_Map.this.settings_editor.putString("lostlat", String.valueOf(Activity_Map.this.point_lat));
                Activity_Map.this.settings_editor.putString("lostlon", String.valueOf(Activity_Map.this.point_lon));
                Activity_Map.this.settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
                // commit() writes synchronously, so the values are stored before the caller
                // receives the result.
                Activity_Map.this.settings_editor.commit();
                Intent it = new Intent();
                it.putExtra("point_type", Activity_Map.this.point_type);
                Activity_Map.this.setResult(10005, it);
                Activity_Map.this.finish();
            }
        });
        this.mapView.setOnLongpressListener(new CustomMapView.OnLongpressListener() {

            @Override
            public void onLongpress(MapView view, GeoPoint longpressLocation) {
                // Goes through runOnUiThread so the view changes run on the UI thread, whatever
                // thread delivers the callback.
                Activity_Map.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (Activity_Map.this.zoomControls.getVisibility() == 0) {
                            Activity_Map.this.zoomControls.setVisibility(8);
                        }
                        // Shows the panel, hides the hint and turns both labels white, undoing the
                        // grey set by an earlier apply or cancel press.
                        bottom_panel.setVisibility(0);
                        point_hint.setVisibility(8);
                        apply_text.setTextColor(-1);
                        cancel_text.setTextColor(-1);
                        if (longpressLocation != null) {
                            // RoundingMode.UP rounds away from zero at four decimals: 55.123412
                            // becomes 55.1235 and -37.12341 becomes -37.1235. new
                            // BigDecimal(double) uses the exact binary value, so a coordinate that
                            // prints with four decimals may still move up by one unit in the last
                            // place.
                            Activity_Map.this.point_lat = new BigDecimal(longpressLocation.getLatitude()).setScale(4, RoundingMode.UP).doubleValue();
                            Activity_Map.this.point_lon = new BigDecimal(longpressLocation.getLongitude()).setScale(4, RoundingMode.UP).doubleValue();
                            // Removing every earlier ItemizedIconOverlay keeps at most one marker.
                            // The marker sits at the unrounded press location, while the stored
                            // point is rounded.
                            Activity_Map.this.DeleteOverlay(ItemizedIconOverlay.class);
                            List<OverlayItem> items = new ArrayList<>();
                            OverlayItem point_item = new OverlayItem("", "", longpressLocation);
                            point_item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                            items.add(point_item);
                            ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<>(Activity_Map.this, items, null);
                            Activity_Map.this.mapView.getOverlays().add(anotherItemizedIconOverlay);
                            Activity_Map.this.mapView.invalidate();
                        }
                    }
                });
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Other actions, such as moves, leave
                // the timer alone.
                int action = event.getAction();
                if (action != 0) {
                    // Lifting the finger schedules the hide five seconds later, but only if no
                    // hide is already pending.
                    if (action == 1 && Activity_Map.this.zoom_timer == null) {
                        Activity_Map.this.zoom_timer = new Timer();
                        Activity_Map.this.zoom_timer.schedule(new SndTask(Activity_Map.this), 5000L);
                    }
                } else {
                    // A new touch cancels the pending hide, so the buttons stay visible while the
                    // finger is down.
                    if (Activity_Map.this.zoom_timer != null) {
                        Activity_Map.this.zoom_timer.cancel();
                        Activity_Map.this.zoom_timer = null;
                    }
                    Activity_Map.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            RelativeLayout baseLayout = (RelativeLayout) Activity_Map.this.findViewById(R.id.base_map_layout);
                            // With the panel hidden, the zoom buttons align to the parent's bottom
                            // and are centred horizontally (rules 12 and 14). With the panel
                            // shown, they go above it (rule 2) so the two do not overlap.
                            if (bottom_panel.getVisibility() == 8) {
                                RelativeLayout.LayoutParams t = new RelativeLayout.LayoutParams(-2, -2);
                                t.addRule(12, Activity_Map.this.zoomControls.getId());
                                t.addRule(14, Activity_Map.this.zoomControls.getId());
                                t.setMargins(0, 0, 0, 5);
                                Activity_Map.this.zoomControls.setLayoutParams(t);
                                baseLayout.updateViewLayout(Activity_Map.this.zoomControls, t);
                            } else if (bottom_panel.getVisibility() == 0) {
                                RelativeLayout.LayoutParams t2 = new RelativeLayout.LayoutParams(-2, -2);
                                t2.addRule(2, bottom_panel.getId());
                                t2.addRule(14, Activity_Map.this.zoomControls.getId());
                                t2.setMargins(0, 0, 0, 5);
                                Activity_Map.this.zoomControls.setLayoutParams(t2);
                                baseLayout.updateViewLayout(Activity_Map.this.zoomControls, t2);
                            }
                            Activity_Map.this.zoomControls.setVisibility(0);
                        }
                    });
                }
                return true;
            }
        });
        this.zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
        this.zoomControls.setVisibility(8);
        this.zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity_Map.this.mapController.zoomIn();
            }
        });
        this.zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity_Map.this.mapController.zoomOut();
            }
        });
        map_frame.addView(this.mapView);
        this.mapView.invalidate();
    }

    /**
     * Centres the map on the last applied point at zoom 16. When lostlat/lostlon are absent, empty
     * or "0.0", it uses one of two fixed points at zoom 6, with country preference "ru" or "by"
     * picking the second. The stored strings come from String.valueOf in the apply handler, which
     * is why Double.valueOf can parse them back.
     */
    private void SetMapCenter() {
        final GeoPoint center;
        final int zoom;
        String lat = this.settings.getString("lostlat", "");
        String lon = this.settings.getString("lostlon", "");
        if (lat == null || lon == null || lat.equals("") || lon.equals("") || lat.equals("0.0") || lon.equals("0.0")) {
            if (!WebApi.getCountryPreference(getApplicationContext()).equalsIgnoreCase("ru") && !WebApi.getCountryPreference(getApplicationContext()).equalsIgnoreCase("by")) {
                center = new GeoPoint(59.43739d, 24.74539d);
            } else {
                center = new GeoPoint(55.75222d, 37.61714d);
            }
            zoom = 6;
        } else {
            center = new GeoPoint(Double.valueOf(lat).doubleValue(), Double.valueOf(lon).doubleValue());
            zoom = 16;
        }
        // The posted runnable runs only after the current main-thread work, including the rest of
        // onCreate, so the map view is already in its frame. animateTo starts a move, and
        // setCenter then places the map directly on the point.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (center != null) {
                    Activity_Map.this.mapController.setZoom(zoom);
                    Activity_Map.this.mapController.animateTo(center);
                    Activity_Map.this.mapController.setCenter(center);
                }
            }
        });
    }

    /**
     * Removes every overlay whose runtime class is exactly class_name; subclasses do not match.
     * The index advances only past a kept overlay, so adjacent matches are not skipped: with
     * [ScaleBarOverlay, icon, icon] and the icon class, i stays 1 for both removals and the scale
     * bar remains.
     */
    public void DeleteOverlay(Class class_name) {
        List<Overlay> overlayList = this.mapView.getOverlays();
        int sizeOfList = overlayList.size();
        int i = 0;
        while (i < sizeOfList) {
            try {
                if (overlayList.get(i).getClass().equals(class_name)) {
                    overlayList.remove(i);
                    sizeOfList = overlayList.size();
                    this.mapView.invalidate();
                } else {
                    i++;
                }
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the timer thread, so the hide task cannot run against a destroyed
        // activity.
        if (this.zoom_timer != null) {
            this.zoom_timer.cancel();
            this.zoom_timer = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the Timer's thread five seconds after a touch ends and hands the hide to the UI
     * thread. There zoom_timer is cleared so the next ACTION_UP can schedule again, and cancelling
     * the timer also ends its thread.
     */
    private class SndTask extends TimerTask {
        private final Activity_Map serv;

        public SndTask(Activity_Map serv) {
            this.serv = serv;
        }

        @Override
        public void run() {
            Logger.v("LGTA_Activity_Map", "Timer Task enabled", false);
            Activity_Map.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (Activity_Map.this.zoom_timer != null) {
                        Activity_Map.this.zoom_timer.cancel();
                    }
                    Activity_Map.this.zoom_timer = null;
                    Activity_Map.this.zoomControls.setVisibility(8);
                }
            });
        }
    }
}

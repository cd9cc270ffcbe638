/*
 * Exercises TravelStatActivity, PointActivity and SliderActivity against one recorded travel that
 * setUp builds for every test. It holds three track points over one hour, a text point named Camp,
 * and a photo point named Lake with a small JPEG file and a thumbnail. Tests open the activities
 * through intents and let the main looper and background work settle with idle(). They lay out
 * RecyclerViews with item() so that view holders exist, then inspect map overlays, list contents,
 * dialogs and saved points. TravelServerTest also uses the tab host shadows and the static
 * helpers.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The application class is set explicitly, and both TabHost shadows replace Robolectric's, so the
 * activity's tab views are built by the framework code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App_Application.class, shadows = {TravelStatActivityTest.RealTabHost.class, TravelStatActivityTest.RealTabSpec.class})
public class TravelStatActivityTest {
    /** Robolectric's own TabHost shadows add no tab views: the framework's TabHost runs instead. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // TabSpec also gets an empty shadow, so its framework code runs alongside the real TabHost.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // NOW is read once in Unix seconds, and every point time is an offset from it.
    static final long NOW = System.currentTimeMillis() / 1000;
    TravelManager tm;
    Travel travel;

    @Before
    public void setUp() throws Exception {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tm = app.getTravelManager();
        travel = new Travel();
        travel.setTravelName("Altai");
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        // The travel is marked current and added before startTravel, so the writes below go to
        // this travel.
        tm.addTravel(travel);
        tm.startTravel();
        // The three track points are 0.01 degrees of latitude apart and span 3600 seconds, which
        // the statistics screen checks.
        tm.writePoint(point(0, 55.0, 37.0, NOW - 3600, ""));
        tm.writePoint(point(0, 55.01, 37.0, NOW - 1800, ""));
        tm.writePoint(point(0, 55.02, 37.0, NOW, ""));
        // The text and photo points come one and two seconds after the last track point, so the
        // oldest-first order starts with Camp and the newest-first order starts with Lake.
        tm.writePoint(point(2, 55.02, 37.0, NOW + 1, "Camp"));
        File photo = new File(TravelManager.getPhotoAlbumPath(app, travel), "lake.jpg");
        photo.getParentFile().mkdirs();
        // A 40 by 30 JPEG is written to the album as lake.jpg. The point stores only the file
        // name, and an 8 by 8 bitmap as its thumbnail string.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TravelPoint photoPoint = point(3, 55.02, 37.0, NOW + 2, "Lake");
        photoPoint.setImageFile(photo.getName());
        photoPoint.setThumbnail(TravelManager.bitmapToString(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        tm.writePoint(photoPoint);
        tm.stopTravel();
    }

    TravelPoint point(int type, double lat, double lon, long time, String name) {
        TravelPoint p = new TravelPoint();
        p.setChildCode(tm.getChildCode());
        p.setPointType(type);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setUnixtime(time);
        p.setmDate(TravelManager.getDateFieldFormat(time * 1000));
        p.setmTime(TravelManager.getTimeFieldFormat(time * 1000));
        p.setNamePoint(name);
        return p;
    }

    // Twenty rounds each advance the main looper by 400 ms and sleep 50 ms of real time, so work
    // on other threads can post back and be run. In total that is 8 s of looper time and about 1 s
    // of wall time.
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        // The intent is retargeted to the activity class, so callers can pass either an intent
        // captured from another activity or a bare intent with extras.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    TravelStatActivity openTravel(int tab) throws InterruptedException {
        // col picks the tab the activity opens on. These tests use 0 for the files tab, 1 for the
        // map tab and 2 for the points tab.
        return start(TravelStatActivity.class, new Intent().putExtra("id", travel.getId()).putExtra("name", "Altai").putExtra("col", tab));
    }

    static View item(RecyclerView list, int position) {
        // The list is measured and laid out at exactly 1080 by 1920 so that it binds holders.
        // Without a layout findViewHolderForAdapterPosition returns null, and reading itemView
        // would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void recordedTravelChosenOnTheMainScreenShowsItsStatisticsPointsAndDays() throws Exception {
        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        item(main.findViewById(R.id.travel_list), 0).findViewById(R.id.item_layout).performClick();
        TravelStatActivity activity = start(TravelStatActivity.class, shadowOf(main).getNextStartedActivity());
        // Path 2.23 comes from 0.02 degrees of latitude, about 2 × 1.11 km. Time 01:00 comes from
        // NOW - 3600 to NOW.
        assertEquals("2.23", ((TextView) activity.findViewById(R.id.travel_path)).getText().toString());
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.travel_time)).getText().toString());

        TabHost tabs = activity.findViewById(R.id.tabHost);
        tabs.setCurrentTab(2);
        idle();
        RecyclerView points = activity.findViewById(R.id.points_recycle);
        // Only the Camp and Lake points are expected in the list, not the three track points.
        assertEquals(2, points.getAdapter().getItemCount());

        tabs.setCurrentTab(1);
        idle();
        // The MapView is the first child of the map_view container.
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        int lines = 0;
        int markers = 0;
        for (Object overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) lines++;
            if (overlay instanceof MapFragment.MyRadiusMarkerClusterer)
                markers = ((MapFragment.MyRadiusMarkerClusterer) overlay).getItems().size();
        }
        assertEquals(1, lines);
        // the text point and the photo point (its thumbnail with rounded corners), in the clusterer
        assertEquals(2, markers);
    }

    @Test
    public void aPointWriteAndAnUpdateArrivingTogetherDrawTheDayOnce() throws Exception {
        TravelStatActivity activity = openTravel(1);
        // Both broadcasts are sent before the looper runs, and a single polyline afterwards shows
        // the day was drawn once rather than once per broadcast.
        activity.sendBroadcast(new Intent("com.app.LiveGPSTracker.WritePoint"));
        activity.sendBroadcast(new Intent("lgt_update_activity_intent").putExtra("toast", true));
        idle();
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        int lines = 0;
        for (Object overlay : map.getOverlays())
            if (overlay instanceof Polyline) lines++;
        assertEquals(1, lines);
    }

    @Test
    public void dayPickedInTheMapSheetShowsAllItsSections() throws Exception {
        tm.startTravel();
        TravelPoint resumed = point(0, 55.03, 37.0, NOW + 60, "");
        // The resumed point begins a new section a minute after NOW, so the day has two polylines
        // and picking it in the sheet must show both of them.
        resumed.setBeginSection(1);
        tm.writePoint(resumed);
        tm.stopTravel();
        TravelStatActivity activity = openTravel(1);
        item(activity.findViewById(R.id.sheet_recycler_view), 0).findViewById(R.id.card_view).performClick();
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        int shown = 0;
        for (Object overlay : map.getOverlays())
            if (overlay instanceof Polyline && ((Polyline) overlay).isVisible()) shown++;
        assertEquals(2, shown);
    }

    @Test
    public void photoPointOpensFromTheListAndItsDescriptionIsSaved() throws Exception {
        TravelStatActivity activity = openTravel(2);
        // The first card opens PointActivity for the Lake photo point.
        item(activity.findViewById(R.id.points_recycle), 0).findViewById(R.id.point_cardview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PointActivity pointActivity = start(PointActivity.class, intent);
        assertEquals("Lake", pointActivity.getTitle().toString());

        pointActivity.findViewById(R.id.edit_button).performClick();
        ((TextView) pointActivity.findViewById(R.id.desc_text)).setText("Tents by the river");
        pointActivity.findViewById(R.id.ok_button).performClick();
        // finish() comes after ok, and the result intent then set must carry the point's id.
        pointActivity.finish();

        // Index 1 of the stored points is the Lake photo point.
        TravelPoint saved = tm.getPointsById(travel.getId()).get(1);
        assertEquals("Tents by the river", saved.getDescPoint());
        // the point comes without its thumbnail in the extra; the saved point keeps it
        assertTrue(saved.getThumbnail().length > 0);
        assertEquals(pointActivity.getPoint().getId(), shadowOf(pointActivity).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void dateSortLabelsOfThePointsTabGiveTheOrderTheyName() throws Exception {
        TravelStatActivity activity = openTravel(2);
        RadioGroup sort = activity.findViewById(R.id.radio_group);
        RecyclerView points = activity.findViewById(R.id.points_recycle);
        // Each pair holds a radio label and the name expected first after clicking it: Camp (NOW +
        // 1) leads oldest first, and Lake (NOW + 2) leads newest first.
        for (String[] labelAndFirst : new String[][]{{"Date, oldest first", "Camp"}, {"Date, newest first", "Lake"}}) {
            for (int i = 0; i < sort.getChildCount(); i++)
                if (((RadioButton) sort.getChildAt(i)).getText().toString().equals(labelAndFirst[0])) sort.getChildAt(i).performClick();
            assertEquals(labelAndFirst[1], ((TextView) item(points, 0).findViewById(R.id.point_name_text)).getText().toString());
        }
    }

    @Test
    public void photoPointShowsInTheSlider() throws Exception {
        TravelPoint photoPoint = tm.getPointsById(travel.getId()).get(1);
        SliderActivity slider = start(SliderActivity.class, new Intent().putExtra("id", travel.getId()).putExtra("pointid", photoPoint.getId()));
        // The travel has one photo point, so the slider has one page showing Lake at position 1 of
        // 1.
        assertEquals(1, ((ViewPager) slider.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("Lake", ((TextView) slider.findViewById(R.id.name_text)).getText().toString());
        assertEquals("1/1", ((TextView) slider.findViewById(R.id.position_text)).getText().toString());
    }

    @Test
    public void sliderOfAPhotoPointWhoseFileIsGoneClosesOnBack() throws Exception {
        TravelPoint photoPoint = tm.getPointsById(travel.getId()).get(1);
        // The photo file is deleted before the slider opens, and back must still finish the slider
        // with RESULT_OK.
        new File(TravelManager.getPhotoAlbumPath(RuntimeEnvironment.getApplication(), travel), "lake.jpg").delete();
        SliderActivity slider = start(SliderActivity.class, new Intent().putExtra("id", travel.getId()).putExtra("pointid", photoPoint.getId()));

        slider.onBackPressed();
        assertTrue(slider.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(slider).getResultCode());
    }

    @Test
    public void travelFilesAreListedAndTheDatabaseIsNotDeleted() throws Exception {
        TravelStatActivity activity = openTravel(0);
        activity.findViewById(R.id.share_button).performClick();
        idle();
        RecyclerView files = activity.findViewById(R.id.file_list);
        // travel.db in the travel folder is found among the listed files by its name. Selecting
        // and deleting it must show the delete_fm_error message and leave the file in place.
        File db = new File(tm.getTravelPath(travel.getId()), "travel.db");
        View dbItem = null;
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            View view = item(files, i);
            if (((TextView) view.findViewById(R.id.item_name_textview)).getText().toString().equals(db.getName()))
                dbItem = view;
        }
        dbItem.performLongClick();
        activity.findViewById(R.id.delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_fm_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(db.exists());
    }

    @Test
    public void chartOfTheDayMovesTheMapMarkerToTheTouchedPoint() throws Exception {
        TravelStatActivity activity = openTravel(1);
        // Opening the chart takes a click on its layout and then applying the dialog that follows.
        activity.findViewById(R.id.chart_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_btn_dlg).performClick();
        idle();
        View chart = activity.findViewById(R.id.chart);
        // The chart is laid out by hand at 1000 by 300. A touch at x 999, mid height, near the
        // right edge, must put the chart marker at 55.02, the latitude of the last track point.
        chart.layout(0, 0, 1000, 300);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 999, 150, 0));
        idle();
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        Marker marker = null;
        for (Object overlay : map.getOverlays())
            if (overlay instanceof Marker && "chart".equals(((Marker) overlay).getId())) marker = (Marker) overlay;
        assertEquals(55.02, marker.getPosition().getLatitude(), 1e-9);
    }
}

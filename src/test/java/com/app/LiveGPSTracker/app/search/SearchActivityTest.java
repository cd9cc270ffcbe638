/*
 * Runs a name search from the main menu and checks the whole flow. The flow covers the screen
 * keeping a GPS fix, one matching day in the result list, and that day's track drawn on the map.
 * The helper seeds two current travels with two-point day-1 tracks at distinct latitudes, so the
 * drawn track can be told apart by its first point. The test waits on background work at three
 * points: after the fix, after the search and after the row click.
 */
package com.app.LiveGPSTracker.app.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Adds a travel and stores a day-1 track of two points, one minute and 0.01 degrees of
     * latitude apart. For example, lat 53.0 gives points at 53.0 and 53.01, both at longitude
     * 37.0.
     */
    private static void travel(TravelManager tm, String name, double lat) {
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName(name);
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        tm.addTravel(travel);
        ArrayList<TravelPoint> track = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            TravelPoint p = new TravelPoint();
            p.setLatitude(lat + i * 0.01);
            p.setLongitude(37.0);
            // Unix times are in seconds, so the second point is 60 seconds after the first.
            p.setUnixtime(System.currentTimeMillis() / 1000 + i * 60);
            track.add(p);
        }
        tm.updateLocalTrack(travel, track, 1);
    }

    @Test
    public void searchFromTheMainMenuListsTheDayFoundByNameAndDrawsItsTrackAndKeepsAGpsFix() throws Exception {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        // The location permission lets the search screen register for fixes; the storage
        // permission covers the travel data.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        travel(app.getTravelManager(), "Altai", 51.0);
        travel(app.getTravelManager(), "Baikal", 53.0);

        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        // The search screen is started from the menu item, and the started intent is captured to
        // build it.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Without Play services the screen's location service keeps the fix of the GPS provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.2);
        fix.setLongitude(107.3);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix is kept under "lostlat" as the string "53.2".
        assertEquals("53.2", PreferenceManager.getDefaultSharedPreferences(app).getString("lostlat", ""));

        // The search is only issued after the "first_coords_index" preference has been set to
        // false.
        StandIn.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_coords_index", true));
        ((EditText) activity.findViewById(R.id.name_edit)).setText("baik");
        activity.findViewById(R.id.apply_button).performClick();
        RecyclerView list = activity.findViewById(R.id.list_recycle);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these calls findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Trip: Baikal", ((TextView) row.itemView.findViewById(R.id.name_text)).getText().toString());
        assertEquals("Day 1", ((TextView) row.itemView.findViewById(R.id.day_text)).getText().toString());
        row.itemView.findViewById(R.id.list_card).performClick();
        // The MapView is the first child of the map_view container, not the container itself.
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        // A two-point polyline starting at 53.0 can only be Baikal's track; Altai's starts at
        // 51.0.
        StandIn.waitFor(() -> {
            for (Overlay o : map.getOverlays())
                if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 2)
                    return ((Polyline) o).getActualPoints().get(0).getLatitude() == 53.0;
            return false;
        });
    }
}

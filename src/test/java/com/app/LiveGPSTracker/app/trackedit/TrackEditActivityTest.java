/*
 * Builds a six-point track with a two-point eastward detour and opens the track editor from the
 * travel's statistics screen. It then deletes the run between the 2nd and 5th points and checks
 * the saved result. The saved track must keep the four remaining points, and the statistics must
 * be recomputed. The real TabHost shadows from TravelStatActivityTest let the statistics screen
 * build its tabs. Marker taps are injected through the editor's ViewModel rather than by touching
 * the map.
 */
package com.app.LiveGPSTracker.app.trackedit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;
import com.app.LiveGPSTracker.app.TravelStatActivity;
import com.app.LiveGPSTracker.app.TravelStatActivityTest;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TravelStatActivityTest.RealTabHost.class, TravelStatActivityTest.RealTabSpec.class})
public class TrackEditActivityTest {

    @Test
    public void aDeletedRunOfPointsIsSavedAsTheShorterTrackWithItsStatistics() throws Exception {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TravelManager tm = app.getTravelManager();
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName("Altai");
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        tm.addTravel(travel);
        int id = travel.getId();
        // Six points a minute apart; the 3rd and 4th make a detour to the east.
        double[] lon = {37.0, 37.0, 37.002, 37.002, 37.0, 37.0};
        long now = System.currentTimeMillis() / 1000;
        // Points are written between startTravel and stopTravel so the travel's time and distance
        // totals are computed from them.
        tm.startTravel();
        for (int i = 0; i < 6; i++) {
            TravelPoint p = new TravelPoint();
            // Child code 1 is the same 1 later used by getTrackById(id, 1) to read the track back.
            p.setChildCode(1);
            p.setLatitude(55.0 + i * 0.001);
            p.setLongitude(lon[i]);
            p.setUnixtime(now + i * 60);
            tm.writePoint(p);
        }
        tm.stopTravel();
        // Five gaps of 60 seconds give 300 seconds between the first and last point.
        assertEquals(300, tm.getTravelInfoById(id).getTimeWay());
        // Each 0.001 degree latitude step is about 111 m. The legs into and out of the detour also
        // move 0.002 degrees east, about 128 m at 55 degrees north, which makes about 169 m. So 3
        // × 111 + 2 × 169 ≈ 671 m, within 2 m.
        assertEquals(671, tm.getTravelInfoById(id).getDistanceWay(), 2);

        // The edit button of the travel's map opens the editor on its day.
        TravelStatActivity stat = Robolectric.buildActivity(TravelStatActivity.class, new Intent(app, TravelStatActivity.class)
                .putExtra("id", id).putExtra("name", "Altai").putExtra("col", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The edit button starts the editor for a result, which is why its intent is read with
        // getNextStartedActivityForResult.
        stat.findViewById(R.id.edit_track_fab).performClick();
        TrackEditActivity activity = Robolectric.buildActivity(TrackEditActivity.class,
                shadowOf(stat).getNextStartedActivityForResult().intent).setup().get();
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
        Map<String, Marker> markers = new HashMap<>();
        // Markers are keyed by title. There should be one per track point, so the wait ends once
        // all six are drawn.
        StandIn.waitFor(() -> {
            for (Overlay o : map.getOverlays())
                if (o instanceof Marker)
                    markers.put(((Marker) o).getTitle(), (Marker) o);
            return markers.size() == 6;
        });

        // Path mode: the markers of the 2nd and 5th points select the run between them.
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.delete_path);
        List<TravelPoint> track = tm.getTrackById(id, 1);
        // ViewModelProvider on the activity returns the same ViewModel the editor observes.
        // Setting the clicked-marker value therefore acts as a tap on that marker.
        TrackEditViewModel model = new ViewModelProvider(activity).get(TrackEditViewModel.class);
        // Marker titles are the points' ids as strings, which is how a track point finds its
        // marker.
        model.getMarkerClickedData().setValue(markers.get(String.valueOf(track.get(1).getId())));
        model.getMarkerClickedData().setValue(markers.get(String.valueOf(track.get(4).getId())));
        activity.findViewById(R.id.delete_sheet_button).performClick();
        View save = activity.findViewById(R.id.save_track_button);
        // The save button shows only once there is an unsaved edit, and hides again after the save
        // finishes.
        StandIn.waitFor(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        StandIn.waitFor(() -> save.getVisibility() == View.GONE);

        List<Integer> ids = new ArrayList<>();
        for (TravelPoint p : tm.getTrackById(id, 1))
            ids.add(p.getId());
        // Only the two detour points between the selected markers are removed; the selected
        // endpoints stay.
        assertEquals(List.of(track.get(0).getId(), track.get(1).getId(), track.get(4).getId(), track.get(5).getId()), ids);
        // Time is unchanged because the first and last points remain. Distance drops to about 111
        // + 333 + 111 ≈ 555 m.
        assertEquals(300, tm.getTravelInfoById(id).getTimeWay());
        assertEquals(555, tm.getTravelInfoById(id).getDistanceWay(), 2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

/*
 * Checks that TravelManager.searchTravel filters travels by name, by date range and by a map
 * polygon, and checks the day numbers it reports for each travel. Each test starts with two
 * travels, each with a two-point track on day 1: Altai on 10 June 2023 and Baikal lake on 20
 * August 2023, both stored under a temporary app folder. search() runs one query, waits for it to
 * end, and collects the completion callback into a map from travel name to days.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TravelSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TravelManager tm;
    private Travel altai, baikal;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app folder preference is committed before TravelManager is built, so the manager
        // keeps its travels in this test's temporary folder.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_app_folder", folder.newFolder().getPath()).commit();
        tm = new TravelManager(context);
        altai = travel("Altai", "10.06.2023 12:00", 51.0, 86.0);
        baikal = travel("Baikal lake", "20.08.2023 12:00", 53.0, 107.0);
    }

    // A travel with a track of two points on one day.
    private Travel travel(String name, String date, double lat, double lon) throws Exception {
        Travel travel = new Travel();
        travel.setTravelName(name);
        tm.addTravel(travel);
        // The date is read in the default time zone and turned into Unix seconds. The second point
        // is 0.01 degrees further north and one minute later, and both points are stored as day 1.
        long time = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date).getTime() / 1000;
        tm.updateLocalTrack(travel, new ArrayList<>(Arrays.asList(point(0, lat, lon, time),
                point(0, lat + 0.01, lon, time + 60))), 1);
        return travel;
    }

    private static TravelPoint point(int type, double lat, double lon, long time) {
        TravelPoint p = new TravelPoint();
        p.setPointType(type);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setUnixtime(time);
        return p;
    }

    // The search as SearchActivity starts it (tracks checked, points not); travel name -> days.
    private Map<String, ArrayList<Integer>> search(Polygon zone, String name, String from, String to) throws Exception {
        Map<String, ArrayList<Integer>> found = new HashMap<>();
        tm.searchTravel(zone, name, from, to, true, false, new TravelManager.OnSearchListener() {
            @Override
            public void OnProgress(int position, int length) {
            }

            @Override
            public void OnSearchComplete(ArrayList<Travel> travels, HashMap<Integer, ArrayList<Integer>> list) {
                // Days are looked up by travel id, so a travel that has no entry in list maps to
                // null.
                for (Travel travel : travels)
                    found.put(travel.getTravelName(), list.get(travel.getId()));
            }
        }).get();
        // get() blocks until the search task ends. Idling the main looper then runs anything the
        // search posted there, so found is filled before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    @Test
    public void travelsAreFoundByNameByDatesAndByARectangle() throws Exception {
        Polygon empty = new Polygon();
        // The query " baikal" has a leading space and is in lower case, yet Baikal lake is
        // expected. The range 1 to 10 June includes Altai's noon track on its last day, and a
        // range with only a start date finds Baikal.
        assertEquals(Map.of("Baikal lake", Arrays.asList(1)), search(empty, " baikal", "", ""));
        assertEquals(Map.of("Altai", Arrays.asList(1)), search(empty, "", "01.06.2023", "10.06.2023"));
        assertEquals(Map.of("Baikal lake", Arrays.asList(1)), search(empty, "", "20.08.2023", ""));

        Polygon zone = new Polygon();
        zone.setPoints(Arrays.asList(new GeoPoint(52.0, 85.0), new GeoPoint(52.0, 87.0),
                new GeoPoint(50.0, 87.0), new GeoPoint(50.0, 85.0)));
        // The rectangle spans latitudes 50 to 52 and longitudes 85 to 87. It holds both Altai
        // points (51.0 and 51.01, at 86.0) and no Baikal point, so adding the name Baikal leaves
        // nothing.
        assertEquals(Map.of("Altai", Arrays.asList(1)), search(zone, "", "", ""));
        assertEquals(Map.of(), search(zone, "Baikal", "", ""));
    }

    @Test
    public void withoutAZoneADayOfTextPointsCountsAndATravelWithoutTrackHasDayZero() throws Exception {
        Travel loaded = new Travel();
        loaded.setTravelName("Altai 2024");
        tm.addTravel(loaded);
        long time = new SimpleDateFormat("dd.MM.yyyy").parse("11.06.2023").getTime() / 1000;
        // A type 1 point on 11 June is stored as Altai's day 2, while Altai 2024 gets no track at
        // all.
        tm.updateLocalTrack(altai, new ArrayList<>(Arrays.asList(point(1, 51.0, 86.0, time))), 2);

        // Without a zone, the name altai matches both travels, and the trackless one reports day
        // 0. Adding the end date 30 June drops that travel, while Altai keeps days 1 and 2.
        assertEquals(Map.of("Altai", Arrays.asList(1, 2), "Altai 2024", Arrays.asList(0)),
                search(new Polygon(), "altai", "", ""));
        assertEquals(Map.of("Altai", Arrays.asList(1, 2)), search(new Polygon(), "altai", "", "30.06.2023"));
    }
}

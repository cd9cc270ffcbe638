/*
 * Tests the travel store on a fresh app folder. The tests record points over two days and read
 * back tracks, statistics and indicators, then edit and delete points and replace a day's track.
 * Others cover the overflow listener past the last allowed day, placing a photo point by its time,
 * and the premodes seeded at application start. Days are tracked by a child code. setDay rewrites
 * the travel's stored day number and date directly in the database, so the manager sees its last
 * day as recorded on an earlier date.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TravelManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TravelManager tm;
    private Travel travel;
    /**
     * Unix time in seconds; point() multiplies it by 1000 for the date and time fields.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_app_folder", folder.newFolder().getPath()).commit();
        tm = new TravelManager(context);
        travel = new Travel();
        travel.setTravelName("Altai");
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        travel.setCreated(System.currentTimeMillis());
        tm.addTravel(travel);
    }

    private TravelPoint point(int type, double lat, double lon, double alt, long time) {
        TravelPoint p = new TravelPoint();
        p.setChildCode(tm.getChildCode());
        p.setPointType(type);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setAltitude(alt);
        p.setUnixtime(time);
        p.setmDate(TravelManager.getDateFieldFormat(time * 1000));
        p.setmTime(TravelManager.getTimeFieldFormat(time * 1000));
        return p;
    }

    // The stored day of the travel, as if its last day had been recorded on another date.
    private void setDay(int day, long time) {
        // travels.db sits in the parent of the travel's own folder.
        File db = new File(tm.getTravelPath(travel.getId())).getParentFile();
        SQLiteDatabase base = SQLiteDatabase.openDatabase(new File(db, "travels.db").getPath(), null, 0);
        // The day number and its date are written together, so the manager finds the travel's last
        // day at the given number on the given date.
        base.execSQL("UPDATE travels SET child_code = ?, day_date = ? WHERE _id = ?",
                new Object[]{day, TravelManager.getDateFieldFormat(time * 1000), travel.getId()});
        base.close();
    }

    @Test
    public void travelRecordedOnTwoDaysIsReadBackWithItsStatistics() {
        int id = travel.getId();
        assertEquals(id, tm.getCurrentTravel().getId());
        assertTrue(tm.startTravel());
        // Starting the travel opens day 1.
        assertEquals(1, tm.getChildCode());
        // Day one has two track points 60 s and 0.001 degrees of latitude (about 111 m) apart,
        // then a type 2 point.
        tm.writePoint(point(0, 55.0, 37.0, 100, now - 86400));
        tm.writePoint(point(0, 55.001, 37.0, 120, now - 86340));
        tm.writePoint(point(2, 55.001, 37.0, 120, now - 86330));

        setDay(1, now - 86400);
        // With the stored day dated yesterday, the check opens day 2.
        tm.checkTravelOnDayOverflow();
        assertEquals(2, tm.getChildCode());
        // Day two has two points 60 s apart and 0.002 degrees of longitude apart, which at 56
        // degrees north is about 125 m.
        tm.writePoint(point(0, 56.0, 38.0, 90, now - 60));
        tm.writePoint(point(0, 56.0, 38.002, 95, now));
        tm.stopTravel();
        travel.setActive(1);
        tm.finishTravel(travel);

        assertEquals(2, tm.getChildCodeById(id));
        assertEquals(2, tm.getTodayById(id));
        assertEquals(3, tm.getTrackById(id, 1).size());
        assertEquals(38.002, tm.getTrackById(id, 2).get(1).getLongitude(), 1e-9);
        TravelManager.TravelStatInfo info = tm.getTravelInfoById(id);
        // The 120 s is the 60 s of each day, and the distance is 111 m plus 125 m, within 2 m.
        assertEquals(120, info.getTimeWay());
        assertEquals(111 + 125, info.getDistanceWay(), 2);
        assertTrue(info.getFinishedDate() >= now);
        assertEquals(1, tm.getTravelById(id).getActive());
        TravelManager.TravelIndicator indicator = tm.getTravelIndicatorsById(id);
        // Altitudes across both days run from 90 to 120.
        assertEquals(90, indicator.getMinaltitude(), 0);
        assertEquals(120, indicator.getMaxaltitude(), 0);
        assertEquals(2, indicator.getDayCount());
        // Of the five points written, the total count holds one, while all five count as unsent.
        assertEquals(1, tm.getPointCount(id).getTotalCount());
        assertEquals(5, tm.getNoSendData(id));
    }

    @Test
    public void pointIsUpdatedAndDeletedAndADayTrackIsReplaced() {
        int id = travel.getId();
        tm.startTravel();
        for (int i = 0; i < 3; i++)
            tm.writePoint(point(0, 55.0 + i * 0.001, 37.0, 100, now + i));
        tm.writePoint(point(2, 55.002, 37.0, 100, now + 3));

        TravelPoint text = tm.getPointsById(id).get(0);
        text.setNamePoint("Camp");
        tm.updateLocalPoint(text, id);
        assertEquals("Camp", tm.getLastPointsById(id).getNamePoint());
        ArrayList<TravelPoint> delete = new ArrayList<>();
        delete.add(text);
        tm.deletePoint(delete, id);
        assertNull(tm.getLastPointsById(id));

        ArrayList<TravelPoint> track = tm.getTrackById(id, 1);
        int lastId = track.get(2).getId();
        track.remove(1);
        // Day 1's track is replaced by the list without its middle point; the call is expected to
        // return 1000, and the former last point keeps its id.
        assertEquals(1000, tm.updateLocalTrack(travel, track, 1));
        assertEquals(2, tm.getTrackById(id, 1).size());
        assertEquals(lastId, tm.getTrackById(id, 1).get(1).getId());
    }

    @Test
    public void theDayAfterTheLastAllowedDayGoesToTheOverflowListener() {
        tm.startTravel();
        // Day 31 dated yesterday makes the check hand the current travel to the listener and stay
        // on day 31 rather than open a new day.
        setDay(31, now - 86400);
        Travel[] overflow = new Travel[1];
        tm.setOnTravelDaysOverflowListener(t -> overflow[0] = t);
        tm.checkTravelOnDayOverflow();
        assertSame(tm.getCurrentTravel(), overflow[0]);
        assertEquals(31, tm.getChildCode());
    }

    @Test
    public void photoPointGoesToTheDayOfItsTimeOrOpensANewLastDay() {
        int id = travel.getId();
        tm.startTravel();
        tm.writePoint(point(0, 55.0, 37.0, 100, now));
        // The point is written out before findChildCode searches the stored points.
        tm.writeCacheToDB();

        // A time two days before the first point falls in day 1 and does not end it.
        TravelManager.PointPosition before = tm.findChildCode(now - 2 * 86400, id);
        assertEquals(1, before.childCode);
        assertTrue(!before.endDay);
        TravelPoint photo = point(3, 55.0, 37.0, 100, now + 86400);
        // A time one day later is placed in day 2, and createPointFromPhoto with the returned
        // endDay opens that day with the photo as its only point.
        TravelManager.PointPosition after = tm.findChildCode(photo.getUnixtime(), id);
        assertEquals(2, after.childCode);
        photo.setChildCode(after.childCode);
        tm.createPointFromPhoto(photo, id, after.endDay);
        assertEquals(2, tm.getChildCodeById(id));
        assertEquals(1, tm.getTrackById(id, 2).size());
    }

    @Test
    public void applicationStartSeedsTheFourPremodes() {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted, the application's manager holds the seeded premodes: four of
        // them, the first with angle 5.
        ArrayList<TravelManager.Premode> premodes = app.getTravelManager().getPremodes();
        assertEquals(4, premodes.size());
        assertEquals(5, premodes.get(0).getAngle());
    }
}

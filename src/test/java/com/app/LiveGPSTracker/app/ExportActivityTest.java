/*
 * Exports one recorded travel through ExportActivity and parses the files it writes. setUp records
 * a travel named "Altai" over two days. Between the second and third point it rewinds the travel's
 * day date in travels.db, so the four track points split two per day. It also adds a text and a
 * photo point on the second day. Helpers open the activity, tick days in its days dialog, and
 * export while waiting for the completion toast. The tests check that GPX, both KML kinds and PLT
 * files hold the same coordinates in order, that GPX times match, and that ticking one day exports
 * only that day's points.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;


import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /**
     * Each row is latitude, longitude and altitude in metres. Rows 0 and 1 go to the first day,
     * rows 2 and 3 to the second.
     */
    private static final double[][] POINTS = {{55.0, 37.0, 100}, {55.001, 37.0, 120}, {56.0, 38.0, 90}, {56.0, 38.002, 95}};
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Unix seconds: the first two points are 24 hours and 23 hours ago, one minute apart. The last
     * two are 60 s ago and now.
     */
    private final long[] times = {now - 86400, now - 86340, now - 60, now};
    private App_Application app;
    private TravelManager tm;
    private int id;

    /** A travel recorded on two days: two track points on each, and a text and a photo point on the second. */
    @Before
    public void setUp() throws Exception {
        app = (App_Application) RuntimeEnvironment.getApplication();
        TestWorkManager.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        tm = app.getTravelManager();
        id = LiveGPSTrackerTest.addTravel(tm, "Altai").getId();
        tm.startTravel();
        for (int i = 0; i < 4; i++) {
            if (i == 2) { // the first day was yesterday: the day turns
                // travels.db sits in the parent of the travel's own folder. Setting day_date to
                // the first point's date makes the stored day older than today for the check that
                // follows.
                SQLiteDatabase base = SQLiteDatabase.openDatabase(new File(tm.getTravelPath(id)).getParent() + "/travels.db", null, 0);
                base.execSQL("UPDATE travels SET day_date = ? WHERE _id = ?",
                        new Object[]{TravelManager.getDateFieldFormat(times[0] * 1000), id});
                base.close();
                tm.checkTravelOnDayOverflow();
            }
            TravelManager.TravelPoint p = new TravelManager.TravelPoint();
            p.setChildCode(tm.getChildCode());
            p.setLatitude(POINTS[i][0]);
            p.setLongitude(POINTS[i][1]);
            p.setAltitude(POINTS[i][2]);
            p.setUnixtime(times[i]);
            p.setmDate(TravelManager.getDateFieldFormat(times[i] * 1000));
            p.setmTime(TravelManager.getTimeFieldFormat(times[i] * 1000));
            tm.writePoint(p);
        }
        // Latitude 57.0 matches no track point. If either of these points leaked into an exported
        // track, the count or coordinate checks would fail.
        for (int type = 2; type <= 3; type++) { // a text and a photo point of the second day: not in its track
            TravelManager.TravelPoint p = new TravelManager.TravelPoint();
            p.setChildCode(tm.getChildCode());
            p.setPointType(type);
            p.setLatitude(57.0);
            p.setUnixtime(now - 30);
            p.setmDate(TravelManager.getDateFieldFormat((now - 30) * 1000));
            p.setmTime(TravelManager.getTimeFieldFormat((now - 30) * 1000));
            tm.writePoint(p);
        }
        tm.stopTravel();
    }

    private ExportActivity open() {
        // Opens the export screen directly with the travel's "id" and "name" extras, without going
        // through the main menu.
        return Robolectric.buildActivity(ExportActivity.class, new Intent(app, ExportActivity.class)
                .putExtra("id", id).putExtra("name", "Altai")).setup().get();
    }

    /** Checks in the days dialog all days (day 0) or only the row of the given day. */
    private static void chooseDays(ExportActivity activity, int day) {
        activity.findViewById(R.id.day_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Rows are matched by their text, not their position. For day 0 no row matches, so only
        // the select button acts.
        dialog.findViewById(day == 0 ? R.id.select : R.id.unselect).performClick();
        ListView list = dialog.findViewById(R.id.list_dlg);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(activity.getString(R.string.day_caption) + " " + day))
                list.performItemClick(null, i, i);
        dialog.findViewById(R.id.apply_btn_dlg).performClick();
    }

    /** The format chosen, export; the worker's export_file broadcast ends the wait. */
    private File export(ExportActivity activity, int type, String ext) throws Exception {
        ((Spinner) activity.findViewById(R.id.type_spinner)).setSelection(type);
        // The kml test exports three times. Clearing the toasts keeps an earlier export's
        // completion toast from ending this wait at once.
        ShadowToast.reset();
        activity.findViewById(R.id.export_button).performClick();
        String done = activity.getString(R.string.notify_load_track_complete);
        // Waits up to 500 rounds of 20 ms, idling the main looper each round so the toast posted
        // there can appear. The assertion below fails if it never does.
        for (int i = 0; i < 500 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // The file is named after the travel id inside the travel's folder. For example, id 3 with
        // ".gpx" gives travel_3.gpx.
        return new File(tm.getTravelPath(id), "travel_" + id + ext);
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static void assertCoordinates(List<double[]> latLon) {
        // Both the count and the order must match POINTS. The 1e-9 tolerance absorbs decimal
        // formatting of the written numbers.
        assertEquals(POINTS.length, latLon.size());
        for (int i = 0; i < POINTS.length; i++) {
            assertEquals(POINTS[i][0], latLon.get(i)[0], 1e-9);
            assertEquals(POINTS[i][1], latLon.get(i)[1], 1e-9);
        }
    }

    @Test
    public void travelOfTwoDaysExportedAsGpxFromTheMainMenuHoldsBothDaysPointsWithTheirTimes() throws Exception {
        LiveGPSTracker main = LiveGPSTrackerTest.launch();
        shadowOf(main).clickMenuItem(R.id.menu_export);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        chooseDays(activity, 0);

        Document gpx = parse(export(activity, 0, ".gpx"));

        // One track segment per recorded day.
        assertEquals(2, gpx.getElementsByTagName("trkseg").getLength());
        NodeList trkpt = gpx.getElementsByTagName("trkpt");
        List<double[]> latLon = new ArrayList<>();
        // Times are expected in UTC ISO form. Each trkpt is compared with times[i], so the export
        // order must follow recording order.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < trkpt.getLength(); i++) {
            Element e = (Element) trkpt.item(i);
            latLon.add(new double[]{Double.parseDouble(e.getAttribute("lat")), Double.parseDouble(e.getAttribute("lon"))});
            assertEquals(iso.format(new Date(times[i] * 1000)), e.getElementsByTagName("time").item(0).getTextContent());
        }
        assertCoordinates(latLon);
    }

    @Test
    public void kmlExtendedKmlAndPltFilesParseAndHoldTheSameCoordinates() throws Exception {
        ExportActivity activity = open();
        chooseDays(activity, 0);

        List<double[]> kml = new ArrayList<>(); // a LineString per day: "lon,lat,alt" lines
        NodeList paths = parse(export(activity, 1, ".kml")).getElementsByTagName("coordinates");
        for (int i = 0; i < paths.getLength(); i++)
            for (String c : paths.item(i).getTextContent().trim().split("\\s+"))
                kml.add(new double[]{Double.parseDouble(c.split(",")[1]), Double.parseDouble(c.split(",")[0])});
        assertCoordinates(kml);

        List<double[]> extKml = new ArrayList<>(); // gx:coord "lon lat alt"
        // The default DocumentBuilderFactory is not namespace-aware, so the prefixed tag name
        // "gx:coord" matches as written.
        NodeList coords = parse(export(activity, 2, ".kml")).getElementsByTagName("gx:coord");
        for (int i = 0; i < coords.getLength(); i++) {
            String[] c = coords.item(i).getTextContent().split(" ");
            extKml.add(new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[0])});
        }
        assertCoordinates(extKml);

        List<String> lines = Files.readAllLines(export(activity, 3, ".plt").toPath());
        assertEquals("OziExplorer Track Point File Version 2.1", lines.get(0));
        // Line index 5 holds the point count, which is 4 here. Point lines start at index 6.
        assertEquals("4", lines.get(5));
        // 100 m × 3.28084 ≈ 328.08 ft, written as 328.
        assertEquals("328", lines.get(6).split(",")[3].trim()); // the first point's 100 m in the header's feet
        List<double[]> plt = new ArrayList<>(); // "lat, lon, segment, alt,, date, time"
        // Each point line has latitude first and longitude second, comma-separated.
        for (String line : lines.subList(6, lines.size()))
            plt.add(new double[]{Double.parseDouble(line.split(",")[0]), Double.parseDouble(line.split(",")[1])});
        assertCoordinates(plt);
    }

    @Test
    public void theDayCheckedInTheDaysDialogIsTheDayExported() throws Exception {
        ExportActivity activity = open();
        chooseDays(activity, 2);

        NodeList trkpt = parse(export(activity, 0, ".gpx")).getElementsByTagName("trkpt");
        assertEquals(2, trkpt.getLength());
        // POINTS[2] is the first point of day two, and no day-one point has longitude 38.0.
        assertEquals(POINTS[2][1], Double.parseDouble(((Element) trkpt.item(0)).getAttribute("lon")), 1e-9);
    }
}

/*
 * Exercises TrackTools' file writing through its static setters. trackFile points output at
 * tmp/track with a chosen extension and change type 3. writePoints opens the file, appends one
 * coordinate string per latitude and longitude pair, and closes it. Because this configuration is
 * static, every test that writes sets it first. The tests check that a second session continues
 * the same file, the longitude-first order of the KML formats, PLT altitude in feet, and that the
 * PLT date field agrees with its day number.
 */
package com.lib.tracktools;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class TrackToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Points go to tmp/track in the format, one file for good (change type 3). */
    private void trackFile(int extention) {
        TrackTools.setFilePath(tmp.getRoot().getPath());
        TrackTools.setFileName("track");
        TrackTools.setFileExtention(extention);
        TrackTools.setFileChangeType(3);
    }

    private static void writePoints(double... latLon) {
        TrackTools.start_file_write();
        // The varargs are read in pairs, latitude then longitude, so the count must be even.
        for (int i = 0; i < latLon.length; i += 2) {
            TrackTools.write_in_file(TrackTools.make_coord_string(0, latLon[i], latLon[i + 1]));
        }
        TrackTools.stop_file_write();
    }

    @Test
    public void writesExtendedKmlAndContinuesTheClosedFile() throws Exception {
        trackFile(TrackTools.EXT_EXKML);

        writePoints(55.75, 37.61, 55.76, 37.62);
        // A second session after stop_file_write must append to track.kml, so the file ends up
        // holding all three points.
        writePoints(55.77, 37.63);

        File kml = new File(tmp.getRoot(), "track.kml");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
        // One when element per gx:coord shows that every point carries its time.
        assertEquals(3, doc.getElementsByTagName("gx:coord").getLength());
        assertEquals(3, doc.getElementsByTagName("when").getLength());
        // Extended KML writes longitude, latitude and altitude separated by spaces, so the pair
        // 55.75, 37.61 becomes "37.61 55.75 0.0".
        assertEquals("37.61 55.75 0.0", doc.getElementsByTagName("gx:coord").item(0).getTextContent());
        assertEquals("37.63 55.77 0.0", doc.getElementsByTagName("gx:coord").item(2).getTextContent());
    }

    @Test
    public void fixedFileModeContinuesTheConfiguredFileWhenAnotherFileIsNewer() throws Exception {
        trackFile(TrackTools.EXT_GPX);

        writePoints(55.75, 37.61);
        File gpx = new File(tmp.getRoot(), "track.gpx");
        File other = new File(tmp.getRoot(), "other.gpx");
        Files.copy(gpx.toPath(), other.toPath());
        // other.gpx is made a minute newer, so a mode that picked the latest file would choose it.
        // Change type 3 must still write to track.gpx, which then holds both points.
        other.setLastModified(gpx.lastModified() + 60000);
        writePoints(55.76, 37.62);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
        assertEquals(2, doc.getElementsByTagName("trkpt").getLength());
    }

    @Test
    public void kmlTrackWritesLongitudeFirst() throws Exception {
        trackFile(TrackTools.EXT_KML);

        writePoints(55.75, 37.61);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(tmp.getRoot(), "track.kml"));
        // Plain KML separates the values with commas instead of spaces but keeps the
        // longitude-first order.
        assertEquals("37.61,55.75,0.0", doc.getElementsByTagName("coordinates").item(0).getTextContent().trim());
    }

    @Test
    public void pltPointAltitudeIsInFeet() {
        // No file is written here, so only the extension is set; make_coord_string formats
        // according to that static setting.
        TrackTools.setFileExtention(TrackTools.EXT_PLT);
        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setAltitude(100);

        // Field 3 is the altitude: 100 m at 3.28084 ft per metre is 328.08, written as 328.
        assertEquals("328", TrackTools.make_coord_string(0, fix).split(",")[3]);
    }

    @Test
    public void pltPointDateFieldIsTheDayOfItsDateString() throws Exception {
        trackFile(TrackTools.EXT_PLT);

        writePoints(55.75, 37.61);

        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "track.plt").toPath());
        // The seventh line of the file holds the first point, after the header lines.
        String[] point = lines.get(6).split(","); // lat, lon, code, alt, days since 1899-12-30, date, time
        // Dropping the fraction of field 4 and adding that many days to the base date must give
        // field 5 in dd-MM-yy form; for example, 45000.5 counts as 45000 days.
        assertEquals(point[5], LocalDate.of(1899, 12, 30).plusDays((long) Double.parseDouble(point[4]))
                .format(DateTimeFormatter.ofPattern("dd-MM-yy")));
    }
}

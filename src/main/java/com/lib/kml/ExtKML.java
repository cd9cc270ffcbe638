/*
 * Produces the text pieces of a KML file holding one gx:Track. A writer emits the start section
 * once, then one coords section per point, then the closing section. Only that order gives
 * well-formed XML.
 */
package com.lib.kml;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sections of an extended KML track (gx:Track), written point by point by TrackTools.
 */
public class ExtKML {

    public static String get_gps_start_section() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n" +
                "<Document>\n" +
                "<Placemark>\n" +
                "<gx:Track>\n";
    }

    /**
     * One track point, stamped with the current time.
     */
    public static String get_coords_section(String lat, String lon, String alt) {
        // Locale.US keeps ASCII digits, and the UTC zone makes the literal 'Z' true.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // gx:coord takes longitude first, then latitude, then altitude, separated by spaces.
        return "<when>" + sdf.format(new Date()) + "</when>\n" +
                "<gx:coord>" + lon + " " + lat + " " + alt + "</gx:coord>\n";
    }

    public static String get_close_file() {
        return "</gx:Track>\n" +
                "</Placemark>\n" +
                "</Document>\n" +
                "</kml>\n";
    }
}

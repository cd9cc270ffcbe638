/*
 * Builds a GPX 1.0 track document as plain strings. The header opens the document, the track and
 * its first segment. Each call for a point emits one track point stamped with the current UTC
 * time. The remaining pieces close a segment, and then the track and the document. Callers
 * concatenate them in order: header, points, segment end, file close.
 */
package com.lib.gpx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GPX 
{
	/**
	 * Arguments are inserted as-is with no escaping, so callers pass ready-formatted text. The
	 * time comes from the clock at call time, course is written into the magvar element, and every
	 * point is marked as a 2d fix.
	 */
	public static String get_coords_section(String lat, String lon, String elev, String speed, String course, String sats, String hdop)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The pattern appends a literal Z, so the zone must be UTC or local time would be labelled
		// as UTC.
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = fmt.format(new Date());
		String items = "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\r\n" + "<time>" + time + "</time>\r\n" + "<ele>" + elev + "</ele>\r\n" + "<speed>" +speed+ "</speed>\r\n" + "<magvar>" + course + "</magvar>\r\n" + "<sat>" +sats+ "</sat>\r\n" + "<hdop>" + hdop + "</hdop>\r\n<fix>2d</fix>\r\n</trkpt>\r\n\r\n";
		return items;
	}
	public static String get_begin_section()
	{
		return "<trkseg>\r\n\r\n";

	}
	public static String get_end_section()
	{
		return "</trkseg>\r\n";
	}	
	public static String get_gps_start_section()
	{							
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.0\"\r\n" + "xmlns=\"http://www.topografix.com/GPX/1/0\" creator=\"Polar WebSync 2.3 - www.polar.fi\"\r\n" + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n\r\n" + "<metadata>\r\n" + "<link href=\"http://www.garmin.com\">\r\n" + "<text>Garmin International</text>\r\n" + "</link>\r\n" + "</metadata>\r\n\r\n" + "<trk>\r\n" + "<name></name>\r\n" + "<extensions>\r\n" + "<gpxx:TrackExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\r\n" + "<gpxx:DisplayColor>White</gpxx:DisplayColor>\r\n" + "</gpxx:TrackExtension>\r\n" + "</extensions>\r\n\r\n" + "<trkseg>\r\n\r\n";
	}
	public static String get_close_file()
	{
		return "</trk>\r\n</gpx>";
	}
}

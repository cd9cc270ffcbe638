/*
 * Exports one travel's recorded track to a file in a background worker, in the format given by the
 * work's input data. doWork reads the travel id, format, selected days, directory and base file
 * name. It collects the type-0 points of each selected day through getTrack and hands them to the
 * writer for that format: generateGpx, generateExtKml, generatePlt, or the KML helper from
 * ExportActivity. The three writers here build the whole text in memory, replace any existing file
 * and set the shared writeFailed flag on an I/O error. doWork then either returns failure, or
 * posts a completion notification, sends an "export_file" broadcast and returns success.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExportWorker extends Worker {
    private TravelManager travelManager;

    /**
     * Channel the completion notification is posted to; the builder only names it, and no channel
     * is created in this class.
     */
    private String CHANNEL_ID = "Service_LGT";
    private String CHANNEL_NAME = "Main channel";
    /**
     * A fixed id, so a later export's notification replaces the earlier one instead of adding
     * another.
     */
    private final int NOTIFY_ID = 1000;

    private int exportFormat = 0 ;
    private int id;

    private SharedPreferences preferences;
    /**
     * Replaced in doWork by the set decoded from the "selected" input; index i stands for day i +
     * 1.
     */
    private SparseBooleanArray selected_days = new SparseBooleanArray();

    private String fileName = "";
    private String dirName = "";

    /**
     * Points of all selected days, in day order, gathered for a single call to the GPX, extended
     * KML or PLT writer.
     */
    private ArrayList<TravelManager.TravelPoint> list = new ArrayList<>();

    /**
     * Set by any writer that fails; doWork checks it once after the format branches and returns
     * failure instead of notifying.
     */
    private boolean writeFailed = false;

    public ExportWorker( Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        travelManager = App_Application.getInstance().getTravelManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Result doWork() {
        // Stays success; a failed write leaves through the early return further down instead.
        Result result = Result.success();

        // Input keys: type selects the format, id the travel, selected the days, file the base
        // name without extension and dir the target directory; missing ints default to 0.
        exportFormat = getInputData().getInt("type", 0);
        id          = getInputData().getInt("id", 0);
        selected_days = Commons.sparseBooleanArrayfromString(getInputData().getString("selected"));
        fileName = getInputData().getString("file");
        dirName= getInputData().getString("dir");


        // Day loop: getChildCodeById(id) is used as the number of days to scan, index i is tested
        // in selected_days and day i + 1 is loaded, so a selected index 0 exports day 1.
        if(exportFormat == TrackTools.EXT_GPX) { // GPX
            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if(selected_days.get(i)){

                    if (travelManager != null) {

                        ArrayList<TravelManager.TravelPoint> track = getTrack(i + 1);

                        if(track != null &&  track.size() != 0){
                            for (TravelManager.TravelPoint travel: track){
                                list.add(travel);
                            }
                        }
                    }
                }
            }

            // Nothing is written when no selected day had points, and the worker still reports
            // success; the size check also keeps generateGpx from reading points.get(0) on an
            // empty list.
            if(list.size() != 0){
                generateGpx(new File( dirName +"/"+ fileName + ".gpx"),
                        travelManager.getTravelById(id).getTravelName(),
                        list);
            }
        }


    if(exportFormat == TrackTools.EXT_KML){ // KML

        // Unlike the other formats, each selected day is added to the KML helper as its own path
        // under the travel name, and the file is written even when no path was added.
        ExportActivity.KML kml = new ExportActivity.KML();

        for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
            if(selected_days.get(i)){

                if (travelManager != null) {

                    ArrayList<TravelManager.TravelPoint> track = getTrack(i + 1);

                    if(track != null &&  track.size() != 0){
                        kml.addPath(track,travelManager.getTravelById(id).getTravelName());
                    }
                }
            }
        }

        // writeFile reports failure through its return value rather than the shared flag, so that
        // result is turned into writeFailed here.
        if (!kml.writeFile(new File(dirName + "/" + fileName + ".kml")))
            writeFailed = true;
    }

        if(exportFormat == TrackTools.EXT_EXKML){ // KML  Extended

            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if(selected_days.get(i)){

                    if (travelManager != null) {

                        ArrayList<TravelManager.TravelPoint> track = getTrack(i + 1);

                        if(track != null &&  track.size() != 0){
                            for (TravelManager.TravelPoint travel: track){
                                list.add(travel);
                            }
                        }
                    }
                }
            }

            // Same non-empty guard as GPX, since generateExtKml also reads the first point before
            // its loop.
            if(list.size() != 0){
                generateExtKml(new File(dirName + "/" + fileName + ".kml"),
                        travelManager.getTravelById(id).getTravelName(),
                        list);
            }
        }

        if(exportFormat == TrackTools.EXT_PLT){ //PLT Oziexplorer

            for (int i = 0; i < travelManager.getChildCodeById(id); i++) {
                if(selected_days.get(i)){

                    if (travelManager != null) {

                        ArrayList<TravelManager.TravelPoint> track = getTrack(i + 1);

                        if(track != null &&  track.size() != 0){
                            for (TravelManager.TravelPoint travel: track){
                                list.add(travel);
                            }
                        }
                    }
                }
            }

            if(list.size() != 0){
                generatePlt(new File(dirName + "/" + fileName + ".plt"),
                        travelManager.getTravelById(id).getTravelName(),
                        list);
            }
        }

        // Returning here skips both the notification and the broadcast, so listeners of
        // "export_file" hear only of successful exports.
        if (writeFailed) {
            return Result.failure();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        // Every value set in this chain is set again by the chain below before build, so the
        // posted notification shows the completion text and is not ongoing.
        mBuilder.setContentTitle(getApplicationContext().getString(R.string.notify_load_track_message))
                    .setContentText(getApplicationContext().getString(R.string.notify_load_track_progress))
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW);


        mBuilder.setContentText(getApplicationContext().getString(R.string.notify_load_track_complete))
                .setContentTitle(getApplicationContext().getString(R.string.notify_load_track_message))
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false);

        // The notification is posted first, then the "export_file" broadcast goes out on the
        // application context.
        notificationManager.notify(NOTIFY_ID, mBuilder.build());
           /******Intent notification*****/
          getApplicationContext().sendBroadcast(new Intent("export_file"));

        return result ;
    }

    /** The day's track: its track points (type 0), as the map and the chart draw it. */
    private ArrayList<TravelManager.TravelPoint> getTrack(int day) {
        // Keeps only points whose type is 0, in the order getTrackById returns them; a day with
        // none yields an empty list, which every caller skips.
        ArrayList<TravelManager.TravelPoint> track = new ArrayList<>();
        for (TravelManager.TravelPoint point : travelManager.getTrackById(id, day))
            if (point.getPointType() == 0) track.add(point);
        return track;
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }


    /*************************************************************/
    /*                  Export gpx format                        */

    private void generateGpx(File file, String name, ArrayList<TravelManager.TravelPoint> points) {
        // The old export is deleted first; the FileWriter below also opens with append set to
        // false, so the file is replaced either way.
        if (file.exists()) {
            file.delete();
        }

        StringBuilder mb = new StringBuilder();
        mb.append("<name>");
        // htmlEncode escapes characters such as < and & so a travel name cannot break the XML;
        // this name element ends up inside trk.
        mb.append(TextUtils.htmlEncode(name));
        mb.append("</name>\n");

        // The literal Z plus the UTC zone make every time element a UTC timestamp, whatever the
        // device's own zone is.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        int skip = 0;

        // create segments
        mb.append("<trkseg>\n");
        // Precondition: points is non-empty, because the first point's child code seeds skip;
        // doWork calls this only when its list has points.
        skip = points.get(0).getChildCode();

        for (TravelManager.TravelPoint travel : points) {

            // Split rule: a change of child code always starts a new trkseg, and within one child
            // code a point with begin-section 1 starts one too, but only when the travel's
            // joinParts is 0. Example: child codes 5, 5, 6 give segments [5, 5] and [6]; with
            // joinParts 0 and the second point flagged 1 they give [5], [5], [6]. A flagged first
            // point leaves an empty segment before it.
            if(skip == travel.getChildCode()){

                if(travelManager.getTravelById(id).getJoinParts() == 0){
                    if(travel.getBeginSection() == 1){
                        mb.append("</trkseg>\n");
                        mb.append("<trkseg>\n");
                    }
                }
                mb.append("<trkpt lat=\"");
                mb.append(travel.getLatitude());
                mb.append("\" lon=\"");
                mb.append(travel.getLongitude());
                mb.append("\">\n");

                mb.append("<ele>");
                mb.append(travel.getAltitude());
                mb.append("</ele>\n");
                mb.append("<time>");
                // Unixtime is in seconds; multiplying by the long 1000L gives milliseconds for
                // Date without int overflow.
                mb.append(iso8601Format.format(new Date(travel.getUnixtime() * 1000L)));
                mb.append("</time>\n");

                // The magvar element carries the point's azimuth, and pdop further down carries
                // its accuracy value.
                mb.append("<magvar>");
                mb.append(travel.getAzimuth());
                mb.append("</magvar>\n");
                mb.append("<sat>");
                mb.append(travel.getSatCount());
                mb.append("</sat>\n");

                mb.append("<hdop>");
                mb.append(travel.getHdop());
                mb.append("</hdop>\n");

                mb.append("<pdop>");
                mb.append(travel.getAccuracy());
                mb.append("</pdop>\n");



                mb.append("</trkpt>\n");

            } else {

                /*************end segment/start new segment******/
                mb.append("</trkseg>\n");
                mb.append("<trkseg>\n");

                // Remember the new child code so its following points stay in this segment; the
                // begin-section check is not applied to this first point of the segment.
                skip = travel.getChildCode();

                mb.append("<trkpt lat=\"");
                mb.append(travel.getLatitude());
                mb.append("\" lon=\"");
                mb.append(travel.getLongitude());
                mb.append("\">\n");

                mb.append("<ele>");
                mb.append(travel.getAltitude());
                mb.append("</ele>\n");
                mb.append("<time>");
                mb.append(iso8601Format.format(new Date(travel.getUnixtime() * 1000L)));
                mb.append("</time>\n");

                mb.append("<magvar>");
                mb.append(travel.getAzimuth());
                mb.append("</magvar>\n");
                mb.append("<sat>");
                mb.append(travel.getSatCount());
                mb.append("</sat>\n");

                mb.append("<hdop>");
                mb.append(travel.getHdop());
                mb.append("</hdop>\n");

                mb.append("<pdop>");
                mb.append(travel.getAccuracy());
                mb.append("</pdop>\n");

                mb.append("</trkpt>\n");
            }
        }

        try {
            FileWriter writer = new FileWriter(file, false);
            // Fixed GPX 1.1 header ending in an open trk, so the body built above becomes the
            // content of that track.
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                    "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"LiveGPSTracker\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                    "<metadata>\n" +
                    "    <link href=\"http://www.garmin.com\">\n" +
                    "      <text>Garmin International</text>\n" +
                    "    </link>\n" +
                    "  </metadata>\n" +
                    "<trk>\n");
            writer.append(mb.toString());

            // Closes the segment that the loop always leaves open, then the track and the
            // document.
            writer.append("</trkseg>\n");
            writer.append("</trk>\n");
            writer.append("</gpx>");

            writer.flush();
            writer.close();

        } catch (IOException e) {
            Logger.e("generateGpx", "Error Writting Path", true);
            // The error reaches doWork only through this flag; the partly written file is left in
            // place.
            writeFailed = true;
        }
    }

    /*************************************************************/
    /*                  Export plt format                        */
    public void generatePlt(File file, String name, ArrayList<TravelManager.TravelPoint> points) {

        // Starts at 0 rather than at the first point's child code, so the first point takes the
        // else branch and gets flag 1 unless its child code is 0.
        int skip = 0;

        if (file.exists()) {
            file.delete();
        }

        StringBuilder header = new StringBuilder();

        header.append("OziExplorer Track Point File Version 2.1\n");
        header.append("WGS 84\n");
        header.append("Altitude is in Feet\n");
        header.append("Reserved 3\n");
        header.append("0,2,255,");
        header.append(name.replace(",", "_")); // just in case someone uses , in the name. won't work in plt format
        header.append(", 1, 0, 0, 255\n");
        // The count line equals points.size(), matching the one line written per point below.
        header.append(points.size());
        header.append("\n");

        StringBuilder  mb = new StringBuilder();

        // No time zone is set, so date and time are formatted in the device's default zone, unlike
        // the UTC timestamps of the GPX and KML writers.
        SimpleDateFormat sdf1 = new SimpleDateFormat("ddMMyy", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss.SSS", Locale.US);

        for (TravelManager.TravelPoint p : points) {

            // The third field is the segment flag: within one child code it copies the point's
            // begin-section value, and on a change of child code it is forced to 1 so a new
            // segment starts; joinParts is not consulted here, unlike GPX and KML.
            if(skip == p.getChildCode()){
                // Line layout: latitude, longitude, flag, altitude in feet, an empty field, date,
                // time. For 100 m, 100 / 0.3048 = 328.08 rounds to 328.
                mb.append(p.getLatitude());
                mb.append(", ");
                mb.append(p.getLongitude());
                mb.append(", ");
                mb.append(p.getBeginSection());
                mb.append(", ");
                mb.append(Math.round(p.getAltitude() / 0.3048)); // metres to the feet of the header
                mb.append(",, ");
                mb.append(sdf1.format(new Date(p.getUnixtime() * 1000L)));
                mb.append(", ");
                mb.append(sdf2.format(new Date(p.getUnixtime() * 1000L)));
                mb.append("\n");
            } else{
                skip = p.getChildCode();
                mb.append(p.getLatitude());
                mb.append(", ");
                mb.append(p.getLongitude());
                mb.append(", 1, ");
                mb.append(Math.round(p.getAltitude() / 0.3048)); // metres to the feet of the header
                mb.append(",, ");
                mb.append(sdf1.format(new Date(p.getUnixtime() * 1000L)));
                mb.append(", ");
                mb.append(sdf2.format(new Date(p.getUnixtime() * 1000L)));
                mb.append("\n");
            }
        }

        try {
            FileWriter writer = new FileWriter(file, false);
            writer.append(header.toString());
            writer.append(mb.toString());

            writer.flush();
            writer.close();

        } catch (IOException e) {
            Logger.e("generatePlt", "Error Writting Path", true);
            // As in the other writers, only the flag reports the error to doWork.
            writeFailed = true;
        }
    }


    /*************************************************************/
    /*                  Export kml format                        */

    public void generateExtKml(File file, String name, ArrayList<TravelManager.TravelPoint> points) {
        // Same replacement of an existing file as in generateGpx.
        if (file.exists()) {
            file.delete();
        }

        StringBuilder header = new StringBuilder();
        // The header declares the gx namespace, which the gx:Track and gx:coord elements of the
        // body need.
        header.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        header.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" ");
        header.append("xmlns:gx=\"http://www.google.com/kml/ext/2.2\" ");
        header.append("xmlns:kml=\"http://www.opengis.net/kml/2.2\" ");
        header.append("xmlns:atom=\"http://www.w3.org/2005/Atom\">"); // uses kml v2.2
        header.append("<Document><name>");
        // The travel name is escaped the same way as in GPX and becomes the Document name.
        header.append(TextUtils.htmlEncode(name));
        header.append("</name>\n\n");

        StringBuilder mb = new StringBuilder();

        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        int skip = 0;

        /******Адаптируем GPX для использования в своем  kml  >>> Placemark***********/
        skip = points.get(0).getChildCode();
        // Needs a non-empty list like generateGpx; the first Placemark with its gx:Track is opened
        // here, and every split closes the current pair and opens a new one.
        mb.append("<Placemark>\n<gx:Track>\n");

        for (TravelManager.TravelPoint travel: points) {
            // Same split rule as the GPX writer, either a new child code or begin-section 1 while
            // joinParts is 0, but each segment here becomes its own Placemark.
            if(skip == travel.getChildCode()){

                if(travelManager.getTravelById(id).getJoinParts() == 0){
                    if(travel.getBeginSection() == 1){
                        mb.append("</gx:Track>\n</Placemark>\n");
                        mb.append("<Placemark>\n<gx:Track>\n");
                    }
                }

                // Each point adds one when and one gx:coord in the same order, which is how
                // gx:Track pairs a time with a position.
                mb.append("<when>");
                mb.append(iso8601Format.format(new Date(travel.getUnixtime() * 1000L)));
                mb.append("</when>\n");


                // The order inside gx:coord is longitude, latitude, altitude, separated by spaces,
                // the reverse of the lat/lon order used in GPX and PLT.
                mb.append("<gx:coord>");
                mb.append(travel.getLongitude());
                mb.append(" ").append(travel.getLatitude());
                mb.append(" ").append(travel.getAltitude());
                mb.append("</gx:coord>\n");

            } else {

                /*************end segment/start new segment******/
                mb.append("</gx:Track>\n</Placemark>\n");
                mb.append("<Placemark>\n<gx:Track>\n");

                skip = travel.getChildCode();

                mb.append("<when>");
                mb.append(iso8601Format.format(new Date(travel.getUnixtime() * 1000L)));
                mb.append("</when>\n");


                mb.append("<gx:coord>");
                mb.append(travel.getLongitude());
                mb.append(" ").append(travel.getLatitude());
                mb.append(" ").append(travel.getAltitude());
                mb.append("</gx:coord>\n");
            }
        }

        try {
            FileWriter writer = new FileWriter(file, false);

            writer.append(header.toString());
            writer.append(mb.toString());

            // Closes the last gx:Track and Placemark, which the loop always leaves open, then the
            // Document and kml elements.
            writer.append("</gx:Track>\n</Placemark>\n");
            writer.append("</Document>\n</kml>");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            // Logged under this method's name; writeFailed makes doWork return failure.
            Logger.e("generateExtKml", "Error Writting Path", true);
            writeFailed = true;
        }
    }

}

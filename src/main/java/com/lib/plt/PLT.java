/*
 * Builds and maintains track files made of a six-line header followed by one point line per
 * position, all ending in CRLF. get_gps_start_section supplies the header, whose sixth line holds
 * the point count. get_coords_section formats one point line stamped with the current local time.
 * reculc_points_count later rewrites that sixth line from the number of lines after the header.
 */
package com.lib.plt;

import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PLT {
    public static String get_gps_start_section() {
        // Six CRLF-terminated lines; the last one is the point count, starting at 0 and replaced
        // later by reculc_points_count.
        return "OziExplorer Track Point File Version 2.1\r\nWGS 84\r\nAltitude is in Feet\r\nReserved 3\r\n0,2,255," + "LiveGPStracks.com" + ",1,0,0,255\r\n" + "0" + "\r\n";
    }

    public static String get_coords_section(String fLat, String fLon, String alt, String title) {
        String date = new SimpleDateFormat("dd-MM-yy", Locale.US).format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());

        Date curDate = new Date();
        Calendar cal = Calendar.getInstance();
        long milliDiff = System.currentTimeMillis();
        int offset2 = cal.getTimeZone().getOffset(milliDiff);// смещение часового пояса (в мс).
        offset2 = offset2 / 1000 / 60; // переводим в минуты.
        offset2 = offset2 * 60; // переводим в сек.


        // Adding 2209161600 seconds (25569 days) to local Unix seconds gives a fractional day
        // count, e.g. local midnight at the Unix epoch gives 25569.0 and noon that day gives
        // 25569.5.
        double dates = (double) ((curDate.getTime() / 1000) + offset2 + 2209161600L) / 86400;//from milsec to seconds, then to days
        return fLat + "," + fLon + "," + title + "," + alt + "," + dates + "," + date + "," + time + "\r\n";

    }

    /**
     * Counts every CRLF in the file, subtracts the six header lines (clamped at 0), and splices
     * that count in place of the sixth line.
     */
    public static void reculc_points_count(File file) {

        String original = "";

        try {
            original = TrackTools.read_file_as_string(file.getPath());
        } catch (IOException e) {
            Logger.e("reculc_points_count", "", e, false);
        }

        int count = strings_count(original);
        count = count - 6;
        if (count < 0) count = 0;

        // After five searches spos is the CRLF ending the fifth line; each search starts two
        // characters on to step past the CRLF just found, and a failed search leaves spos
        // unchanged.
        int spos = 0;
        for (int i = 0; i <= 4; i++) {//пропускаем 5 строк
            int npos = original.indexOf("\r\n", (spos + 2));
            if (npos > 0) spos = npos;
        }

        int leftend = spos;
        // This is the CRLF ending the count line, so rightPart begins at the first point line.
        int rIndexStart = original.indexOf("\r\n", (spos + 2));
        int newoffset = 2;

        String leftPart = "";
        String rightPart = "";

        try {
            leftPart = original.substring(0, leftend);
        } catch (StringIndexOutOfBoundsException e) {
            Logger.e("reculc_points_count", "", e, true);
        } catch (NullPointerException e) {
            Logger.e("reculc_points_count", "", e, true);
        }
        try {
            rightPart = original.substring(rIndexStart + newoffset);
        } catch (StringIndexOutOfBoundsException e) {
            Logger.e("reculc_points_count", "", e, true);
        } catch (NullPointerException e) {
            Logger.e("reculc_points_count", "", e, true);
        }

        // An unreadable file leaves original empty and so leftPart empty, and a header with no
        // point lines leaves rightPart empty; in both cases the file is not rewritten.
        if (leftPart.equals("") || rightPart.equals("")) {
            Logger.i("reculc_points_count", "new content fail", true);
        } else {
            String newcontent = leftPart + "\r\n" + count + "\r\n" + rightPart;

            TrackTools.replace_file(newcontent, file.getAbsolutePath());
        }

    }

    private static int strings_count(String fstr) {

        String str = fstr;
        Pattern pattern = Pattern.compile("\r\n");
        Matcher matcher = pattern.matcher(str);
        int count = 0;
        while (matcher.find()) {
            count++;
        }

        return count;
    }

}

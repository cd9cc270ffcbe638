/*
 * Builds KML track text and checks or repairs saved track files. The string builders are meant to
 * be concatenated in this order: start section, then for each track an open section, coordinate
 * lines and a close section, and finally the file close. CheckFileCorrectness reads the whole file
 * and walks each "<coordinates>" tag. For each one, it decides whether the section closes before
 * the next opens and whether it holds any non-blank data. It rewrites the file with inserted
 * closing tags where a section was left open, and reports false when no section carries data.
 */
package com.lib.kml;

import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KML {

    /***
     * Checks the KML file and repairs unclosed coordinate sections
     *
     * @param trkFile track file to check
     * @return true if the file holds at least one non-empty coordinates section, false otherwise
     */
    public static boolean CheckFileCorrectness(File trkFile) {

        // If the read fails, contents stays "" and the method returns false.
        boolean bRet = false;

        String contents = "";
        try {
            contents = TrackTools.read_file_as_string(trkFile.getPath());
        } catch (IOException ex) {
            Logger.e("CheckFileCorrectness", "", ex, false);
        }

        if (contents.length() > 0) {

            bRet = true;

            int nStartFrom = 0;
            int pos = contents.indexOf("<coordinates>", nStartFrom);
            // nStopCnt counts the sections without coordinate data
            int nStartCnt = 0, nStopCnt = 0;
            while (pos != -1) {

                nStartCnt++;

                // "<coordinates>" has 13 characters, so pos 100 gives nStartFrom 112, the index of
                // '>', and section data begins at 113.
                nStartFrom = pos + 12;

                int nPosKmlMulStopTag1 = contents.indexOf("</coordinates>", nStartFrom);
                int nPosKmlMulStartTag = contents.indexOf("<coordinates>", nStartFrom);
                // Stays true when no later section exists or when this section's close tag comes
                // before the next opening tag.
                boolean bKmlMul1 = true;
                if (nPosKmlMulStartTag != -1) {

                    if (nPosKmlMulStopTag1 < nPosKmlMulStartTag && nPosKmlMulStopTag1 != -1)
                        bKmlMul1 = true;
                    else
                        bKmlMul1 = false;

                }

                String temp = "";
                if (nPosKmlMulStopTag1 != -1 && bKmlMul1) {

                    // A close tag directly after the opening tag marks an empty section, which
                    // falls through to be counted.
                    if (nPosKmlMulStopTag1 != nStartFrom + 1) {
                        temp = contents.substring(nStartFrom + 1, nPosKmlMulStopTag1);
                        // A closed section with data is not counted, and the search resumes after
                        // this opening tag.
                        if (!"".equals(temp) && CheckonSpace(temp)) {
                            pos = contents.indexOf("<coordinates>", nStartFrom);
                            continue;
                        }
                    }
                    nStopCnt++;
                } else if (!bKmlMul1) {

                    // the next section opens before this one is closed: close it before the next placemark
                    int nMulPl = contents.indexOf("<Placemark>", nStartFrom);
                    temp = contents.substring(nStartFrom + 1, nMulPl);

                    // With an empty section, nLen 1 makes the prefix end just after the opening
                    // tag's '>', so that character is kept.
                    int nLen = temp.length();
                    if (nLen == 0)
                        nLen = 1;

                    String sClosingTags = "</coordinates>\n</LineString>\n</MultiGeometry>\n</Placemark>\n";

                    // contents is replaced so later searches see the inserted tags, and the whole
                    // file is overwritten with it.
                    contents = contents.substring(0, nStartFrom + nLen) + sClosingTags
                            + contents.substring(nStartFrom + temp.length() + 1);

                    try (FileOutputStream fOutput = new FileOutputStream(trkFile, false)) {
                        byte[] contentsData = contents.getBytes();
                        fOutput.write(contentsData);
                    } catch (IOException e) {
                        Logger.e("CheckFileCorrectness", "", e, false);
                    }

                    // Even after the repair, a blank section is counted as empty.
                    if ("".equals(temp) || !CheckonSpace(temp)) {
                        nStopCnt++;
                    }
                } else {

                    // the last section is not closed
                    int nPosKmlMulStopTag = contents.indexOf("</Folder>", nStartFrom);

                    // Without a following "</Folder>", the section runs to the end of the file.
                    if (nPosKmlMulStopTag == -1) {
                        temp = contents.substring(nStartFrom + 1);
                    } else {
                        temp = contents.substring(nStartFrom + 1, nPosKmlMulStopTag);
                    }

                    if (!"".equals(temp) && CheckonSpace(temp)) {

                        String repaired;
                        boolean bAppend;
                        // With no folder close, the full footer is appended to the file; otherwise
                        // the closing tags are spliced in before "</Folder>" and the file is
                        // overwritten.
                        if (nPosKmlMulStopTag == -1) {
                            repaired = "</coordinates>\n</LineString>\n</MultiGeometry>\n</Placemark>\n</Folder>\n</Folder>\n</kml>\n";
                            bAppend = true;
                        } else {
                            int nLen = temp.length();
                            if (nLen == 0)
                                nLen = 1;

                            String sClosingTags = "</coordinates>\n</LineString>\n</MultiGeometry>\n</Placemark>\n";

                            repaired = contents.substring(0, nStartFrom + nLen) + sClosingTags
                                    + contents.substring(nStartFrom + temp.length() + 1);
                            bAppend = false;
                        }

                        try (FileOutputStream fOutput = new FileOutputStream(trkFile, bAppend)) {

                            byte[] contentsData = repaired.getBytes();
                            fOutput.write(contentsData);

                        } catch (IOException e) {
                            Logger.e("CheckFileCorrectness", "", e, false);
                        }
                    } else {
                        // An unclosed blank section is counted but not repaired.
                        nStopCnt++;
                    }
                }

                pos = contents.indexOf("<coordinates>", nStartFrom);
            }

            // A file with no coordinates tags gives 0 == 0 and so returns false, as does one where
            // every section is empty.
            if (nStartCnt == nStopCnt) {
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Returns true when any character is not a space, LF or CR; tabs count as data, and an empty
     * string gives false.
     */
    public static boolean CheckonSpace(String checkstr) {
        boolean bRet = false; // true once a non-whitespace char is found

        for (int i = 0; i < checkstr.length(); i++) {

            char temp = checkstr.charAt(i);

            if (temp != ' ' && temp != '\n' && temp != 13) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    public static String get_coords_section(String lat, String lon, String alt) {
        // KML orders each point as longitude, latitude, altitude, so the arguments are swapped
        // into that order.
        String items = lon + "," + lat + "," + alt + "\r\n";
        return items;
    }

    public static String get_gps_start_section() {
        // Opens two nested Folder elements, which get_close_file closes.
        String items = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\r\n" +
                "<Folder>\r\n" +
                "<name>LGT</name>\r\n" +
                "<Folder>\r\n" +
                "<name>Tracks</name>\r\n" +
                "<description>routelog.example</description>\r\n";
        return items;
    }

    public static String open_section() {
        // Leaves the coordinates element open for lines from get_coords_section; close_section
        // closes the same elements in reverse order.
        String items = "<Placemark>\r\n" +
                "<name>Tracklogs</name>\r\n" +
                "<Style>\r\n" +
                "<LineStyle>\r\n" +
                "<color>FF0000FF</color>\r\n" +
                "<width>2</width>\r\n" +
                "</LineStyle>\r\n" +
                "</Style>\r\n" +
                "<MultiGeometry>\r\n" +
                "<LineString>\r\n" +
                "<coordinates>\r\n";

        return items;
    }

    public static String close_section() {
        String items = "</coordinates>\r\n" +
                "</LineString>\r\n" +
                "</MultiGeometry>\r\n" +
                "</Placemark>\r\n";

        return items;
    }

    public static String get_close_file() {
        String items = "</Folder>\r\n" +
                "</Folder>\r\n" +
                "</kml>\r\n";

        return items;
    }
}

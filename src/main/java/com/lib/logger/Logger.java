/*
 * Static logging facade that sends each message to logcat, to a dated log file, or to both,
 * depending on two global switches and a per-call flag. File output takes one of two routes:
 * logInFile writes through java.io.File under a configurable path or the external storage root,
 * while writeLogToFile writes through a Storage Access Framework tree URI resolved into a
 * DocumentFile. Both routes name the file from the current date plus a base name. Both write a
 * block of device and app details when the file is first created, then append one tab-separated
 * line per message. For some package names, either route may start a background sweep, at most
 * once an hour, that deletes old .log files. All configuration lives in static fields set by the
 * setters, and setContext must run before any file write because permission checks, resources,
 * preferences and the content resolver all read the stored context.
 */
package com.lib.logger;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class Logger
{
    /**
     * When true, each level method also forwards to android.util.Log, and that call's return value
     * becomes the method's result.
     */
    private static boolean DEBUG_MODE = false;
    /**
     * Master switch for file output: a level method writes to the file only when this and the
     * call's own log flag are both true. The old-log sweeps also read it on their worker thread
     * and skip deletion when it is false.
     */
    private static boolean FILE_LOG = false;
    private static final String Tag = "Logger";
    /**
     * Base name of the log file; each day's file is named date prefix, underscore, this name,
     * ".log". An empty value is replaced by "default" on the first file write.
     */
    private static String file_name = "";
    /**
     * Folder used by logInFile; an empty value means the external storage root.
     */
    private static String file_path = "";
    /**
     * Copied into the header block of each new log file.
     */
    private static String app_version = "";
    /**
     * Newline-separated text; each line becomes its own header line, but only for one package
     * name.
     */
    private static String travelParams = "";
    /**
     * Needed by permission checks, resources, the content resolver and preferences, so setContext
     * must be called before any file logging.
     */
    private static Context context;
    /**
     * Default shared preferences of the context; holds the time of the last old-log sweep.
     */
    private static SharedPreferences preferences;
    /**
     * Tree URI of a folder granted through the Storage Access Framework; writeLogToFile does
     * nothing without it.
     */
    private static Uri logFolder;

    /**
     * Cache of the DocumentFile that logFolder resolves to. Once it is non-null it is reused, and
     * setLogFolder does not clear it, so a later URI change is not re-resolved.
     */
    private static DocumentFile logFolderFile;
    /**
     * Today's log document as last found or created by writeLogToFile; it is reset to null at each
     * call before the search.
     */
    private static DocumentFile file;

    static public void setDebugLogging(boolean isDebug) {
        DEBUG_MODE = isDebug;
    }

    static public void setFileLogging(boolean isFileLog) {
        FILE_LOG = isFileLog;
    }

    static public void setFileName(String filename) { file_name = filename; }

    static public String getFilePath() { return file_path; }

    static public void setTravelParams(String params) { travelParams = params; }

    static public void setFilePath(String path) { file_path = path; }

    static public void setAppVersion(String version) { app_version = version; }

    /**
     * Also loads the default preferences, so the context passed here decides which preference file
     * the hourly sweep throttle uses.
     */
    static public void setContext(Context c) {
        context = c;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Logger() { }

    /**
     * Returns 1 when the file line was written and 0 otherwise, but when DEBUG_MODE is on, the
     * logcat call's return value replaces it. The level number 2 matches android.util.Log.VERBOSE,
     * just as 3 to 6 match DEBUG, INFO, WARN and ERROR in the sibling methods.
     */
    static public int v(String tag, String text, boolean log) {
        int result = 0;
        if (FILE_LOG && log)
            result = logInFile(2, tag, text);
        // Runs after the file write, so with both outputs enabled the logcat result is the one
        // returned.
        if (DEBUG_MODE)
            result = android.util.Log.v(tag, text);
        return result;
    }

    /**
     * The file gets the message, a CRLF, then the stack trace. getStackTraceString returns an
     * empty string for a null throwable, and then only the message is written.
     */
    static public int v(String tag, String text, Throwable tr, boolean log) {
        int result = 0;
        if (FILE_LOG && log) {
            String s = android.util.Log.getStackTraceString(tr);
            if (s == null || s.equals("")) {
                result = logInFile(2, tag, text);
            } else {
                result = logInFile(2, tag, text + "\r\n" + s);
            }
        } if (DEBUG_MODE)
            result = android.util.Log.v(tag, text, tr);
        return result;
    }

    /**
     * Debug-level counterpart of v, written to the file with level number 3.
     */
    static public int d(String tag, String text, boolean log) {
        int result = 0;
        if (FILE_LOG && log)
            result = logInFile(3, tag, text);
        if (DEBUG_MODE)
            result = android.util.Log.d(tag, text);
        return result;
    }

    /**
     * Same stack trace handling as the verbose overload, at level 3.
     */
    static public int d(String tag, String text, Throwable tr, boolean log) {
        int result = 0;
        if (FILE_LOG && log) {
            String s = android.util.Log.getStackTraceString(tr);
            if (s == null || s.equals("")) {
                result = logInFile(3, tag, text);
            } else {
                result = logInFile(3, tag, text + "\r\n" + s);
            }
        }
        if (DEBUG_MODE)
            result = android.util.Log.d(tag, text, tr);
        return result;
    }

    /**
     * Info-level counterpart, file level number 4.
     */
    static public int i(String tag, String text, boolean log) {
        int result = 0;
        if (FILE_LOG && log)
            result = logInFile(4, tag, text);
        if (DEBUG_MODE)
            result = android.util.Log.i(tag, text);
        return result;
    }

    /**
     * Same stack trace handling, at level 4.
     */
    static public int i(String tag, String text, Throwable tr, boolean log) {
        int result = 0;
        if (FILE_LOG && log) {
            String s = android.util.Log.getStackTraceString(tr);
            if (s == null || s.equals("")) {
                result = logInFile(4, tag, text);
            } else {
                result = logInFile(4, tag, text + "\r\n" + s);
            }
        }
        if (DEBUG_MODE)
            result = android.util.Log.i(tag, text, tr);
        return result;
    }

    /**
     * Warning-level counterpart, file level number 5.
     */
    static public int w(String tag, String text, boolean log) {
        int result = 0;
        if (FILE_LOG && log)
            result = logInFile(5, tag, text);
        if (DEBUG_MODE)
            result = android.util.Log.w(tag, text);
        return result;
    }

    /**
     * Same stack trace handling, at level 5.
     */
    static public int w(String tag, String text, Throwable tr, boolean log) {
        int result = 0;
        if (FILE_LOG && log) {
            String s = android.util.Log.getStackTraceString(tr);
            if (s == null || s.equals("")) {
                result = logInFile(5, tag, text);
            } else {
                result = logInFile(5, tag, text + "\r\n" + s);
            }
        }
        if (DEBUG_MODE)
            result = android.util.Log.w(tag, text, tr);
        return result;
    }

    /**
     * Logs only the throwable's trace; with no trace, a line with empty text is still written to
     * the file.
     */
    static public int w(String tag, Throwable tr, boolean log) {
        int result = 0;
        if (FILE_LOG && log) {
            String s = android.util.Log.getStackTraceString(tr);
            if (s == null || s.equals("")) {
                result = logInFile(5, tag, "");
            } else {
                result = logInFile(5, tag, s);
            }
        }
        if (DEBUG_MODE)
            result = android.util.Log.w(tag, tr);
        return result;
    }

    /**
     * Error-level counterpart, file level number 6.
     */
    static public int e(String tag, String text, boolean log) {
        int result = 0;
        if (FILE_LOG && log)
            result = logInFile(6, tag, text);
        if (DEBUG_MODE)
            result = android.util.Log.e(tag, text);
        return result;
    }

    /**
     * Same stack trace handling, at level 6.
     */
    static public int e(String tag, String text, Throwable tr, boolean log) {
        int result = 0;
        if (FILE_LOG && log) {
            String s = android.util.Log.getStackTraceString(tr);
            if (s == null || s.equals("")) {
                result = logInFile(6, tag, text);
            } else {
                result = logInFile(6, tag, text + "\r\n" + s);
            }
        }
        if (DEBUG_MODE)
            result = android.util.Log.e(tag, text, tr);
        return result;
    }

    /**
     * Appends one line through java.io.File and returns 1 only when that line was written; a
     * missing permission, an unwritable file or an IOException gives 0. It is synchronized on the
     * class, so it serializes with writeLogToFile, and nested calls through v with log true
     * re-enter the same monitor without blocking.
     */
    synchronized static public int logInFile(int lt, String tag, String text)
    {
        int result = 0;
        // Below API 23 this check always passes, because check_write_permission only asks for the
        // runtime grant from API 23 on.
        if (check_write_permission()) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, hence the added one.
            int month = c.get(Calendar.MONTH)+1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // The year prints in full, so the prefix has eight digits; for example, the 7th of
            // March gives the year followed by "0307".
            String dir = String.format("%02d%02d%02d", year, month, day);

            // Runs before the names are built, so an empty base name yields files named like
            // "<date>_default.log".
            if (file_name.equals("") || file_name == null)
                file_name = "default";

            String fname = "";
            String fpath = "";
            // With no folder set, the file goes to the root of external storage, and that root is
            // also the folder the old-log sweep scans.
            if (file_path.equals("") || file_path == null) {
                fname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir + "_" + file_name + ".log";
                fpath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            else {
                File path = new File(file_path);

                // A missing folder is created here. The file name is built the same way whether or
                // not creation worked, so a failure shows up later as createNewFile throwing
                // IOException or the write check failing.
                if (!path.exists()) {
                    boolean dir_create_result = path.mkdirs();
                    if (!dir_create_result) {
                        // On API levels above 29, a failed mkdirs is passed to recreateUriFolder,
                        // which deletes the folder through the granted tree URI and makes it
                        // again.
                        if (Build.VERSION.SDK_INT > 29) {
                            if (!recreateUriFolder(path)) {
                                v(Tag, "Log folder recreate failure.", false);
                            }
                        } else {
                            v(Tag, "Log folder create failure.", false);
                        }
                    } else {
                        // With log true, this nested call writes to the new folder through
                        // logInFile itself; the folder now exists, so the inner call takes the
                        // other branch and does not recurse further.
                        v(Tag, "Log folder create successfully.", true);
                    }
                    fname = file_path + "/" + dir + "_" + file_name + ".log";
                    fpath = file_path;
                } else {
                    fname = file_path + "/" + dir + "_" + file_name + ".log";
                    fpath = file_path;
                }
            }

            File f = new File(fname);
            try {
                // On API levels above 29, a file that exists but cannot be written through java.io
                // is deleted through its DocumentFile, so the code below can create a fresh one in
                // its place.
                if (Build.VERSION.SDK_INT > 29) {
                    if (!f.exists() || !f.canWrite()) {
                        // Runs only while logFolderFile is still null, so once the folder has been
                        // resolved, later calls skip this repair step.
                        if (logFolder != null && logFolderFile == null) {
                            logFolderFile = DocumentFile.fromTreeUri(context, logFolder);
                            d(Tag, "Find log folder start at " + System.currentTimeMillis(), false);
                            // Removing the root document's URI string from the tree URI string
                            // leaves an encoded subpath. Splitting it on "%2F", the
                            // percent-encoded slash, gives folder names, and findFile walks down
                            // one level per name; for example, "%2FLogs%2FApp" yields "", "Logs"
                            // and "App", and the empty part is skipped. If any level is missing,
                            // logFolderFile ends as null and the repair is skipped.
                            String relativePath = logFolder.toString().replace(logFolderFile.getUri().toString(), "");
                            if (!relativePath.isEmpty()) {
                                String[] arPath = relativePath.split("%2F");
                                if (arPath != null) {
                                    for (String p : arPath) {
                                        if (!p.isEmpty()) {
                                            logFolderFile = logFolderFile.findFile(p);
                                            if (logFolderFile == null) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            d(Tag, "Find log folder stop at " + System.currentTimeMillis(), false);
                            if (logFolderFile != null) {
                                DocumentFile logFile = logFolderFile.findFile(f.getName());
                                if (logFile != null && logFile.exists()) {
                                    v(Tag, "Log file access denied. Delete old file and recreate.", true);
                                    logFile.delete();
                                    // Rebuilds the File object so the checks below see the state
                                    // after the delete.
                                    f = new File(fname);
                                }
                            }
                        }
                    }
                }
                // A new file gets the header block first; each header line carries the level
                // number of the triggering message and the tag "(info)".
                if (!f.exists()) {
                    if (f.createNewFile()) {
                        // Header and message lines use a two-digit day, month and year followed by
                        // a 24-hour time.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                        String time = sdf.format(new Date());
                        BufferedWriter bw = new BufferedWriter(new FileWriter(f, true));
                        // Each line is the level number, a tab, the time, a space, the tag in
                        // parentheses, a tab, then the text.
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"Android version: " + Build.VERSION.RELEASE + "\n");
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"API version: " + Build.VERSION.SDK_INT + "\n");
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"APP version: " + app_version + "\n");
                        int width = context.getResources().getDisplayMetrics().widthPixels;
                        int height = context.getResources().getDisplayMetrics().heightPixels;
                        int dpi = context.getResources().getDisplayMetrics().densityDpi;
                        // Configuration.ORIENTATION_PORTRAIT is 1, so any other value, undefined
                        // included, is written as landscape.
                        int orientation = context.getResources().getConfiguration().orientation; // 1 - portrait
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"Screen resolution (WxH): " + width + "x" + height + "\n");
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"Screen density dots per inch (DPI): " + dpi + "\n");
                        bw.append(lt+"\t"+time+" "+"(info)"+"\t"+"Screen orientation: " + (orientation == 1 ? "Portrait" : "Landscape") + "\n");
                        // For one package name, a device identifier stored in preferences is
                        // added; if it is unset, an empty value is written.
                        if (context.getPackageName().contains("com.app.realtimetracker")) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            bw.append(lt + "\t" + time + " " + "(info)" + "\t" + "IMEI of device: " + prefs.getString("pref_imei", "") + "\n");
                        }
                        try {
                            // getPackageInfo on the app's own name returns that same name, so this
                            // test is an exact match on the package name, unlike the substring
                            // test above; the catch handles the checked NameNotFoundException.
                            String appName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                            if (appName.equals("com.app.LiveGPSTracker")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                bw.append(lt + "\t" + time + " " + "(info)" + "\t" + "Login: " + prefs.getString("pref_lgt_login", "") + "\n");
                                // An empty travelParams still adds one header line with no text,
                                // because split returns a single empty element.
                                String[] arParams = travelParams.split("\n");
                                for (String p : arParams) {
                                    bw.append(lt + "\t" + time + " " + "(info)" + "\t" + p + "\n");
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Closed before the message append below, which opens its own writer on
                        // the same file.
                        bw.close();

                        // Reached only on calls that just created the file, and further limited to
                        // once an hour by the stored timestamp.
                        if (context.getPackageName().contains("com.app.realtimetracker")) {
                            // получаем время последней проверки
                            long delete_old_log_time = preferences.getLong("delete_old_log_time", 0);
                            long cur_time = System.currentTimeMillis();
                            // 3600*1000 is one hour in milliseconds. Math.abs also lets a clock
                            // set back by more than an hour trigger a sweep, and with the default
                            // of 0 the first check always passes.
                            if (Math.abs(cur_time - delete_old_log_time) >= 3600*1000) {
                                v(Tag, "Get and delete old files.", false);
                                SharedPreferences.Editor editor = preferences.edit();
                                // The timestamp is saved before the sweep starts, so a sweep that
                                // deletes nothing still counts as done for the next hour.
                                editor.putLong("delete_old_log_time", cur_time);
                                editor.apply();
                                // Scans fpath, the same folder the file was just created in.
                                deleteOldLogs(fpath);
                            } else {
                                v(Tag, "No need to retrieve and delete old files. Check was not later than an hour ago.", false);
                            }
                        }
                    }
                }
                // Also reached for files that already existed; returns 0 without an exception when
                // the file still cannot be written.
                if (f.exists() && f.canWrite()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                    String time = sdf.format(new Date());
                    BufferedWriter bw = new BufferedWriter(new FileWriter(f, true));
                    bw.append(lt+"\t"+time+" "+"("+tag+")"+"\t"+text + "\n");
                    bw.close();
                    result = 1;
                }
            } catch (IOException ex) {
                // Sent with log false, so it goes to logcat only and a failing file write never
                // tries to write its own error back to the file.
                e(Tag, "", ex, false);
            }
        }
        return result;
    }

    /**
     * Used after mkdirs fails on API levels above 29. It resolves logFolder to a DocumentFile,
     * deletes that folder through it, then calls mkdir on the original path, returning true only
     * if both steps succeed. When logFolderFile is already resolved it does nothing and returns
     * false.
     */
    private static boolean recreateUriFolder(File path) {
        boolean result = false;
        if (Build.VERSION.SDK_INT > 29) {
            if (logFolder != null) {
                if (logFolderFile == null) {
                    logFolderFile = DocumentFile.fromTreeUri(context, logFolder);
                    d(Tag, "Find log folder start at " + System.currentTimeMillis(), false);
                    // Same encoded-subpath walk as in logInFile; a missing level leaves
                    // logFolderFile null and leads to the failure message below.
                    String relativePath = logFolder.toString().replace(logFolderFile.getUri().toString(), "");
                    if (!relativePath.isEmpty()) {
                        String[] arPath = relativePath.split("%2F");
                        if (arPath != null) {
                            for (String p : arPath) {
                                if (!p.isEmpty()) {
                                    logFolderFile = logFolderFile.findFile(p);
                                    if (logFolderFile == null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    d(Tag, "Find log folder stop at " + System.currentTimeMillis(), false);
                    if (logFolderFile != null) {
                        v(Tag, "Log folder access denied. Remove folder, and create new.", true);
                        boolean deleteResult = logFolderFile.delete();
                        if (deleteResult) {
                            v(Tag, "Log folder delete successfully.", true);
                            // mkdir, not mkdirs, so this succeeds only when the parent of path
                            // exists.
                            boolean createResult = path.mkdir();
                            if (createResult) {
                                v(Tag, "New log folder create successfully.", true);
                                result = true;
                            } else {
                                v(Tag, "New log folder create failure.", true);
                            }
                        } else {
                            v(Tag, "Log folder delete failure.", true);
                        }
                    } else {
                        v(Tag, "Log folder create failure.", false);
                    }
                }
            } else  {
                // Reached when no tree URI has been set through setLogFolder.
                v(Tag, "Log folder create failure. Log uri path is empty. Grant access to app folder.", false);
            }
        }
        return result;
    }

    static public Uri getLogFolder() { return logFolder; }

    static public void setLogFolder(Uri uri) { logFolder = uri; }

    /**
     * Appends one line through the Storage Access Framework and returns 1 on success. A missing
     * logFolder, an unresolved or missing folder, an unwritable document, or caught I/O and
     * null-pointer failures give 0. Its own debug calls pass false, so they reach logcat only and
     * never re-enter file logging.
     */
    synchronized static public int writeLogToFile (int lt, String tag, String error) {
        int result = 0;
        d(tag, "Write log to DocumentFile. Start operation.", false);
        if (logFolder != null) {
            // On API levels above 29 the runtime storage permission check is skipped; below that
            // the permission must also be held.
            if (Build.VERSION.SDK_INT > 29 || check_write_permission()) {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                String dir = String.format("%02d%02d%02d", year, month, day);

                // Starts as success and is set back to 0 on each failure path below.
                result = 1;
                if (getLogFolder() != null) {
                    d(Tag, "Find log folder start at " + System.currentTimeMillis(), false);
                    // Resolution runs once; later calls reuse the cached folder.
                    if (logFolderFile == null) {
                        logFolderFile = DocumentFile.fromTreeUri(context, getLogFolder());
                        String relativePath = getLogFolder().toString().replace(logFolderFile.getUri().toString(), "");
                        if (!relativePath.isEmpty()) {
                            String[] arPath = relativePath.split("%2F");
                            if (arPath != null) {
                                for (String p : arPath) {
                                    if (!p.isEmpty()) {
                                        logFolderFile = logFolderFile.findFile(p);
                                        if (logFolderFile == null) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    d(Tag, "Find log folder stop at " + System.currentTimeMillis(), false);
                    d(tag, "Write log to DocumentFile. Log folder: " + (logFolderFile != null ? logFolderFile.getUri() : "null"), false);

                    if (file_name.equals("") || file_name == null)
                        file_name = "default";

                    // exists() also confirms that a cached folder is still present.
                    if (logFolderFile != null && logFolderFile.exists()) {
                        d(Tag, "Find log file start at " + System.currentTimeMillis(), false);
                        // Cleared on each call so a document found on an earlier day is not
                        // reused; today's name is searched for again.
                        file = null;
                        // Linear scan of the folder listing for the exact name
                        // "<date>_<base>.log".
                        DocumentFile[] files = logFolderFile.listFiles();
                        for (DocumentFile f : files) {
                            if (f.getName().equals(dir + "_" + file_name + ".log")) {
                                file = f;
                                break;
                            }
                        }
                        d(Tag, "Find log file stop at " + System.currentTimeMillis(), false);
                        d(tag, "Write log to DocumentFile. Log file: " + dir + "_" + file_name + ".log", false);
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                            String time = sdf.format(new Date());
                            // When no match was found, today's document is created and, if it is a
                            // regular file, the header block is written to it in one write.
                            if (file == null) {
                                d(tag, "Write log to DocumentFile. Log file: " + dir + "_" + file_name + ".log" + " not exist. Create new file", false);
                                DocumentFile newFile = logFolderFile.createFile("*/*", dir + "_" + file_name + ".log");
                                file = newFile;
                                if (newFile != null && newFile.isFile()) {
                                    // Mode "wa" opens the document for writing in append mode, so
                                    // existing content is kept.
                                    OutputStream output = context.getContentResolver().openOutputStream(file.getUri(), "wa");
                                    String logText = "";
                                    // Same header lines as in logInFile except the screen details,
                                    // collected into one string before a single write.
                                    logText += lt + "\t" + time + " " + "(info)" + "\t" + "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
                                    logText += lt + "\t" + time + " " + "(info)" + "\t" + "Android version: " + Build.VERSION.RELEASE + "\n";
                                    logText += lt + "\t" + time + " " + "(info)" + "\t" + "API version: " + Build.VERSION.SDK_INT + "\n";
                                    logText += lt + "\t" + time + " " + "(info)" + "\t" + "APP version: " + app_version + "\n";
                                    if (context.getPackageName().contains("com.app.realtimetracker")) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                        logText += lt + "\t" + time + " " + "(info)" + "\t" + "IMEI of device: " + prefs.getString("pref_imei", "") + "\n";
                                    }
                                    try {
                                        String appName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                                        if (appName.equals("com.app.LiveGPSTracker")) {
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                            logText += lt + "\t" + time + " " + "(info)" + "\t" + "Login: " + prefs.getString("pref_lgt_login", "") + "\n";
                                            String[] arParams = travelParams.split("\n");
                                            for (String p : arParams) {
                                                logText += lt + "\t" + time + " " + "(info)" + "\t" + p + "\n";
                                            }
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // getBytes uses the platform default charset, which on
                                        // Android is UTF-8.
                                        output.write(logText.getBytes());
                                        output.flush();
                                    } finally {
                                        // The finally block closes the stream even when write or
                                        // flush throws; the exception then reaches the catch
                                        // blocks below.
                                        output.close();
                                    }
                                }
                            }
                            // Also runs right after creation, so the first message follows the
                            // header in a new file.
                            if (file != null && file.isFile() && file.canWrite()) {
                                OutputStream output = context.getContentResolver().openOutputStream(file.getUri(), "wa");
                                String logText = lt + "\t" + time + " " + "(" + tag + ")" + "\t" + error + "\n";

                                try {
                                    output.write(logText.getBytes());
                                    output.flush();
                                } finally {
                                    output.close();
                                }
                            } else {
                                // Reached when creation failed or the document cannot be written.
                                result = 0;
                            }
                            d(Tag, "Write log file stop at " + System.currentTimeMillis(), false);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            result = 0;
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = 0;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            result = 0;
                        }
                        // Unlike in logInFile, this check runs on every call that reached a
                        // resolved folder, whether or not a file was created, and is still limited
                        // to once an hour by the stored time.
                        if (context.getPackageName().contains("com.app.realtimetracker")) {
                            // получаем время последней проверки
                            long delete_old_log_time = preferences.getLong("delete_old_log_time", 0);
                            long cur_time = System.currentTimeMillis();
                            if (Math.abs(cur_time - delete_old_log_time) >= 3600*1000) {
                                v(Tag, "Get and delete old files.", false);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putLong("delete_old_log_time", cur_time);
                                editor.apply();
                                // Sweeps the DocumentFile folder rather than a path string.
                                deleteOldLogs(logFolderFile);
                            } else {
                                v(Tag, "No need to retrieve and delete old files. Check was not later than an hour ago.", false);
                            }
                        }
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }
            }
        }
        d(tag, "Write log to DocumentFile. End operation.", false);
        return result;
    }

    /**
     * Starts an AsyncTask and returns at once. On the worker thread it deletes each readable,
     * non-directory entry whose name contains ".log" and whose last change is older than the
     * cutoff. Each result is reported through v with log true, which may write to the log file.
     */
    static public void deleteOldLogs(DocumentFile path) {
        if (Build.VERSION.SDK_INT > 29 || check_write_permission()) {
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    // получаем период хранения логов
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // pref_log_period is read as an int number of days.
                    int log_period = pref.getInt("pref_log_period", 7); // периода хранения логов нет - устанавливаем 7 дней по умолчанию
                    // The 24L makes the product a long so large periods do not overflow int; 7
                    // days gives 604,800,000 ms.
                    long delete_period = log_period * 24L * 3600 * 1000; // период в день умножаем на кол-во часов в дне умножаем на кол-во секунд в часе умножаем на кол-во милисекунд в секунде
                    Calendar c = Calendar.getInstance(); // текущая дата
                    // The cutoff is counted back from the start of today. With 7 days, a file last
                    // changed before midnight seven days ago is deleted, and one from later that
                    // day is kept.
                    c.set(Calendar.HOUR_OF_DAY, 0); // обнуляем время
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    if (FILE_LOG) {
                        // A folder that cannot be written to is left untouched, since no deletions
                        // could succeed.
                        if (path != null && path.exists() && path.canWrite()) {
                            DocumentFile[] files = path.listFiles();
                            if (files != null && files.length != 0) {
                                for (DocumentFile file : files) {
                                    if (!file.isDirectory()) {
                                        if (file.canRead()) {
                                            if (file.lastModified() < c.getTimeInMillis() - delete_period) {
                                                if (file.getName().contains(".log")) {
                                                    // The name is read before delete so the message can
                                                    // still show it.
                                                    String file_name = file.getName();
                                                    if (file.delete()) {
                                                        v(Tag, "File " + file_name + " deleted successfully from " + path.getUri() + ".", true);
                                                    } else {
                                                        v(Tag, "Error of deleting file " + file_name + " from " + path.getUri() + ".", true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }
            }).execute();
        }
    }

    /**
     * Same sweep over a java.io folder, used by logInFile; unlike the DocumentFile version, it
     * requires the storage permission on every API level.
     */
    static public void deleteOldLogs(final String path) {
        if (check_write_permission()) {
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    // получаем период хранения логов
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    int log_period = pref.getInt("pref_log_period", 7); // периода хранения логов нет - устанавливаем 7 дней по умолчанию
                    long delete_period = log_period * 24L * 3600 * 1000; // период в день умножаем на кол-во часов в дне умножаем на кол-во секунд в часе умножаем на кол-во милисекунд в секунде
                    Calendar c = Calendar.getInstance(); // текущая дата
                    c.set(Calendar.HOUR_OF_DAY, 0); // обнуляем время
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    if (FILE_LOG) {
                        File root = new File(path);
                        if (root.exists()) {
                            // listFiles returns null when the path is not a readable directory,
                            // which the check below handles.
                            File[] files = root.listFiles();
                            if (files != null && files.length != 0) {
                                for (File file : files) {
                                    if (!file.isDirectory()) {
                                        if (file.canRead()) {
                                            if (file.lastModified() < c.getTimeInMillis() - delete_period) {
                                                if (file.getName().contains(".log")) {
                                                    String file_name = file.getName();
                                                    if (file.delete()) {
                                                        v(Tag, "File " + file_name + " deleted successfully.", true);
                                                    } else {
                                                        v(Tag, "Error of deleting file " + file_name + ".", true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }
            }).execute();
        }
    }


    /**
     * Below API 23 storage permission is granted at install time, so this returns true; from API
     * 23 on it reports whether WRITE_EXTERNAL_STORAGE is granted to the stored context.
     */
    static private boolean check_write_permission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                result = false;
        return result;
    }
}

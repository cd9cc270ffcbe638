/*
 * Keeps the tracker's travels and their recorded points in SQLite. One main database lists the
 * travels, and each travel has its own points database; open connections are shared by all
 * managers in the process through the static databases map. Each manager holds a snapshot of the
 * travel rows that invalidate replaces after every write. Track points pass through an in-memory
 * cache that writeCacheToDB flushes in batches into the travel named by cacheTravelId. Server
 * calls post to WebApi paths on worker threads and hand codes or raw answers to listeners on the
 * main thread, while static helpers decode, resize and convert photos and copy their EXIF tags.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.MultipartUtility;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Travels and their points. The travels are kept in Trips/travels.db under the app folder
 * (prefs_app_folder), the points of each travel in Trips/travel_[id]/travel.db next to its Log,
 * ToSend and export files. A travel's days are numbered from 1 (child code); a new day starts
 * when a travel is recorded on a new date, and a travel holds at most MAX_DAYS days.
 */
public class TravelManager {

    /**
     * Value of is_current that marks the current travel. addLocalTravel and updateLocalTravel
     * clear it from the other rows before storing it, so getCurrentTravel finds a single match.
     */
    public static final int TRIP_CURRENT = 1;

    /**
     * checkTravelOnDayOverflow compares today's day number with this; day 32 goes to the overflow
     * listener instead of being opened.
     */
    private static final int MAX_DAYS = 31;
    /**
     * writePoint flushes the cache once it holds this many points; for example the tenth track
     * point in a row triggers the write.
     */
    private static final int CACHE_SIZE = 10;
    /**
     * Longest side in pixels of the thumbnails made by getBitmap and getBitmapWithoutRotate.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private static final String MAIN_DB = "travels.db";
    private static final String POINTS_DB = "travel.db";

    /**
     * Run on every open with IF NOT EXISTS, so an existing file keeps its rows. child_code,
     * day_date, finished, time_way and distance_way are not part of Travel; they are read and
     * written by their own queries (getChildCodeById, getDayDate, getTravelInfoById, writePoint,
     * recountTravel).
     */
    private static final String CREATE_TRAVELS = "CREATE TABLE IF NOT EXISTS travels (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, name TEXT, premode INTEGER, " +
            "switch_premode INTEGER, send_type INTEGER, send_interval INTEGER, access_mode INTEGER, " +
            "comment_mode INTEGER, send_comment INTEGER, chat_code INTEGER, view_mode INTEGER, " +
            "join_parts INTEGER, is_current INTEGER, active INTEGER, data_present INTEGER, " +
            "no_send_data INTEGER, bbox TEXT, child_code INTEGER DEFAULT 0, day_date TEXT DEFAULT '', " +
            "created INTEGER DEFAULT 0, updated INTEGER DEFAULT 0, finished INTEGER DEFAULT 0, " +
            "time_way INTEGER DEFAULT 0, distance_way REAL DEFAULT 0)";

    /**
     * child_code is the day number of the point. send_id is 0 while the point is unsent; the send
     * queries select on that value.
     */
    private static final String CREATE_POINTS = "CREATE TABLE IF NOT EXISTS points (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, child_code INTEGER, send_id INTEGER, site_id INTEGER, " +
            "begin_section INTEGER, point_type INTEGER, latitude REAL, longitude REAL, altitude REAL, " +
            "speed REAL, azimuth INTEGER, accuracy REAL, hdop REAL, sat_count INTEGER, charge INTEGER, " +
            "unixtime INTEGER, utc INTEGER, m_date TEXT, m_time TEXT, name TEXT, description TEXT, " +
            "icon INTEGER, image_file TEXT, thumbnail TEXT)";

    /**
     * Indexed by Travel.sendInterval when the send type is by time; index 3 gives 30 minutes.
     */
    private static final String[] SEND_MINUTES = {"10", "15", "20", "30", "45", "60", "120", "240", "360"};
    /**
     * Indexed the same way for sending by distance; index 1 gives 20000 meters.
     */
    private static final String[] SEND_METERS = {"10000", "20000", "30000", "50000", "100000"};
    /**
     * Indexed for sending by size; getIntervalInBytes multiplies the entry by 1024, so index 0
     * gives 10240 bytes.
     */
    private static final String[] SEND_KBYTES = {"10", "20", "30", "50", "100"};

    /**
     * The tags copyExif carries from a source image to a written JPEG; a tag absent from the
     * source is left out.
     */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP};

    // One open connection per database file, shared by all managers of the process
    private static final HashMap<String, SQLiteDatabase> databases = new HashMap<>();

    /**
     * The application context, so a manager kept for a long time does not hold on to an activity.
     */
    private final Context context;
    private final SharedPreferences preferences;
    private String Tag = "TravelManager";
    /**
     * 0 when initTravelData opened the main database, -1 when it failed; invalidate reads the
     * travels only when it is 0.
     */
    private int result = -1;

    /**
     * Replaced as a whole by invalidate and never changed in place. A reader on another thread
     * therefore walks either the old list or the new one, never a half-filled one.
     */
    private volatile ArrayList<Travel> travels = new ArrayList<>();

    /**
     * Guarded by its own monitor. Holds points of cacheTravelId that are not yet in its database.
     */
    private final ArrayList<TravelPoint> cache = new ArrayList<>();
    /**
     * Travel whose points database receives the cache; 0 until startTravel or writePoint sets it.
     */
    private int cacheTravelId = 0;
    /**
     * The previous track point; writePoint measures the distance and time it adds from it.
     */
    private TravelPoint lastTrackPoint;

    /**
     * Volatile so setTrackLoadCancel called on another thread stops the read loop of
     * getTrackByIdWithCancel.
     */
    private volatile boolean trackLoadCancel = false;
    /**
     * Set to 0 when sendTrack starts and to the batch size when the server accepts it.
     */
    private int countLastSendedPoints = 0;

    private OnAddTravelListener onAddTravelListener;
    private OnTravelDaysOverflowListener onTravelDaysOverflowListener;

    public TravelManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // initTravelData must run first: invalidate reads the travels only when it has set result
        // to 0.
        initTravelData();
        invalidate();
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    /**
     * 0 when the main database opened in initTravelData, -1 otherwise.
     */
    public int getResult() {
        return result;
    }

    // ---------------------------------------------------------------- folders

    private String getTripsPath() {
        return getTripsPath(preferences);
    }

    private static String getTripsPath(SharedPreferences preferences) {
        // Read from the preferences on each call, so a changed app folder takes effect on the next
        // database open.
        return preferences.getString("prefs_app_folder", "") + "/Trips";
    }

    public String getTravelPath(int id) {
        // Example: id 7 gives "<app folder>/Trips/travel_7", which holds travel.db, Log and
        // ToSend.
        return getTripsPath() + "/travel_" + id;
    }

    public String getCurrentTravelPath() {
        Travel travel = getCurrentTravel();
        // Without a current travel the Trips folder itself is returned.
        if (travel == null)
            return getTripsPath();
        return getTravelPath(travel.getId());
    }

    /**
     * Static, so a caller without a manager can find the log folder. The file check comes first
     * because openDb would otherwise create an empty database. No current row makes queryInt
     * return 0, which gives "".
     */
    public static String getCurrentTravelLog(Context context) {
        String trips = getTripsPath(PreferenceManager.getDefaultSharedPreferences(context));
        File dbFile = new File(trips, MAIN_DB);
        if (!dbFile.exists())
            return "";
        int id = queryInt(openDb(dbFile, CREATE_TRAVELS), "SELECT _id FROM travels WHERE is_current = ?",
                new String[]{String.valueOf(TRIP_CURRENT)});
        return id == 0 ? "" : trips + "/travel_" + id + "/Log";
    }

    public static String getPhotoAlbumPath(Context context, Travel travel) {
        String album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/LiveGPSTravelTracker";
        // Only the album folder is created here; the returned travel folder may not exist yet.
        new File(album).mkdirs(); // callers make the travel's own folder with mkdir()
        return travel == null ? album : album + "/travel_" + travel.getId();
    }

    /**
     * Looks for the photo in this order: the stored path when it holds a folder and exists, then
     * the travel's album, then its ToSend folder. Example: "IMG_1.jpg" of travel 5 resolves to
     * album/travel_5/IMG_1.jpg if present, else Trips/travel_5/ToSend/IMG_1.jpg if present, else
     * the album path even though it is missing. Null is returned only for an empty name.
     */
    public File getImageFile(Travel travel, TravelPoint point) {
        String fileName = point.getImageFile();
        if (fileName == null || fileName.equals(""))
            return null;
        File file = new File(fileName);
        if (fileName.contains("/") && file.exists())
            return file;
        String name = file.getName();
        File albumFile = new File(getPhotoAlbumPath(context, travel), name);
        // Without a travel there is no ToSend folder to try, so the album path is the answer.
        if (albumFile.exists() || travel == null)
            return albumFile;
        File sendFile = new File(getTravelPath(travel.getId()) + "/ToSend", name);
        return sendFile.exists() ? sendFile : albumFile;
    }

    // ---------------------------------------------------------------- databases

    private static SQLiteDatabase openDb(File file, String createSql) {
        // One connection per absolute path, reused until closed. A closed or missing connection is
        // reopened, the folder is made first because SQLite cannot create a file in a missing
        // directory, and the create statement runs so a new file gets its table.
        synchronized (databases) {
            SQLiteDatabase db = databases.get(file.getAbsolutePath());
            if (db == null || !db.isOpen()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                db.execSQL(createSql);
                databases.put(file.getAbsolutePath(), db);
            }
            return db;
        }
    }

    private static void closeDb(File file) {
        synchronized (databases) {
            // Removing the entry makes the next openDb open the file anew. deleteNotSyncedTravels
            // relies on this before it deletes a travel's folder.
            SQLiteDatabase db = databases.remove(file.getAbsolutePath());
            if (db != null && db.isOpen())
                db.close();
        }
    }

    private SQLiteDatabase mainDb() {
        return openDb(new File(getTripsPath(), MAIN_DB), CREATE_TRAVELS);
    }

    private SQLiteDatabase pointsDb(int travelId) {
        return openDb(new File(getTravelPath(travelId), POINTS_DB), CREATE_POINTS);
    }

    /**
     * First column of the first row. It is 0 when there is no row, and an SQL NULL, such as MIN
     * over an empty table, is also read as 0.
     */
    private static int queryInt(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Turns values into the String[] that rawQuery, update and delete bind; args("Trip", 5) gives
     * {"Trip", "5"}.
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = String.valueOf(values[i]);
        return result;
    }

    public boolean isMainDbPresent() {
        // Checks the file without opening it, since opening creates it.
        return new File(getTripsPath(), MAIN_DB).exists();
    }

    /**
     * Opens (and creates when missing) the travel database of the current app folder.
     */
    public void initTravelData() {
        File dbFile = new File(getTripsPath(), MAIN_DB);
        // Dropping the shared connection to the file first makes mainDb reopen it, so it runs the
        // create statement again.
        closeDb(dbFile);
        try {
            mainDb();
            result = 0;
        } catch (SQLiteException e) {
            Logger.e(Tag, "Travel database is not opened", e, true);
            result = -1;
        }
    }

    /**
     * Reloads the travels list from the database.
     */
    public void invalidate() {
        // The new list is filled first and then swapped in. When the main database did not open,
        // the list becomes empty.
        ArrayList<Travel> list = new ArrayList<>();
        if (result == 0) {
            try (Cursor cursor = mainDb().rawQuery("SELECT * FROM travels ORDER BY _id", null)) {
                while (cursor.moveToNext())
                    list.add(cursorToTravel(cursor));
            }
        }
        travels = list;
    }

    // ---------------------------------------------------------------- travels

    private static Travel cursorToTravel(Cursor c) {
        // Reads columns by name, so their order in the table does not matter. The 0/1 columns
        // data_present and no_send_data become booleans.
        Travel travel = new Travel();
        travel.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        travel.siteId = c.getInt(c.getColumnIndexOrThrow("site_id"));
        travel.travelName = c.getString(c.getColumnIndexOrThrow("name"));
        travel.preMode = c.getInt(c.getColumnIndexOrThrow("premode"));
        travel.switchPremode = c.getInt(c.getColumnIndexOrThrow("switch_premode"));
        travel.sendType = c.getInt(c.getColumnIndexOrThrow("send_type"));
        travel.sendInterval = c.getInt(c.getColumnIndexOrThrow("send_interval"));
        travel.accessMode = c.getInt(c.getColumnIndexOrThrow("access_mode"));
        travel.commentMode = c.getInt(c.getColumnIndexOrThrow("comment_mode"));
        travel.sendComment = c.getInt(c.getColumnIndexOrThrow("send_comment"));
        travel.chatCode = c.getInt(c.getColumnIndexOrThrow("chat_code"));
        travel.viewMode = c.getInt(c.getColumnIndexOrThrow("view_mode"));
        travel.joinParts = c.getInt(c.getColumnIndexOrThrow("join_parts"));
        travel.isCurrent = c.getInt(c.getColumnIndexOrThrow("is_current"));
        travel.active = c.getInt(c.getColumnIndexOrThrow("active"));
        travel.dataPresent = c.getInt(c.getColumnIndexOrThrow("data_present")) == 1;
        travel.noSendData = c.getInt(c.getColumnIndexOrThrow("no_send_data")) == 1;
        travel.boundingBox = c.getString(c.getColumnIndexOrThrow("bbox"));
        travel.created = c.getLong(c.getColumnIndexOrThrow("created"));
        return travel;
    }

    private static ContentValues travelValues(Travel travel) {
        // _id, created, updated, the day columns and the totals are not put here. An update
        // through these values therefore leaves ids, days and distances as they are.
        ContentValues cv = new ContentValues();
        cv.put("site_id", travel.siteId);
        cv.put("name", travel.travelName);
        cv.put("premode", travel.preMode);
        cv.put("switch_premode", travel.switchPremode);
        cv.put("send_type", travel.sendType);
        cv.put("send_interval", travel.sendInterval);
        cv.put("access_mode", travel.accessMode);
        cv.put("comment_mode", travel.commentMode);
        cv.put("send_comment", travel.sendComment);
        cv.put("chat_code", travel.chatCode);
        cv.put("view_mode", travel.viewMode);
        cv.put("join_parts", travel.joinParts);
        cv.put("is_current", travel.isCurrent);
        cv.put("active", travel.active);
        cv.put("data_present", travel.dataPresent ? 1 : 0);
        cv.put("no_send_data", travel.noSendData ? 1 : 0);
        cv.put("bbox", travel.boundingBox);
        return cv;
    }

    public ArrayList<Travel> getTravelsList() {
        // A copy, so the caller may reorder or change it without touching the snapshot.
        return new ArrayList<>(travels);
    }

    public int getTravelsCount() {
        return travels.size();
    }

    public Travel getTravelById(int id) {
        for (Travel travel : travels)
            if (travel.getId() == id)
                return travel;
        return null;
    }

    public Travel getCurrentTravel() {
        // Returns the first travel marked TRIP_CURRENT, or null when none is.
        for (Travel travel : travels)
            if (travel.getIsCurrent() == TRIP_CURRENT)
                return travel;
        return null;
    }

    /**
     * A new local travel has a negative site id until the server gives it one.
     */
    public int getLastSiteId() {
        // The next local site id is one below the smallest stored one. Example: site ids 12, -1
        // and -3 give -4. When every id is zero or above, or the table is empty (MIN is NULL, read
        // as 0), the result is -1.
        int min = queryInt(mainDb(), "SELECT MIN(site_id) FROM travels", null);
        return min >= 0 ? -1 : min - 1;
    }

    public boolean isTravelNameExist(Travel travel) {
        // The travel's own row is left out by _id, so saving a travel under its unchanged name is
        // not a clash.
        return queryInt(mainDb(), "SELECT COUNT(*) FROM travels WHERE name = ? AND _id <> ?",
                args(travel.getTravelName(), travel.getId())) != 0;
    }

    public void addLocalTravel(Travel travel) {
        // Cached points belong to the travel in cacheTravelId, so they are written before the
        // current mark can move to the new travel.
        writeCacheToDB();
        SQLiteDatabase db = mainDb();
        if (travel.getIsCurrent() == TRIP_CURRENT)
            resetCurrent(db);
        ContentValues cv = travelValues(travel);
        long now = System.currentTimeMillis() / 1000;
        // The stored created time is taken in milliseconds and kept in seconds; 1700000000000
        // becomes 1700000000, and 0 becomes now.
        travel.setCreated(travel.getCreated() != 0 ? travel.getCreated() / 1000 : now);
        cv.put("created", travel.getCreated());
        cv.put("updated", now);
        travel.setId((int) db.insert("travels", null, cv));
        // Making Log also creates the travel folder. pointsDb then creates travel.db with its
        // table, so the travel has both before any point is written.
        new File(getTravelPath(travel.getId()) + "/Log").mkdirs();
        pointsDb(travel.getId());
        Logger.v(Tag, "Travel " + travel.getId() + " added", true);
        invalidate();
    }

    public void updateLocalTravel(Travel travel) {
        SQLiteDatabase db = mainDb();
        // The other rows lose the current mark, and cached points are flushed, only when a
        // different travel was current. Saving the current travel again touches neither.
        if (travel.getIsCurrent() == TRIP_CURRENT && getCurrentTravel() != null
                && getCurrentTravel().getId() != travel.getId()) {
            writeCacheToDB();
            resetCurrent(db);
        }
        ContentValues cv = travelValues(travel);
        cv.put("updated", System.currentTimeMillis() / 1000);
        db.update("travels", cv, "_id = ?", args(travel.getId()));
        invalidate();
    }

    private static void resetCurrent(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("is_current", 0);
        db.update("travels", cv, "is_current = ?", args(TRIP_CURRENT));
    }

    public void addTravel(Travel travel) {
        // The local insert comes first so the travel has an id. The server result comes back later
        // through OnAddTravelListener.
        addLocalTravel(travel);
        sendTravelToServer(list(travel));
    }

    public void updateTravel(Travel travel) {
        updateLocalTravel(travel);
        sendTravelToServer(list(travel));
    }

    public void restoreTravel(Travel travel) {
        updateTravel(travel);
    }

    public void resendTravelData(Travel travel) {
        sendTravelToServer(list(travel));
    }

    /**
     * Stores the open/finished state of the travel (active 1 = finished) and reports it.
     */
    public void finishTravel(Travel travel) {
        // finished gets the time only when active is 1. Any other value, such as 2 for a travel
        // continued after finishing, clears it to 0.
        long now = System.currentTimeMillis() / 1000;
        ContentValues cv = new ContentValues();
        cv.put("active", travel.getActive());
        cv.put("finished", travel.getActive() == 1 ? now : 0);
        cv.put("updated", now);
        mainDb().update("travels", cv, "_id = ?", args(travel.getId()));
        invalidate();
        sendFinishTravelToServer(list(travel));
    }

    public void setTravelDataPresent(Travel travel) {
        setTravelDataPresent(travel, null);
    }

    /**
     * onSaved runs on the calling thread after the row is written and the list reloaded.
     */
    public void setTravelDataPresent(Travel travel, Runnable onSaved) {
        ContentValues cv = new ContentValues();
        cv.put("data_present", travel.isDataPresent() ? 1 : 0);
        cv.put("no_send_data", travel.isNoSendData() ? 1 : 0);
        mainDb().update("travels", cv, "_id = ?", args(travel.getId()));
        invalidate();
        if (onSaved != null)
            onSaved.run();
    }

    /**
     * Times are in milliseconds; a zero created time keeps the stored one.
     */
    public void setTravelDate(long created, long updated, int travelId) {
        // Example: created 1700000000123 ms is stored as 1700000000 seconds.
        ContentValues cv = new ContentValues();
        if (created != 0)
            cv.put("created", created / 1000);
        cv.put("updated", updated / 1000);
        mainDb().update("travels", cv, "_id = ?", args(travelId));
        invalidate();
    }

    /**
     * Deletes the travels with their folders; removeFromSync also drops them from the set of
     * travels waiting for the server (not_sync_travels).
     */
    public boolean deleteNotSyncedTravels(ArrayList<Travel> list, boolean removeFromSync) {
        // Site ids waiting for the server are read from the JSON set in not_sync_travels. The ids
        // of the deleted travels are dropped from it, but the set is saved only when
        // removeFromSync is set.
        boolean deleted = true;
        HashSet<Integer> ids = new HashSet<>();
        String json = preferences.getString("not_sync_travels", "");
        if (json.length() != 0)
            ids.addAll(new Gson().<HashSet<Integer>>fromJson(json, new TypeToken<HashSet<Integer>>() {
            }.getType()));
        for (Travel travel : list) {
            // The travel's connection is closed before its folder is removed, so no open handle is
            // left on the deleted travel.db.
            closeDb(new File(getTravelPath(travel.getId()), POINTS_DB));
            deleteRecursive(new File(getTravelPath(travel.getId())));
            // The result becomes false when any travel's row count is not exactly 1, but the
            // remaining travels are still deleted.
            deleted &= mainDb().delete("travels", "_id = ?", args(travel.getId())) == 1;
            ids.remove(travel.getId());
        }
        if (removeFromSync)
            preferences.edit().putString("not_sync_travels", ids.isEmpty() ? "" : new Gson().toJson(ids)).commit();
        invalidate();
        return deleted;
    }

    private static void deleteRecursive(File file) {
        // Children are removed first because File.delete does not remove a directory that still
        // has entries; for a plain file listFiles is null.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        file.delete();
    }

    private static ArrayList<Travel> list(Travel travel) {
        ArrayList<Travel> list = new ArrayList<>();
        list.add(travel);
        return list;
    }

    public void addOnAddTravelListener(OnAddTravelListener listener) {
        onAddTravelListener = listener;
    }

    private void reportAddTravel(final int code, final HashMap<String, String> map) {
        // The listener is read once into a local, so a listener set while the post is queued does
        // not receive this report.
        final OnAddTravelListener listener = onAddTravelListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.OnAddItem(code, map));
    }

    public String createTechLog() {
        Travel travel = getCurrentTravel();
        if (travel == null)
            return "";
        // Calls getChildCodeById, which runs a query on the calling thread. Returns "" when there
        // is no current travel.
        return "Travel: " + travel.getTravelName() + "; id: " + travel.getId() + "; site id: " + travel.getSiteId()
                + "; premode: " + travel.getPreMode() + "; send type: " + travel.getSendType()
                + "; send interval: " + travel.getSendInterval() + "; days: " + getChildCodeById(travel.getId())
                + "; started: " + isTravelStarted();
    }

    // ---------------------------------------------------------------- days and recording

    private String getDayDate(int travelId) {
        try (Cursor cursor = mainDb().rawQuery("SELECT day_date FROM travels WHERE _id = ?", args(travelId))) {
            // "" when the travel has no row or its day_date is NULL.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    public int getChildCodeById(int id) {
        // 0 when the travel has no row or has not been recorded on any day.
        return queryInt(mainDb(), "SELECT child_code FROM travels WHERE _id = ?", args(id));
    }

    /**
     * The number the day of today has in the travel: the last day when it was recorded today,
     * else the next one.
     */
    public int getTodayById(int id) {
        // Example: child_code 3 with day_date equal to today's yyyyMMdd gives 3; an earlier
        // day_date gives 4. A travel never recorded gives 1.
        int childCode = getChildCodeById(id);
        if (childCode == 0)
            return 1;
        return getDayDate(id).equals(getDateFieldFormat(System.currentTimeMillis())) ? childCode : childCode + 1;
    }

    public int getChildCode() {
        Travel travel = getCurrentTravel();
        return travel == null ? 0 : getChildCodeById(travel.getId());
    }

    private void setDay(int travelId, int day) {
        ContentValues cv = new ContentValues();
        cv.put("child_code", day);
        // Stamps today's date, so getTodayById keeps returning this day until the date changes.
        cv.put("day_date", getDateFieldFormat(System.currentTimeMillis()));
        mainDb().update("travels", cv, "_id = ?", args(travelId));
        Logger.v(Tag, "Travel " + travelId + ": day " + day + " started", true);
    }

    public void setOnTravelDaysOverflowListener(OnTravelDaysOverflowListener listener) {
        onTravelDaysOverflowListener = listener;
    }

    /**
     * On a new date the current travel gets a new day, or, past MAX_DAYS, the overflow listener
     * is told so that a new travel can be created.
     */
    public void checkTravelOnDayOverflow() {
        Travel travel = getCurrentTravel();
        if (travel == null)
            return;
        // Example: the last day is 31, recorded on an earlier date, so today is 32. The listener
        // is told, and the day is not advanced.
        int today = getTodayById(travel.getId());
        if (today > MAX_DAYS) {
            if (onTravelDaysOverflowListener != null)
                onTravelDaysOverflowListener.onOverflow(travel);
        } else if (isTravelStarted() && today != getChildCodeById(travel.getId())) {
            // Cached points are written while the stored day number is still the old one.
            writeCacheToDB();
            setDay(travel.getId(), today);
        }
    }

    public boolean startTravel() {
        Travel travel = getCurrentTravel();
        if (travel == null)
            return false;
        // Points cached for the previous travel are written to its own database before
        // cacheTravelId moves.
        writeCacheToDB();
        cacheTravelId = travel.getId();
        int today = getTodayById(travel.getId());
        if (today != getChildCodeById(travel.getId()))
            setDay(travel.getId(), today);
        lastTrackPoint = null;
        // The newest track point of any day is loaded so the next writePoint can measure from it.
        // writePoint adds nothing across different days, so a new day still starts from zero.
        try (Cursor cursor = pointsDb(travel.getId()).rawQuery("SELECT * FROM points WHERE point_type = 0 "
                + "ORDER BY unixtime DESC, _id DESC LIMIT 1", null)) {
            if (cursor.moveToFirst())
                lastTrackPoint = cursorToPoint(cursor);
        }
        // commit writes the flag synchronously, so isTravelStarted reads it at once, even from
        // another manager.
        preferences.edit().putBoolean("travel_started", true).commit();
        Logger.v(Tag, "Travel " + travel.getId() + " started", true);
        return true;
    }

    public void stopTravel() {
        // The cache is written before the flag is cleared, so no recorded point stays only in
        // memory.
        writeCacheToDB();
        preferences.edit().putBoolean("travel_started", false).commit();
        Travel travel = getCurrentTravel();
        if (travel != null) {
            ContentValues cv = new ContentValues();
            cv.put("updated", System.currentTimeMillis() / 1000);
            mainDb().update("travels", cv, "_id = ?", args(travel.getId()));
        }
        Logger.v(Tag, "Travel stopped", true);
    }

    public boolean isTravelStarted() {
        // Kept in the preferences, so the state survives a restart of the process.
        return preferences.getBoolean("travel_started", false);
    }

    // ---------------------------------------------------------------- points

    private static TravelPoint cursorToPoint(Cursor c) {
        TravelPoint p = new TravelPoint();
        p.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        p.childCode = c.getInt(c.getColumnIndexOrThrow("child_code"));
        p.sendId = c.getInt(c.getColumnIndexOrThrow("send_id"));
        p.siteid = c.getInt(c.getColumnIndexOrThrow("site_id"));
        p.beginSection = c.getInt(c.getColumnIndexOrThrow("begin_section"));
        p.pointType = c.getInt(c.getColumnIndexOrThrow("point_type"));
        p.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        p.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        p.altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"));
        p.speed = c.getDouble(c.getColumnIndexOrThrow("speed"));
        p.azimuth = c.getInt(c.getColumnIndexOrThrow("azimuth"));
        p.accuracy = c.getFloat(c.getColumnIndexOrThrow("accuracy"));
        p.hdop = c.getFloat(c.getColumnIndexOrThrow("hdop"));
        p.satCount = c.getInt(c.getColumnIndexOrThrow("sat_count"));
        p.charge = c.getInt(c.getColumnIndexOrThrow("charge"));
        p.unixtime = c.getLong(c.getColumnIndexOrThrow("unixtime"));
        p.utc = c.getInt(c.getColumnIndexOrThrow("utc"));
        p.mDate = c.getString(c.getColumnIndexOrThrow("m_date"));
        p.mTime = c.getString(c.getColumnIndexOrThrow("m_time"));
        p.namePoint = c.getString(c.getColumnIndexOrThrow("name"));
        p.descPoint = c.getString(c.getColumnIndexOrThrow("description"));
        p.iconPoint = c.getInt(c.getColumnIndexOrThrow("icon"));
        p.imageFile = c.getString(c.getColumnIndexOrThrow("image_file"));
        p.thumbnail = c.getString(c.getColumnIndexOrThrow("thumbnail"));
        return p;
    }

    private static ContentValues pointValues(TravelPoint p) {
        // _id is not put, so an insert gets a new row id. updateLocalPoint matches the row by id
        // in its where clause instead.
        ContentValues cv = new ContentValues();
        cv.put("child_code", p.childCode);
        cv.put("send_id", p.sendId);
        cv.put("site_id", p.siteid);
        cv.put("begin_section", p.beginSection);
        cv.put("point_type", p.pointType);
        cv.put("latitude", p.latitude);
        cv.put("longitude", p.longitude);
        cv.put("altitude", p.altitude);
        cv.put("speed", p.speed);
        cv.put("azimuth", p.azimuth);
        cv.put("accuracy", p.accuracy);
        cv.put("hdop", p.hdop);
        cv.put("sat_count", p.satCount);
        cv.put("charge", p.charge);
        cv.put("unixtime", p.unixtime);
        cv.put("utc", p.utc);
        cv.put("m_date", p.mDate);
        cv.put("m_time", p.mTime);
        cv.put("name", p.namePoint);
        cv.put("description", p.descPoint);
        cv.put("icon", p.iconPoint);
        cv.put("image_file", p.imageFile);
        cv.put("thumbnail", p.thumbnail);
        return cv;
    }

    private ArrayList<TravelPoint> queryPoints(int travelId, String where, String[] whereArgs) {
        ArrayList<TravelPoint> list = new ArrayList<>();
        // where is pasted into the SQL, and callers pass fixed clauses with ? placeholders and
        // whereArgs. Sorting by _id after unixtime keeps points with the same second in insert
        // order.
        try (Cursor cursor = pointsDb(travelId).rawQuery("SELECT * FROM points WHERE " + where
                + " ORDER BY unixtime, _id", whereArgs)) {
            while (cursor.moveToNext())
                list.add(cursorToPoint(cursor));
        }
        return list;
    }

    /**
     * Adds a point of the current travel. Points are kept in a cache and written to the
     * database by CACHE_SIZE, at once for text and photo points; the distance and time of the
     * travel grow with each track point.
     */
    public void writePoint(TravelPoint point) {
        Travel travel = getCurrentTravel();
        // Without a current travel the point is dropped.
        if (travel == null)
            return;
        // When the current travel changed, the old travel's cache is written to its own database,
        // and distance measuring starts over.
        if (cacheTravelId != travel.getId()) {
            writeCacheToDB();
            cacheTravelId = travel.getId();
            lastTrackPoint = null;
        }
        if (point.getPointType() == 0) {
            double distance = 0;
            long time = 0;
            // Distance and time are added only between points of the same day, and across a
            // section start (beginSection 1) only when the travel joins its parts. Example: the
            // last point at 100 s and this one at 160 s, same day, beginSection 0: time_way grows
            // by 60 and distance_way by the meters between them.
            if (lastTrackPoint != null && lastTrackPoint.getChildCode() == point.getChildCode()
                    && (travel.getJoinParts() == 1 || point.getBeginSection() != 1)) {
                distance = distanceBetween(lastTrackPoint, point);
                time = point.getUnixtime() - lastTrackPoint.getUnixtime();
            }
            lastTrackPoint = point;
            travel.setDataPresent(true);
            // The totals are updated in the database at once, while the point itself may wait in
            // the cache. The snapshot Travel is also marked as having data.
            mainDb().execSQL("UPDATE travels SET distance_way = distance_way + ?, time_way = time_way + ?, "
                    + "updated = ?, data_present = 1 WHERE _id = ?", new Object[]{distance, time, System.currentTimeMillis() / 1000, travel.getId()});
        }
        int size;
        // The size is read under the lock, and the flush runs after it is released. writeCacheToDB
        // takes the same lock.
        synchronized (cache) {
            cache.add(point);
            size = cache.size();
        }
        // Text and photo points are written at once, so getPointsById and the send queries see
        // them without waiting for a full batch.
        if (size >= CACHE_SIZE || point.getPointType() != 0)
            writeCacheToDB();
    }

    public void writeCacheToDB() {
        writeCacheToDB(null);
    }

    public void writeCacheToDB(Runnable onWritten) {
        ArrayList<TravelPoint> points;
        // The batch is copied and the cache cleared under the lock. A point added while the batch
        // is written goes into the next batch.
        synchronized (cache) {
            points = new ArrayList<>(cache);
            cache.clear();
        }
        if (points.size() != 0) {
            SQLiteDatabase db = pointsDb(cacheTravelId);
            db.beginTransaction();
            try {
                // Each point gets its new row id, so callers holding the same objects see the
                // database id. The whole batch goes in one transaction.
                for (TravelPoint point : points)
                    point.setId((int) db.insert("points", null, pointValues(point)));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Logger.v(Tag, "Cache written: " + points.size() + " points", false);
        }
        // onWritten runs on the calling thread even when there was nothing to write.
        if (onWritten != null)
            onWritten.run();
    }

    public ArrayList<TravelPoint> getTrackById(int id, int day) {
        // Returns every point type of the day, text and photo points included, in time order.
        return queryPoints(id, "child_code = ?", args(day));
    }

    public void setTrackLoadCancel(boolean cancel) {
        trackLoadCancel = cancel;
    }

    /**
     * As getTrackById, but returns what is read so far once setTrackLoadCancel(true) is called.
     */
    public ArrayList<TravelPoint> getTrackByIdWithCancel(int id, int day) {
        // The flag is reset at the start, so a cancel sent before this call does not stop it. A
        // cancel during the read returns the points read so far.
        trackLoadCancel = false;
        ArrayList<TravelPoint> list = new ArrayList<>();
        try (Cursor cursor = pointsDb(id).rawQuery("SELECT * FROM points WHERE child_code = ? ORDER BY unixtime, _id",
                args(day))) {
            while (!trackLoadCancel && cursor.moveToNext())
                list.add(cursorToPoint(cursor));
        }
        return list;
    }

    /**
     * Text and photo points of the travel (the track points are read by day).
     */
    public ArrayList<TravelPoint> getPointsById(int id) {
        // Points of all days, oldest first.
        return queryPoints(id, "point_type <> 0", null);
    }

    public TravelPoint getLastPointsById(int id) {
        // The newest text or photo point of the travel, or null when it has none.
        try (Cursor cursor = pointsDb(id).rawQuery("SELECT * FROM points WHERE point_type <> 0 "
                + "ORDER BY unixtime DESC, _id DESC LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursorToPoint(cursor) : null;
        }
    }

    public void updateLocalPoint(TravelPoint point, int travelId) {
        // Every column is written, day and send state included, matched by the point's row id.
        pointsDb(travelId).update("points", pointValues(point), "_id = ?", args(point.getId()));
    }

    public void deletePoint(ArrayList<TravelPoint> points, int travelId) {
        // All points are removed in one transaction; a point whose id matches no row is passed
        // over.
        SQLiteDatabase db = pointsDb(travelId);
        db.beginTransaction();
        try {
            for (TravelPoint point : points)
                db.delete("points", "_id = ?", args(point.getId()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the points of one day by the given ones; returns 1000 when written.
     */
    public int updateLocalTrack(Travel travel, ArrayList<TravelPoint> points, int day) {
        SQLiteDatabase db = pointsDb(travel.getId());
        db.beginTransaction();
        try {
            // Every point of the day is removed, of any type, and the day is rebuilt from the list
            // with its child_code forced to day.
            db.delete("points", "child_code = ?", args(day));
            for (TravelPoint point : points) {
                ContentValues cv = pointValues(point);
                cv.put("child_code", day);
                // Known ids are kept, so rows other code refers to keep their ids; points with id
                // 0 get new ones.
                if (point.getId() != 0)
                    cv.put("_id", point.getId());
                db.insert("points", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.e(Tag, "Track of day " + day + " is not updated", e, true);
            // The transaction is not marked successful, so endTransaction in finally rolls the day
            // back and the old points stay.
            return 0;
        } finally {
            db.endTransaction();
        }
        return 1000;
    }

    /**
     * Which day of the travel a time (unix seconds) belongs to: the day recorded on its date or
     * holding it, else the day before it; after the last day a new day (endDay).
     */
    public PointPosition findChildCode(long unixtime, int travelId) {
        PointPosition position = new PointPosition();
        // unixtime is in seconds. The date is formatted in the device's time zone, like every
        // day_date and m_date.
        String date = getDateFieldFormat(unixtime * 1000);
        boolean afterLastDay = true;
        // Each day has its first and last time. A day matches when its first point falls on the
        // same date, or when the time lies between its first and last point.
        try (Cursor cursor = pointsDb(travelId).rawQuery("SELECT child_code, MIN(unixtime), MAX(unixtime) "
                + "FROM points GROUP BY child_code ORDER BY child_code", null)) {
            while (cursor.moveToNext()) {
                int day = cursor.getInt(0);
                if (date.equals(getDateFieldFormat(cursor.getLong(1) * 1000))
                        || (unixtime >= cursor.getLong(1) && unixtime <= cursor.getLong(2))) {
                    position.childCode = day;
                    return position;
                }
                // Otherwise the latest day that ends before the time is kept, or the first day
                // when none has ended yet. Example: days 1 [100..200] and 2 [300..400], time 250
                // on another date: day 1 is kept, and since 250 is before day 2's end the result
                // is day 1 with endDay false.
                if (unixtime > cursor.getLong(2) || position.childCode == 0)
                    position.childCode = day;
                // Only the last day decides this, so after the loop it says whether the time is
                // later than the whole travel.
                afterLastDay = unixtime > cursor.getLong(2);
            }
        }
        if (afterLastDay) {
            int childCode = getChildCodeById(travelId);
            // A time after the last point, on the date the travel was last recorded, goes to the
            // travel's current day. Otherwise it opens one day past the larger of the stored day
            // and the last point day; example: the stored day is 2, the points end on day 2, and a
            // later date gives day 3 with endDay true. A travel with no points gets the same
            // treatment.
            if (date.equals(getDayDate(travelId)) && childCode != 0) {
                position.childCode = childCode;
            } else {
                position.childCode = Math.max(childCode, position.childCode) + 1;
                position.endDay = true;
            }
        }
        return position;
    }

    /**
     * Writes a point made from a photo into the given day; endDay opens that day at the end of
     * the travel.
     */
    public void createPointFromPhoto(TravelPoint point, int travelId, boolean endDay) {
        long millis = point.getUnixtime() * 1000;
        // Date and time fields are derived from unixtime only when the caller left the date empty.
        if (point.getmDate().equals("")) {
            point.setmDate(getDateFieldFormat(millis));
            point.setmTime(getTimeFieldFormat(millis));
        }
        point.setId((int) pointsDb(travelId).insert("points", null, pointValues(point)));
        // The travel's day number and date move forward only when the point opened a later day
        // than the stored one, so getTodayById counts on from it.
        if (endDay && point.getChildCode() > getChildCodeById(travelId)) {
            ContentValues cv = new ContentValues();
            cv.put("child_code", point.getChildCode());
            cv.put("day_date", point.getmDate());
            mainDb().update("travels", cv, "_id = ?", args(travelId));
        }
    }

    /**
     * Returns the given times (unix seconds) for which the travel already has a photo point.
     */
    public ArrayList<Long> checkPoint(ArrayList<Long> times, int travelId) {
        ArrayList<Long> found = new ArrayList<>();
        // One query per time, matching photo points (type 3) to the exact second.
        for (Long time : times)
            if (queryInt(pointsDb(travelId), "SELECT COUNT(*) FROM points WHERE point_type = 3 AND unixtime = ?",
                    args(time)) != 0)
                found.add(time);
        return found;
    }

    // ---------------------------------------------------------------- statistics

    public TravelStatInfo getTravelInfoById(int id) {
        try (Cursor cursor = mainDb().rawQuery("SELECT time_way, distance_way, created, finished, updated "
                + "FROM travels WHERE _id = ?", args(id))) {
            // null when the travel has no row.
            if (!cursor.moveToFirst())
                return null;
            TravelStatInfo info = new TravelStatInfo();
            info.travelId = id;
            info.timeWay = cursor.getInt(0);
            // time_way is in seconds; distance_way is rounded to whole meters, so 1234.6 becomes
            // 1235.
            info.distanceWay = (int) Math.round(cursor.getDouble(1));
            info.createdDate = cursor.getLong(2);
            info.finishedDate = cursor.getLong(3);
            info.updatedDate = cursor.getLong(4);
            return info;
        }
    }

    public void writeTravelInfo(TravelStatInfo info) {
        // The totals are replaced, not added to.
        ContentValues cv = new ContentValues();
        cv.put("time_way", info.getTimeWay());
        cv.put("distance_way", info.getDistanceWay());
        cv.put("updated", System.currentTimeMillis() / 1000);
        mainDb().update("travels", cv, "_id = ?", args(info.travelId));
    }

    public TravelIndicator getTravelIndicatorsById(int id) {
        TravelIndicator indicator = new TravelIndicator();
        // Over track points of all days. With no track points the aggregates are NULL and are read
        // as 0.
        try (Cursor cursor = pointsDb(id).rawQuery("SELECT MIN(altitude), MAX(altitude), MAX(speed), AVG(speed) "
                + "FROM points WHERE point_type = 0", null)) {
            if (cursor.moveToFirst()) {
                indicator.minaltitude = cursor.getDouble(0);
                indicator.maxaltitude = cursor.getDouble(1);
                indicator.maxspeed = cursor.getDouble(2);
                indicator.avgspeed = cursor.getDouble(3);
            }
        }
        // The day count is the travel's stored child_code, not the number of days that have
        // points.
        indicator.dayCount = getChildCodeById(id);
        return indicator;
    }

    public PointsCounter getPointCount(int id) {
        PointsCounter counter = new PointsCounter();
        try (Cursor cursor = pointsDb(id).rawQuery("SELECT point_type, COUNT(*) FROM points WHERE point_type <> 0 "
                + "GROUP BY point_type", null)) {
            while (cursor.moveToNext()) {
                // Type 3 counts as a photo point, types 1 and 2 as simple points; track points are
                // not selected.
                counter.totalCount += cursor.getInt(1);
                if (cursor.getInt(0) == 3)
                    counter.photoCount += cursor.getInt(1);
                else
                    counter.simpleCount += cursor.getInt(1);
            }
        }
        return counter;
    }

    /**
     * Number of points of the travel not sent to the server yet.
     */
    public int getNoSendData(int id) {
        // Counts every point type. Points still in the cache are not in the table yet.
        return queryInt(pointsDb(id), "SELECT COUNT(*) FROM points WHERE send_id = 0", null);
    }

    public boolean isNeedToSend(Travel travel, long timestamp) {
        // The cache is written first when it belongs to this travel, so cached track points are
        // counted.
        if (travel.getId() == cacheTravelId)
            writeCacheToDB();
        return queryInt(pointsDb(travel.getId()), "SELECT COUNT(*) FROM points WHERE point_type = 0 AND send_id = 0 "
                + "AND unixtime <= ?", args(timestamp)) != 0;
    }

    public int getCountlastSendedPoints() {
        return countLastSendedPoints;
    }

    // ---------------------------------------------------------------- pre-modes

    public ArrayList<Premode> getPremodes() {
        ArrayList<Premode> list = new ArrayList<>();
        // openDatabase is paired with closeDatabase in finally, including when a column is missing
        // and the read throws.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM table_premodes ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                Premode premode = new Premode();
                premode.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                premode.name = cursor.getString(cursor.getColumnIndexOrThrow("premode_name"));
                premode.angle = cursor.getInt(cursor.getColumnIndexOrThrow("premode_angle"));
                premode.acceleration = cursor.getFloat(cursor.getColumnIndexOrThrow("premode_acceleration"));
                premode.speed = cursor.getDouble(cursor.getColumnIndexOrThrow("premode_speed"));
                premode.time = cursor.getLong(cursor.getColumnIndexOrThrow("premode_time"));
                premode.length = cursor.getInt(cursor.getColumnIndexOrThrow("premode_length"));
                list.add(premode);
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        return list;
    }

    public Premode getPremodeById(int id) {
        // Reads the whole premode table on each call.
        for (Premode premode : getPremodes())
            if (premode.getId() == id)
                return premode;
        return null;
    }

    // ---------------------------------------------------------------- search and bounding boxes

    public SearchTravelTask searchTravel(Polygon zone, String name, String dateFrom, String dateTo,
                                         boolean way, boolean points, OnSearchListener listener) {
        SearchTravelTask task = new SearchTravelTask(this, zone, name, dateFrom, dateTo, way, points, listener);
        // The task starts at once and is returned so the caller can cancel it.
        task.execute();
        return task;
    }

    private ArrayList<Integer> searchDays(int travelId, double south, double north, double west, double east,
                                          long from, long to, boolean way, boolean points) {
        ArrayList<Integer> days = new ArrayList<>();
        // Both kinds: no filter. Track only: type 0. Any other choice, including neither, keeps
        // text and photo points. The bounds are inclusive (BETWEEN).
        String types = way && points ? "" : way ? " AND point_type = 0" : " AND point_type <> 0";
        try (Cursor cursor = pointsDb(travelId).rawQuery("SELECT DISTINCT child_code FROM points "
                + "WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND unixtime BETWEEN ? AND ?"
                + types + " ORDER BY child_code", args(south, north, west, east, from, to))) {
            while (cursor.moveToNext())
                days.add(cursor.getInt(0));
        }
        return days;
    }

    private boolean hasPoints(int travelId) {
        return queryInt(pointsDb(travelId), "SELECT COUNT(*) FROM points", null) != 0;
    }

    /**
     * Indexes the coordinates of the points of every travel for the search.
     */
    public IndexTravelTask createTravelsIndex(OnSearchListener listener) {
        // The task starts at once and is returned so the caller can cancel it.
        IndexTravelTask task = new IndexTravelTask(this, listener);
        task.execute();
        return task;
    }

    /**
     * Computes and stores the bounding box ("south,west,north,east") of every travel.
     */
    public void createTravelsBbox(final OnBboxListener listener) {
        new AsyncTask<Void, Integer, ArrayList<Travel>>() {
            @Override
            protected ArrayList<Travel> doInBackground(Void... voids) {
                // Works on a copy of the snapshot. Travels with no points have NULL minimums and
                // are skipped, keeping their old bbox.
                ArrayList<Travel> list = getTravelsList();
                for (int i = 0; i < list.size(); i++) {
                    Travel travel = list.get(i);
                    try (Cursor cursor = pointsDb(travel.getId()).rawQuery("SELECT MIN(latitude), MIN(longitude), "
                            + "MAX(latitude), MAX(longitude) FROM points", null)) {
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            // Example: points between latitudes 10 and 11 and longitudes 20 and 21
                            // give "10.0,20.0,11.0,21.0".
                            travel.setBoundingBox(cursor.getDouble(0) + "," + cursor.getDouble(1) + ","
                                    + cursor.getDouble(2) + "," + cursor.getDouble(3));
                            ContentValues cv = new ContentValues();
                            cv.put("bbox", travel.boundingBox);
                            mainDb().update("travels", cv, "_id = ?", args(travel.getId()));
                        }
                    }
                    // Reported after each travel, whether its box changed or not.
                    publishProgress(i + 1, list.size());
                }
                return list;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.OnProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(ArrayList<Travel> list) {
                // The snapshot is reloaded so getTravelsList shows the new boxes. The listener
                // gets the copy whose Travel objects already carry them.
                invalidate();
                listener.OnComplete(list, null);
            }
        }.execute();
    }

    // ---------------------------------------------------------------- server

    /*
     * Travels and their data go to the server of WebApi with the login (username) and the MD5 of the
     * password (passmd): tparam.php saves a travel's settings ("1000 <site id>"), trip_app_list.php
     * lists them (JSON of LoadTravel), uplgtdata.php takes track points, lgtpoint.php text and photo
     * points ("1000 <point id>"), getday.php and viewer_coos_track_more.php give a travel's days and
     * their points back, deletePoint.php drops the track of a day. Answers start with a code: 1000
     * done, 1001 wrong login, 1002 bad data or a travel name in use, 1006 another account's travel,
     * 1007 not on the server; -2 stands for no answer. Listeners are called on the main thread.
     */

    public boolean isSignin() {
        // Signed in means both the login and the password preferences are non-empty.
        return !preferences.getString("pref_lgt_login", "").equals("")
                && !preferences.getString("pref_lgt_passwd", "").equals("");
    }

    private HashMap<String, String> account() {
        // Every request starts from these two account fields; callers add their own.
        HashMap<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        return params;
    }

    private static void onMain(Runnable runnable) {
        // Listeners are called through this, so results from worker threads arrive on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The code of an answer: its first four-digit number; -2 when there is no answer. */
    private static int answerCode(String answer) {
        // Examples: "1000 57" gives 1000; a text with no four-digit run gives 0; null or "" gives
        // -2. Only four digits are taken, so "12345" gives 1234.
        if (answer == null || answer.length() == 0)
            return -2;
        Matcher matcher = Pattern.compile("(\\d{4})").matcher(answer);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** The id of a "1000 <id>" answer. */
    private static int answerId(String answer) {
        try {
            // The four code characters are skipped. "1000 57" gives 57, while "1000" alone or any
            // text that does not parse gives 0.
            return Integer.parseInt(answer.trim().substring(4).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getServerAnswer(int code) {
        int text;
        switch (code) {
            case 1000: text = R.string.serv_answer_1000; break;
            case 1001: text = R.string.serv_answer_1001; break;
            case 1002: text = R.string.serv_answer_1002; break;
            case 1003: text = R.string.serv_answer_1003; break;
            case 1007: text = R.string.travel_error_1007; break;
            case -2: text = R.string.send_travel_track_timeout; break;
            // Codes without their own text, such as 1006, get the general error. Example: 1001
            // gives "1001: " followed by the wrong-login text.
            default: text = R.string.travel_send_error;
        }
        return code + ": " + context.getString(text);
    }

    /**
     * Saves the travels on the server and reports 0 with the result of each travel by its site id:
     * the site id the server gave it, 2 (name in use), 6 (not on the server), 7 (another account's
     * travel), -1 (not signed in) or 3 (the server did not answer); another answer of the server
     * is reported as the status.
     */
    public void sendTravelToServer(ArrayList<Travel> list) {
        saveTravels(list, "trip_save");
    }

    /** As sendTravelToServer for the finished state only (0 when stored); travels not on the server are left out. */
    public void sendFinishTravelToServer(ArrayList<Travel> list) {
        saveTravels(list, "trip_finish");
    }

    private void saveTravels(final ArrayList<Travel> list, final String act) {
        new Thread(() -> {
            HashMap<String, String> map = new HashMap<>();
            int status = 0;
            // Each travel is saved in turn on this thread. The map is keyed by the site id the
            // travel had before saving, so a new travel is found under its negative id.
            for (Travel travel : list) {
                String key = String.valueOf(travel.getSiteId());
                // Without a login every travel is marked -1 and nothing is sent.
                if (!isSignin()) {
                    map.put(key, "-1");
                    continue;
                }
                // A finish is not sent for a travel the server never saved (negative site id).
                if (act.equals("trip_finish") && travel.getSiteId() < 0)
                    continue;
                String answer = saveTravel(travel, act);
                int code = answerCode(answer);
                if (code == 1000) map.put(key, act.equals("trip_save") ? String.valueOf(answerId(answer)) : "0");
                else if (code == 1002) map.put(key, "2");
                else if (code == 1007) map.put(key, "6");
                else if (code == 1006) map.put(key, "7");
                else if (code == -2) map.put(key, "3");
                else {
                    // An unlisted code ends the loop. The travels after it are left out of the
                    // map, and the code becomes the status.
                    status = code;
                    break;
                }
            }
            Logger.v(Tag, "Travels " + act + ": status " + status + " " + map, true);
            reportAddTravel(status, map);
        }).start();
    }

    /** tparam.php; the site id of a "1000 <site id>" answer to trip_save is stored. */
    private String saveTravel(Travel travel, String act) {
        HashMap<String, String> params = account();
        params.put("act", act);
        params.put("id", String.valueOf(travel.siteId));
        params.put("name", travel.travelName);
        // The server's privacy scale runs the other way: accessMode 0, 1, 2 becomes 3, 2, 1.
        // accessFromServer maps 1 and 2 back.
        params.put("pvt", String.valueOf(3 - travel.accessMode));
        params.put("pvtcomm", String.valueOf(3 - travel.commentMode));
        params.put("premode", String.valueOf(travel.preMode));
        params.put("premodeswitch", String.valueOf(travel.switchPremode));
        params.put("sendtype", String.valueOf(travel.sendType));
        params.put("interval", String.valueOf(travel.sendInterval));
        params.put("sendcomm", String.valueOf(travel.sendComment));
        params.put("chat", String.valueOf(travel.chatCode));
        params.put("view", String.valueOf(travel.viewMode));
        params.put("finished", String.valueOf(travel.active));
        params.put("bbox", travel.boundingBox == null ? "" : travel.boundingBox);
        // The request runs on the calling thread; saveTravels and syncNow call this from worker
        // threads.
        String answer = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        // A successful save stores the site id the server gave, replacing the negative local one,
        // and reloads the snapshot.
        if (act.equals("trip_save") && answerCode(answer) == 1000) {
            ContentValues cv = new ContentValues();
            cv.put("site_id", answerId(answer));
            mainDb().update("travels", cv, "_id = ?", args(travel.getId()));
            invalidate();
        }
        return answer;
    }

    /**
     * Sends the track points not sent yet up to the time (unix seconds); the listener gets the
     * server's code, 0 when there was nothing to send.
     */
    public void sendTrackToServer(final Travel travel, final long timestamp, final OnTrackSendCompleted listener,
                                  final boolean log) {
        // The cache is flushed on the calling thread before the worker starts, so the query sees
        // track points that are still in memory.
        if (travel.getId() == cacheTravelId)
            writeCacheToDB();
        new Thread(() -> {
            // timestamp is both the cut-off for unsent track points and the send id they get once
            // the server accepts them.
            final int code = sendTrack(travel, queryPoints(travel.getId(),
                    "point_type = 0 AND send_id = 0 AND unixtime <= ?", args(timestamp)), timestamp, log);
            if (listener != null)
                onMain(() -> listener.onComplete(code));
        }).start();
    }

    /** uplgtdata.php, a "time;day;begin;lat;lon;alt;speed;azimuth" line a point; sent points get the send id. */
    private int sendTrack(Travel travel, ArrayList<TravelPoint> points, long sendId, boolean log) {
        countLastSendedPoints = 0;
        // An empty batch makes no request and returns 0.
        if (points.size() == 0)
            return 0;
        StringBuilder data = new StringBuilder();
        // Example line: "100;2;0;55.5;37.5;150.0;3.2;90", which is time, day, section start,
        // latitude, longitude, altitude, speed and azimuth.
        for (TravelPoint p : points)
            data.append(p.unixtime).append(';').append(p.childCode).append(';').append(p.beginSection).append(';')
                    .append(p.latitude).append(';').append(p.longitude).append(';').append(p.altitude).append(';')
                    .append(p.speed).append(';').append(p.azimuth).append('\n');
        HashMap<String, String> params = account();
        params.put("id", String.valueOf(travel.getSiteId()));
        params.put("data", data.toString());
        String answer = HttpTools.get_https_post_response(context, WebApi.getUpLgtDataPhpPath(context), params);
        Logger.v(Tag, "Track of travel " + travel.getId() + ": " + points.size() + " points, answer " + answer, log);
        int code = answerCode(answer);
        // Only an accepted batch is marked. Each point's row and object get the send id, and the
        // rows are updated one by one.
        if (code == 1000) {
            SQLiteDatabase db = pointsDb(travel.getId());
            ContentValues cv = new ContentValues();
            cv.put("send_id", sendId);
            for (TravelPoint p : points) {
                p.sendId = (int) sendId;
                db.update("points", cv, "_id = ?", args(p.getId()));
            }
            countLastSendedPoints = points.size();
        }
        return code;
    }

    /** Sends the points of the type (1, 2 or 3) not sent yet; the listener gets a code a point, null when there were none. */
    public void sendPoint(final Travel travel, final int pointType, final OnSendPointComplete listener) {
        new Thread(() -> {
            ArrayList<TravelPoint> points = queryPoints(travel.getId(), "point_type = ? AND send_id = 0", args(pointType));
            // null when no point of the type is unsent; otherwise one code per point, in time
            // order.
            final int[] codes = points.size() == 0 ? null : new int[points.size()];
            for (int i = 0; i < points.size(); i++)
                codes[i] = answerCode(postPoint(travel, points.get(i), pointFile(travel, points.get(i))));
            if (listener != null)
                onMain(() -> listener.onComplete(codes));
        }).start();
    }

    public int resendPoint(Travel travel, TravelPoint point) {
        return resendPoint(travel, point, null);
    }

    /** Sends the point again; with a listener in the background, then 0 is returned. */
    public int resendPoint(final Travel travel, final TravelPoint point, final OnSendPointComplete listener) {
        // Without a listener the post runs on the calling thread, so the caller must not be on the
        // main thread.
        if (listener == null)
            return answerCode(postPoint(travel, point, pointFile(travel, point)));
        new Thread(() -> {
            final int code = answerCode(postPoint(travel, point, pointFile(travel, point)));
            onMain(() -> listener.onComplete(new int[]{code}));
        }).start();
        return 0;
    }

    /** The photo to send of a photo point: its resized copy in ToSend, else its own file. */
    private File pointFile(Travel travel, TravelPoint point) {
        // Only photo points (type 3) send a file. The resized copy in ToSend is preferred;
        // otherwise getImageFile's search is used.
        if (point.getPointType() != 3)
            return null;
        File toSend = new File(getTravelPath(travel.getId()) + "/ToSend", new File(point.getImageFile()).getName());
        return toSend.exists() ? toSend : getImageFile(travel, point);
    }

    /** lgtpoint.php act=setpoint with the photo file; a "1000 <point id>" answer marks the point sent. */
    private String postPoint(Travel travel, TravelPoint point, File file) {
        // Sent as multipart with the account fields, the point's fields and the photo when it
        // exists. An IOException gives "", which answerCode reads as -2.
        try {
            MultipartUtility multipart = new MultipartUtility(WebApi.getLgtPointPhpPath(context));
            for (Map.Entry<String, String> field : account().entrySet())
                multipart.addFormField(field.getKey(), field.getValue());
            multipart.addFormField("act", "setpoint");
            multipart.addFormField("id", String.valueOf(travel.getSiteId()));
            multipart.addFormField("pointid", String.valueOf(point.siteid));
            multipart.addFormField("type", String.valueOf(point.pointType));
            multipart.addFormField("day", String.valueOf(point.childCode));
            multipart.addFormField("time", String.valueOf(point.unixtime));
            multipart.addFormField("lat", String.valueOf(point.latitude));
            multipart.addFormField("lon", String.valueOf(point.longitude));
            multipart.addFormField("alt", String.valueOf(point.altitude));
            multipart.addFormField("name", point.namePoint);
            multipart.addFormField("desc", point.descPoint);
            multipart.addFormField("icon", String.valueOf(point.iconPoint));
            if (file != null && file.exists())
                multipart.addFilePart("photo", file);
            String answer = new String(multipart.finish(), StandardCharsets.UTF_8).trim();
            // On 1000 the point stores the server's point id and the send time in seconds, so it
            // leaves the unsent queries.
            if (answerCode(answer) == 1000) {
                point.siteid = answerId(answer);
                point.sendId = (int) (System.currentTimeMillis() / 1000);
                updateLocalPoint(point, travel.getId());
            }
            Logger.v(Tag, "Point " + point.getId() + " of travel " + travel.getId() + ": " + answer, true);
            return answer;
        } catch (IOException e) {
            Logger.e(Tag, "Point " + point.getId() + " is not sent", e, true);
            return "";
        }
    }

    public String updatePoint(Travel travel, TravelPoint point, String action, File file) {
        return updatePoint(travel, point, action, file, null);
    }

    /**
     * action is "setpoint" (stores the point and sends it, with the photo file when given),
     * "getpoint" (the server's point as JSON, with the URL of its photo) or "delpoint"; returns
     * the answer, or with a listener "" and the listener gets it.
     */
    public String updatePoint(final Travel travel, final TravelPoint point, final String action, final File file,
                              final OnUpdatePoint listener) {
        // setpoint writes the point locally before any request, so the local change stays even if
        // the server refuses it.
        if (action.equals("setpoint"))
            updateLocalPoint(point, travel.getId());
        // Without a listener the request runs on the calling thread and its answer is returned.
        if (listener == null)
            return updatePointOnServer(travel, point, action, file);
        new Thread(() -> {
            final String answer = updatePointOnServer(travel, point, action, file);
            onMain(() -> listener.OnUpdate(answer, action));
        }).start();
        return "";
    }

    private String updatePointOnServer(Travel travel, TravelPoint point, String action, File file) {
        if (action.equals("setpoint"))
            return postPoint(travel, point, file);
        // getpoint and delpoint send only the account, the action and the server ids of the travel
        // and point.
        HashMap<String, String> params = account();
        params.put("act", action);
        params.put("id", String.valueOf(travel.getSiteId()));
        params.put("pointid", String.valueOf(point.siteid));
        return HttpTools.get_https_post_response(context, WebApi.getLgtPointPhpPath(context), params);
    }

    /**
     * Replaces the track of the day on the server (deletePoint.php, then uplgtdata.php) and then
     * locally; returns 1000 when done, else the server's code.
     */
    public int updateTrackOnServer(Travel travel, ArrayList<TravelPoint> points, int day, boolean deleteAssigned) {
        HashMap<String, String> params = account();
        params.put("id", String.valueOf(travel.getSiteId()));
        params.put("day", String.valueOf(day));
        // Deleting the day on the server comes first. Any code other than 1000 is returned at
        // once, leaving the local points as they were.
        int code = answerCode(HttpTools.get_https_post_response(context, WebApi.getDeletePointsPhpPath(context), params));
        ArrayList<TravelPoint> track = new ArrayList<>();
        // Only track points are uploaded, each moved to the given day.
        for (TravelPoint p : points) {
            if (p.getPointType() == 0) {
                p.childCode = day;
                track.add(p);
            }
        }
        if (code == 1000 && track.size() != 0)
            code = sendTrack(travel, track, System.currentTimeMillis() / 1000, true);
        // The local day is replaced with the whole list, text and photo points too. It returns
        // 1000 or 0 from updateLocalTrack, or the failing server code.
        return code == 1000 ? updateLocalTrack(travel, points, day) : code;
    }

    /**
     * Gets the travels of the account. The ones this device lacks are added and their tracks are
     * queued for DownloadTrackService ("download_tracks"). The listener gets the answer.
     */
    public void loadTravelsFromServer(final OnLoadTravelsFromServer listener) {
        new Thread(() -> {
            final String answer = HttpTools.get_https_post_response(context, WebApi.getTripAppPhpPath(context), account());
            // Only a JSON array without "result" is read as a list of travels. Any other answer
            // goes to the listener unchanged.
            if (answer.startsWith("[") && !answer.contains("result")) {
                ArrayList<LoadTravel> list = new Gson().fromJson(answer, new TypeToken<ArrayList<LoadTravel>>() {
                }.getType());
                ArrayList<Travel> added = new ArrayList<>();
                for (LoadTravel item : list) {
                    boolean present = false;
                    // A travel counts as present when any local travel has the same site id.
                    for (Travel travel : getTravelsList())
                        present |= travel.getSiteId() == item.id;
                    if (!present) {
                        Travel travel = travelFromServer(item);
                        // addLocalTravel gives the new travel a local id and folder and sets its
                        // created time to now, since travelFromServer leaves it at 0.
                        addLocalTravel(travel);
                        added.add(travel);
                    }
                }
                if (added.size() != 0)
                    downloadTracks(added);
            }
            onMain(() -> listener.OnLoadItems(answer));
        }).start();
    }

    /** The listener gets the answer of trip_app_list.php for the travel. */
    public void loadTravelFromServer(final int siteId, final OnLoadTravelsFromServer listener) {
        new Thread(() -> {
            HashMap<String, String> params = account();
            params.put("id", String.valueOf(siteId));
            final String answer = HttpTools.get_https_post_response(context, WebApi.getTripAppPhpPath(context), params);
            onMain(() -> listener.OnLoadItems(answer));
        }).start();
    }

    private static int accessFromServer(int pvt) {
        // Server values 1 and 2 become local 2 and 1; anything else, 3 included, becomes 0. This
        // undoes the 3 - mode of saveTravel.
        return pvt == 1 ? 2 : pvt == 2 ? 1 : 0;
    }

    private static Travel travelFromServer(LoadTravel item) {
        Travel travel = new Travel();
        travel.siteId = item.id;
        travel.travelName = item.name;
        travel.preMode = item.premode;
        travel.switchPremode = item.premodeswitch;
        travel.sendType = item.sendtype;
        travel.sendInterval = item.interval;
        travel.accessMode = accessFromServer(item.pvt);
        travel.commentMode = accessFromServer(item.pvtcomm);
        travel.sendComment = item.sendcomm;
        // The server's chat code text only decides the flag: none or empty gives 0, any other
        // value 1.
        travel.chatCode = item.chatcode == null || item.chatcode.equals("") ? 0 : 1;
        travel.viewMode = item.view;
        travel.active = item.finished;
        travel.boundingBox = item.bbox;
        return travel;
    }

    private void downloadTracks(ArrayList<Travel> travels) {
        // The new travels go in front of those already queued, and the whole queue is saved back
        // as JSON.
        ArrayList<Travel> queue = new ArrayList<>(travels);
        String json = preferences.getString("download_tracks", "");
        if (json.length() != 0)
            queue.addAll(new Gson().<ArrayList<Travel>>fromJson(json, new TypeToken<ArrayList<Travel>>() {
            }.getType()));
        preferences.edit().putString("download_tracks", new Gson().toJson(queue)).commit();
        // The worker is enqueued to run once a network connection is available.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadTrackService.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build());
    }

    /**
     * Writes the days the server has of the travel (getday.php, viewer_coos_track_more.php) into its
     * points, as sent points; replace drops the local points of those days first, else days with
     * local points are kept. False when the server gave no track.
     */
    private boolean loadTrack(Travel travel, boolean replace) {
        HashMap<String, String> params = account();
        params.put("id", String.valueOf(travel.getSiteId()));
        try {
            // The days answer must be a JSON array; any other answer throws JSONException and the
            // load fails. The same params map is reused, with "day" overwritten for each day.
            JSONArray days = new JSONArray(HttpTools.get_https_post_response(context, WebApi.getDaysPhpPath(context), params));
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).has("result"))
                    return false;
                int day = days.getJSONObject(i).getInt("day");
                // Without replace, a day that already has local points is skipped.
                if (!replace && queryInt(pointsDb(travel.getId()), "SELECT COUNT(*) FROM points WHERE child_code = ?",
                        args(day)) != 0)
                    continue;
                params.put("day", String.valueOf(day));
                JSONArray points = new JSONArray(HttpTools.get_https_post_response(context, WebApi.getTrackPhpPath(context), params));
                ArrayList<TravelPoint> list = new ArrayList<>();
                for (int j = 0; j < points.length(); j++) {
                    JSONObject o = points.getJSONObject(j);
                    if (o.has("result"))
                        return false;
                    TravelPoint p = new TravelPoint();
                    p.siteid = o.getInt("id");
                    // Loaded points count as sent at the load time, so they are not uploaded
                    // again.
                    p.sendId = (int) (System.currentTimeMillis() / 1000);
                    p.pointType = o.getInt("type");
                    p.beginSection = o.getInt("begin");
                    p.unixtime = o.getLong("time");
                    p.mDate = getDateFieldFormat(p.unixtime * 1000);
                    p.mTime = getTimeFieldFormat(p.unixtime * 1000);
                    p.latitude = o.getDouble("lat");
                    p.longitude = o.getDouble("lon");
                    p.altitude = o.getDouble("alt");
                    p.speed = o.getDouble("speed");
                    p.azimuth = o.getInt("azimuth");
                    p.namePoint = o.getString("name");
                    p.descPoint = o.getString("desc");
                    p.iconPoint = o.getInt("icon");
                    p.imageFile = o.getString("file");
                    list.add(p);
                }
                // A day that cannot be written stops the load. Days written before it stay.
                if (updateLocalTrack(travel, list, day) != 1000)
                    return false;
            }
        } catch (JSONException e) {
            Logger.e(Tag, "Track of travel " + travel.getId() + " is not loaded", e, true);
            return false;
        }
        // The totals, the day number and its date are rebuilt only after every day loaded.
        recountTravel(travel.getId());
        return true;
    }

    /** The days, the last day's date, the time and distance of the travel from its stored track, as writePoint counts them. */
    private void recountTravel(int travelId) {
        // Uses the same rule as writePoint over the whole stored track. Nothing is added across
        // days, or across a section start unless the travel joins its parts. Example: day 1 points
        // at 0, 60 and 120 s with no section start give time_way 120.
        boolean joinParts = queryInt(mainDb(), "SELECT join_parts FROM travels WHERE _id = ?", args(travelId)) == 1;
        double distance = 0;
        long time = 0;
        TravelPoint last = null;
        try (Cursor cursor = pointsDb(travelId).rawQuery("SELECT * FROM points WHERE point_type = 0 "
                + "ORDER BY child_code, unixtime, _id", null)) {
            while (cursor.moveToNext()) {
                TravelPoint p = cursorToPoint(cursor);
                if (last != null && last.childCode == p.childCode && (joinParts || p.beginSection != 1)) {
                    distance += distanceBetween(last, p);
                    time += p.unixtime - last.unixtime;
                }
                last = p;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("distance_way", distance);
        cv.put("time_way", time);
        try (Cursor cursor = pointsDb(travelId).rawQuery("SELECT child_code, m_date FROM points "
                + "ORDER BY child_code DESC, unixtime DESC LIMIT 1", null)) {
            if (cursor.moveToFirst()) {
                cv.put("child_code", cursor.getInt(0));
                cv.put("day_date", cursor.getString(1));
                cv.put("data_present", 1);
            }
        }
        mainDb().update("travels", cv, "_id = ?", args(travelId));
    }

    /**
     * Saves on the server the travels that are not on it yet (negative site id); the listener
     * gets the number of travels saved.
     */
    public void syncNow(final String login, final OnSyncListener listener) {
        new Thread(() -> {
            // Works on a copy of the snapshot. A travel with a negative site id is one the server
            // has not saved yet.
            final ArrayList<Travel> list = new ArrayList<>();
            for (Travel travel : getTravelsList())
                if (travel.getSiteId() < 0)
                    list.add(travel);
            int count = 0;
            for (int i = 0; i < list.size(); i++) {
                // Saved one by one, and only 1000 answers are counted. Progress is posted after
                // each travel, success or not.
                if (answerCode(saveTravel(list.get(i), "trip_save")) == 1000)
                    count++;
                final int position = i + 1;
                onMain(() -> listener.onProgress(position, list.size()));
            }
            // The login appears only in this log line; the requests use the stored account.
            Logger.v(Tag, "Sync of the travels of " + login + ": " + count + " of " + list.size(), true);
            final int synced = count;
            onMain(() -> listener.onSyncComplete(synced));
        }).start();
    }

    /**
     * Counts the sent and not sent points of the travel by type.
     */
    public void getSendInfo(int id, OnSendInfoListener listener) {
        SendInfo info = new SendInfo();
        // send_id <> 0 gives 1 for sent rows and 0 for unsent, so each row is one type on one side
        // of the count.
        try (Cursor cursor = pointsDb(id).rawQuery("SELECT point_type, send_id <> 0, COUNT(*) FROM points "
                + "GROUP BY point_type, send_id <> 0", null)) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(0);
                int count = cursor.getInt(2);
                if (cursor.getInt(1) == 1) {
                    info.sendCount += count;
                    if (type == 0) info.sendPoint += count;
                    else if (type == 3) info.sendPhotoPoint += count;
                    else info.sendTextPoint += count;
                } else {
                    if (type == 0) info.noSendPoint += count;
                    else if (type == 3) info.noSendPhotoPoint += count;
                    else info.noSendTextPoint += count;
                }
            }
        }
        // The listener is called on the calling thread after the query; nothing runs in the
        // background.
        listener.onComplete(info);
    }

    // ---------------------------------------------------------------- dates and distances

    public static String getNormalDate(long seconds) {
        // Takes seconds, while getTime, getDateFieldFormat and getTimeFieldFormat take
        // milliseconds.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(seconds * 1000));
    }

    public static String getTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    public static String getDateFieldFormat(long millis) {
        // Device time zone. Used for day_date, m_date and the day comparisons in getTodayById and
        // findChildCode.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    public static String getTimeFieldFormat(long millis) {
        return new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date(millis));
    }

    public static double distanceBetween(Location from, Location to) {
        return from.distanceTo(to);
    }

    public static double distanceBetween(TravelPoint from, TravelPoint to) {
        // Meters between the two points, computed by Location.distanceBetween.
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }

    // ---------------------------------------------------------------- images

    public static void showErrorDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Returns a new filtered bitmap turned clockwise by degrees; the source bitmap is left as
        // it is.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static String bitmapToString(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 in Base64 DEFAULT. TravelPoint.getThumbnail decodes with the same
        // flag.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Shows a thumbnail (the JPEG bytes of TravelPoint.getThumbnail()) in the view.
     */
    public static void stringToBitmap(Context context, byte[] thumbnail, ImageView view) {
        // Glide decodes the bytes and fills the view asynchronously.
        Glide.with(context).load(thumbnail).into(view);
    }

    private static Bitmap decode(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so a large photo is not loaded whole.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // The sample size is the largest power of two that keeps the longer side at or above
            // maxSize. Example: 4000x3000 with maxSize 200 gives sample 16, a decode of about
            // 250x188, then scaling by 0.8 to 200x150.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize)
                sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // An image already within maxSize is returned as decoded. A stream that does not
            // decode gives null.
            if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize)
                return bitmap;
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        } catch (IOException | SecurityException e) {
            Logger.e("TravelManager", "Image is not decoded: " + uri, e, false);
            return null;
        }
    }

    /**
     * A thumbnail of the image file, not turned by its EXIF orientation.
     */
    public static Bitmap getBitmapWithoutRotate(Context context, String path) {
        return decode(context, Uri.fromFile(new File(path)), THUMBNAIL_SIZE);
    }

    /**
     * A thumbnail of the image file, turned by its EXIF orientation.
     */
    public static Bitmap getBitmap(Context context, String path) {
        Bitmap bitmap = getBitmapWithoutRotate(context, path);
        if (bitmap == null)
            return null;
        try {
            // The turn comes from the file's EXIF orientation. If the EXIF cannot be read, the
            // unturned thumbnail is returned.
            int degrees = new ExifInterface(path).getRotationDegrees();
            return degrees == 0 ? bitmap : rotateBitmap(bitmap, degrees);
        } catch (IOException e) {
            return bitmap;
        }
    }

    private static void writeJpeg(Bitmap bitmap, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            // Quality 90; the parent folder is made first so a new travel album can be written to.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void resize(Context context, Uri source, File dest, int maxSize) {
        Bitmap bitmap = decode(context, source, maxSize);
        if (bitmap == null)
            return;
        try {
            writeJpeg(bitmap, dest);
            // The orientation tag is copied unchanged because the pixels were not turned. A
            // failure is only logged, and dest may then be missing.
            copyExif(context, source, dest.getAbsolutePath(), false);
        } catch (IOException e) {
            Logger.e("TravelManager", "Image is not resized: " + dest, e, false);
        }
    }

    /**
     * Writes the image, its longer side at most maxSize, as JPEG with its EXIF data to dest.
     */
    public static void resizeImageFileMainThread(Context context, File source, File dest, int maxSize) {
        // Runs on the calling thread, as the name says; the other overload does the same for a
        // document uri.
        resize(context, Uri.fromFile(source), dest, maxSize);
    }

    public static void resizeImageFileMainThread(Context context, DocumentFile source, File dest, int maxSize) {
        resize(context, source.getUri(), dest, maxSize);
    }

    public static void resizeImageFile(final Context context, final File source, final File dest, final int maxSize,
                                       final OnResizeFile listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                resize(context, Uri.fromFile(source), dest, maxSize);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Called on the main thread after the attempt, whether or not dest was written.
                listener.OnResize();
            }
        }.execute();
    }

    public static void copy(Context context, DocumentFile source, File dest) throws IOException {
        // A plain byte copy in 8 KB blocks. Both streams are closed by try-with-resources, even on
        // failure.
        try (InputStream in = context.getContentResolver().openInputStream(source.getUri());
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }

    /**
     * Copies the date, camera, orientation and GPS tags of the source image to the file;
     * resetOrientation marks the copy as not turned.
     */
    public static void copyExif(Context context, Uri source, String dest, boolean resetOrientation) throws IOException {
        ExifInterface from;
        // The source is read through the content resolver, so both file and content uris work.
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            from = new ExifInterface(in);
        }
        ExifInterface to = new ExifInterface(dest);
        for (String tag : EXIF_TAGS) {
            String value = from.getAttribute(tag);
            if (value != null)
                to.setAttribute(tag, value);
        }
        // Set when the copy's pixels were already turned, so viewers do not turn it a second time.
        if (resetOrientation)
            to.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        // Rewrites dest with the new tags.
        to.saveAttributes();
    }

    private static String baseName(String name) {
        // Only the last extension is cut: "a.b.png" gives "a.b", and "photo" stays "photo".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Returns the image as a .jpg file: itself when it is one, else a JPEG copy next to it.
     */
    public File refactorFileToJpg(File file, String tag) {
        // The check ignores case, so ".JPG" is kept, while ".jpeg" and other extensions are
        // converted.
        if (file.getName().toLowerCase(Locale.US).endsWith(".jpg"))
            return file;
        File jpg = new File(file.getParentFile(), baseName(file.getName()) + ".jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // When the file does not decode, the original is returned and nothing is written.
        if (bitmap == null)
            return file;
        try {
            writeJpeg(bitmap, jpg);
            copyExif(context, Uri.fromFile(file), jpg.getAbsolutePath(), false);
        } catch (IOException e) {
            Logger.e(tag, "File " + file + " is not converted to jpg", e, true);
            return file;
        }
        Logger.v(tag, "File " + file + " converted to " + jpg, true);
        return jpg;
    }

    /**
     * Returns the image as a .jpg document: itself when it is one, else a JPEG copy in the photo
     * album of the travel.
     */
    public DocumentFile refactorFileToJpg(int travelId, DocumentFile file, String tag) {
        String name = file.getName() == null ? "" : file.getName();
        if (name.toLowerCase(Locale.US).endsWith(".jpg"))
            return file;
        // The copy goes into the travel's album; writeJpeg makes that folder. An unknown travel id
        // gives the album root.
        File jpg = new File(getPhotoAlbumPath(context, getTravelById(travelId)), baseName(name) + ".jpg");
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri())) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                return file;
            writeJpeg(bitmap, jpg);
            copyExif(context, file.getUri(), jpg.getAbsolutePath(), false);
        } catch (IOException e) {
            Logger.e(tag, "File " + file.getUri() + " is not converted to jpg", e, true);
            return file;
        }
        Logger.v(tag, "File " + file.getUri() + " converted to " + jpg, true);
        return DocumentFile.fromFile(jpg);
    }

    // ---------------------------------------------------------------- data classes

    public static class Travel {
        /**
         * Local row id; 0 until addLocalTravel stores the travel.
         */
        private int id;
        /**
         * Server id; negative for a travel the server has not saved yet, see getLastSiteId.
         */
        private int siteId;
        /**
         * Starts non-null because equals and hashCode call methods on it.
         */
        private String travelName = "";
        private int preMode;
        private int switchPremode;
        private int sendType;
        private int sendInterval;
        private int accessMode;
        private int commentMode;
        private int sendComment;
        private int chatCode;
        private int viewMode;
        private int joinParts;
        private int isCurrent;
        private int active;
        private boolean dataPresent;
        private boolean noSendData;
        /**
         * "south,west,north,east" as built by createTravelsBbox, or null when never computed.
         */
        private String boundingBox;
        private long created;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public int getSiteId() { return siteId; }
        public void setSiteId(int siteId) { this.siteId = siteId; }
        public String getTravelName() { return travelName; }
        public void setTravelName(String travelName) { this.travelName = travelName; }
        /** Seconds; addTravel takes it in milliseconds. */
        public long getCreated() { return created; }
        public void setCreated(long created) { this.created = created; }
        public int getPreMode() { return preMode; }
        public void setPreMode(int preMode) { this.preMode = preMode; }
        public int getSwitchPremode() { return switchPremode; }
        public void setSwitchPremode(int switchPremode) { this.switchPremode = switchPremode; }
        /** 0 by time, 1 by distance, 2 by size, 3 by hand. */
        public int getSendType() { return sendType; }
        public void setSendType(int sendType) { this.sendType = sendType; }
        /** Index in the interval list of the send type. */
        public int getSendInterval() { return sendInterval; }
        public void setSendInterval(int sendInterval) { this.sendInterval = sendInterval; }
        /**
         * Valid indexes are 0 to 8 for minutes and 0 to 4 for meters and kilobytes; an index
         * outside the list throws.
         */
        public int getIntervalInMinutes() { return interval(SEND_MINUTES); }
        public int getIntervalInMeters() { return interval(SEND_METERS); }
        /**
         * Example: index 1 gives 20 * 1024 = 20480 bytes.
         */
        public int getIntervalInBytes() { return interval(SEND_KBYTES) * 1024; }
        public int getAccessMode() { return accessMode; }
        public void setAccessMode(int accessMode) { this.accessMode = accessMode; }
        public int getCommentMode() { return commentMode; }
        public void setCommentMode(int commentMode) { this.commentMode = commentMode; }
        public int getSendComment() { return sendComment; }
        public void setSendComment(int sendComment) { this.sendComment = sendComment; }
        public int getChatCode() { return chatCode; }
        public void setChatCode(int chatCode) { this.chatCode = chatCode; }
        public int getViewMode() { return viewMode; }
        public void setViewMode(int viewMode) { this.viewMode = viewMode; }
        public int getJoinParts() { return joinParts; }
        public void setJoinParts(int joinParts) { this.joinParts = joinParts; }
        public int getIsCurrent() { return isCurrent; }
        public void setIsCurrent(int isCurrent) { this.isCurrent = isCurrent; }
        /** 0 open, 1 finished, 2 continued after finishing. */
        public int getActive() { return active; }
        public void setActive(int active) { this.active = active; }
        public boolean isDataPresent() { return dataPresent; }
        public void setDataPresent(boolean dataPresent) { this.dataPresent = dataPresent; }
        public boolean isNoSendData() { return noSendData; }
        public void setNoSendData(boolean noSendData) { this.noSendData = noSendData; }
        public void setBoundingBox(String boundingBox) { this.boundingBox = boundingBox; }

        private int interval(String[] values) {
            return Integer.parseInt(values[sendInterval]);
        }

        /** Equal when all settings are equal. */
        @Override
        public boolean equals(Object o) {
            // dataPresent, noSendData, boundingBox and created are not compared, so two travels
            // that differ only in these are equal.
            if (!(o instanceof Travel))
                return false;
            Travel t = (Travel) o;
            return id == t.id && siteId == t.siteId && travelName.equals(t.travelName) && preMode == t.preMode
                    && switchPremode == t.switchPremode && sendType == t.sendType && sendInterval == t.sendInterval
                    && accessMode == t.accessMode && commentMode == t.commentMode && sendComment == t.sendComment
                    && chatCode == t.chatCode && viewMode == t.viewMode && joinParts == t.joinParts
                    && isCurrent == t.isCurrent && active == t.active;
        }

        @Override
        public int hashCode() {
            // Uses only id and name, both of which equals compares, so equal travels hash alike.
            return id * 31 + travelName.hashCode();
        }
    }

    public static class TravelPoint implements Cloneable {
        private int id;
        /**
         * Day number of the point within its travel, counted from 1.
         */
        private int childCode;
        /**
         * 0 while unsent. Sent points carry the time of sending in seconds, or the cut-off time
         * sendTrack was given.
         */
        private int sendId;
        /**
         * The server's id for the point, stored when lgtpoint answers "1000 <id>".
         */
        private int siteid;
        /**
         * 1 marks the first point of a new section. Distance is then not added from the point
         * before unless the travel joins its parts.
         */
        private int beginSection;
        /** 0 track, 1 point, 2 text point, 3 photo point. */
        private int pointType;
        private double latitude;
        private double longitude;
        private double altitude;
        private double speed;
        private int azimuth;
        private float accuracy;
        private float hdop;
        private int satCount;
        private int charge;
        private long unixtime;
        /**
         * Stored as int; getUtc widens it to long.
         */
        private int utc;
        private String mDate = "";
        private String mTime = "";
        private String namePoint = "";
        private String descPoint = "";
        private int iconPoint;
        private String imageFile = "";
        /**
         * Base64 JPEG text from bitmapToString, or null.
         */
        private String thumbnail;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public int getChildCode() { return childCode; }
        public void setChildCode(int childCode) { this.childCode = childCode; }
        public int getSendId() { return sendId; }
        public void setSendId(int sendId) { this.sendId = sendId; }
        public int getSiteid() { return siteid; }
        public int getBeginSection() { return beginSection; }
        public void setBeginSection(int beginSection) { this.beginSection = beginSection; }
        public int getPointType() { return pointType; }
        public void setPointType(int pointType) { this.pointType = pointType; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public double getAltitude() { return altitude; }
        public void setAltitude(double altitude) { this.altitude = altitude; }
        public double getSpeed() { return speed; }
        public void setSpeed(double speed) { this.speed = speed; }
        public int getAzimuth() { return azimuth; }
        public void setAzimuth(int azimuth) { this.azimuth = azimuth; }
        public float getAccuracy() { return accuracy; }
        public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
        public float getHdop() { return hdop; }
        public void setHdop(float hdop) { this.hdop = hdop; }
        public int getSatCount() { return satCount; }
        public void setSatCount(int satCount) { this.satCount = satCount; }
        public void setCharge(int charge) { this.charge = charge; }
        /** Unix time in seconds. */
        public long getUnixtime() { return unixtime; }
        public void setUnixtime(long unixtime) { this.unixtime = unixtime; }
        public long getUtc() { return utc; }
        public void setUtc(int utc) { this.utc = utc; }
        /** yyyyMMdd */
        public String getmDate() { return mDate; }
        public void setmDate(String mDate) { this.mDate = mDate; }
        /** HHmmssSSS */
        public String getmTime() { return mTime; }
        public void setmTime(String mTime) { this.mTime = mTime; }
        public String getNamePoint() { return namePoint; }
        public void setNamePoint(String namePoint) { this.namePoint = namePoint; }
        public String getDescPoint() { return descPoint; }
        public void setDescPoint(String descPoint) { this.descPoint = descPoint; }
        public int getIconPoint() { return iconPoint; }
        public void setIconPoint(int iconPoint) { this.iconPoint = iconPoint; }
        public String getImageFile() { return imageFile; }
        public void setImageFile(String imageFile) { this.imageFile = imageFile; }

        /** The JPEG bytes of the thumbnail, kept as the Base64 text of bitmapToString. */
        public byte[] getThumbnail() {
            // Decoded again on each call.
            return thumbnail == null ? null : Base64.decode(thumbnail, Base64.DEFAULT);
        }

        public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

        /** The point as a line of the track file: longitude,latitude,altitude. */
        public String getFileString() {
            // Longitude comes first, then latitude, then altitude; example "37.5,55.5,150.0\n".
            return longitude + "," + latitude + "," + altitude + "\n";
        }

        @Override
        public TravelPoint clone() {
            try {
                // Every field is a primitive or an immutable String, so the shallow copy shares
                // nothing that can change.
                return (TravelPoint) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Premode {
        private int id;
        private String name;
        private int angle;
        private float acceleration;
        private double speed;
        private long time;
        private int length;

        public int getId() { return id; }
        public String getName() { return name; }
        public int getAngle() { return angle; }
        public float getAcceleration() { return acceleration; }
        /** km/h */
        public double getSpeed() { return speed; }
        /** seconds */
        public long getTime() { return time; }
        /** meters */
        public int getLength() { return length; }

        public String getParams() {
            return name + " (angle " + angle + ", acceleration " + acceleration + ", speed " + speed
                    + ", time " + time + ", length " + length + ")";
        }
    }

    public static class TravelStatInfo {
        private int travelId;
        private int timeWay;
        private int distanceWay;
        private long createdDate;
        private long finishedDate;
        private long updatedDate;

        /** seconds */
        public int getTimeWay() { return timeWay; }
        /**
         * The long is cast to int, so values beyond the int range are cut.
         */
        public void setTimeWay(long timeWay) { this.timeWay = (int) timeWay; }
        /** meters */
        public int getDistanceWay() { return distanceWay; }
        public void setDistanceWay(long distanceWay) { this.distanceWay = (int) distanceWay; }
        /** Dates in seconds, 0 when not set. */
        public long getCreatedDate() { return createdDate; }
        public long getFinishedDate() { return finishedDate; }
        public long getUpdatedDate() { return updatedDate; }
    }

    public static class TravelIndicator {
        private double minaltitude;
        private double maxaltitude;
        private double maxspeed;
        private double avgspeed;
        /**
         * Taken from the travel's child_code, the number of its last day.
         */
        private int dayCount;

        public double getMinaltitude() { return minaltitude; }
        public double getMaxaltitude() { return maxaltitude; }
        /** m/s */
        public double getMaxspeed() { return maxspeed; }
        /**
         * Average speed over all stored track points, in the same unit as the stored speeds.
         */
        public double getAvgspeed() { return avgspeed; }
        public int getDayCount() { return dayCount; }
    }

    public static class PointsCounter {
        private int totalCount;
        private int simpleCount;
        private int photoCount;

        public int getTotalCount() { return totalCount; }
        public int getSimpleCount() { return simpleCount; }
        public int getPhotoCount() { return photoCount; }
    }

    public static class SendInfo {
        private int sendCount;
        private int sendPoint;
        private int sendTextPoint;
        private int sendPhotoPoint;
        private int noSendPoint;
        private int noSendTextPoint;
        private int noSendPhotoPoint;

        public int getSendCount() { return sendCount; }
        public int getSendPoint() { return sendPoint; }
        public int getSendTextPoint() { return sendTextPoint; }
        public int getSendPhotoPoint() { return sendPhotoPoint; }
        public int getNoSendPoint() { return noSendPoint; }
        public int getNoSendTextPoint() { return noSendTextPoint; }
        public int getNoSendPhotoPoint() { return noSendPhotoPoint; }
    }

    public static class PointPosition {
        /**
         * Day number the time belongs to.
         */
        public int childCode;
        /**
         * True when the day opens after the travel's last day, which createPointFromPhoto then
         * stores as the travel's day.
         */
        public boolean endDay;
    }

    /** A travel as the server describes it. */
    public static class LoadTravel {
        /**
         * Field names match the JSON keys of the server list, which Gson maps by name.
         */
        public int id;
        public int pvt;
        public int pvtcomm;
        public String name;
        public int premode;
        public int premodeswitch;
        public int sendtype;
        public int interval;
        public int sendcomm;
        public String chatcode;
        public int view;
        public int finished;
        public String bbox;
    }

    /** Coordinates in the form of EXIF GPS tags. */
    public static class GPS {
        public static String convert(double coordinate) {
            // The sign is dropped; latitudeRef and longitudeRef give the hemisphere. Example:
            // -33.25 gives "33/1,15/1,0/1000" with reference S.
            coordinate = Math.abs(coordinate);
            int degrees = (int) coordinate;
            coordinate = (coordinate - degrees) * 60;
            int minutes = (int) coordinate;
            // Seconds are kept to thousandths as a rational over 1000.
            int seconds = (int) Math.round((coordinate - minutes) * 60 * 1000);
            return degrees + "/1," + minutes + "/1," + seconds + "/1000";
        }

        public static String latitudeRef(double latitude) {
            return latitude < 0 ? "S" : "N";
        }

        public static String longitudeRef(double longitude) {
            return longitude < 0 ? "W" : "E";
        }
    }

    // ---------------------------------------------------------------- tasks

    /**
     * Finds the days of travels by name, dates (dd.MM.yyyy, empty for any), zone and point kind.
     */
    public static class SearchTravelTask extends AsyncTask<Void, Integer, HashMap<Integer, ArrayList<Integer>>> {
        private final TravelManager manager;
        private final BoundingBox zone;
        private final String name;
        private final long from, to;
        private final boolean way, points;
        private final OnSearchListener listener;
        private final ArrayList<Travel> found = new ArrayList<>();

        SearchTravelTask(TravelManager manager, Polygon zone, String name, String dateFrom, String dateTo,
                         boolean way, boolean points, OnSearchListener listener) {
            this.manager = manager;
            // The search area is the polygon's bounding box. A missing polygon, or one with no
            // points, means no zone.
            this.zone = zone != null && zone.getActualPoints().size() != 0 ? zone.getBounds() : null;
            // Travel names are lowercased too before the contains check, so the match ignores
            // case.
            this.name = name.trim().toLowerCase();
            this.from = parseDate(dateFrom, 0);
            // The end date is moved to its last second by adding 86399. A blank or unparsable end
            // uses a very large value that stays in range after the addition.
            this.to = parseDate(dateTo, Long.MAX_VALUE / 1000 - 86400) + 86399;
            this.way = way;
            this.points = points;
            this.listener = listener;
        }

        private static long parseDate(String date, long empty) {
            try {
                // Midnight of the date in the device's time zone, in seconds. Text that does not
                // parse, such as a blank field, gives the empty value.
                return new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(date).getTime() / 1000;
            } catch (ParseException e) {
                return empty;
            }
        }

        @Override
        protected HashMap<Integer, ArrayList<Integer>> doInBackground(Void... voids) {
            HashMap<Integer, ArrayList<Integer>> days = new HashMap<>();
            ArrayList<Travel> list = manager.getTravelsList();
            // The task stops at the next travel once it is cancelled.
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                Travel travel = list.get(i);
                // Progress counts every travel, including those the name filter then skips.
                publishProgress(i + 1, list.size());
                if (!travel.getTravelName().toLowerCase().contains(name))
                    continue;
                // The track and point choice applies to a zone only (SearchActivity enables it with one).
                ArrayList<Integer> travelDays = zone == null
                        ? manager.searchDays(travel.getId(), -90, 90, -180, 180, from, to, true, true)
                        : manager.searchDays(travel.getId(), zone.getLatSouth(), zone.getLatNorth(),
                        zone.getLonWest(), zone.getLonEast(), from, to, way, points);
                // A travel without a local track (loaded from the server) is found with day 0.
                if (zone == null && travelDays.size() == 0 && !manager.hasPoints(travel.getId())
                        && travel.getCreated() >= from && travel.getCreated() <= to)
                    travelDays.add(0);
                // Only travels with at least one day are returned, in list order.
                if (travelDays.size() != 0) {
                    found.add(travel);
                    days.put(travel.getId(), travelDays);
                }
            }
            return days;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.OnProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(HashMap<Integer, ArrayList<Integer>> days) {
            // Called only when the task was not cancelled, as AsyncTask does.
            listener.OnSearchComplete(found, days);
        }
    }

    public static class IndexTravelTask extends AsyncTask<Void, Integer, ArrayList<Travel>> {
        private final TravelManager manager;
        private final OnSearchListener listener;

        IndexTravelTask(TravelManager manager, OnSearchListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        protected ArrayList<Travel> doInBackground(Void... voids) {
            ArrayList<Travel> list = manager.getTravelsList();
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                // IF NOT EXISTS makes a repeated run cheap, and opening the database creates a
                // missing points file.
                manager.pointsDb(list.get(i).getId())
                        .execSQL("CREATE INDEX IF NOT EXISTS points_coords ON points (latitude, longitude)");
                publishProgress(i + 1, list.size());
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.OnProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(ArrayList<Travel> list) {
            // The map is empty because indexing finds no days.
            listener.OnSearchComplete(list, new HashMap<>());
        }
    }

    /**
     * Loads the tracks of the travels from the server; replace drops the local points of the loaded
     * days first. The listener gets the travels whose track was not loaded.
     */
    public static class LoadTrackTask extends AsyncTask<Void, Integer, ArrayList<Travel>> {
        private final ArrayList<Travel> travels;
        private final TravelManager manager;
        private final OnLoadTrackListener listener;
        private final boolean replace;

        public LoadTrackTask(Context context, ArrayList<Travel> travels, TravelManager manager,
                             OnLoadTrackListener listener, boolean replace) {
            this.travels = travels;
            this.manager = manager;
            this.listener = listener;
            this.replace = replace;
        }

        @Override
        protected ArrayList<Travel> doInBackground(Void... voids) {
            ArrayList<Travel> failed = new ArrayList<>();
            // Travels are loaded one after another, and a failed travel does not stop the rest.
            for (int i = 0; i < travels.size(); i++) {
                if (!manager.loadTrack(travels.get(i), replace))
                    failed.add(travels.get(i));
                publishProgress(i + 1, travels.size());
            }
            return failed;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.onProgressUpdate(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(ArrayList<Travel> result) {
            // loadTrack updated the travel rows through recountTravel, so the snapshot is reloaded
            // before the listener runs.
            manager.invalidate();
            listener.onLoadCompete(result);
        }
    }

    // ---------------------------------------------------------------- listeners

    public interface OnAddTravelListener {
        /**
         * status is 0 or the server code that stopped saveTravels; the map gives each travel's
         * result by site id.
         */
        void OnAddItem(int status, HashMap<String, String> map);
    }

    public interface OnBboxListener {
        void OnProgress(int i, int max);

        /**
         * createTravelsBbox always passes null as the error.
         */
        void OnComplete(ArrayList<Travel> list, String error);
    }

    public interface OnLoadTrackListener {
        /**
         * The travels whose track did not load.
         */
        void onLoadCompete(ArrayList<Travel> result);

        void onProgressUpdate(int a, int b);
    }

    public interface OnLoadTravelsFromServer {
        void OnLoadItems(String answer);
    }

    public interface OnResizeFile {
        void OnResize();
    }

    public interface OnSearchListener {
        void OnProgress(int position, int length);

        void OnSearchComplete(ArrayList<Travel> travels, HashMap<Integer, ArrayList<Integer>> list);
    }

    public interface OnSendInfoListener {
        void onComplete(SendInfo sendInfo);
    }

    public interface OnSendPointComplete {
        /**
         * One code per point sent, or null when no point was waiting.
         */
        void onComplete(int[] responseCode);
    }

    public interface OnSyncListener {
        void onSyncComplete(int count);

        void onProgress(int a, int b);
    }

    public interface OnTrackSendCompleted {
        /**
         * Receives the code from sendTrack: 1000 when accepted, 0 when nothing was sent.
         */
        void onComplete(int count);
    }

    public interface OnTravelDaysOverflowListener {
        void onOverflow(Travel travel);
    }

    public interface OnUpdatePoint {
        /**
         * data is the server's answer, or "" when the post failed; tag is the action that was
         * sent.
         */
        void OnUpdate(String data, String tag);
    }
}

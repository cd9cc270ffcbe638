/*
 * Tests the two places where the app asks the system picker for a folder tree: the map cache
 * folder in the map settings, and moving the app's data from the main menu. Documents answers for
 * the external storage documents authority by mapping document ids onto real files under the
 * shared storage path, so the app's DocumentsContract calls read, write and delete files the test
 * can check. pick answers the next pending ACTION_OPEN_DOCUMENT_TREE request with a tree URI for a
 * folder it first creates, so it must follow a click that started the picker.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.TestProvider;
import com.app.LiveGPSTracker.app.TestWorkManager;
import com.app.lgt.convert.ConvertDbActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import trackingserver.StandIn;

/** Folders picked in the system picker (ACTION_OPEN_DOCUMENT_TREE), whose part the test plays with a documents provider. */
@RunWith(RobolectricTestRunner.class)
public class SystemFolderPickerTest {

    /**
     * Stand-in for the system's external storage documents provider: ids "primary:<path>" on the shared
     * storage. A plain provider: Robolectric's resolver calls the query form that DocumentsProvider refuses.
     */
    public static class Documents extends TestProvider {
        /**
         * The authority of the system's external storage provider, so the tree URIs built here
         * have the same form as real ones; setUp registers the provider under it.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";

        /** The shared storage: where the app's own external folder lies, up to "/Android". */
        static File file(String id) {
            // An external files path of /x/Android/data/pkg/files gives the root /x, and the id
            // primary:Maps then maps to /x/Maps. The root is everything before the first
            // "/Android", and the part of the id before the colon is ignored.
            String own = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
            return new File(own.substring(0, own.indexOf("/Android")), id.substring(id.indexOf(':') + 1));
        }

        /**
         * Every row carries the write, delete and create flags whatever the file's real
         * permissions are. Directories get the directory MIME type and all other files get the
         * octet-stream type.
         */
        private static void row(MatrixCursor cursor, String id) {
            File f = file(id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE)
                    .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A children URI has its parent's id as its document id, and each child id is built as
            // that id plus "/" and the child's name.
            String id = DocumentsContract.getDocumentId(uri);
            // The cursor has only the requested columns, because MatrixCursor's row builder skips
            // any column not in the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/children")) {
                // The id must name an existing directory, since list() gives null for anything
                // else.
                for (String name : file(id).list())
                    row(cursor, id + "/" + name);
            } else row(cursor, id);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mapped file is opened directly, so whatever the app writes through the document
            // URI lands in the real file. parseMode turns strings such as "w" or "rwt" into open
            // flags.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only delete is handled, by deleting the mapped file. Other methods do nothing, and
            // every call returns null.
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method))
                file(DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
            return null;
        }
    }

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Write access to external storage is granted up front, so permission checks for it
        // succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Registers the provider under the authority, so resolver calls for that authority reach
        // it.
        Robolectric.buildContentProvider(Documents.class).create(Documents.AUTHORITY);
    }

    /** The picker's answer: the tree of a folder on the shared storage. */
    private static Uri pick(ShadowActivity screen, String folder) {
        // The folder is created first, so the provider can describe and list it when the app
        // queries the tree.
        Documents.file("primary:" + folder).mkdirs();
        Intent request = screen.getNextStartedActivityForResult().intent;
        // Fails the test if the pending start is not a folder tree request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, "primary:" + folder);
        // RESULT_OK with the tree URI as data is the shape of a picker answer.
        screen.receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        return tree;
    }

    @Test
    public void mapCacheFolderPickedInTheSettingsIsStored() {
        SettingsScreenFragment settings = SettingsScreenTest.fromTheMainMenu();
        settings.findPreference("pref_map_settings").performClick();
        Activity_Settings_Map map = Robolectric.buildActivity(Activity_Settings_Map.class,
                shadowOf(settings.requireActivity()).getNextStartedActivity()).setup().get();
        Preference folder = map.findPreference("pref_map_folder");
        // Invoking the listener with the preference is what starts the picker for result.
        folder.getOnPreferenceClickListener().onPreferenceClick(folder);

        Uri tree = pick(shadowOf(map), "Maps");
        // Both the tree URI and the file path it maps to are stored, under separate keys.
        assertEquals(tree.toString(), prefs.getString("map_folder_tree", ""));
        assertEquals(Documents.file("primary:Maps").getPath(), prefs.getString("pref_map_folder", ""));
    }

    @Test
    public void appDataMovedFromTheMainMenuThroughThePickedFolder() throws Exception {
        // WorkManager is set up before the main activity is built. The move is awaited further on,
        // not taken as done when the pick returns.
        TestWorkManager.initialize(RuntimeEnvironment.getApplication());
        File old = Documents.file("primary:LiveGPSTravelTracker");
        old.mkdirs();
        String[] names = {"settings.json", "points.wpt"};
        for (String name : names)
            Files.write(new File(old, name).toPath(), name.getBytes());
        // The app folder starts on the shared storage, in the same folder the picker will return.
        prefs.edit().putString("prefs_app_folder", old.getPath()).commit();

        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_convert);
        ConvertDbActivity convert = Robolectric.buildActivity(ConvertDbActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Agreeing shows a confirmation dialog. Its positive button and an idle of the main looper
        // lead to the picker request.
        convert.findViewById(R.id.agree_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri tree = pick(shadowOf(convert), "LiveGPSTravelTracker");

        assertEquals(tree.toString(), prefs.getString("app_folder_tree", ""));
        // The target is the app's own external files folder, so the data moves from the shared
        // folder into app storage.
        String internal = convert.getExternalFilesDir(null).getAbsolutePath();
        // The move counts as finished once prefs_app_folder holds the internal path.
        StandIn.waitFor(() -> prefs.getString("prefs_app_folder", "").equals(internal));
        for (String name : names) {
            assertEquals(name, new String(Files.readAllBytes(new File(internal, name).toPath())));
            // Each file arrives with its content and is gone from the old folder, so the files
            // were moved, not copied.
            assertFalse(new File(old, name).exists());
        }
    }
}

/*
 * Converts between Storage Access Framework tree URIs and file-system paths, and stores chosen
 * folder URIs in the default shared preferences. It also launches the system folder and document
 * pickers and reads a picked document into a string. The path converters find each volume's root
 * by cutting the app's external files directories before Android. Index 0 is the primary volume,
 * and index 1 is the second volume when exactly two are reported. A URI's volume:path segment is
 * joined to the matching root, and getUriFromPath goes the other way. Picker results return
 * through the caller's onActivityResult or launcher. writeStorageFolder then persists the granted
 * URI under a preference key that the matching get...Storage method reads back.
 */
package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileUtils {

    public static final String PRIMARY_VOLUME_NAME = "primary";
    private static final String Tag = "FileUtils";

    /**
     * Returns null for a null URI. It returns an empty string when there are no segments, when the
     * API is below N, or when the volume cannot be matched. Example: segments [tree,
     * primary:Download/Maps] with dirs[0] = /storage/emulated/0/Android/data/pkg/files give
     * /storage/emulated/0/Download/Maps. A segment with a second colon splits into more than two
     * parts and gives no result.
     */
    public static String getFullPathFromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null) return null;
        String volumePath = "";
        List<String> segments = treeUri.getPathSegments();
        if (segments == null || segments.size() == 0) return volumePath;
        String selectedFolder = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String[] volume = segments.parallelStream()
                    .filter(item -> item.contains(":"))
                    .findFirst()
                    .map(item -> item.split(":"))
                    .orElse(null);
            if (volume != null && volume.length == 2) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs == null || dirs.length == 0) return selectedFolder;
                String primaryPath = "";
                String secondPath = null;
                if (dirs[0] != null) {
                    primaryPath = dirs[0].getAbsolutePath().substring(0, dirs[0].getAbsolutePath().indexOf("/Android"));
                }
                // A second root is read only when exactly two directories are reported; with more,
                // any non-primary volume resolves to an empty string.
                if (dirs.length == 2) {
                    if (dirs[1] != null) {
                        secondPath = dirs[1].getAbsolutePath().substring(0, dirs[1].getAbsolutePath().indexOf("/Android"));
                    }
                }
                // The volume id is compared with primary ignoring case; any other id is joined to
                // the second root, whatever that id is.
                if (volume[0].equalsIgnoreCase(PRIMARY_VOLUME_NAME)) {
                    if (primaryPath.length() != 0)
                        selectedFolder = primaryPath + File.separator + volume[1];
                } else if (secondPath != null && secondPath.length() != 0) {
                    selectedFolder = secondPath + File.separator + volume[1];
                }
            }
        }
        return selectedFolder;
    }

    /**
     * Same mapping as getFullPathFromTreeUri, but it takes the last path segment rather than the
     * first segment with a colon, and it also runs below N. Before KitKat the single external
     * storage directory is the only root.
     */
    public static String getAbsoluteFileFromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null) return null;
        String volumePath = "";
        List<String> segments = treeUri.getPathSegments();
        if (segments == null || segments.size() == 0) return volumePath;
        String selectedFolder = "";
        String[] volume = segments.get(segments.size() - 1).split(":");
        if (volume != null && volume.length == 2) {
            File[] dirs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dirs = context.getExternalFilesDirs(null);
            } else {
                dirs = new File[]{Environment.getExternalStorageDirectory()};
            }
            if (dirs == null || dirs.length == 0) return selectedFolder;
            String primaryPath = "";
            String secondPath = null;
            if (dirs[0] != null) {
                // Roots without /Android, such as the pre-KitKat external storage directory, are
                // used whole.
                if (dirs[0].getAbsolutePath().contains("/Android")) {
                    primaryPath = dirs[0].getAbsolutePath().substring(0, dirs[0].getAbsolutePath().indexOf("/Android"));
                } else {
                    primaryPath = dirs[0].getAbsolutePath();
                }
            }
            if (dirs.length == 2) {
                if (dirs[1] != null) {
                    secondPath = dirs[1].getAbsolutePath().substring(0, dirs[1].getAbsolutePath().indexOf("/Android"));
                }
            }
            if (volume[0].equalsIgnoreCase(PRIMARY_VOLUME_NAME)) {
                if (primaryPath.length() != 0)
                    selectedFolder = primaryPath + File.separator + volume[1];
            } else if (secondPath != null && secondPath.length() != 0) {
                selectedFolder = secondPath + File.separator + volume[1];
            }
        }

        return selectedFolder;
    }

    public static Uri getUriFromPath(Context context, String path) {
        File[] dirs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dirs = context.getExternalFilesDirs(null);
        } else {
            dirs = new File[]{Environment.getExternalStorageDirectory()};
        }
        if (dirs == null || dirs.length == 0) return null;
        String primaryFolder = "";
        String secondFolder = null;
        if (dirs[0] != null) {
            if (dirs[0].getAbsolutePath().contains("/Android")) {
                primaryFolder = dirs[0].getAbsolutePath().substring(0, dirs[0].getAbsolutePath().indexOf("/Android"));
            } else {
                primaryFolder = dirs[0].getAbsolutePath();
            }
        }
        if (dirs.length == 2 && dirs[1] != null) {
            // Here the cut is made before Android without the slash, so secondFolder keeps a
            // trailing slash, for example /storage/1A2B-3C4D/. The branch below relies on that
            // when it drops the last character.
            secondFolder = dirs[1].getAbsolutePath().substring(0, dirs[1].getAbsolutePath().indexOf("Android"));
        }
        // contains is a substring test. The primary root is checked first, so a path matching both
        // roots is built as primary.
        if (path.contains(primaryFolder)) {

            Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/"
                    + PRIMARY_VOLUME_NAME + "%3A" + path.replace(primaryFolder, "").replace("/", "%2F"));
            Logger.v(Tag, "Create uri: "+uri.toString(), false);
            return uri;
        } else if (secondFolder != null && path.contains(secondFolder)) {
            // Example: /storage/1A2B-3C4D/Download/Maps becomes Download%2FMaps, with no leading
            // slash because the root kept its trailing one. The root's last component, 1A2B-3C4D,
            // becomes the volume id.
            String volumeName = path.replace(secondFolder, "").replace("/", "%2F");
            String nameFolder = secondFolder.substring(0, secondFolder.length() - 1);
            String[] folders = nameFolder.split("/");
            String rootSecondStorage = null;
            if (folders != null) {
                rootSecondStorage = folders[folders.length - 1];
            }
            Uri uri = null;
            if (rootSecondStorage != null) {
                uri = Uri.parse("content://com.android.externalstorage.documents/tree/"
                        + rootSecondStorage + "%3A" + volumeName);
                Logger.v(Tag, "Create uri: "+uri.toString(), false);
            }
            return uri;
        }
        return null;
    }

    /**
     * True above API 29, that is, from Android 11 on.
     */
    public static boolean isNewApiRequired() {
        return (Build.VERSION.SDK_INT > 29);
    }

    /**
     * These readers return the tree URI string saved by writeStorageFolder under the matching key.
     * They return an empty string when nothing was saved or the key was cleared.
     */
    public static String getAppStorage(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("app_folder_tree","");
    }
    public static String getExportStorage(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("export_folder_tree","");
    }
    public static String getMapStorage(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("map_folder_tree","");
    }
    public static String getMapsForgeStorage(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("mapsforge_folder_tree","");
    }

    /**
     * Stores the URI and takes persistable read/write permission only if the tree can be read, and
     * returns true only in that case. A null URI clears the key to an empty string and returns
     * false. An unreadable tree returns false and leaves the previous value in place.
     */
    public static boolean writeStorageFolder(Context context,Uri uri,String prefKey){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (uri!=null){
            Logger.v(Tag, "Found file ".concat(String.valueOf(uri)), false);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);
            if (pickedDir != null) {
                if (pickedDir.canRead()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    sharedPref.edit().putString(prefKey, uri.toString()).apply();
                    Logger.v(Tag, "Write preference ".concat(prefKey).concat(" to ").concat(String.valueOf(uri)), false);
                    return true;
                }
            }
        }else {
            sharedPref.edit().putString(prefKey,"").apply();
        }
        return false;
    }

    /**
     * The requestCode overloads deliver the chosen tree to the caller's onActivityResult, and the
     * launcher overloads deliver it to the launcher's callback. EXTRA_INITIAL_URI only sets where
     * the picker opens and is honoured from API 26.
     */
    public static void openStorageFolder(Activity activity,int requestCode){
        openStorageFolder(activity,null,requestCode);
    }

    public static void openStorageFolder(Activity activity,Uri initUri,int requestCode){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initUri!=null){
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openStorageFolder(Activity activity, ActivityResultLauncher launcher){
        openStorageFolder(activity,null,launcher);
    }

    public static void openStorageFolder(Activity activity,Uri initUri, ActivityResultLauncher launcher){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initUri!=null){
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        }
        launcher.launch(intent);
    }

    public static void openStorageFolder(Fragment fragment, int requestCode){
        openStorageFolder(fragment,null,requestCode);
    }

    public static void openStorageFolder(Fragment fragment,Uri initUri,int requestCode){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initUri!=null){
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Lets the user pick one openable document of any MIME type; the result arrives the same way
     * as the folder picker's.
     */
    public static void openStorageFile(Activity activity, int requestCode){
        openStorageFile(activity,null,requestCode);
    }

    public static void openStorageFile(Activity activity, Uri initUri, int requestCode){
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (initUri!=null){
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openStorageFile(Fragment fragment, int requestCode){
        openStorageFile(fragment,null,requestCode);
    }

    public static void openStorageFile(Fragment fragment,Uri initUri,int requestCode){
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (initUri!=null){
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * path must be a URI string, such as one saved from a picker, not a file-system path. An empty
     * string is returned if the document cannot be opened, and also after a read error, because
     * configJson is assigned only once the loop ends. Bytes are decoded with the platform default
     * charset.
     */
    public static String readConfigFile(Context context,String path) {
        String configJson = "";
        DocumentFile pickedFile = DocumentFile.fromSingleUri(context, Uri.parse(path));
        if (pickedFile != null) {
            InputStream fis = null;
            try {
                fis = context.getContentResolver().openInputStream(pickedFile.getUri());
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                fis = null;
            }
            if (fis == null) {
                return configJson;
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads in 8 KB chunks until read returns -1, so the whole document is held in
                // memory before decoding.
                byte[] bt = new byte[8192];
                int n;
                while ((n = fis.read(bt)) != -1) {
                    bos.write(bt, 0, n);
                }
                configJson = new String(bos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }
        return configJson;
    }
}

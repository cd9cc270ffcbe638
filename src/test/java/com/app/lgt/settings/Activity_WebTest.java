/*
 * Checks that a map link followed in the web activity becomes a DownloadManager request, and that
 * on completion the file moves into the mapsforge folder. The activity records the pending request
 * id in the download_ids preference. The test reads the id from there to find the request, writes
 * the file and broadcasts completion as the download manager would, then expects the file moved
 * and the id cleared.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Activity_WebTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadedMapLandsInMapsforgeFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File maps = tmp.newFolder("maps");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The preference and the map_folder extra both point at the same temporary folder.
        prefs.edit().putString("pref_mapsforge_folder", maps.getPath()).commit();

        Intent intent = new Intent(app, Activity_Web.class).setData(Uri.parse("https://maps.example/maps/"))
                .putExtra("map_folder", maps.getPath());
        Activity_Web activity = Robolectric.buildActivity(Activity_Web.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // Calling the WebViewClient with a .map URL is how the test follows the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://maps.example/maps/europe/andorra.map");

        // parseLong throws on an empty string or on several ids joined together, so exactly one
        // pending id must be stored here.
        long id = Long.parseLong(prefs.getString("download_ids", ""));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals("https://maps.example/maps/europe/andorra.map", shadowOf(request).getUri().toString());

        // the download manager finishes the file in Downloads and broadcasts its id
        File downloaded = new File(shadowOf(request).getDestination().getPath());
        // The parent folder is created first, because nothing else has created it.
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), "map".getBytes());
        // The status is set to successful before the broadcast, so anything that queries the
        // request on receipt finds it finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the completion receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(maps, "andorra.map").exists());
        // The map is in the mapsforge folder under its own name and gone from the download
        // location, so it was moved, not copied.
        assertFalse(downloaded.exists());
        // The default "x" would show if the key were removed; an empty string means the id was
        // cleared but the key kept.
        assertEquals("", prefs.getString("download_ids", "x"));
    }
}

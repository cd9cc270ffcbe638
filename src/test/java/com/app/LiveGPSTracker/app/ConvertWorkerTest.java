/*
 * Tests ConvertWorker, which moves the contents of the app folder elsewhere. Before each test, an
 * "old" folder is built in a temporary directory, holding a travel database and settings.json.
 * Each test then enqueues or triggers the work and polls WorkManager until it ends. The tests
 * cover four cases: a move to a chosen folder, a failure that must leave both the files and the
 * folder preference alone, a move into app storage started from ConvertViewModel, and a move
 * started from the settings screen into a subfolder of the current folder.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.lgt.convert.ConvertViewModel;
import com.app.lgt.settings.SettingsScreenFragment;
import com.app.lgt.settings.SettingsScreenTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvertWorkerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private File old;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestWorkManager.initialize(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The database file holds the bytes "db", so the copy's content can be compared exactly.
        // settings.json is a top-level file that must move too.
        old = tmp.newFolder("old");
        new File(old, "Trips/travel_1").mkdirs();
        Files.write(new File(old, "Trips/travel_1/travel.db").toPath(), "db".getBytes());
        Files.write(new File(old, "settings.json").toPath(), "{}".getBytes());
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round so callbacks posted to
     * it run. It returns the state once that state is finished (SUCCEEDED, FAILED or CANCELLED).
     * After the last round it throws instead of hanging the test.
     */
    private WorkInfo.State finish() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // WorkManager tags each request with its worker's class name. Each test starts one
            // request, so only the first entry is read.
            List<WorkInfo> infos = wm.getWorkInfosByTag(ConvertWorker.class.getName()).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished())
                return infos.get(0).getState();
            Thread.sleep(10);
        }
        throw new AssertionError("ConvertWorker did not finish");
    }

    private void enqueueNewFolder(String folder) {
        // commit() writes both values synchronously, so they are in place before the worker runs.
        // The failing test shows that prefs_app_folder ends back at the old path when the move
        // fails.
        prefs.edit().putString("old_app_folder", old.getPath()).putString("prefs_app_folder", folder).commit();
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(ConvertWorker.class)
                .setInputData(new Data.Builder().putInt("type", 1).build()).build());
    }

    @Test
    public void movesFilesToTheChosenFolder() throws Exception {
        File dest = new File(tmp.getRoot(), "new");
        enqueueNewFolder(dest.getPath());
        assertEquals(WorkInfo.State.SUCCEEDED, finish());
        assertEquals("db", new String(Files.readAllBytes(new File(dest, "Trips/travel_1/travel.db").toPath())));
        assertTrue(new File(dest, "settings.json").exists());
        // The source folder ends empty, so the files were moved and not merely copied.
        assertEquals(0, old.list().length);
        assertEquals(dest.getPath(), prefs.getString("prefs_app_folder", ""));
    }

    @Test
    public void failedCopyKeepsTheOldFolder() throws Exception {
        // The destination is an existing regular file, so no folder can be made at that path and
        // the work must end FAILED.
        File notFolder = tmp.newFile("plain");
        enqueueNewFolder(notFolder.getPath());
        assertEquals(WorkInfo.State.FAILED, finish());
        assertTrue(new File(old, "Trips/travel_1/travel.db").exists());
        assertEquals(old.getPath(), prefs.getString("prefs_app_folder", ""));
    }

    @Test
    public void convertMovesTheAppFolderToAppStorage() throws Exception {
        prefs.edit().putString("prefs_app_folder", old.getPath()).commit();
        new ConvertViewModel(app).startConvert();
        assertEquals(WorkInfo.State.SUCCEEDED, finish());
        // The first external files directory is where the converted folder is expected to go. The
        // preference stores its absolute path.
        File internal = app.getExternalFilesDirs(null)[0];
        assertTrue(new File(internal, "Trips/travel_1/travel.db").exists());
        assertFalse(new File(old, "settings.json").exists());
        assertEquals(internal.getAbsolutePath(), prefs.getString("prefs_app_folder", ""));
    }

    @Test
    public void movingTheAppFolderFromTheSettingsIntoANewFolderInsideItKeepsTheFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putString("prefs_app_folder", old.getPath()).commit();
        SettingsScreenFragment settings = SettingsScreenTest.fromTheMainMenu();
        settings.findPreference("prefs_app_folder").performClick();

        // the test plays the picker's (FileActivity's) part: a new folder made in the app folder
        File moved = new File(old, "Moved");
        // The destination lies inside the folder being moved. The checks below require the files
        // to arrive there, with the preference pointing at it.
        moved.mkdir();
        ShadowActivity screen = shadowOf(settings.requireActivity());
        // The settings activity receives the picker's result as RESULT_OK with a "folder" extra.
        // The positive button of the dialog shown next confirms the move, and the work polled
        // below follows from it.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("folder", moved.getPath()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(WorkInfo.State.SUCCEEDED, finish());
        assertEquals("db", new String(Files.readAllBytes(new File(moved, "Trips/travel_1/travel.db").toPath())));
        assertTrue(new File(moved, "settings.json").exists());
        assertEquals(moved.getPath(), prefs.getString("prefs_app_folder", ""));
    }
}

/*
 * Checks the activity that shows a travel's send log. The log is reached from the send statistics
 * screen, shows the log file's lines, hands the file to a share chooser, and deletes the log on
 * display once a clear is confirmed. Each test first writes today's send log for a fresh current
 * travel through the file manager. It then drives the activities with Robolectric and checks both
 * the text view and the files in the travel's Log folder.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogListActivityTest {

    /** A current travel whose send log of today holds the lines, as SendTravelService writes it. */
    private static TravelManager travelWithTodaysSendLog(App_Application app, String... lines) {
        // Write permission is granted before the travel is added and its log written, so the
        // storage code below runs with it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TravelManager tm = app.getTravelManager();
        LiveGPSTrackerTest.addTravel(tm, "Altai");
        FileManagerImpl files = new FileManagerImpl(app, tm.getCurrentTravelPath());
        // The stream is opened at the current travel's path, so the log lands in that travel's Log
        // folder under today's date with the _snd suffix, which is the name both tests look for.
        FileOutputStream log = files.CreateLogStream(tm.getCurrentTravelPath());
        for (String line : lines) files.WriteToLog(log, line);
        files.CloseLogFile(log);
        return tm;
    }

    @Test
    public void sendStatOpensTheTravelsSendLogWhichShowsItsLinesIsSharedAndCleared() {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        TravelManager tm = travelWithTodaysSendLog(app, "Travel sent", "Points sent: 4");

        // The status and counts go in as extras; the text count 2 is what the current_text view
        // must show.
        SendStatActivity stat = Robolectric.buildActivity(SendStatActivity.class, new Intent(app, SendStatActivity.class)
                .putExtra("status", "Sent").putExtra("textcount", 2).putExtra("photocount", 1)).setup().get();
        assertEquals("2", ((TextView) stat.findViewById(R.id.current_text)).getText().toString());
        stat.findViewById(R.id.log_button).performClick();
        // The log screen is built from the very intent the log button started, so it opens the log
        // that the statistics screen pointed at.
        LogListActivity activity = Robolectric.buildActivity(LogListActivity.class,
                shadowOf(stat).getNextStartedActivity()).setup().get();
        TextView text = activity.findViewById(R.id.textview_log_text);
        // Each written line comes back followed by CRLF, so the two lines read as one string with
        // two \r\n endings.
        assertEquals("Travel sent\r\nPoints sent: 4\r\n", text.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.sendlog);
        // The send menu starts a chooser; the wrapped share intent is its EXTRA_INTENT, and that
        // intent's stream Uri must carry the app's file provider authority.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.android.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        shadowOf(activity).clickMenuItem(R.id.clearlog);
        // Clearing asks first, and only the dialog's positive button goes on; idling the main
        // looper runs whatever the click posted before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the clear, the view shows the empty-log text and today's file is gone.
        assertEquals(activity.getString(R.string.loglistactivity_empty), text.getText().toString());
        assertFalse(new File(tm.getCurrentTravelPath() + "/Log/"
                + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log").exists());
    }

    @Test
    public void clearDeletesTheChosenOlderLogAndKeepsTodays() throws Exception {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        TravelManager tm = travelWithTodaysSendLog(app, "Travel sent");
        File today = new File(tm.getCurrentTravelPath() + "/Log/"
                + TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log");
        // A second log dated 20200101 sits in the same Log folder; it is never today's, so it can
        // only be shown by choosing it.
        File older = new File(today.getParent(), "20200101_snd.log");
        Files.write(older.toPath(), "Points sent: 4\r\n".getBytes());

        LogListActivity activity = Robolectric.buildActivity(LogListActivity.class).setup().get();
        // Choosing a log starts an activity for a result; the result handed back carries the older
        // file's path in the file extra.
        shadowOf(activity).clickMenuItem(R.id.selectlog);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file", older.getPath()));
        TextView text = activity.findViewById(R.id.textview_log_text);
        assertEquals("Points sent: 4\r\n", text.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.clearlog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clear acts on the log on display, not on today's: the chosen file is deleted and today's
        // file stays.
        assertFalse(older.exists());
        assertTrue(today.exists());
    }
}

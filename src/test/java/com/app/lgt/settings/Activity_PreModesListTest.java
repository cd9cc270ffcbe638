/*
 * Drives the premodes list through a full add, edit and delete cycle, checking each step against
 * the premodes table read straight from the database. The list starts its edit screen for result.
 * The edit helper builds that screen from the captured intent, sets its preferences, backs out and
 * hands a result back to the list, so it must follow an action that started the editor. The menu
 * helper opens the dialog of the bottom row, where the test expects the premode it just added.
 */
package com.app.lgt.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.ListView;

import com.app.LiveGPSTracker.R;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Activity_PreModesListTest {

    /**
     * Set at the start of the test, before any helper reads it.
     */
    private Activity_PreModesList list;

    // opens the edit screen the list started, types the values, goes back and hands its result to the list
    private void edit(String... keyValues) {
        // Takes the start off the shadow's queue, so each call uses up one start; calling it again
        // without a new start gets null and fails on the intent.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        Activity_PreModesEdit edit = Robolectric.buildActivity(Activity_PreModesEdit.class, started.intent).setup().get();
        // keyValues holds pairs of preference key and text. An odd count would index past the end
        // for the last value.
        for (int i = 0; i < keyValues.length; i += 2)
            ((EditTextPreference) edit.findPreference(keyValues[i])).setText(keyValues[i + 1]);
        // Pressing back is how the test leaves the edit screen, before the list is told about the
        // result.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The result arrives with code 10006 and an empty intent. The assertions that follow read
        // the outcome from the database, not from extras.
        shadowOf(list).receiveResult(started.intent, 10006, new Intent());
    }

    // taps the last premode and the given item of its menu
    private void menu(int item) {
        ListView lv = list.findViewById(android.R.id.list);
        int last = lv.getAdapter().getCount() - 1;
        // Tapping the row shows a dialog whose list is that premode's menu; getLatestDialog below
        // depends on this tap having shown it.
        lv.performItemClick(null, last, lv.getAdapter().getItemId(last));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg);
        // The test uses item 0 as edit and item 2 as delete.
        menu.performItemClick(null, item, item);
    }

    // speed and default flag of the named premode, or null when there is none
    private int[] row(String name) {
        try (Cursor c = SQL_DataBaseManager.getInstance().openDatabase().rawQuery(
                "SELECT premode_speed, premode_isdefault FROM table_premodes WHERE premode_name = ?", new String[]{name})) {
            // An empty result gives null, which the delete check relies on. If several rows share
            // the name, only the first is read. try-with-resources closes the cursor.
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    @Test
    public void premodeIsAddedEditedAndDeleted() {
        list = Robolectric.buildActivity(Activity_PreModesList.class).setup().get();

        list.findViewById(R.id.create_premode_image).performClick();
        edit("pref_premode_name", "Ski", "pref_premode_speed", "12");
        // A new premode is stored with the typed speed and a default flag of 0.
        assertArrayEquals(new int[]{12, 0}, row("Ski"));

        menu(0);
        edit("pref_premode_speed", "20");
        // Editing only the speed keeps the same name, so the same row now holds 20.
        assertArrayEquals(new int[]{20, 0}, row("Ski"));

        menu(2);
        // Delete asks for confirmation first; the row is expected gone only after apply is
        // pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.apply_btn_dlg).performClick();
        assertNull(row("Ski"));
    }
}

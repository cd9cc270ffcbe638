/*
 * Tests adding this device as a tracker for a signed-in account. open registers an account, stores
 * its credentials and the device IMEI in preferences and builds the screen. It then waits until
 * the loaded account text appears, ticks the terms box and gives the device a name. One test adds
 * a test tracker and reads it back through DeviceViewModel; the other asks for a paid tracker on a
 * zero balance and expects a refusal.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.lgtregistration.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    /**
     * The device identifier stored under pref_imei; both tests use the same value.
     */
    private static final String IMEI = "353000000000017";
    @Rule
    public final StandIn server = new StandIn();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The add-device screen of a signed-in account, its balance loaded, the terms accepted and a name given. */
    private AddDeviceActivity open() throws Exception {
        server.accounts.add("gina", "secret1", "gina@mail.example");
        prefs.edit().putString("pref_lgt_login", "gina").putString("pref_lgt_passwd", "secret1").putString("pref_imei", IMEI).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class)
                .putExtra("message", "").putExtra("hosting", false).putExtra("login", "gina").putExtra("password", "secret1");
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        TextView message = screen.findViewById(R.id.message);
        // The message fills in only once the account's data loads. For this new account it shows
        // Standard and a balance of 0.0 USD.
        StandIn.waitFor(() -> message.getText().toString().contains("Standard"));
        assertTrue(message.getText().toString().contains("0.0 USD"));
        ((CheckBox) screen.findViewById(R.id.law_check)).setChecked(true);
        ((EditText) screen.findViewById(R.id.name_edit)).setText("My phone");
        return screen;
    }

    @Test
    public void addThisDeviceAsTestTrackerAndSeeItInTheDeviceList() throws Exception {
        AddDeviceActivity screen = open();
        // Ticking test asks for a test tracker, which is added even with no balance.
        screen.findViewById(R.id.test_check).performClick();
        screen.findViewById(R.id.add_button).performClick();
        StandIn.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // imei_valid is set to true once the device has been added.
        assertTrue(prefs.getBoolean("imei_valid", false));

        DeviceViewModel model = new DeviceViewModel(RuntimeEnvironment.getApplication());
        // getTrackerState starts the query, and the test tracker state is filled in later, which
        // is why the next line waits.
        model.getTrackerState();
        StandIn.waitFor(() -> model.getTestTrackerState().getValue() != null);
        assertEquals(DeviceViewModel.RESULT_OK, model.getTestTrackerState().getValue().result);
        assertTrue(model.getTestTrackerState().getValue().isTest);
    }

    @Test
    public void paidTrackerWithoutBalanceIsRefused() throws Exception {
        AddDeviceActivity screen = open();
        // Without the test box the tracker is a paid one, and the 0.0 USD balance does not cover
        // it.
        screen.findViewById(R.id.add_button).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refusal text is tracker_error_1003, shown in an alert dialog.
        assertEquals(screen.getString(R.string.tracker_error_1003), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());
        // No device was added to the account on the server.
        assertTrue(server.accounts.get("gina").devices.isEmpty());
    }
}

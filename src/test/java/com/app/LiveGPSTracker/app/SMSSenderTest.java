/*
 * Checks the SMS screen, which lists the stored place data and sends it as one text. Coordinates
 * kept in preferences show in the list and in the sent message, and a long text goes out as a
 * multipart message. A GPS fix that arrives while the screen is open updates its coordinate row.
 * Sent messages are read back from the shadowed SmsManager.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SMSSenderTest {

    @Test
    public void listsStoredCoordinatesAndSendsThemInOneSms() {
        Application app = RuntimeEnvironment.getApplication();
        // Coordinates are kept as strings under lat and lon; the list shows them joined by three
        // spaces.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lat", "55.7512").putString("lon", "37.6184").commit();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);

        SMSSender sender = Robolectric.buildActivity(SMSSender.class).setup().get();
        // Opening the screen first broadcasts SMSSENDER_RESUME.
        assertEquals(WaitForGPSService.SMSSENDER_RESUME, shadowOf(app).getBroadcastIntents().get(0).getAction());
        ListView list = sender.findViewById(R.id.sms_list);
        // Row 4 is the coordinate row, and getView builds it straight from the adapter, with no
        // layout needed.
        TextView coords = list.getAdapter().getView(4, null, list).findViewById(R.id.value);
        assertEquals("55.7512   37.6184", coords.getText().toString());

        ((EditText) sender.findViewById(R.id.sms_phone)).setText("+15550100");
        sender.findViewById(R.id.sms_send).performClick();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        // The message holds the coordinate label, a colon and the same joined coordinates.
        assertTrue(sms.getText(), sms.getText().contains(app.getString(R.string.sms_label_coord) + ": 55.7512   37.6184"));
    }

    @Test
    public void aTextLongerThanOneSmsIsSentInParts() {
        Application app = RuntimeEnvironment.getApplication();
        // This place text, together with the message's other fields, runs past one SMS. The
        // multipart send is therefore read instead, and its parts are joined before the search.
        String point = "Lake shore camp by the old wooden bridge, north side of the road; meet at the red tent after sunset";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("point", point).commit();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);

        SMSSender sender = Robolectric.buildActivity(SMSSender.class).setup().get();
        ((EditText) sender.findViewById(R.id.sms_phone)).setText("+15550100");
        sender.findViewById(R.id.sms_send).performClick();

        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        assertTrue(String.join("", sms.getParts()).contains(app.getString(R.string.sms_label_point) + ": " + point));
    }

    /**
     * getChildAt reaches only rows that are laid out, which is why the screen height is raised.
     */
    @Test
    @Config(qualifiers = "h800dp") // all the rows on the screen
    public void aFixWhileTheListIsOpenShowsInIt() {
        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_sms);
        // The SMS menu starts both WaitForGPSService and the SMS screen, and each is built from
        // the intent the main screen started.
        WaitForGPSService service = Robolectric.buildService(WaitForGPSService.class, shadowOf(main).getNextStartedService()).create().get();
        SMSSender sender = Robolectric.buildActivity(SMSSender.class, shadowOf(main).getNextStartedActivity()).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75123);
        fix.setLongitude(37.61841);
        // The fix goes to the service's location manager, and idling delivers its update to the
        // open screen.
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = sender.findViewById(R.id.sms_list);
        // The expected text has four decimals with the last digit raised: 55.75123 shows as
        // 55.7513 and 37.61841 as 37.6185.
        assertEquals("55.7513   37.6185", ((TextView) list.getChildAt(4).findViewById(R.id.value)).getText().toString());
    }
}

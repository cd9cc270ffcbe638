package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SMSSenderTest {

    @Test
    public void listsStoredCoordinatesAndSendsThemInOneSms() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lat", "55.7512").putString("lon", "37.6184").commit();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);

        SMSSender sender = Robolectric.buildActivity(SMSSender.class).setup().get();
        assertEquals(WaitForGPSService.SMSSENDER_RESUME, shadowOf(app).getBroadcastIntents().get(0).getAction());
        ListView list = sender.findViewById(R.id.sms_list);
        TextView coords = list.getAdapter().getView(4, null, list).findViewById(R.id.value);
        assertEquals("55.7512   37.6184", coords.getText().toString());

        ((EditText) sender.findViewById(R.id.sms_phone)).setText("+15550100");
        sender.findViewById(R.id.sms_send).performClick();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().contains(app.getString(R.string.sms_label_coord) + ": 55.7512   37.6184"));
    }
}

/*
 * Checks that a GPS fix arriving while the SMS sender screen is hidden is still stored and raises
 * the coordinates notification. The test first tells the service that the screen is paused by
 * broadcast. It then feeds a fix through the shadowed LocationManager. Finally it checks the
 * stored latitude and that the notification's tap intent leads back to SMSSender.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaitForGPSServiceTest {

    @Test
    public void fixWhileSmsSenderIsHiddenIsStoredAndNotifiedWithSmsSender() {
        Application app = RuntimeEnvironment.getApplication();
        WaitForGPSService service = Robolectric.buildService(WaitForGPSService.class).create().get();
        // The pause broadcast has to be delivered, by idling the main looper, before the fix
        // arrives; otherwise the service would still treat the SMS sender as visible.
        app.sendBroadcast(new Intent(WaitForGPSService.SMSSENDER_PAUSED));
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75123);
        fix.setLongitude(37.61841);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered on the service's own
        // LocationManager, so the service must already be created.
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored value is the string form the service writes for the latitude "lat" key, not
        // the raw 55.75123.
        assertEquals("55.7513", PreferenceManager.getDefaultSharedPreferences(app).getString("lat", ""));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(WaitForGPSService.GET_COORDINATES_NOTIFICATION);
        // The saved intent inside the PendingIntent names the activity the notification opens.
        assertEquals(SMSSender.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

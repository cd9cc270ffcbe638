/*
 * Checks two CustomTools helpers. start_alarm must schedule an AlarmManager alarm the given amount
 * of a Calendar field ahead, and stop_alarm with the same intent and name must cancel it.
 * getMD5String must give the 32-digit lowercase hex form the assertion expects.
 */
package com.lib.customtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CustomToolsTest {

    @Test
    public void alarmFiresAfterTheAmountOfTheCalendarFieldAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("send_track");
        // now is read before scheduling, so the expected trigger is 60 seconds later, 60000 ms,
        // with 1000 ms of tolerance for time spent in the call.
        long now = System.currentTimeMillis();

        CustomTools.start_alarm(app, intent, "Send track", Calendar.SECOND, 60);
        long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        assertEquals(now + 60000, at, 1000);

        CustomTools.stop_alarm(app, intent, "Send track");
        // stop_alarm is given the same intent and name used to start; once that alarm is
        // cancelled, the shadow has none left and reports null.
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void md5IsThe32DigitHexTheServerCompares() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CustomTools.getMD5String("a"));
    }
}

package com.lorvito.updater;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import trackingserver.StandIn;
import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTaskTest {

    private TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void updateCheckGetsTheServersVersion() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // automatic check (type 1) of version code 29 against stubs/server/version.properties (3.9.2, code 30)
        new CheckVersionTask(RuntimeEnvironment.getApplication(), 29, 1, false, "", false, 0).execute("lgta");
        StandIn.waitFor(() -> prefs.getBoolean("update_available", false));
        assertEquals("3.9.2|https://apisite.example/files/LiveGPSTracker.apk|" + new File("target/resources.ap_").length() + "|30",
                prefs.getString("update_params", ""));
    }
}

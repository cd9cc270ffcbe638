package com.lib.instructions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lib.customtools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import trackingserver.StandIn;
import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ManualAppCompatActivityTest {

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
    public void showsTheManualPageAsHtml() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualAppCompatActivity.class).putExtra("mode", HtmlLoader.HELP_RTT);
        ManualAppCompatActivity manual = Robolectric.buildActivity(ManualAppCompatActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) manual.findViewById(R.id.webview));
        StandIn.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Manual</b>") && html.contains("Add this phone as a tracker"));
    }
}

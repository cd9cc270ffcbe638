/*
 * Opens ManualAppCompatActivity in HELP_RTT mode while the StandIn rule's server runs, then waits
 * until the WebView has been given HTML through loadDataWithBaseURL. It checks that the page holds
 * the manual's bold heading and an instruction line. The wait is needed because the content
 * arrives only as the main looper runs.
 */
package com.lib.instructions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lib.customtools.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ManualAppCompatActivityTest {

    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void showsTheManualPageAsHtml() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualAppCompatActivity.class).putExtra("mode", HtmlLoader.HELP_RTT);
        ManualAppCompatActivity manual = Robolectric.buildActivity(ManualAppCompatActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) manual.findViewById(R.id.webview));
        StandIn.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The html is also the assertion message, so a failure prints what was actually loaded.
        assertTrue(html, html.contains("<b>Manual</b>") && html.contains("Add this phone as a tracker"));
    }
}

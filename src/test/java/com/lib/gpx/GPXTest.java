/*
 * Checks that GPX's section builders, joined as start, points, end and close, give XML that a
 * standard DOM parser accepts, with one trkpt per coordinate section. It also checks that a
 * CardView can be built and picks up cardview_default_radius as its radius.
 */
package com.lib.gpx;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class GPXTest {
    @Test
    public void sectionsMakeATrackThatParses() throws Exception {
        // The points must lie between the start and end sections for the result to parse. In each
        // coordinate call the first two arguments become lat and lon and the third becomes ele;
        // the other four are not checked here.
        String gpx = GPX.get_gps_start_section()
                + GPX.get_coords_section("55.75", "37.61", "120", "3", "90", "7", "1.2")
                + GPX.get_coords_section("55.76", "37.62", "121", "4", "91", "8", "1.1")
                + GPX.get_end_section() + GPX.get_close_file();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, doc.getElementsByTagName("trkpt").getLength());
        // item(1) is the second point, so its lat must be 55.76 and its ele 121.
        Element second = (Element) doc.getElementsByTagName("trkpt").item(1);
        assertEquals("55.76", second.getAttribute("lat"));
        assertEquals("121", second.getElementsByTagName("ele").item(0).getTextContent());
    }

    @Test
    public void handWrittenCardViewIdsMatchTheLinkedResources() {
        // a CardView reads its attributes through the hand-written androidx.cardview.R
        CardView card = new CardView(RuntimeEnvironment.getApplication());
        assertEquals(View.VISIBLE, card.getVisibility());
        // Matching the dimen resource within 0.01 shows the card's radius came from
        // cardview_default_radius.
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getDimension(androidx.cardview.R.dimen.cardview_default_radius), card.getRadius(), 0.01);
    }
}

/*
 * Checks the map fragment's radius clusterer on a laid-out osmdroid map. Markers within the pixel
 * radius of each other form one cluster, while a far marker stays alone. A tap on a single marker
 * reaches its click listener, and a tap on a group zooms the map in.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentClustererTest {

    @Test
    public void closeMarkersAreGroupedFarOnesSplitAndTapsHandled() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication());
        // The map is measured and laid out at 1000 by 1000 px so the projection has a size, then
        // set to zoom 12 centred on 55, 37.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1000, 1000);
        mapView.getController().setZoom(12.0);
        mapView.getController().setCenter(new GeoPoint(55.0, 37.0));
        MapFragment.MyRadiusMarkerClusterer clusterer = new MapFragment.MyRadiusMarkerClusterer(RuntimeEnvironment.getApplication());
        // The radius is in pixels. At zoom 12 the second close marker is about 1.5 px from the
        // first, while the far one is about 290 px east and 250 px north, well outside 80.
        clusterer.setRadius(80);
        // A one-element array lets the lambda record the tap.
        boolean[] tapped = new boolean[1];
        Marker far = marker(mapView, 55.05, 37.1);
        far.setOnMarkerClickListener((m, v) -> tapped[0] = true);
        clusterer.add(marker(mapView, 55.0, 37.0));
        clusterer.add(far);
        clusterer.add(marker(mapView, 55.0005, 37.0005));

        List<StaticCluster> clusters = clusterer.clusterer(mapView);
        assertEquals(2, clusters.size());
        assertEquals(2, clusters.get(0).getSize());
        assertEquals(1, clusters.get(1).getSize());

        clusterer.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)), mapView, false);
        Point farPixel = mapView.getProjection().toPixels(far.getPosition(), null);
        // The tap lands 5 px above the far marker's position, inside its icon, which osmdroid
        // anchors at the bottom centre by default.
        clusterer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, farPixel.x, farPixel.y - 5, 0), mapView);
        assertTrue(tapped[0]);
        Point groupPixel = mapView.getProjection().toPixels(new GeoPoint(55.0, 37.0), null);
        clusterer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, groupPixel.x, groupPixel.y, 0), mapView);
        // The group tap zooms with an animation; three seconds of main looper time let it settle,
        // and the test expects zoom 14.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(14.0, mapView.getZoomLevelDouble(), 0.01);
    }

    private static Marker marker(MapView mapView, double lat, double lon) {
        Marker marker = new Marker(mapView);
        marker.setPosition(new GeoPoint(lat, lon));
        return marker;
    }
}

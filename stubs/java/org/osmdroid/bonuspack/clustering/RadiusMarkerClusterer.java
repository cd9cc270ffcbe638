/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer: osmbonuspack
 * is served only by JitPack, which this build can't reach. Own code with the members MapFragment
 * and SearchActivity use.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Overlay that groups its markers: each marker not yet grouped starts a cluster, and every other
 * marker within the radius (screen pixels at the current zoom) of it joins that cluster. A cluster
 * of one is drawn as its marker, a larger one as the cluster icon with its count. The groups are
 * built again when the zoom changes or after invalidate().
 */
public class RadiusMarkerClusterer extends Overlay {
    private final ArrayList<Marker> mItems = new ArrayList<>();
    private List<StaticCluster> mClusters = new ArrayList<>();
    private int mRadius = 100;
    private Bitmap mIcon;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mLastZoom = -1;

    public RadiusMarkerClusterer(Context ctx) {
        super();
        float density = ctx.getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * density);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mCirclePaint.setColor(Color.DKGRAY);
    }

    /** Radius in screen pixels within which markers are grouped. */
    public void setRadius(int radius) {
        mRadius = radius;
        invalidate();
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /** The groups are built again at the next draw. */
    public void invalidate() {
        mLastZoom = -1;
    }

    /** Groups the markers for the map's current projection. */
    public List<StaticCluster> clusterer(MapView mapView) {
        Projection projection = mapView.getProjection();
        ArrayList<Marker> rest = new ArrayList<>(mItems);
        List<StaticCluster> clusters = new ArrayList<>();
        Point center = new Point();
        Point other = new Point();
        long radius2 = (long) mRadius * mRadius;
        while (!rest.isEmpty()) {
            Marker first = rest.remove(0);
            StaticCluster cluster = new StaticCluster(first);
            projection.toPixels(first.getPosition(), center);
            Iterator<Marker> it = rest.iterator();
            while (it.hasNext()) {
                Marker marker = it.next();
                projection.toPixels(marker.getPosition(), other);
                long dx = other.x - center.x;
                long dy = other.y - center.y;
                if (dx * dx + dy * dy <= radius2) {
                    cluster.add(marker);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        if (mLastZoom != mapView.getZoomLevelDouble()) {
            mClusters = clusterer(mapView);
            mLastZoom = mapView.getZoomLevelDouble();
        }
        Projection projection = mapView.getProjection();
        Point point = new Point();
        for (StaticCluster cluster : mClusters) {
            if (cluster.getSize() == 1) {
                cluster.getItem(0).draw(canvas, projection);
                continue;
            }
            projection.toPixels(cluster.getItem(0).getPosition(), point);
            // The icon comes later (MapFragment loads it through Glide): a plain circle until then.
            if (mIcon != null)
                canvas.drawBitmap(mIcon, point.x - mIcon.getWidth() / 2f, point.y - mIcon.getHeight() / 2f, null);
            else
                canvas.drawCircle(point.x, point.y, mTextPaint.getTextSize(), mCirclePaint);
            float textY = point.y - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(cluster.getSize()), point.x, textY, mTextPaint);
        }
    }

    /** A tap on a marker drawn alone goes to that marker (its click listener). */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            StaticCluster cluster = mClusters.get(i);
            if (cluster.getSize() == 1 && cluster.getItem(0).onSingleTapConfirmed(event, mapView))
                return true;
        }
        return false;
    }
}

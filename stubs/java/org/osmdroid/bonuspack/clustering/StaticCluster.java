/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.clustering.StaticCluster: osmbonuspack is
 * served only by JitPack, which this build can't reach. Own code with the members the app uses.
 */
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * A group of markers drawn as one; its position is that of its first marker.
 */
public class StaticCluster {
    private final ArrayList<Marker> mItems = new ArrayList<>();

    public StaticCluster(Marker first) {
        mItems.add(first);
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    public Marker getItem(int index) {
        return mItems.get(index);
    }

    public int getSize() {
        return mItems.size();
    }
}

// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps SDK for Android, served by
// no registry): a line on the map, made by GoogleMap.addPolyline. The stand-in map draws no lines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private float zIndex;
    private boolean visible = true;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }
}

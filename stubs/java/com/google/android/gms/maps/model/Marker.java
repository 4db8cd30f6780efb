// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK for Android, served by no
// registry): a marker made by GoogleMap.addMarker, keeping its options' values. At most one marker
// of a map shows its info window.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final View mapView;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private LatLng position;
    private boolean visible = true;
    private float zIndex;
    private boolean infoWindowShown;

    /**
     * markers is the map's list of markers, which this one joins; mapView draws them.
     */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.markers = markers;
        this.mapView = mapView;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
        position = options.position;
        markers.add(this);
        mapView.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public void setZIndex(float zIndex) {
        // Only kept: dots are drawn in the order added, not by z-index.
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = markers.contains(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markers.remove(this);
        infoWindowShown = false;
        mapView.invalidate();
    }
}

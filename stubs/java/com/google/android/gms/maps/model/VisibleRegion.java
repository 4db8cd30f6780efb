// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Maps SDK for Android, served
// by no registry): only the bounds of what the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK for Android, served
// by no registry).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

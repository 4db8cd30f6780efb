// Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback (Google Maps SDK for
// Android, served by no registry).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}

// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK for Android, served by no
// registry). The stand-in map has no gestures; the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}

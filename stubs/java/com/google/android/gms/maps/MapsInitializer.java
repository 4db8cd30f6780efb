// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK for Android, served by
// no registry): the stand-in map needs no set-up, so initializing succeeds at once.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    /**
     * Returns 0 (success); the callback, if any, is told the renderer asked for.
     */
    public static synchronized int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            // The SDK may report another renderer than the one preferred.
            callback.onMapsSdkInitialized(preferredRenderer != null ? preferredRenderer : Renderer.LATEST);
        }
        return 0;
    }
}

// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK for Android, served
// by no registry): plain Web-Mercator arithmetic, see Projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The SDK's factory methods throw until the maps SDK is initialized, but this stub builds updates
 * at any time.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((camera, width, height, density) -> position);
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
    }

    private static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(camera.target, camera.zoom + amount, camera.tilt, camera.bearing));
    }

    /**
     * Centres the bounds, facing north, at the zoom that fits them inside the view less padding
     * pixels on each side. The view must have been laid out.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((camera, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            // Bounds that cross the 180th meridian make east - west negative here, so the zoom
            // comes out NaN; the SDK fits such bounds.
            double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                    Math.max(1, height - 2 * padding) / (south - north)) / (Projection.TILE_SIZE * density);
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
            return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2)), 0, 0);
        });
    }
}

// Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK for Android, served by no
// registry): Web-Mercator arithmetic between positions and pixels of the map view, for the camera
// at the time the projection was taken (tilt is ignored). The world is 256 dp wide at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx = (dx - Math.round(dx)) * worldSize;
        double dy = (y(location.latitude) - y(camera.target.latitude)) * worldSize;
        double bearing = Math.toRadians(camera.bearing);
        return new Point((int) Math.round(width / 2.0 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
                (int) Math.round(height / 2.0 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreen(0, 0)).include(fromScreen(width, 0))
                .include(fromScreen(0, height)).include(fromScreen(width, height)).build());
    }

    private LatLng fromScreen(double screenX, double screenY) {
        double sx = screenX - width / 2.0;
        double sy = screenY - height / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double dx = (sx * Math.cos(bearing) - sy * Math.sin(bearing)) / worldSize;
        double dy = (sx * Math.sin(bearing) + sy * Math.cos(bearing)) / worldSize;
        return new LatLng(latitude(y(camera.target.latitude) + dy), (x(camera.target.longitude) + dx) * 360 - 180);
    }

    /** Longitude to the world's x, 0 (180 W) to 1 (180 E). */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the world's y, 0 at the top (about 85 N) to 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}

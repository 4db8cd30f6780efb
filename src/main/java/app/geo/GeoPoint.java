package app.geo;

import java.util.ArrayList;

/**
 * A latitude/longitude in degrees with an offset in meters along a path; the offsets are set by
 * smooth(), which callers run over a path built with interpolate().
 */
public class GeoPoint {
    /**
     * Mean Earth radius in meters, used by distanceTo.
     */
    private static final double EARTH_RADIUS = 6371000.0;
    /**
     * The largest gap in meters between two points that interpolate() returns.
     */
    private static final double STEP = 15.0;

    private final double latitude;
    private final double longitude;
    /**
     * 0 until smooth() runs over a path holding this point.
     */
    private double offset;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getOffset() {
        return offset;
    }

    /**
     * Great-circle (haversine) distance in meters.
     */
    public double distanceTo(GeoPoint other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Points from a to b, both included, at most STEP meters apart.
     */
    public static ArrayList<GeoPoint> interpolate(GeoPoint a, GeoPoint b) {
        // Example: 40 m gives ceil(40 / 15) = 3 steps, so points at 0, 13.3, 26.7 and 40 m. Equal
        // points still give one step, so both a and b are returned.
        int steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) / STEP));
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(a);
        // Steps are even in degrees, which is close to even in meters over these short gaps.
        for (int i = 1; i < steps; i++) {
            double f = (double) i / steps;
            points.add(new GeoPoint(a.latitude + (b.latitude - a.latitude) * f,
                    a.longitude + (b.longitude - a.longitude) * f));
        }
        points.add(b);
        return points;
    }

    /**
     * Sets each point's offset to the distance travelled along the path up to it.
     */
    public static void smooth(ArrayList<GeoPoint> path) {
        double total = 0.0;
        // The first point gets 0; a repeated point adds 0 m, so its offset equals the one before.
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) {
                total += path.get(i - 1).distanceTo(path.get(i));
            }
            path.get(i).offset = total;
        }
    }
}

/*
 * An immutable value holding four coordinates, set once by the constructor and returned unchanged
 * by the getters; nothing is validated or derived.
 */
package region;

/**
 * The bounding box of the agency's area, from its lower-left (south-west) to its upper-right
 * (north-east) corner.
 */
public class RouteData {
    private final double lowerLeftLatitude;
    private final double lowerLeftLongitude;
    private final double upperRightLatitude;
    private final double upperRightLongitude;

    /**
     * Argument order is lower-left latitude, lower-left longitude, upper-right latitude,
     * upper-right longitude; since all four are doubles, swapping a corner's latitude and
     * longitude still compiles.
     */
    public RouteData(double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        this.lowerLeftLatitude = lowerLeftLatitude;
        this.lowerLeftLongitude = lowerLeftLongitude;
        this.upperRightLatitude = upperRightLatitude;
        this.upperRightLongitude = upperRightLongitude;
    }

    public double getLowerLeftLatitude() {
        return lowerLeftLatitude;
    }

    public double getLowerLeftLongitude() {
        return lowerLeftLongitude;
    }

    public double getUpperRightLatitude() {
        return upperRightLatitude;
    }

    public double getUpperRightLongitude() {
        return upperRightLongitude;
    }
}

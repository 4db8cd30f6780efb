/*
 * Value holder for one stop whose identity is its stop code alone. Ordering, equality, hash and
 * string form all use stopCode, so two stops with the same code but different names or positions
 * count as equal.
 */
package app.ui;

public class StopInfo implements Comparable<StopInfo> {
    String direction;
    double latitude;
    double longitude;
    String stopCode;
    String stopId;
    String stopName;

    public StopInfo(String stopId, String stopCode, String stopName, String direction, double latitude, double longitude) {
        this.stopId = stopId;
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.direction = direction;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compareTo(StopInfo rhs) {
        // Uses plain String order, so it is case-sensitive and "10" sorts before "9".
        return stopCode.compareTo(rhs.getStopCode());
    }

    public String getDirection() {
        return direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStopName() {
        return stopName;
    }

    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof StopInfo)) {
            return super.equals(rhs);
        }
        return stopCode.equals(((StopInfo) rhs).getStopCode());
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal stops land in the same bucket of
        // hashed collections.
        return stopCode != null ? stopCode.hashCode() : 0;
    }

    public String getStopCode() {
        return stopCode;
    }

    @Override
    public String toString() {
        return stopCode;
    }
}

package tracking;

import java.util.Date;

/**
 * One reported position of a vehicle and the time of its GPS fix.
 */
public class VehicleFix {
    /**
     * May be null, in which case VehicleTracker counts the fix without comparing times.
     */
    final Date time;
    final double latitude;
    final double longitude;

    public VehicleFix(Date time, double latitude, double longitude) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

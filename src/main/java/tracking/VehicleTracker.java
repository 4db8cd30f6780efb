package tracking;

import java.util.Date;

/**
 * Follows one vehicle (number and direction) for one alert across the alert's steps: whether it
 * is still watched and how many distinct fixes were seen.
 */
public class VehicleTracker {
    final int alertId;
    final String vehicle;
    final String direction;
    /**
     * False until setActive(true) is called.
     */
    boolean active;
    int count;
    Date lastFix;

    public VehicleTracker(int alertId, String vehicle, String direction) {
        this.alertId = alertId;
        this.vehicle = vehicle;
        this.direction = direction;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A fix with the same time as the last one is the same report seen again and is not counted.
     */
    public void addFix(VehicleFix fix) {
        // Only a repeat of the directly previous time is skipped, e.g. fixes at times t1, t1, t2,
        // t1 count 3.
        if (lastFix != null && fix.time != null && lastFix.equals(fix.time)) {
            return;
        }
        // A fix with a null time is counted and clears lastFix, so the next fix always counts.
        lastFix = fix.time;
        count++;
    }

    public int getCount() {
        return count;
    }
}

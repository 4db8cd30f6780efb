package app.request;

import com.google.gson.annotations.Expose;

import java.util.Locale;

/**
 * A search for the stops closest to a point, saved as a close-stops card; only the exposed fields
 * go into the card's JSON.
 */
public class CloseStopsRequest {
    @Expose
    private String address;
    @Expose
    private double latitude;
    @Expose
    private double longitude;
    @Expose
    private int stopCount;
    @Expose
    private String routeFilter;

    /**
     * address may be null; getTitle then shows the coordinates.
     */
    public CloseStopsRequest(String address, double latitude, double longitude, int stopCount, String routeFilter) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stopCount = stopCount;
        this.routeFilter = routeFilter;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getStopCount() {
        return stopCount;
    }

    public String getRouteFilter() {
        return routeFilter;
    }

    /**
     * Replaces the title, which otherwise shows the coordinates.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The card title: the address, or the point when there is none.
     */
    public String getTitle() {
        // Locale.US keeps a dot as decimal separator; five decimals are about one meter, e.g.
        // "12.34567, -1.23456".
        return address != null ? address : String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }
}

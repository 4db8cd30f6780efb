package com.gallatec.transittracker.track;

import android.os.Parcel;

import com.gallatec.transittracker.model.api.Vehicle;
import com.google.gson.annotations.Expose;

import java.util.Arrays;

/**
 * Tracks the vehicles coming to one stop. Built from "code|name"; the code is the value sent to
 * the API. The mode (minutes) and the route filter are kept with the request and its card; the
 * route filter also narrows the vehicles of the answer.
 */
public abstract class StopMonitoringRequest extends MonitoringRequest {
    @Expose
    private String name;
    @Expose
    private int mode;
    @Expose
    private String routeFilter;

    protected StopMonitoringRequest(int id, String codeAndName, int mode, String routeFilter) {
        super(id, codeAndName.split("\\|", 2)[0]);
        String[] parts = codeAndName.split("\\|", 2);
        this.name = parts.length > 1 ? parts[1] : "";
        this.mode = mode;
        this.routeFilter = routeFilter;
    }

    protected StopMonitoringRequest(Parcel in) {
        super(in);
        name = in.readString();
        mode = in.readInt();
        routeFilter = in.readString();
    }

    @Override
    public MonitoringRequestType getType() {
        return MonitoringRequestType.Stops;
    }

    /** The card subtitle: the stop's name and any route filter. */
    public String getDescription() {
        return name + (routeFilter != null ? " | route filter: " + routeFilter : "");
    }

    /** The API has no place for the route filter, so it is applied to its answer here. */
    @Override
    public boolean accepts(Vehicle vehicle) {
        return routeFilter == null || Arrays.asList(routeFilter.split("\\s*,\\s*")).contains(vehicle.getRoute());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(mode);
        dest.writeString(routeFilter);
    }
}

package com.gallatec.transittracker.track;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

/**
 * Tracks one route, or several as a comma separated list ("2, 9"); the name is the route's long
 * name, or the joined names of several routes.
 */
public abstract class RouteMonitoringRequest extends MonitoringRequest {
    @Expose
    private String name;

    protected RouteMonitoringRequest(int id, String number, String name) {
        super(id, number);
        this.name = name;
    }

    protected RouteMonitoringRequest(Parcel in) {
        super(in);
        name = in.readString();
    }

    @Override
    public MonitoringRequestType getType() {
        return MonitoringRequestType.Routes;
    }

    public String getRouteCode() {
        return getValue();
    }

    public String getRouteName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The card subtitle: the long name, if known. */
    public String getDescription() {
        return name != null ? name : "route number";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }
}

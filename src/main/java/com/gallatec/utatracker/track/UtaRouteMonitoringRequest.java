/*
 * A route monitoring request that passes id, route number and name to its superclass and rebuilds
 * itself from a Parcel.
 */
package com.gallatec.utatracker.track;

import android.os.Parcel;

import com.gallatec.transittracker.track.RouteMonitoringRequest;

public class UtaRouteMonitoringRequest extends RouteMonitoringRequest {
    /**
     * Android finds this static CREATOR when unparcelling. createFromParcel calls the Parcel
     * constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Creator<UtaRouteMonitoringRequest> CREATOR = new Creator<UtaRouteMonitoringRequest>() {
        @Override
        public UtaRouteMonitoringRequest createFromParcel(Parcel source) {
            return new UtaRouteMonitoringRequest(source);
        }

        @Override
        public UtaRouteMonitoringRequest[] newArray(int size) {
            return new UtaRouteMonitoringRequest[size];
        }
    };

    public UtaRouteMonitoringRequest(int id, String number, String name) {
        super(id, number, name);
    }

    public UtaRouteMonitoringRequest(Parcel in) {
        super(in);
    }
}

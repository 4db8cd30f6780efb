/*
 * A stop monitoring request that passes id, stop code and name, mode and route filter to its
 * superclass and is rebuilt from a Parcel.
 */
package com.gallatec.utatracker.track;

import android.os.Parcel;

import com.gallatec.transittracker.track.StopMonitoringRequest;

public class UtaStopMonitoringRequest extends StopMonitoringRequest {
    /**
     * CREATOR is the static field Android uses to unparcel; each call returns a new instance built
     * by the Parcel constructor below.
     */
    public static final Creator<UtaStopMonitoringRequest> CREATOR = new Creator<UtaStopMonitoringRequest>() {
        @Override
        public UtaStopMonitoringRequest createFromParcel(Parcel source) {
            return new UtaStopMonitoringRequest(source);
        }

        @Override
        public UtaStopMonitoringRequest[] newArray(int size) {
            return new UtaStopMonitoringRequest[size];
        }
    };

    public UtaStopMonitoringRequest(int id, String codeAndName, int mode, String routeFilter) {
        super(id, codeAndName, mode, routeFilter);
    }

    public UtaStopMonitoringRequest(Parcel in) {
        super(in);
    }
}

package com.gallatec.transittracker.track;

import android.os.Parcel;

/**
 * Tracks one vehicle by its number.
 */
public abstract class VehicleMonitoringRequest extends MonitoringRequest {
    protected VehicleMonitoringRequest(int id, String number) {
        super(id, number);
    }

    protected VehicleMonitoringRequest(Parcel in) {
        super(in);
    }

    @Override
    public MonitoringRequestType getType() {
        return MonitoringRequestType.Vehicles;
    }
}

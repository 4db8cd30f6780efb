/*
 * A vehicle monitoring request that Android can rebuild from a Parcel through its CREATOR.
 */
package com.gallatec.utatracker.track;

import android.os.Parcel;

import com.gallatec.transittracker.track.VehicleMonitoringRequest;

/**
 * Vehicle request type; it adds nothing beyond the id and vehicle number held by the superclass.
 */
public class UtaVehicleMonitoringRequest extends VehicleMonitoringRequest {
    /**
     * Android reads this static field when unparcelling. createFromParcel hands the Parcel to the
     * superclass constructor, so fields are read back in the order the superclass wrote them.
     */
    public static final Creator<UtaVehicleMonitoringRequest> CREATOR =  new Creator<UtaVehicleMonitoringRequest>() {
        @Override
        public UtaVehicleMonitoringRequest createFromParcel(Parcel source) {
            return new UtaVehicleMonitoringRequest(source);
        }

        @Override
        public UtaVehicleMonitoringRequest[] newArray(int size) {
            return new UtaVehicleMonitoringRequest[size];
        }
    };

    public UtaVehicleMonitoringRequest(int id, String number) {
        super(id, number);
    }

    public UtaVehicleMonitoringRequest(Parcel in) {
        super(in);
    }
}

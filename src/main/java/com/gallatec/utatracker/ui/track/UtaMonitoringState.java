/*
 * A monitoring state that can be built from a current request or restored from a Parcel, and that
 * hands the base class a UTA request factory.
 */
package com.gallatec.utatracker.ui.track;

import android.os.Parcel;

import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.ui.track.MonitoringState;

import app.track.MonitoringRequestFactory;
import utatrack.UtaMonitoringRequestFactory;

public class UtaMonitoringState extends MonitoringState {
    /**
     * Android uses CREATOR to unparcel; each call builds a new state through the Parcel
     * constructor.
     */
    public static final Creator<UtaMonitoringState> CREATOR = new Creator<UtaMonitoringState>() {
        @Override
        public UtaMonitoringState createFromParcel(Parcel source) {
            return new UtaMonitoringState(source);
        }

        @Override
        public UtaMonitoringState[] newArray(int size) {
            return new UtaMonitoringState[size];
        }
    };

    public UtaMonitoringState(final Parcel source) {
        super(source);
    }

    public UtaMonitoringState(final MonitoringRequest currentMonitoringRequest) {
        super(currentMonitoringRequest);
    }

    @Override
    protected MonitoringRequestFactory createRequestFactory() {
        return new UtaMonitoringRequestFactory();
    }
}

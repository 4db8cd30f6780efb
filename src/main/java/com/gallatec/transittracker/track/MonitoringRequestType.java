package com.gallatec.transittracker.track;

/**
 * What a monitoring request tracks. The order is fixed: ordinals are written into parcels and
 * into the saved cards' subtype.
 */
public enum MonitoringRequestType {
    Routes("route"), Stops("stop"), Vehicles("vehicle");

    private final String apiType;

    MonitoringRequestType(String apiType) {
        this.apiType = apiType;
    }

    /** The {type} segment of the API's /track/{agency}/{type}/{number} path. */
    public String getApiType() {
        return apiType;
    }
}

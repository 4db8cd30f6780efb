package com.gallatec.transittracker.model.api;

import com.google.gson.annotations.SerializedName;

/**
 * A route shape carried by PolylineResponse, as a Google encoded polyline at 1e5 precision.
 */
public class Polyline {

    @SerializedName("points")
    private String points;
}

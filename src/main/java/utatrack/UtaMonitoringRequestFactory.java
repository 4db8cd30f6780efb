/*
 * Builds UTA route, stop and vehicle monitoring requests in three ways: from constructor
 * arguments, from a card's stored JSON through Gson, or from a Parcel. Each method narrows the
 * base factory's return type to its UTA class, so a caller holding this factory gets the concrete
 * type without casting. The parse methods use the Gson instance passed in, so field naming follows
 * that instance's configuration.
 */
package utatrack;

import android.os.Parcel;

import com.gallatec.utatracker.track.UtaRouteMonitoringRequest;
import com.gallatec.utatracker.track.UtaStopMonitoringRequest;
import com.gallatec.utatracker.track.UtaVehicleMonitoringRequest;
import com.google.gson.Gson;

import app.track.MonitoringRequestFactory;

/**
 * Makes the UTA requests: fresh, from a card's JSON, or from a parcel.
 */
public class UtaMonitoringRequestFactory extends MonitoringRequestFactory {
    @Override
    public UtaRouteMonitoringRequest createRouteRequest(int id, String number, String name) {
        return new UtaRouteMonitoringRequest(id, number, name);
    }

    @Override
    public UtaStopMonitoringRequest createStopRequest(int id, String codeAndName, int mode, String routeFilter) {
        // mode and routeFilter pass through unchanged; the stop code and name arrive together in
        // one string.
        return new UtaStopMonitoringRequest(id, codeAndName, mode, routeFilter);
    }

    @Override
    public UtaVehicleMonitoringRequest createVehicleRequest(int id, String number) {
        return new UtaVehicleMonitoringRequest(id, number);
    }

    @Override
    public UtaRouteMonitoringRequest parseRouteRequest(Gson gson, String json) {
        // Gson fills the fields of UtaRouteMonitoringRequest from the JSON, so a card stored with
        // a different request type would not parse into this class.
        return gson.fromJson(json, UtaRouteMonitoringRequest.class);
    }

    @Override
    public UtaStopMonitoringRequest parseStopRequest(Gson gson, String json) {
        return gson.fromJson(json, UtaStopMonitoringRequest.class);
    }

    @Override
    public UtaVehicleMonitoringRequest parseVehicleRequest(Gson gson, String json) {
        return gson.fromJson(json, UtaVehicleMonitoringRequest.class);
    }

    @Override
    public UtaRouteMonitoringRequest readRouteRequest(Parcel parcel) {
        // Reads from the parcel's current position, so the caller must have positioned it at a
        // route request.
        return new UtaRouteMonitoringRequest(parcel);
    }

    @Override
    public UtaStopMonitoringRequest readStopRequest(Parcel parcel) {
        return new UtaStopMonitoringRequest(parcel);
    }

    @Override
    public UtaVehicleMonitoringRequest readVehicleRequest(Parcel parcel) {
        return new UtaVehicleMonitoringRequest(parcel);
    }
}

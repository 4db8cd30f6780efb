/*
 * Declares three ways to produce each of three monitoring request kinds: build it from plain
 * fields, parse it from JSON with a given Gson, or read it back from a Parcel.
 */
package app.track;

import android.os.Parcel;

import com.google.gson.Gson;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.transittracker.track.VehicleMonitoringRequest;

public abstract class MonitoringRequestFactory {
    public abstract RouteMonitoringRequest createRouteRequest(int id, String number, String name);

    public abstract StopMonitoringRequest createStopRequest(int id, String codeAndName, int mode, String routeFilter);

    public abstract VehicleMonitoringRequest createVehicleRequest(int id, String number);

    /**
     * The Gson comes from the caller, so the caller decides its configuration for all three parse
     * methods.
     */
    public abstract RouteMonitoringRequest parseRouteRequest(Gson gson, String json);

    public abstract StopMonitoringRequest parseStopRequest(Gson gson, String json);

    public abstract VehicleMonitoringRequest parseVehicleRequest(Gson gson, String json);

    public abstract RouteMonitoringRequest readRouteRequest(Parcel parcel);

    public abstract StopMonitoringRequest readStopRequest(Parcel parcel);

    public abstract VehicleMonitoringRequest readVehicleRequest(Parcel parcel);
}

package app.track;

import android.os.Parcel;

import com.google.gson.Gson;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.transittracker.track.VehicleMonitoringRequest;

/**
 * Creates monitoring requests for routes, stops and vehicles, either fresh, from JSON through
 * Gson, or from a Parcel.
 */
public abstract class MonitoringRequestFactory {
    public abstract RouteMonitoringRequest createRouteRequest(int id, String name, String extra);

    public abstract StopMonitoringRequest createStopRequest(int id, String name, int index, String extra);

    public abstract VehicleMonitoringRequest createVehicleRequest(int id, String name);

    public abstract RouteMonitoringRequest parseRouteRequest(Gson gson, String json);

    public abstract StopMonitoringRequest parseStopRequest(Gson gson, String json);

    public abstract VehicleMonitoringRequest parseVehicleRequest(Gson gson, String json);

    public abstract RouteMonitoringRequest readRouteRequest(Parcel parcel);

    public abstract StopMonitoringRequest readStopRequest(Parcel parcel);

    public abstract VehicleMonitoringRequest readVehicleRequest(Parcel parcel);
}

/*
 * Holds one route's id, number, name, direction, day, map shape and stops as given to the
 * constructor. toString joins number and name with a space, so route "4" named "400 South" shows
 * as "4 400 South".
 */
package trackmap;

import com.gallatec.transittracker.model.api.Stop;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One route serving a stop on a given day, with its shape and stops; a spinner shows it by its
 * number and name.
 */
public class RouteDetail {
    private final String id;
    private final String route;
    private final String name;
    private final String direction;
    private final String day;
    private final List<LatLng> polyline;
    private final List<Stop> stops;

    public RouteDetail(String id, String route, String name, String direction, String day,
                       List<LatLng> polyline, List<Stop> stops) {
        this.id = id;
        this.route = route;
        this.name = name;
        this.direction = direction;
        this.day = day;
        this.polyline = polyline;
        this.stops = stops;
    }

    public String getId() {
        return id;
    }

    public String getRoute() {
        return route;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same field as getRoute.
     */
    public String getRouteCode() {
        return route;
    }

    /**
     * Returns the same field as getName.
     */
    public String getRouteName() {
        return name;
    }

    public List<LatLng> getPolyline() {
        return polyline;
    }

    public List<Stop> getStops() {
        return stops;
    }

    @Override
    public String toString() {
        return route + " " + name;
    }
}

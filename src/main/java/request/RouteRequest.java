package request;

import app.ui.RouteInfo;

/**
 * A route looked up by its number, e.g. with indexOf in a list of known routes.
 */
public class RouteRequest extends RouteInfo {
    public RouteRequest(String number, String name) {
        super(number, name);
    }

    @Override
    public int compareTo(RouteInfo other) {
        // Route codes are compared ignoring case, so "2x" and "2X" order as equal.
        return getRouteCode().compareToIgnoreCase(other.getRouteCode());
    }
}

package app.ui;

/**
 * Route codes compare equal ignoring case. hashCode is not overridden to match, so hashed
 * collections may treat equal routes as distinct.
 */
public abstract class RouteInfo implements Comparable<RouteInfo> {
    private String routeName;
    private String routeCode;

    public RouteInfo(String routeCode, String routeName) {
        this.routeCode = routeCode;
        this.routeName = routeName;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getRouteCode() {
        return routeCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RouteInfo)) {
            return super.equals(o);
        }
        return routeCode.toUpperCase().equals(((RouteInfo) o).getRouteCode().toUpperCase());
    }

    @Override
    public String toString() {
        return routeCode;
    }
}

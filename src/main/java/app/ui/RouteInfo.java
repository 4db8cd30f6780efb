package app.ui;

/**
 * Route names compare equal ignoring case. hashCode is not overridden to match, so hashed
 * collections may treat equal routes as distinct.
 */
public abstract class RouteInfo implements Comparable<RouteInfo> {
    private String routeCode;
    private String routeName;

    public RouteInfo(String routeName, String routeCode) {
        this.routeName = routeName;
        this.routeCode = routeCode;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public String getRouteName() {
        return routeName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RouteInfo)) {
            return super.equals(o);
        }
        return routeName.toUpperCase().equals(((RouteInfo) o).getRouteName().toUpperCase());
    }

    @Override
    public String toString() {
        return routeName;
    }
}

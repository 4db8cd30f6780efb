/*
 * Opens the "uta" GTFS database at version 1 through GtfsDatabaseHelper, and makes its routes sort
 * by route code.
 */
package utagtfs;

import android.content.Context;

import java.io.IOException;

import app.ui.RouteInfo;
import gtfs.GtfsDatabaseHelper;

/**
 * The UTA route/stop database (databases/gtfs.sqlite, downloaded by the update checker).
 */
public class UtaDatabaseHelper extends GtfsDatabaseHelper {
    public UtaDatabaseHelper(Context context) throws IOException {
        super(context, "uta", 1);
    }

    @Override
    protected RouteInfo createRoute(String route, String name) {
        return new RouteInfo(route, name) {
            @Override
            public int compareTo(RouteInfo other) {
                // The comparison is by text and ignores case, so "10" sorts before "4".
                return getRouteCode().compareToIgnoreCase(other.getRouteCode());
            }
        };
    }
}

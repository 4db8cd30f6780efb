/*
 * Fills in the UTA parts of the shared alert service: error and alert titles from string
 * resources, the route database, the request factory, the direction label and the track URI. It
 * remains abstract, so a concrete subclass must still supply the alert store and track intent.
 */
package com.gallatec.utatracker.alerts;

import android.content.Context;

import com.gallatec.transittracker.alerts.AlertService;
import com.gallatec.utatracker.R;

import gtfs.GtfsDatabaseHelper;
import app.track.MonitoringRequestFactory;
import utagtfs.UtaDatabaseHelper;
import utatrack.UtaMonitoringRequestFactory;

import java.io.IOException;

public abstract class UtaAlertService extends AlertService {
    @Override
    protected String getErrorTitle() {
        return getString(R.string.uta_tracker_alert_error);
    }

    @Override
    protected GtfsDatabaseHelper getRouteStore(final Context context) {
        UtaDatabaseHelper currentStore;
        try {
            currentStore = new UtaDatabaseHelper(context);
        } catch (final IOException e) {
            e.printStackTrace();
            currentStore = null;
        }
        return currentStore;
    }

    @Override
    protected MonitoringRequestFactory getRequestFactory() {
        return new UtaMonitoringRequestFactory();
    }

    @Override
    protected String getAlertTitle() {
        return getString(R.string.uta_tracker_alert);
    }

    @Override
    protected String getDirectionLabel(final String route, final String destination) {
        // For example, route "701" and destination "Draper" produce "701 - Draper".
        return String.format("%s - %s", route, destination);
    }

    @Override
    protected String getTrackUri() {
        return "http://app-site.example";
    }
}

package com.gallatec.utatracker.ui.track;

import android.net.Uri;

import com.gallatec.transittracker.ui.track.SiteUriHandler;

import app.track.MonitoringRequestFactory;
import utatrack.UtaMonitoringRequestFactory;

public abstract class UtaSiteUriHandler extends SiteUriHandler {
    @Override
    protected MonitoringRequestFactory getRequestFactory() {
        return new UtaMonitoringRequestFactory();
    }

    @Override
    protected boolean isTrackUri(final Uri data) {
        // A track link has "v" as its first path segment; a URI with no path segments is none.
        return !data.getPathSegments().isEmpty() && data.getPathSegments().get(0).equals("v");
    }
}

/*
 * The concrete Lite alert service: it reads alerts through UtaLiteAlertDao and opens track links
 * in UtaLiteSiteUriHandler.
 */
package com.gallatec.utatrackerfree;

import android.content.Context;
import android.content.Intent;

import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.utatracker.alerts.UtaAlertService;

import utalite.UtaLiteAlertDao;

public class UtaLiteAlertService extends UtaAlertService {
    @Override
    protected AlertDao getAlertStore(final Context context) {
        return new UtaLiteAlertDao(context);
    }

    @Override
    protected Intent getTrackIntent(final Context context) {
        // The explicit intent names a component class, not a URI or action.
        return new Intent(context, UtaLiteSiteUriHandler.class);
    }
}

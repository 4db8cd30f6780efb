/*
 * Overrides createServiceIntent so the inherited widget code builds an Intent aimed at
 * UtaLiteTrackerWidgetService for the given context.
 */
package com.gallatec.utatrackerfree;

import android.content.Context;
import android.content.Intent;

import com.gallatec.transittracker.widgets.TrackerWidget;

public class UtaLiteTrackerWidget extends TrackerWidget {
    @Override
    protected Intent createServiceIntent(Context context) {
        return new Intent(context, UtaLiteTrackerWidgetService.class);
    }
}

/*
 * Overrides getCardSource so the inherited widget service reads its cards from a new
 * UtaLiteCardStore each time it asks.
 */
package com.gallatec.utatrackerfree;

import com.gallatec.transittracker.widgets.TrackerWidgetService;

import app.history.CardStore;

import utalite.UtaLiteCardStore;

public class UtaLiteTrackerWidgetService extends TrackerWidgetService {
    @Override
    protected CardStore getCardSource() {
        return new UtaLiteCardStore();
    }
}

/*
 * Overrides getCardSource so the inherited widget configuration reads cards from a fresh
 * UtaLiteCardStore on each call.
 */
package com.gallatec.utatrackerfree;

import com.gallatec.transittracker.widgets.TrackerWidgetConfig;

import app.history.CardStore;

import utalite.UtaLiteCardStore;

public class UtaLiteTrackerWidgetConfig extends TrackerWidgetConfig {
    @Override
    protected CardStore getCardSource() {
        return new UtaLiteCardStore();
    }
}

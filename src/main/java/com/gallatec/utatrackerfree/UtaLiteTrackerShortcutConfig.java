/*
 * Overrides getCardSource so the inherited shortcut configuration reads its cards from a new
 * UtaLiteCardStore on each call.
 */
package com.gallatec.utatrackerfree;

import com.gallatec.transittracker.widgets.TrackerShortcutConfig;

import app.history.CardStore;

import utalite.UtaLiteCardStore;

public class UtaLiteTrackerShortcutConfig extends TrackerShortcutConfig {
    @Override
    protected CardStore getCardSource() {
        return new UtaLiteCardStore();
    }
}

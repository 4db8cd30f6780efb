/*
 * The settings screen, using the Lite card store.
 */
package com.gallatec.utatrackerfree;

import com.gallatec.transittracker.ui.PreferencesActivity;

import app.history.CardStore;

import utalite.UtaLiteCardStore;

public class UtaPreferencesActivity extends PreferencesActivity {
    @Override
    protected CardStore createCardStore() {
        return new UtaLiteCardStore();
    }
}

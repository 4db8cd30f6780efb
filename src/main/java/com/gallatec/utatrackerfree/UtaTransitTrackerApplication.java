/*
 * The application class, which gives the app a UtaLiteCardStore.
 */
package com.gallatec.utatrackerfree;

import com.gallatec.transittracker.TransitTrackerApplication;

import app.history.CardStore;

import utalite.UtaLiteCardStore;

public class UtaTransitTrackerApplication extends TransitTrackerApplication {
    @Override
    public CardStore createCardStore() {
        return new UtaLiteCardStore();
    }
}

/*
 * Loads tracking data for UTA site links with a BaseTrackFragment backed by the Lite card store.
 */
package com.gallatec.utatrackerfree;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.ui.track.MonitoringLoader;
import com.gallatec.utatracker.ui.track.UtaSiteUriHandler;

import app.history.CardStore;
import app.track.uta.BaseTrackFragment;

import utalite.UtaLiteCardStore;

public class UtaLiteSiteUriHandler extends UtaSiteUriHandler {
    @Override
    protected MonitoringLoader createLoader(final FragmentActivity activity) {
        // The anonymous subclass only swaps in the card store; each getCardStore call returns a
        // new UtaLiteCardStore.
        return new BaseTrackFragment(activity) {
            @Override
            protected CardStore getCardStore() {
                return new UtaLiteCardStore();
            }
        };
    }
}

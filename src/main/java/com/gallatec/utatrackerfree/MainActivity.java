/*
 * The free app's main screen, with banner ads: it supplies the UTA update checker, the admob_id ad
 * unit string and a UtaLiteCardStore.
 */
package com.gallatec.utatrackerfree;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;

import gtfs.UpdateChecker;
import app.history.CardStore;
import utagtfs.UtaUpdateChecker;
import utalite.UtaLiteCardStore;

public class MainActivity extends AdTransitTrackerActivity {
    @Override
    protected UpdateChecker createUpdateChecker(final FragmentActivity context) {
        return new UtaUpdateChecker(context);
    }

    @Override
    public int getAdUnitResId() {
        // Returns the resource id; the parent activity turns it into the ad unit text.
        return com.gallatec.utatracker.R.string.admob_id;
    }

    @Override
    public CardStore createCardStore() {
        return new UtaLiteCardStore();
    }
}

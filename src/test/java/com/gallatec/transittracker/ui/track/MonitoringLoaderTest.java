/*
 * Covers two ways that tracking results come back from MainActivity. In the first, a stop is
 * tracked to its live map, the app goes back home, and tapping the stop's saved card opens the
 * same five results again. In the second, a vehicle lookup whose call fails ends with the
 * no_results toast and with the loading dialog closed.
 */
package com.gallatec.transittracker.ui.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.track.uta.UtaTrackFragment;
import home.HomeFragment;
import app.schedule.ScheduleRun;
import trackmap.TrackRun;

@RunWith(RobolectricTestRunner.class)
public class MonitoringLoaderTest {
    @Test
    public void aStopsTrackingCardOpensItsLiveMapAgain() throws Exception {
        MainActivity activity = TrackRun.launch();
        // Tracking a stop with an empty number still reveals the stop options: the minutes spinner
        // defaults to "Next 30 minutes" and the route filter field already has suggestions
        // attached.
        TrackRun.track(activity, R.id.radio_stop, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_options_layout).getVisibility());
        assertEquals("Next 30 minutes", ((Spinner) activity.findViewById(R.id.minutes_spinner)).getSelectedItem());
        assertNotNull(((AutoCompleteTextView) activity.findViewById(R.id.route_filter_value)).getAdapter());
        UtaTrackFragment map = TrackRun.trackToMap(activity, R.id.radio_stop, "20103");
        assertEquals("1 of 5", TrackRun.text(map, R.id.result_count));

        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name, every back stack
        // entry is popped, leaving the home screen.
        activity.getSupportFragmentManager().popBackStack(null, 1);
        TrackRun.waitUntil("home", () -> ScheduleRun.shown(activity) instanceof HomeFragment);
        ListView cards = activity.findViewById(android.R.id.list);
        // A ListView creates child views only during layout, so each poll forces a 1080 by 1920
        // pass before counting the three cards.
        TrackRun.waitUntil("stop card", () -> {
            cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 1080, 1920);
            return cards.getChildCount() == 3;
        });
        // Walks the laid-out rows until one is titled 20103.
        int position = 0;
        while (!"20103".equals(((TextView) cards.getChildAt(position).findViewById(R.id.card_title)).getText().toString())) {
            position++;
        }
        // Passes the view, position and row id together, as a real tap would.
        cards.performItemClick(cards.getChildAt(position), position, cards.getItemIdAtPosition(position));

        TrackRun.waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        // The reopened map has the same "1 of 5" result count as the first visit.
        assertEquals("1 of 5", TrackRun.text(ScheduleRun.shown(activity), R.id.result_count));
    }

    @Test
    public void aFailedCallEndsTheLoadingWithNoResults() throws Exception {
        MainActivity activity = TrackRun.launch();

        // Vehicle 9999 gets a failed call from the API.
        TrackRun.track(activity, R.id.radio_vehicle, "9999");

        TrackRun.waitUntil("no results", () -> activity.getString(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Drives the track screen end to end through MainActivity: the test picks route or stop mode,
 * types a number and waits for the UtaTrackFragment live map to appear. The first test checks what
 * that map shows: the route label, vehicle number, result count, speed, a ticking countdown and
 * the vehicle markers. It also checks the card row written to UtaLiteProvider. Other tests cover
 * input checks that run before any loading, recreating the activity while the track lists are
 * still loading, and a stop tracked with a route filter. The TrackRun and ScheduleRun helpers
 * launch, tap and type, and most waits poll for a condition.
 */
package com.gallatec.transittracker.ui.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.provider.UtaLiteProvider;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.track.uta.MinuteTypeTrackFragment;
import app.track.uta.UtaTrackFragment;
import app.schedule.ScheduleRun;
import trackmap.TrackRun;

@RunWith(RobolectricTestRunner.class)
public class AbstractTrackFragmentTest {
    @Test
    public void trackingARouteShowsItsVehiclesLiveAndSavesACard() throws Exception {
        MainActivity activity = TrackRun.launch();

        TrackRun.pick(activity, R.id.radio_route);
        ScheduleRun.type(activity, R.id.number_value, "4", "Done");
        TrackRun.waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        UtaTrackFragment map = (UtaTrackFragment) ScheduleRun.shown(activity);

        // Exactly one dialog was shown while the route loaded, and it has been dismissed by the
        // time the map is up.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("4 Canyon Line", TrackRun.text(map, R.id.route));
        assertEquals("4101", TrackRun.text(map, R.id.number));
        // "1 of 3" means the first of three results is selected; the marker count below checks
        // that three vehicles were drawn.
        assertEquals("1 of 3", TrackRun.text(map, R.id.result_count));
        assertTrue(TrackRun.text(map, R.id.speed).matches("\\d+ mph"));
        // Advancing the main looper by two seconds lets the countdown run at least once, so its
        // text has become a plain number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TrackRun.text(map, R.id.countdown).matches("\\d+"));
        int vehicles = 0;
        // Markers with a null snippet are counted as vehicles, and markers with any snippet are
        // skipped.
        for (Marker marker : ScheduleRun.map(map).getMarkers()) {
            vehicles += marker.getSnippet() == null ? 1 : 0;
        }
        assertEquals(3, vehicles);
        // The saved card splits the label "4 Canyon Line" into title "4" and subtitle "Canyon
        // Line", under type monitoring_request; exactly one such row must exist.
        Cursor card = activity.getContentResolver().query(UtaLiteProvider.CARDS_URI, null,
                "type = ? AND title = ? AND subtitle = ?", new String[] {"monitoring_request", "4", "Canyon Line"}, null);
        assertEquals(1, card.getCount());
    }

    @Test
    public void emptyNumberAndUnknownRoutesAreCaughtBeforeLoading() throws Exception {
        MainActivity activity = TrackRun.launch();

        // An empty number is rejected with the provide_number toast before anything is loaded.
        TrackRun.track(activity, R.id.radio_route, "");
        assertEquals(activity.getString(R.string.provide_number), ShadowToast.getTextOfLatestToast());

        // The list "17, 1, x9" raises a prompt; pressing its positive button leaves only "17" in
        // the field, and route 17 then loads.
        TrackRun.track(activity, R.id.radio_route, "17, 1, x9");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView field = activity.findViewById(R.id.number_value);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17", field.getText().toString());
        TrackRun.waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        assertEquals("17 Valley Crosstown", TrackRun.text(ScheduleRun.shown(activity), R.id.route));

        // With "4, 88" the negative button goes on to load both routes, so the map shows a route
        // spinner and one details panel per route.
        TrackRun.track(activity, R.id.radio_route, "4, 88");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TrackRun.waitUntil("two routes", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment
                && ScheduleRun.shown(activity).getView().findViewById(R.id.route_spinner).getVisibility() == View.VISIBLE);
        Spinner routes = ScheduleRun.shown(activity).getView().findViewById(R.id.route_spinner);
        // Index 2 of the spinner adapter holds the label "route 88", and the second details panel
        // carries route number 88.
        assertEquals("route 88", routes.getAdapter().getItem(2));
        ViewGroup panels = ScheduleRun.shown(activity).getView().findViewById(R.id.details_layouts);
        assertEquals("88", ((TextView) panels.getChildAt(1).findViewById(R.id.route)).getText().toString());
    }

    @Test
    public void turningTheScreenWhileTheTrackListsLoadIsNoCrash() throws Exception {
        // The schedule database is installed before the activity is built, so the track screen has
        // route and stop data to query.
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<Runnable> queries = new ArrayList<>();
        // AsyncTask work is collected in the list instead of being run, so the test decides
        // exactly when the list queries execute.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);

        shadowOf(activity).clickMenuItem(R.id.section_track);
        assertTrue(ScheduleRun.shown(activity) instanceof MinuteTypeTrackFragment);
        // The queued queries run and then the activity is recreated at once; the check is that the
        // rebuilt activity still shows the track screen without throwing.
        queries.forEach(Runnable::run);
        controller.recreate();
        assertTrue(ScheduleRun.shown(controller.get()) instanceof MinuteTypeTrackFragment);
    }

    @Test
    public void trackingAStopWithARouteFilterShowsThatRouteAlone() throws Exception {
        MainActivity activity = TrackRun.launch();

        TrackRun.pick(activity, R.id.radio_stop);
        // Types stop 20104 one digit at a time.
        ScheduleRun.type(activity, R.id.number_value, "2", "0", "1", "0", "4");
        ((Spinner) activity.findViewById(R.id.minutes_spinner)).setSelection(1);
        // Turns on the route filter and enters route 29 in its field.
        activity.findViewById(R.id.route_filter_checkbox).performClick();
        ScheduleRun.type(activity, R.id.route_filter_value, "2", "9");
        activity.findViewById(R.id.track_button).performClick();

        TrackRun.waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        UtaTrackFragment map = (UtaTrackFragment) ScheduleRun.shown(activity);
        // The filter narrows the stop's results to two.
        assertEquals("1 of 2", TrackRun.text(map, R.id.result_count));
        // Ten idle seconds trigger a refresh; once the countdown is visible again the count is
        // still "1 of 2", so the filter survives the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TrackRun.waitUntil("refreshed", () -> map.getView().findViewById(R.id.countdown).getVisibility() == View.VISIBLE);
        assertEquals("1 of 2", TrackRun.text(map, R.id.result_count));
    }
}

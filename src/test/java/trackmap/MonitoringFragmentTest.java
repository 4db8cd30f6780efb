/*
 * Drives the live tracking map through the Track screen and checks its markers, spinners, buttons
 * and action menu. Each test first calls TrackRun.launch and TrackRun.trackToMap. Map and network
 * updates arrive asynchronously, so after each action the test waits with TrackRun.waitUntil,
 * which also advances the main looper's clock. vehicles reads markers from the GoogleMap that
 * ScheduleRun.map returns. actions and choose open the action dialog and tap an entry, and back
 * pops to the map and waits for it.
 */
package trackmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaLiteEditAlertFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.schedule.ScheduleFragment;
import app.schedule.ScheduleRun;
import app.track.uta.UtaTrackFragment;
import detail.VehicleDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class MonitoringFragmentTest {
    /** The numbers of the vehicle markers shown; stop markers carry their number as snippet. */
    private static List<String> vehicles(Fragment map) {
        List<String> numbers = new ArrayList<>();
        // A marker counts as a vehicle only if it has no snippet and is visible. Its title is the
        // vehicle number.
        for (Marker marker : ScheduleRun.map(map).getMarkers()) {
            if (marker.getSnippet() == null && marker.isVisible()) {
                numbers.add(marker.getTitle());
            }
        }
        return numbers;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into the label that the assertions compare,
            // and "null" for a null item.
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    /** Opens the action list and returns its labels; choose() then taps one. */
    private static ListView actions(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.actions);
        ScheduleRun.shown(activity);
        // The latest dialog must be the androidx AlertDialog that the actions menu opens, or the
        // cast fails.
        return ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void choose(MainActivity activity, int index) {
        // A null view is allowed here. Both the position and the id are the index.
        actions(activity).performItemClick(null, index, index);
    }

    private static void back(MainActivity activity) throws InterruptedException {
        // popBackStack is asynchronous, so the wait lets the transaction run and the map return.
        activity.getSupportFragmentManager().popBackStack();
        TrackRun.waitUntil("map again", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
    }

    @Test
    public void severalRoutesGetAStateEachAndTheRouteSpinnerPicksOne() throws Exception {
        MainActivity activity = TrackRun.launch();
        UtaTrackFragment map = TrackRun.trackToMap(activity, R.id.radio_route, "4, 17");

        // Tracking "4, 17" gives one details layout per route, so two.
        assertEquals(2, ((ViewGroup) map.getView().findViewById(R.id.details_layouts)).getChildCount());
        Spinner routes = map.getView().findViewById(R.id.route_spinner);
        // The spinner lists "all routes" first, then one entry per route in the order typed.
        assertEquals("[all routes, route 4, route 17]", items(routes).toString());
        TrackRun.waitUntil("all vehicles", () -> vehicles(map).size() == 5);

        // Index 2 is route 17, so only its two vehicles, 1701 and 1702, should stay visible.
        routes.setSelection(2);
        TrackRun.waitUntil("route 17 alone", () -> vehicles(map).toString().equals("[1701, 1702]"));
    }

    @Test
    public void mapControlsStepFollowFilterZoomAndFindMe() throws Exception {
        // Location permission is granted before launch so the map can show and use the device
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = TrackRun.launch();
        UtaTrackFragment map = TrackRun.trackToMap(activity, R.id.radio_route, "4");
        View view = map.getView();

        // Stepping goes 4101, then 4102, then back to 4101. The second previous click lands on
        // 4103, so the steps wrap around among the route's three vehicles.
        view.findViewById(R.id.next_button).performClick();
        assertEquals("4102", TrackRun.text(map, R.id.number));
        view.findViewById(R.id.previous_button).performClick();
        view.findViewById(R.id.previous_button).performClick();
        assertEquals("4103", TrackRun.text(map, R.id.number));

        // The first click follows only the selected vehicle and disables stepping. The second
        // click restores all three markers and re-enables the previous button.
        view.findViewById(R.id.track_button).performClick();
        TrackRun.waitUntil("one vehicle", () -> vehicles(map).toString().equals("[4103]"));
        assertFalse(view.findViewById(R.id.previous_button).isEnabled());
        assertEquals("[Follow me, Follow the vehicle, Follow both, Follow nothing]",
                items((Spinner) view.findViewById(R.id.track_spinner)).toString());
        view.findViewById(R.id.track_button).performClick();
        TrackRun.waitUntil("all again", () -> vehicles(map).size() == 3 && view.findViewById(R.id.previous_button).isEnabled());

        Spinner filter = view.findViewById(R.id.filter_spinner);
        assertEquals(View.VISIBLE, view.findViewById(R.id.filter_layout).getVisibility());
        int southbound = items(filter).indexOf("only Southbound");
        filter.setSelection(southbound);
        // The wait needs at least one vehicle and fewer than all three, with the shown direction
        // reading Southbound.
        TrackRun.waitUntil("southbound only", () -> vehicles(map).size() > 0 && vehicles(map).size() < 3
                && "Southbound".equals(TrackRun.text(map, R.id.direction)));

        GoogleMap googleMap = ScheduleRun.map(map);
        // The zoom is captured before the click so the wait can compare against it. It is stored
        // in a local because the lambda needs an effectively final value.
        float zoom = googleMap.getCameraPosition().zoom;
        view.findViewById(R.id.zoom_in).performClick();
        TrackRun.waitUntil("zoomed in", () -> googleMap.getCameraPosition().zoom > zoom);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7);
        here.setLongitude(-111.9);
        // The shadow LocationManager delivers the fix. The "my location" button layout becomes
        // visible once the app receives it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TrackRun.waitUntil("my location", () -> view.findViewById(R.id.user_button_layout).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.user_button).performClick();
        // An exact double comparison works because the camera is centred on the very value that
        // was simulated.
        TrackRun.waitUntil("centred on me", () -> googleMap.getCameraPosition().target.latitude == 40.7);

        // Entry 2 is the vehicle details action.
        choose(activity, 2);
        TrackRun.waitUntil("vehicle details", () -> ScheduleRun.shown(activity) instanceof VehicleDetailFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        TrackRun.waitUntil("map again", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        here.setLatitude(40.6);
        // The location is simulated again on every poll because the map may only register for
        // updates after it comes back. The wait ends once a marker sits at the new latitude of
        // 40.6.
        TrackRun.waitUntil("me on the new map", () -> {
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            return ScheduleRun.map(map).getMarkers().stream().anyMatch(marker -> marker.getPosition().latitude == 40.6);
        });
        map.getView().findViewById(R.id.user_button).performClick();
        TrackRun.waitUntil("centred on me again", () -> ScheduleRun.map(map).getCameraPosition().target.latitude == 40.6);
    }

    @Test
    public void aFailedRefreshMarksTheDataStaleAndCountsDownAgain() throws Exception {
        MainActivity activity = TrackRun.launch();
        UtaTrackFragment map = TrackRun.trackToMap(activity, R.id.radio_route, "4");
        // The URL points at local port 1, and the refreshes after this are expected to fail.
        // Advancing the looper clock ten seconds lets a pending refresh run against it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_url", "http://127.0.0.1:1").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        TrackRun.waitUntil("stale", () -> map.getView().findViewById(R.id.stale_data_indicator).getVisibility() == View.VISIBLE
                && map.getView().findViewById(R.id.countdown).getVisibility() == View.VISIBLE);
        // After the failure the three vehicles from the last good load are still shown.
        assertEquals(3, vehicles(map).size());
    }

    @Test
    public void mapActionsOpenTheAlertScheduleVehicleAndStopScreens() throws Exception {
        MainActivity activity = TrackRun.launch();
        UtaTrackFragment map = TrackRun.trackToMap(activity, R.id.radio_route, "4");

        ListView labels = actions(activity);
        // With a route tracked and no stop selected, there are three actions, and the last one
        // names the first vehicle.
        assertEquals(3, labels.getCount());
        assertEquals("Details of vehicle 4101", String.valueOf(labels.getItemAtPosition(2)));
        labels.performItemClick(null, 2, 2);
        TrackRun.waitUntil("vehicle details", () -> ScheduleRun.shown(activity) instanceof VehicleDetailFragment
                && TrackRun.text(ScheduleRun.shown(activity), R.id.vehicle_details).startsWith("Route: 4 Canyon Line"));
        back(activity);

        // Entry 0 opens the alert editor prefilled with route 4, and entry 1 opens the schedule.
        choose(activity, 0);
        TrackRun.waitUntil("alert editor", () -> ScheduleRun.shown(activity) instanceof UtaLiteEditAlertFragment);
        assertEquals("4", TrackRun.text(ScheduleRun.shown(activity), R.id.route_number));
        back(activity);

        choose(activity, 1);
        TrackRun.waitUntil("schedule", () -> ScheduleRun.shown(activity) instanceof ScheduleFragment);
        back(activity);

        // The fragment shown after coming back is kept so the stop map can later be told apart
        // from it by identity.
        UtaTrackFragment again = (UtaTrackFragment) ScheduleRun.shown(activity);
        TrackRun.waitUntil("stops", () -> {
            for (Marker marker : ScheduleRun.map(again).getMarkers()) {
                if ("20103".equals(marker.getSnippet())) {
                    // Clicking stop 20103's marker selects it, and returning true ends the
                    // polling.
                    ScheduleRun.map(again).clickMarker(marker);
                    return true;
                }
            }
            return false;
        });
        // A fourth action, at index 3, is only tapped once a stop is selected. It asks for
        // confirmation, which the positive button gives.
        choose(activity, 3);
        ScheduleRun.shown(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrackRun.waitUntil("stop map", () -> ScheduleRun.shown(activity) != again && ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        // The new map must show "1 of 5" as its result count.
        assertEquals("1 of 5", TrackRun.text(ScheduleRun.shown(activity), R.id.result_count));
    }
}

/*
 * Goes on from a finished close-stops search to what the map does next. Tapping a stop's info
 * window loads the routes at that stop into a spinner. The activity's action list offers stop and
 * route actions, and the stop markers are shown or hidden by the camera. Each test searches from a
 * fixed point with the shared CloseStopsRun helpers and then drives the map. It uses the private
 * helpers here to tap, pick a route, choose an action and move the camera, and it idles the main
 * looper after each step so the map's queued updates land before the checks.
 */
package app.closestops;

import static app.closestops.CloseStopsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.gallatec.transittracker.ui.track.StopMonitoringDialog;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.alerts.EditAlertFragment;
import app.schedule.ScheduleFragment;
import trackmap.MonitoringFragment;

@RunWith(RobolectricTestRunner.class)
public class CloseStopsMapFragmentTest {

    /** Taps the stop's marker, then its info window, which loads the routes at the stop. */
    private static void tapStop(CloseStopsMapFragment map, int index) {
        GoogleMap googleMap = map(map);
        Marker marker = stopMarkers(map).get(index);
        googleMap.clickMarker(marker);
        googleMap.clickInfoWindow(marker);
    }

    /**
     * Always taps the first marker, which is the selected stop, 20103 in these searches, and
     * returns once the route spinner's layout turns visible.
     */
    private static Spinner showRoutes(CloseStopsMapFragment map) throws InterruptedException {
        tapStop(map, 0);
        View spinnerLayout = map.getView().findViewById(R.id.route_spinner_layout);
        waitUntil("routes at the stop", () -> spinnerLayout.getVisibility() == View.VISIBLE);
        return map.getView().findViewById(R.id.route_spinner);
    }

    /**
     * Selects the route whose label starts with the prefix; the trailing space in "4 " matches "4
     * Canyon Line" but not a label such as "47 ...". The loop does not stop early, so the last
     * match wins.
     */
    private static void showRoute(CloseStopsMapFragment map, String prefix) throws InterruptedException {
        Spinner routes = showRoutes(map);
        for (int i = 0; i < routes.getAdapter().getCount(); i++) {
            if (routes.getAdapter().getItem(i).toString().startsWith(prefix)) {
                routes.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity's action list and returns its labels, choosing the item at index unless it is -1. */
    private static List<String> chooseAction(MainActivity activity, int index) {
        // The action list is an AlertDialog, so its labels and the click go through the latest
        // dialog's ListView.
        shadowOf(activity).clickMenuItem(R.id.actions);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).toString());
        }
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return labels;
    }

    /** Moves the camera, as a pinch does, and tells which stop markers show once the map has heard of it. */
    private static List<Boolean> shownStops(CloseStopsMapFragment map, CameraUpdate move) {
        map(map).moveCamera(move);
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> shown = new ArrayList<>();
        for (Marker marker : stopMarkers(map)) {
            shown.add(marker.isVisible());
        }
        return shown;
    }

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopShowsTodaysRoutesAndShowSearchResultsReturnsToAllStops() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        CloseStopsMapFragment map = searchFrom(activity, 40.7050, -111.8900);

        Spinner routes = showRoutes(map);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < routes.getAdapter().getCount(); i++) {
            names.add(routes.getAdapter().getItem(i).toString());
        }
        // The stop has exactly two routes, and they are the two expected ones.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("4 Canyon Line", "17 Valley Crosstown")) && names.size() == 2);
        // While routes are shown there are six stop markers, and the first one's snippet is a stop
        // id in the form 201 plus two digits. Show search results returns to the five found stops
        // and resets the snippet.
        assertEquals(6, stopMarkers(map).size());
        assertTrue(stopMarkers(map).get(0).getSnippet().matches("201\\d\\d"));

        click(activity, R.id.show_search_results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, map.getView().findViewById(R.id.route_spinner_layout).getVisibility());
        assertEquals(5, stopMarkers(map).size());
        assertEquals("tap to show routes", stopMarkers(map).get(0).getSnippet());
    }

    @Test
    public void stopWithNoServiceTodayShowsNoService() throws Exception {
        MainActivity activity = start();
        // The test database is edited before the close-stops screen opens. LIKE '%103%' drops
        // every route whose stops text contains 103, which leaves stop 20103 with no routes.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(activity.getDatabasePath("gtfs.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        database.execSQL("DELETE FROM routes WHERE stops LIKE '%103%'");
        database.close();
        openCloseStops(activity);
        CloseStopsMapFragment map = searchFrom(activity, 40.7050, -111.8900);

        tapStop(map, 0);

        // The no-service message is formatted with the stop id "20103", and it arrives after the
        // lookup, so the test waits for it.
        waitUntil("no service", () -> activity.getString(R.string.no_service, "20103").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, map.getView().findViewById(R.id.route_spinner_layout).getVisibility());
    }

    @Test
    public void stopActionsTrackTheStopAndCreateAStopAlert() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        searchFrom(activity, 40.7050, -111.8900);

        // With no route chosen, the list offers only the two stop actions, and index 0 opens the
        // stop monitoring dialog under the tag "dialog".
        List<String> actions = chooseAction(activity, 0);
        assertEquals(Arrays.asList("Track stop 20103", "Create an alert for stop 20103"), actions);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof StopMonitoringDialog);
        // The dialog is dismissed so the next menu click reaches the activity.
        dialog.dismiss();

        // Index 1 opens the alert editor with the stop number filled in.
        chooseAction(activity, 1);
        waitUntil("alert editor", () -> shown(activity) instanceof EditAlertFragment);
        assertEquals("20103", ((TextView) activity.findViewById(R.id.stop_number)).getText().toString());
    }

    @Test
    public void userLocationShowsAgainAfterComingBackToTheMap() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        searchFrom(activity, 40.7050, -111.8900);
        chooseAction(activity, 1);
        waitUntil("alert editor", () -> shown(activity) instanceof EditAlertFragment);
        back(activity);

        // After returning to the map, a new fix must still move the user marker.
        shadowOf(locationManager()).simulateLocation(location(40.6000, -111.8000));
        shadowOf(Looper.getMainLooper()).idle();

        List<Double> unnamed = new ArrayList<>();
        for (Marker marker : map(shown(activity)).getMarkers()) {
            // Markers with no snippet are not stop markers; after the new fix they are the search
            // point, at 40.7050, and the user, at 40.6000, in that order.
            if (marker.getSnippet() == null) {
                unnamed.add(marker.getPosition().latitude);
            }
        }
        assertEquals("the search point and the user", Arrays.asList(40.7050, 40.6000), unnamed);
    }

    @Test
    public void routeActionsCreateARouteAlertTrackTheRouteAndShowItsSchedule() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        CloseStopsMapFragment map = searchFrom(activity, 40.7050, -111.8900);
        showRoute(map, "4 ");

        // Once a route is chosen, the list grows to four actions: track stop, route alert, track
        // route and the route's schedule.
        List<String> actions = chooseAction(activity, 1);
        assertEquals(Arrays.asList("Track stop 20103", "Create an alert for route 4 at stop 20103", "Track route 4",
                "View the schedule of route 4"), actions);
        waitUntil("alert editor", () -> shown(activity) instanceof EditAlertFragment);
        assertEquals("4", ((TextView) activity.findViewById(R.id.route_number)).getText().toString());
        assertEquals("20103", ((TextView) activity.findViewById(R.id.stop_number)).getText().toString());
        // Going back from the editor restores the five found stops and keeps 20103 selected.
        back(activity);
        assertEquals("the found stops again", 5, stopMarkers(map).size());
        assertEquals("20103 Central Transfer", selectedStop(map));

        showRoute(map, "4 ");
        // Each route action is reached again through showRoute after going back, because the route
        // choice is made again on the returned map.
        chooseAction(activity, 2);
        waitUntil("route tracking", () -> shown(activity) instanceof MonitoringFragment);
        back(activity);

        showRoute(map, "4 ");
        chooseAction(activity, 3);
        waitUntil("schedule", () -> shown(activity) instanceof ScheduleFragment);
    }

    @Test
    public void markersShowAsForTheCameraWhateverWasHiddenBefore() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        CloseStopsMapFragment map = searchFrom(activity, 40.7050, -111.8900);
        showRoute(map, "17 ");

        // The loop steps from zoom 14 down toward 9 by 0.05, about a hundred steps. Float steps
        // drift, but each pair of calls uses the same value. At each zoom, visibility must match
        // what it was before zooming in to 21, so it depends only on the camera and not on which
        // markers were hidden before.
        for (float zoom = 14; zoom > 9; zoom -= 0.05f) {
            List<Boolean> zoomedOut = shownStops(map, CameraUpdateFactory.zoomTo(zoom));
            shownStops(map, CameraUpdateFactory.zoomTo(21));
            assertEquals("zoom " + zoom, shownStops(map, CameraUpdateFactory.zoomTo(zoom)), zoomedOut);
        }
    }

    @Test
    public void rotationKeepsTheRouteShownForTheStop() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        CloseStopsMapFragment map = searchFrom(activity, 40.7050, -111.8900);
        showRoute(map, "17 ");
        // Another stop on the route is selected; the route shown is still that of the stop tapped first.
        map(map).clickMarker(stopMarkers(map).get(1));
        shadowOf(Looper.getMainLooper()).idle();

        // recreate replaces the activity, so the new instance is found as the one now resumed.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity rotated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        CloseStopsMapFragment restored = waitForMap(rotated);
        View spinnerLayout = restored.getView().findViewById(R.id.route_spinner_layout);
        waitUntil("routes at the stop", () -> spinnerLayout.getVisibility() == View.VISIBLE);

        Spinner routes = restored.getView().findViewById(R.id.route_spinner);
        assertTrue(routes.getSelectedItem().toString().startsWith("17 "));
        assertEquals("20103 Central Transfer", selectedStop(restored));
        // The restored map again shows the route's six stop markers, with route 17 selected and
        // stop 20103 still chosen.
        assertEquals(6, stopMarkers(restored).size());
    }
}

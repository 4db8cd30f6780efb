package app.schedule;

import static app.schedule.ScheduleRun.map;
import static app.schedule.ScheduleRun.preferences;
import static app.schedule.ScheduleRun.shown;
import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gallatec.transittracker.model.ModelAdapterFactory;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.alerts.EditAlertFragment;
import gtfs.GtfsDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ScheduleMapFragmentTest {
    @Before
    public void start() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
    }

    /** The titles of the stop markers on the map. */
    private static Set<String> titles(GoogleMap map) {
        // Collects the titles into a set, so markers with equal titles count once; six distinct
        // titles are awaited below.
        Set<String> titles = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Whether the action bar shows the Actions item. */
    private static boolean actionsShown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views showing the Actions string; the item counts as shown
        // only if the first match is on screen.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.actions), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty() && found.get(0).isShown();
    }

    @Test
    public void mapShowsServicesStopsAndLinesAndAStopsTimesAndActions() throws Exception {
        MainActivity activity = ScheduleRun.launch();
        ScheduleRun.openRoute(activity, "4");

        shadowOf(activity).clickMenuItem(R.id.map);
        assertTrue(shown(activity) instanceof ScheduleMapFragment);
        Fragment fragment = shown(activity);
        // Building and preparing a RoboMenu by hand lets the test read which section item is
        // checked: the map belongs to Schedules, not Close stops.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.section_close_stops).isChecked());
        assertTrue(menu.findItem(R.id.section_schedules).isChecked());

        Spinner services = fragment.getView().findViewById(R.id.service_spinner);
        assertEquals(2, services.getAdapter().getCount());
        Schedule schedule = fragment.getArguments().getParcelable("schedule");
        // Each spinner entry is the name, the direction and the day description on separate lines;
        // the first entry is compared with the first of today's services in the parcelled
        // schedule.
        Service southbound = schedule.getServicesForDate(new Date()).get(0);
        assertEquals("Southbound\noutbound\n" + southbound.getDays().getDescription(activity), services.getAdapter().getItem(0));
        GoogleMap map = map(fragment);
        // Markers and route shapes arrive asynchronously, so both are polled: six stop titles,
        // then the southbound shapes in the GTFS cache.
        waitUntil("stop markers", () -> titles(map).size() == 6);
        waitUntil("route lines", () -> GtfsDatabaseHelper.getCachedServiceShapes(schedule, southbound) != null);

        Marker harbor = null;
        for (Marker marker : map.getMarkers()) {
            // Keeps the last marker titled for stop 20101; harbor stays null if none matches.
            harbor = marker.getTitle().equals("Harbor Street Station (20101)") ? marker : harbor;
        }
        // Actions appear only while a marker is selected: hidden before the click and shown after
        // it.
        assertFalse(actionsShown(activity));
        map.clickMarker(harbor);
        assertTrue(actionsShown(activity));
        // Tapping the info window opens the stop's times dialog.
        map.clickInfoWindow(harbor);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog times = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = times.findViewById(android.R.id.list);
        // With hide_past checked, the list holds only upcoming times; unchecking it must show
        // every time of the service's first stop, never fewer than before.
        int coming = list.getAdapter().getCount();
        ((CheckBox) times.findViewById(R.id.hide_past)).setChecked(false);
        assertEquals(southbound.getStops().get(0).getTimes().size(), list.getAdapter().getCount());
        assertTrue(coming <= list.getAdapter().getCount());
        times.dismiss();

        // The Actions menu offers two items for the selected stop, create alert and track, both
        // naming 20101; the first opens the alert editor.
        shadowOf(activity).clickMenuItem(R.id.actions);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, actions.getListView().getAdapter().getCount());
        assertEquals(activity.getString(R.string.create_stop_alert_item, "20101"), actions.getListView().getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.track_stop_item, "20101"), actions.getListView().getAdapter().getItem(1));
        actions.getListView().performItemClick(null, 0, 0);
        assertTrue(shown(activity) instanceof EditAlertFragment);
    }

    @Test
    public void theSpinnerListsTheMergedServicesItSelects() throws Exception {
        // Two southbound services every day, merged into one, and a northbound one.
        String stops = "'stops':[{'id':'101','name':'A','latitude':40.77,'longitude':-111.89,'times':['06:00']},"
                + "{'id':'102','name':'B','latitude':40.74,'longitude':-111.89,'times':['06:06']}]}";
        // Every day flag is set and there are no inclusions or exclusions, so each service runs on
        // any date the test happens to run.
        String days = "'days':{'sunday':true,'monday':true,'tuesday':true,'wednesday':true,'thursday':true,"
                + "'friday':true,'saturday':true},'inclusions':[],'exclusions':[],";
        // Single quotes keep the JSON readable and are swapped for double quotes before Gson
        // parses it with the ModelAdapterFactory adapters; each stops string ends with "]}", which
        // closes its service object.
        Schedule schedule = new GsonBuilder().registerTypeAdapterFactory(ModelAdapterFactory.create()).create().fromJson(
                ("{'id':'4','number':'4','name':'Canyon Line','services':["
                        + "{'name':'Southbound','inbound_outbound':0," + days + stops + ","
                        + "{'name':'Express','inbound_outbound':0," + days + stops + ","
                        + "{'name':'Northbound','inbound_outbound':1," + days + stops + "]}").replace('\'', '"'),
                Schedule.class);
        MainActivity activity = ScheduleRun.launch();
        // The map screen goes straight into the fragment container from the hand-built schedule,
        // with no route search.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ScheduleMapFragment.newInstance(schedule, true, "uta")).commit();

        Spinner services = shown(activity).getView().findViewById(R.id.service_spinner);
        // Southbound and Express share direction 0 and merge into one entry, so the spinner has
        // two; selecting the second must give Northbound.
        assertEquals(2, services.getAdapter().getCount());
        services.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services.getAdapter().getItem(1).toString().startsWith("Northbound\n"));
    }

    @Test
    public void myLocationIsShownAgainAfterLeavingAndReturningAndTheMapItemWaitsForTheSchedule() throws Exception {
        // Location permission is granted before the activity is set up, so the map can show the
        // user's position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ScheduleRun.openRoute(controller.get(), "4");
        shadowOf(controller.get()).clickMenuItem(R.id.map);
        GoogleMap map = map(shown(controller.get()));
        // The fix is simulated only after pause and resume, and it must still appear as a marker
        // at latitude 40.7.
        controller.pause().resume();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7);
        here.setLongitude(-111.9);
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitUntil("my location", () -> map.getMarkers().stream().anyMatch(marker -> marker.getPosition().latitude == 40.7));

        // Back on the services, turned while the server is out of reach and the schedule is due a check.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // Both edits are committed before recreate(), so the rebuilt activity reads them from the
        // start.
        preferences().edit().putString("api_url", "http://127.0.0.1:9").putLong("last_schedule_update_check_4", 0).commit();
        controller.recreate();
        waitUntil("services again", () -> shown(controller.get()) instanceof ScheduleFragment);
        // The map item is tapped as soon as the services show again, yet the services screen must
        // stay shown, since the map item waits for the schedule.
        shadowOf(controller.get()).clickMenuItem(R.id.map);
        assertTrue(shown(controller.get()) instanceof ScheduleFragment);
    }
}

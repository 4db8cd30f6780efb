/*
 * Drives the alert editor of MainActivity against a local API server started in setUp. Before the
 * activity is built, setUp points the api_url preference at that server, records GTFS database
 * version 1 and copies the downloaded database into gtfs.sqlite, so the route and stop pickers
 * read from it; every test then starts in the alerts section. The tests cover picking a route and
 * stop, saving and arming an alarm, validation errors and duplicates, editing a listed alert, and
 * keeping form input across two recreations. Helpers wrap the shown fragment, picker taps, time
 * dialogs and a fresh DAO read of what was saved.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.AlertDefinitionTest;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;
import com.gallatec.utatrackerfree.UtaLiteEditAlertFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.TimeZone;

import app.schedule.ScheduleRun;
import app.ui.RouteInfo;
import app.ui.StopInfo;
import utalite.UtaLiteAlertDao;

@RunWith(RobolectricTestRunner.class)
public class EditAlertFragmentTest {
    private Context context;
    /**
     * Kept so tests can call recreate; activity is reassigned to the new instance after each
     * recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The zone returned by atNoon, set back as the default in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // A new alert's default window starts at the quarter hour near now: past 23:37 it would
        // cross midnight and be refused.
        zone = AlertDefinitionTest.atNoon();
        context = RuntimeEnvironment.getApplication();
        String url = standin.api.TransitApiServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_url", url)
                .putInt("gtfs_database_version", 1).commit();
        // Files.copy fails when the parent folder is missing, so the databases folder is created
        // first.
        context.getDatabasePath("gtfs.sqlite").getParentFile().mkdirs();
        try (InputStream in = new URL(url + "/uta/database/download/1").openStream()) {
            // REPLACE_EXISTING overwrites any gtfs.sqlite already in place.
            Files.copy(in, context.getDatabasePath("gtfs.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every test begins on the alerts list.
        shadowOf(activity).clickMenuItem(R.id.section_alerts);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void tapNew() {
        // The floating action button on the alerts list opens a blank alert form.
        shown().getView().findViewById(R.id.button_floating_action).performClick();
    }

    private Fragment shown() {
        return ScheduleRun.shown(activity);
    }

    /** Waits for the picker on screen to list its items, then taps the one shown as text. */
    private void pick(String text) throws InterruptedException {
        ListView list = ((ListFragment) shown()).getListView();
        // Waits up to 100 rounds of 50 ms (5 seconds) for the list to get an adapter; if it never
        // does, the count loop below fails.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Route items are matched by route code and every other item by stop code.
            String label = item instanceof RouteInfo ? ((RouteInfo) item).getRouteCode() : ((StopInfo) item).getStopCode();
            if (label.equals(text)) {
                // Position and id are both i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    private List<AlertDefinition> saved() {
        // A new DAO reads what is stored, not anything cached by the screen, and is closed after
        // reading.
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        List<AlertDefinition> alerts = dao.getAll();
        dao.close();
        return alerts;
    }

    @Test
    public void newAlertFromThePickersIsSavedArmedAndListed() throws Exception {
        tapNew();
        assertTrue(shown() instanceof UtaLiteEditAlertFragment);
        shown().getView().findViewById(R.id.route_search_button).performClick();
        // The route picker lists route codes, and "29" must be among them or pick throws.
        pick("29");
        assertEquals("29", text(R.id.route_number));
        shown().getView().findViewById(R.id.stop_search_button).performClick();
        pick("20113");
        assertEquals("20113", text(R.id.stop_number));

        View form = shown().getView();
        ((Spinner) form.findViewById(R.id.alert_type_spinner)).setSelection(0);
        ((Spinner) form.findViewById(R.id.miles_spinner)).setSelection(2);
        // Idling lets the spinner selections take effect before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Trigger 0 shows the miles spinner and hides the minutes one; miles entry 2 is saved as
        // 1.0 below.
        assertEquals(View.VISIBLE, form.findViewById(R.id.miles_spinner).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.minutes_spinner).getVisibility());

        // The window from the time pickers, and Sunday added to the weekdays.
        LinearLayout times = form.findViewById(R.id.time_layout);
        // Children 0 and 2 of the time layout are the start and end buttons.
        setTime((Button) times.getChildAt(0), 7, 0);
        setTime((Button) times.getChildAt(2), 8, 30);
        ((FrameLayout) form.findViewById(R.id.select_days_layout)).getChildAt(0).performClick();
        AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Toggles the first entry of the days dialog, then confirms with the positive button; the
        // array expected below is the result.
        days.getListView().performItemClick(null, 0, 0);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shadowOf(activity).clickMenuItem(R.id.done);

        List<AlertDefinition> alerts = saved();
        assertEquals(1, alerts.size());
        AlertDefinition alert = alerts.get(0);
        assertEquals("29", alert.getRouteNumber());
        assertEquals("20113", alert.getStopNumber());
        // The location is taken from stop 20113 in the downloaded database.
        assertEquals(40.69, alert.getLocation().getLatitude(), 1e-6);
        assertEquals(-111.84, alert.getLocation().getLongitude(), 1e-6);
        assertEquals(AlertDefinition.AlertTrigger.DistanceBefore, alert.getType());
        assertEquals(1.0, alert.getDistance(), 1e-9);
        assertEquals("[true, true, true, true, true, true, false]", java.util.Arrays.toString(alert.getDays()));
        // Both times are formatted in the default time zone set during setUp.
        assertEquals("07:00-08:30", new java.text.SimpleDateFormat("HH:mm").format(alert.getStartTime())
                + "-" + new java.text.SimpleDateFormat("HH:mm").format(alert.getEndTime()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The alarm repeats once a day, and its intent's data URI ends with the alert's index,
        // tying the alarm to this alert.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("uta_lite_alert://alert/id/" + alert.getIndex(), shadowOf(alarm.operation).getSavedIntent().getDataString());
        assertTrue(shown() instanceof ManageAlertsFragment);
        assertEquals(1, ((ManageAlertsFragment) shown()).getListAdapter().getCount());
    }

    @Test
    public void theRoutePickerForAStopNotInTheDatabaseListsNoRoutes() throws Exception {
        tapNew();
        ((TextView) shown().getView().findViewById(R.id.stop_number)).setText("99999");
        shown().getView().findViewById(R.id.route_search_button).performClick();
        // A stop number absent from the database still gives the route picker an adapter, which
        // the wait requires before counting.
        ScheduleRun.waitUntil("routes", () -> shown() instanceof ListFragment && ((ListFragment) shown()).getListAdapter() != null);
        assertEquals(0, ((ListFragment) shown()).getListAdapter().getCount());
    }

    @Test
    public void missingRouteOrStopShortWindowOrDuplicateShowsErrorAndSavesNothing() {
        tapNew();
        View form = shown().getView();
        LinearLayout times = form.findViewById(R.id.time_layout);
        ((Button) times.getChildAt(0)).setText("7:00 AM");
        ((Button) times.getChildAt(2)).setText("7:04 AM");
        // The button texts are set directly, and the save is checked in order: route, then stop,
        // then window.
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("Please provide a route number.", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.route_number)).setText("29");
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("Please provide a stop number.", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.stop_number)).setText("20113");
        // 7:00 to 7:04 is 4 minutes, under the 5-minute minimum in the message.
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("Start and end times must be at least 5 minutes apart.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().size());
        assertTrue(shown() instanceof UtaLiteEditAlertFragment);

        // The same alert again is not stored twice, and nothing is armed for it.
        ((Button) times.getChildAt(2)).setText("7:05 AM");
        // 7:00 to 7:05 is exactly 5 minutes and is accepted, so this save stores the one alert.
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals(1, saved().size());
        tapNew();
        form = shown().getView();
        ((TextView) form.findViewById(R.id.route_number)).setText("29");
        ((TextView) form.findViewById(R.id.stop_number)).setText("20113");
        times = form.findViewById(R.id.time_layout);
        ((Button) times.getChildAt(0)).setText("7:00 AM");
        ((Button) times.getChildAt(2)).setText("7:05 AM");
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("This alert already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The only alarm is the one armed by the first save.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(shown() instanceof UtaLiteEditAlertFragment);
    }

    @Test
    public void rowOpensTheAlertFilledInAndDoneUpdatesIt() {
        AlertDefinition alert = new UtaLiteAlertDefinition();
        alert.setTitle("Work");
        alert.setRouteNumber("4");
        alert.setStopNumber("20103");
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        // Saved straight through the DAO, so reloadAlerts is needed before the list shows it.
        dao.save(alert);
        dao.close();
        ((ManageAlertsFragment) shown()).reloadAlerts();
        ListView list = ((ManageAlertsFragment) shown()).getListView();
        list.performItemClick(null, 0, 0);

        View form = shown().getView();
        assertEquals("Work", ((TextView) form.findViewById(R.id.description)).getText().toString());
        assertEquals("4", text(R.id.route_number));
        assertEquals("20103", text(R.id.stop_number));
        ((Spinner) form.findViewById(R.id.alert_type_spinner)).setSelection(3);
        shadowOf(activity).clickMenuItem(R.id.done);

        List<AlertDefinition> alerts = saved();
        assertEquals(1, alerts.size());
        // The same index proves Done updated the row instead of adding a second one.
        assertEquals(alert.getIndex(), alerts.get(0).getIndex());
        assertEquals(AlertDefinition.AlertTrigger.TimeAfter, alerts.get(0).getType());
        assertTrue(shown() instanceof ManageAlertsFragment);
    }

    @Test
    public void formKeepsItsInputWhenTheScreenIsRecreatedTwiceUnderTheRouteSearch() {
        tapNew();
        ((TextView) shown().getView().findViewById(R.id.description)).setText("Work");
        shown().getView().findViewById(R.id.route_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Messages from the menu puts the search on the back stack too, then two turns of the device.
        shadowOf(activity).clickMenuItem(R.id.section_messages);
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.recreate().get();
        activity = controller.recreate().get();
        // The first back leaves messages and the second leaves the route search, returning to the
        // form.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", text(R.id.description));
    }

    private static void setTime(Button button, int hour, int minute) {
        // The click opens a TimePickerDialog; updateTime sets it, and only the positive button
        // applies the time to the button.
        button.performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}

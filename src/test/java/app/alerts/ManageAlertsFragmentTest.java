/*
 * Checks the alerts screen of the main activity against alerts written straight through
 * UtaLiteAlertDao: their order, the enabled box, and deleting from the action mode. Each test
 * saves its alerts first, then builds the activity and opens the alerts section, so the fragment
 * loads them as it starts. laidOut must run again after anything that rebuilds the list, because
 * row views exist only after a measure and layout pass. armed reads the shadow AlarmManager to
 * tell whether an alert's alarm is scheduled.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;


import tracking.VehicleTracker;
import tracking.VehicleTrackerStore;
import utalite.UtaLiteAlertDao;

@RunWith(RobolectricTestRunner.class)
public class ManageAlertsFragmentTest {
    private Context context;

    @Before
    public void setUp() {
        // The application context is shared by the DAO, the tracker store and the activity, so
        // data saved here is what the fragment later reads.
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity built later in the test already sees this
        // api_url.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
    }

    /**
     * Saves one alert and returns the id the DAO assigns; tests keep that id to look the alert up
     * or to match its alarm later.
     */
    private int save(String route, String stop, boolean enabled) {
        AlertDefinition alert = new UtaLiteAlertDefinition();
        alert.setRouteNumber(route);
        alert.setStopNumber(stop);
        alert.setEnabled(enabled);
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        int id = dao.save(alert);
        dao.close();
        return id;
    }

    /**
     * Pending main-looper work such as adapter updates runs first. The exact 1080 by 1920 pass
     * then creates the row views, since getChildAt has nothing to return before layout.
     */
    private static ListView laidOut(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean armed(int id) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (("uta_lite_alert://alert/id/" + id).equals(shadowOf(alarm.operation).getSavedIntent().getDataString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listSortsTogglesAndDeletesAlerts() {
        // The names give each alert's place in the sorted list. Routes compare as text, so "17" <
        // "29" < "4", which puts route 29 before route 4. The unnamed route 17 alert takes the top
        // row, so first is row 1, second row 2 and third row 3.
        int second = save("4", "20103", true);
        int third = save("4", "20105", false);
        int first = save("29", "20104", true);
        save("17", "20108", true);
        // An active tracker tied to alert second, so the delete check can show that removing an
        // alert also removes its tracker.
        VehicleTrackerStore trackers = new VehicleTrackerStore(context);
        VehicleTracker tracker = new VehicleTracker(second, "4101", "Southbound");
        tracker.setActive(true);
        trackers.saveTracker(tracker);
        trackers.close();

        // setup takes the activity through create, start and resume before the alerts menu item
        // swaps the fragment in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.section_alerts);
        shadowOf(Looper.getMainLooper()).idle();
        ManageAlertsFragment fragment = (ManageAlertsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ListView list = laidOut(fragment.getListView());

        // Sorted by route, then stop.
        assertEquals(4, list.getChildCount());
        assertEquals("Route 17, stop 20108", text(list.getChildAt(0), R.id.route_and_stop_number));
        assertEquals("Route 29, stop 20104", text(list.getChildAt(1), R.id.route_and_stop_number));
        assertEquals("Route 4, stop 20103", text(list.getChildAt(2), R.id.route_and_stop_number));
        assertEquals("Route 4, stop 20105", text(list.getChildAt(3), R.id.route_and_stop_number));

        // The enabled box saves the alert and arms or cancels its alarm.
        list.getChildAt(3).findViewById(R.id.enabled).performClick();
        // Alert third was saved disabled, so this first click turns it on: it is stored as enabled
        // and its alarm is armed.
        assertTrue(armed(third));
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        assertTrue(dao.get(third).isEnabled());
        // A second click on the same row undoes both the stored flag and the alarm.
        list.getChildAt(3).findViewById(R.id.enabled).performClick();
        assertFalse(armed(third));
        assertFalse(dao.get(third).isEnabled());
        dao.close();

        // Selecting rows starts the action mode; its delete removes them, their alarms and trackers.
        // (Off and on again, so the alert to delete has its alarm.)
        list.getChildAt(2).findViewById(R.id.enabled).performClick();
        list.getChildAt(2).findViewById(R.id.enabled).performClick();
        assertTrue(armed(second));
        // A selection given up with the action mode's close button is not counted.
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button belongs to the appcompat action mode bar in the window's decor view,
        // not to the fragment's layout.
        activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        // Ending the action mode redraws the list, so the rows are laid out again before they are
        // clicked.
        list = laidOut(fragment.getListView());
        // Rows 1 and 2 hold alerts first and second, which are the two to delete.
        list.getChildAt(1).findViewById(R.id.checkbox).performClick();
        list.getChildAt(2).findViewById(R.id.checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete item is looked up in the decor view because it lives in the action mode bar.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.delete_alerts);
        assertNotNull(delete);
        delete.performClick();
        list = laidOut(fragment.getListView());

        // The count is 2, not 3, because the row 0 selection was given up before these two were
        // chosen.
        assertEquals("Deleted 2 alerts.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getChildCount());
        assertEquals("Route 17, stop 20108", text(list.getChildAt(0), R.id.route_and_stop_number));
        assertEquals("Route 4, stop 20105", text(list.getChildAt(1), R.id.route_and_stop_number));
        dao = new UtaLiteAlertDao(context);
        assertNull(dao.get(first));
        assertNull(dao.get(second));
        dao.close();
        assertFalse(armed(second));
        trackers = new VehicleTrackerStore(context);
        // The tracker saved at the start for alert second is gone with the alert.
        assertNull(trackers.findTracker(second, "4101", "Southbound"));
        trackers.close();
    }

    @Test
    public void deleteAndLookupWorkWhereTheLocaleWritesOtherDigits() {
        // Route "29" sorts before "4", so kept is row 1 and the route 29 alert is row 0.
        int kept = save("4", "20103", true);
        save("29", "20104", true);
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("fa"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity).clickMenuItem(R.id.section_alerts);
            shadowOf(Looper.getMainLooper()).idle();
            ManageAlertsFragment fragment = (ManageAlertsFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            // Only row 0, the route 29 alert, is selected for deletion.
            laidOut(fragment.getListView()).getChildAt(0).findViewById(R.id.checkbox).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.getWindow().getDecorView().findViewById(R.id.delete_alerts).performClick();
            assertEquals(1, laidOut(fragment.getListView()).getChildCount());
            UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
            // The alert that was not selected survives, so the delete found the right id under
            // this locale.
            assertNotNull(dao.get(kept));
            dao.close();
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}

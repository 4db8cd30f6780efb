/*
 * Builds the launch intent an alert notification carries, with time, description, message and
 * vehicle number in an args bundle, and starts MainActivity with it. It checks that
 * AlertMessageFragment shows the description, the message prefixed with the alert time, and a
 * track box naming the vehicle. Checking the box and tapping close must then lead to a
 * MonitoringFragment whose number reads 2901. A database is installed through ScheduleRun before
 * the activity is built.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import app.schedule.ScheduleRun;

import trackmap.MonitoringFragment;

@RunWith(RobolectricTestRunner.class)
public class AlertMessageFragmentTest {

    @Test
    public void notificationTapShowsTheAlertAndItsTrackBoxOpensTheVehicleMap() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent of the alert notification, as AlertService builds it.
        Calendar time = Calendar.getInstance();
        // Calendar.set leaves seconds and milliseconds as they were, and only the hour and minute
        // appear in the checked text.
        time.set(2026, Calendar.MARCH, 2, 7, 40);
        Bundle args = new Bundle();
        args.putLong("alert_time", time.getTimeInMillis());
        args.putString("alert_description", "Home");
        args.putString("alert_message", "Vehicle 2901 (29 - Northbound) is arriving at stop 20113, Sego Lily Court.");
        args.putString("alert_vehicle_number", "2901");
        // The package's launch intent opens MainActivity, and the two extras mark it as an alert
        // and carry the bundle.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE, "alert")
                .putExtra(TransitTrackerActivity.EXTRA_ARGS, args);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof AlertMessageFragment);
        View view = shown.getView();
        assertEquals("Home", ((TextView) view.findViewById(R.id.description)).getText().toString());
        // The alert time 7:40 is shown as "7:40 AM: " in front of the message text.
        assertEquals("7:40 AM: Vehicle 2901 (29 - Northbound) is arriving at stop 20113, Sego Lily Court.",
                ((TextView) view.findViewById(R.id.message)).getText().toString());
        CheckBox track = view.findViewById(R.id.track_vehicle_checkbox);
        assertEquals("Track vehicle 2901", track.getText().toString());

        track.performClick();
        view.findViewById(R.id.close_button).performClick();
        // The condition checks both the fragment type and its number, so a map for another vehicle
        // does not satisfy it.
        ScheduleRun.waitUntil("vehicle map", () -> ScheduleRun.shown(activity) instanceof MonitoringFragment
                && number(ScheduleRun.shown(activity)).equals("2901"));
    }

    /**
     * Returns "" while the fragment has no view or no number field, so the wait condition stays
     * false instead of throwing.
     */
    private static String number(Fragment map) {
        TextView number = map.getView() != null ? (TextView) map.getView().findViewById(R.id.number) : null;
        return number != null ? number.getText().toString() : "";
    }
}

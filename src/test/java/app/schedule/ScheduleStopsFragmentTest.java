/*
 * Opens route 4 through the ScheduleRun helpers, picks the first origin stop to reach the
 * destination-stop list, then checks that pressing back shows the origin-stop list again, reading
 * each heading from whatever fragment is shown.
 */
package app.schedule;

import static app.schedule.ScheduleRun.shown;
import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleStopsFragmentTest {
    /**
     * Reads the title TextView of the fragment currently shown, so that fragment's view must
     * already exist.
     */
    private static String title(MainActivity activity) {
        return ((TextView) shown(activity).getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void backFromTheDestinationStopsAsksForTheOriginAgain() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        MainActivity activity = ScheduleRun.launch();
        ScheduleRun.openRoute(activity, "4");
        ScheduleRun.tapRow(activity, 0);
        ScheduleRun.tapRow(activity, 0);
        assertEquals("choose your destination stop", title(activity));

        activity.onBackPressed();

        // The fragment's view after back navigation may not exist yet, so the check waits until it
        // does and has a non-empty title before comparing.
        waitUntil("origin stops", () -> shown(activity).getView() != null && title(activity).length() > 0);
        assertEquals("choose your origin stop", title(activity));
    }
}

package trackmap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.schedule.ScheduleRun;
import app.track.uta.MinuteTypeTrackFragment;
import app.track.uta.UtaTrackFragment;

/**
 * Drives the tracking tests as a user would: the API stand-in and its database (set up as for the
 * schedule tests), the Track screen, the taps.
 */
public class TrackRun {
    /** Points the app at the API stand-in, with its route database installed, and starts it. */
    public static MainActivity launch() throws Exception {
        // The database is installed before launch, so the app opens it on start.
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        return ScheduleRun.launch();
    }

    /** Runs the main looper, its clock too, until the condition holds, for up to ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries, each advancing the looper clock by 100 ms and sleeping 100 ms, for
        // about ten seconds. Delayed posts need the clock; background threads need real time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The condition is checked once more so a late success still passes. On failure the
        // message names what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Opens the Track screen, picks the kind by its radio, types the number and taps Track. */
    public static void track(MainActivity activity, int radio, String number) throws InterruptedException {
        pick(activity, radio).setText(number);
        activity.findViewById(R.id.track_button).performClick();
    }

    /** Opens the Track screen and picks the kind by its radio, once its suggestions are in. */
    public static AutoCompleteTextView pick(MainActivity activity, int radio) throws InterruptedException {
        if (!(ScheduleRun.shown(activity) instanceof MinuteTypeTrackFragment)) {
            shadowOf(activity).clickMenuItem(R.id.section_track);
            waitUntil("track screen", () -> ScheduleRun.shown(activity) instanceof MinuteTypeTrackFragment);
        }
        AutoCompleteTextView field = activity.findViewById(R.id.number_value);
        // Re-picking the kind attaches the suggestions once the database lists have loaded.
        waitUntil("suggestions", () -> {
            // The other radio is clicked first so the wanted one is always a change. The loop
            // stops when a route field has suggestions, or a vehicle field has none.
            activity.findViewById(radio == R.id.radio_vehicle ? R.id.radio_route : R.id.radio_vehicle).performClick();
            activity.findViewById(radio).performClick();
            return (radio == R.id.radio_vehicle) == (field.getAdapter() == null);
        });
        return field;
    }

    /** Tracks and waits for the live map. */
    public static UtaTrackFragment trackToMap(MainActivity activity, int radio, String number) throws InterruptedException {
        track(activity, radio, number);
        waitUntil("live map", () -> ScheduleRun.shown(activity) instanceof UtaTrackFragment);
        return (UtaTrackFragment) ScheduleRun.shown(activity);
    }

    public static String text(Fragment fragment, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}

package app.schedule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.api.TransitApiServer;

/**
 * Drives the app for the schedule tests as a user would: the API stand-in, its database, the taps.
 */
public class ScheduleRun {
    /** The stand-in's database version (stubs/data/transit.sql). */
    public static final int DATABASE_VERSION = 1;

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Points the app at the API stand-in and returns its URL. */
    public static String useStandIn() {
        String url = TransitApiServer.start();
        // commit, not apply, so the URL is written before the app reads it.
        preferences().edit().putString("api_url", url).commit();
        return url;
    }

    /** Puts the stand-in's database where the update puts it, so the start offers no update. */
    public static void installDatabase(String url) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application may lack its database folder, so it is created first.
        File file = context.getDatabasePath("gtfs.sqlite");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url + "/uta/database/download/" + DATABASE_VERSION).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The stored version matches the file just installed, so launch finds nothing to update.
        preferences().edit().putInt("gtfs_database_version", DATABASE_VERSION).commit();
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, so 10 seconds in all. It stops as soon as the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition met in the final round still passes; otherwise
        // it fails with the given name.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }

    /** The map of a map screen, once handed over. */
    public static GoogleMap map(Fragment fragment) {
        // A one-element array lets the callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        // The map is handed over on the main looper, so it is still null until that looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    public static Fragment shown(MainActivity activity) {
        // Idling first commits pending fragment transactions before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The shown screen's list, laid out so that its rows exist. */
    public static ListView list(MainActivity activity) {
        ListView list = shown(activity).getView().findViewById(android.R.id.list);
        // An exact 1080 by 4000 layout makes the list create its rows. Only rows that fit in 4000
        // pixels exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Types the route in the Schedules section and searches. */
    public static void searchRoute(MainActivity activity, String route) {
        shadowOf(activity).clickMenuItem(R.id.section_schedules);
        ((TextView) shown(activity).getView().findViewById(R.id.route_number)).setText(route);
        shown(activity).getView().findViewById(R.id.submit_button).performClick();
    }

    /** Touches the view at the point, as a finger does. */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and moment make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the field, which brings up the app's keyboard, and taps its keys by their labels. */
    public static void type(MainActivity activity, int field, String... keys) {
        touch(shown(activity).getView().findViewById(field), 1, 1);
        // Robolectric's activity reports the focused view only when told; a device reports the window's.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        TransitKeyboardView keyboard = activity.findViewById(R.id.keyboard);
        for (String label : keys) {
            // Every key whose label matches is tapped.
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (label.equals(key.label.toString())) {
                    // Key coordinates are relative to the keyboard view, so this taps each key's
                    // centre.
                    touch(keyboard, key.x + key.width / 2f, key.y + key.height / 2f);
                }
            }
        }
    }

    /** Looks the route up and waits for its services. */
    public static ScheduleFragment openRoute(MainActivity activity, String route) throws InterruptedException {
        searchRoute(activity, route);
        return services(activity);
    }

    /** Waits for a route's services. */
    public static ScheduleFragment services(MainActivity activity) throws InterruptedException {
        waitUntil("services", () -> shown(activity) instanceof ScheduleFragment
                && ((ScheduleFragment) shown(activity)).getListAdapter() != null);
        return (ScheduleFragment) shown(activity);
    }

    /** Taps the row of the shown list and waits for the next screen's list. */
    public static void tapRow(MainActivity activity, int position) throws InterruptedException {
        // The current screen is kept so the wait can tell when it has been replaced.
        Fragment before = shown(activity);
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Waits for a different fragment whose view exists and whose list has its adapter.
        waitUntil("next screen", () -> shown(activity) != before && shown(activity).getView() != null
                && ((ListView) shown(activity).getView().findViewById(android.R.id.list)).getAdapter() != null);
    }
}

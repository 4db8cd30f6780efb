package app.closestops;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.schedule.ScheduleRun;

/**
 * Drives the close-stops screens for the tests as a user would, against the API stand-in, with
 * location permission held and the stand-in's database installed.
 */
public class CloseStopsRun {
    /**
     * Database and location permission go in before the activity launches. AreaGeocoder.ADDRESSES
     * is static, so it is cleared here to keep one test's addresses out of the next.
     */
    public static MainActivity start() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AreaGeocoder.ADDRESSES.clear();
        return ScheduleRun.launch();
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static CloseStopsFragment openCloseStops(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.section_close_stops);
        return (CloseStopsFragment) shown(activity);
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work the click posted has run before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches from a location fix at the point and waits for the map of stops. */
    public static CloseStopsMapFragment searchFrom(MainActivity activity, double latitude, double longitude) throws InterruptedException {
        // The fix is delivered before the submit tap, so the search starts from this point.
        shadowOf(locationManager()).simulateLocation(location(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.submit_button);
        return waitForMap(activity);
    }

    /** The number and name of the selected stop in the map's details panel. */
    public static String selectedStop(Fragment map) {
        return ((TextView) map.getView().findViewById(R.id.number)).getText() + " "
                + ((TextView) map.getView().findViewById(R.id.name)).getText();
    }

    public static Fragment shown(MainActivity activity) {
        return ScheduleRun.shown(activity);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        ScheduleRun.waitUntil(what, condition);
    }

    public static CloseStopsMapFragment waitForMap(MainActivity activity) throws InterruptedException {
        waitUntil("map of stops", () -> shown(activity) instanceof CloseStopsMapFragment);
        return (CloseStopsMapFragment) shown(activity);
    }

    public static GoogleMap map(Fragment fragment) {
        return ScheduleRun.map(fragment);
    }

    /** The stop markers shown: all stops have a snippet, the search and user markers none. */
    public static List<Marker> stopMarkers(Fragment fragment) {
        List<Marker> stops = new ArrayList<>();
        for (Marker marker : map(fragment).getMarkers()) {
            if (marker.getSnippet() != null) {
                stops.add(marker);
            }
        }
        return stops;
    }

    /** The titles of the close-stops cards on the home screen, newest first. */
    public static List<String> closeStopsCards(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Only close-stops cards are read, and "_id DESC" puts the newest first. The cursor is
        // closed when the block ends.
        try (Cursor cursor = activity.getContentResolver().query(activity.getCardStore().getCardsUri(), null,
                "type=?", new String[] {"close_stops_request"}, "_id DESC")) {
            while (cursor.moveToNext()) {
                titles.add(activity.getCardStore().readTitle(cursor));
            }
        }
        return titles;
    }
}

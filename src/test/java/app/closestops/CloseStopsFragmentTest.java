/*
 * Runs the close-stops search form in the main activity from each kind of start point: the current
 * location, an address suggestion, a point picked on a map, and a repeat search after going back.
 * It also covers the inputs that stop a search before it starts. Each test starts the activity and
 * opens the form with the shared CloseStopsRun helpers, sets a location or fills the form, and
 * presses submit. Checks then look at the stop markers, the selected stop, the saved close-stops
 * cards or the latest toast. The geocoder shadow makes every Geocoder the app creates answer from
 * AreaGeocoder.ADDRESSES.
 */
package app.closestops;

import static app.closestops.CloseStopsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.schedule.ScheduleRun;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AreaGeocoder.class)
public class CloseStopsFragmentTest {

    @Test
    public void myLocationShowsTheNearestStopsAndSavesOneCard() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        // A one-element array lets the observer count changes, since an anonymous class can only
        // capture effectively final locals.
        int[] cardChanges = {0};
        // The observer's Handler runs on the main looper, so onChange is counted only when that
        // looper runs its queued work. The true flag also counts changes to URIs below the cards
        // URI.
        activity.getContentResolver().registerContentObserver(activity.getCardStore().getCardsUri(), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        cardChanges[0]++;
                    }
                });
        shadowOf(locationManager()).simulateLocation(location(40.7050, -111.8900));
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) activity.findViewById(R.id.stop_count_spinner)).setSelection(1);

        // A ProgressDialog is showing right after submit, while the search is still running.
        click(activity, R.id.submit_button);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        CloseStopsMapFragment map = waitForMap(activity);

        assertEquals(3, stopMarkers(map).size());
        assertEquals("20103 Central Transfer", selectedStop(map));
        // The card keeps the location as coordinates rounded to five decimals and the chosen
        // stop's name; a single change notification means the search saved one card.
        assertEquals(Arrays.asList("40.70500, -111.89000", "Central Transfer"), closeStopsCards(activity));
        assertEquals(1, cardChanges[0]);
    }

    @Test
    public void routeFilterKeepsTheStopsItsRoutesServe() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        shadowOf(locationManager()).simulateLocation(location(40.6880, -111.8420));
        click(activity, R.id.route_filter_checkbox);
        // The route filter is switched on, then typed into through ScheduleRun.type, which also
        // starts the search, since only one dialog is shown and the map then appears.
        ScheduleRun.type(activity, R.id.route_filter_value, "1", "7", "Done");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        CloseStopsMapFragment map = waitForMap(activity);

        List<String> stops = new ArrayList<>();
        for (Marker marker : stopMarkers(map)) {
            stops.add(marker.getTitle());
        }
        // Titles are in the form "name (stop id)", in marker order, and only stops on the filter's
        // routes are left.
        assertEquals("[Aspen Heights (20111), Orchard Hill (20110), Central Transfer (20103)]", stops.toString());
    }

    @Test
    public void addressSuggestionsStayInTheAreaAndTheChosenOneIsSearched() throws Exception {
        MainActivity activity = start();
        // The two addresses share the word "Willow", but the Denver one lies outside the app's
        // search area, so it should never be offered.
        AreaGeocoder.ADDRESSES.add(AreaGeocoder.address("Willow Park, 4500 S State St, Murray, UT", 40.6650, -111.8885));
        AreaGeocoder.ADDRESSES.add(AreaGeocoder.address("Willow Creek, Denver, CO", 39.7000, -105.0000));
        openCloseStops(activity);
        click(activity, R.id.radio_map_or_address);
        click(activity, R.id.select_on_map_checkbox);
        AutoCompleteTextView address = activity.findViewById(R.id.address);
        address.requestFocus();

        // A name the geocoder finds nothing for, then, while the lookups are held back, one it finds.
        address.setText("nowhere");
        // Real time passes between the two texts, so the lookup for "nowhere" and the one for
        // "willow" are asked one after the other and not as one.
        Thread.sleep(300);
        address.setText("willow");
        Thread.sleep(300);
        // Advancing the main looper's clock by one second lets delayed posts, including any
        // pending lookup results, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("suggestions", () -> address.getAdapter().getCount() > 0);
        // Under Robolectric the list does not drop down by itself once the suggestions arrive.
        address.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // One suggestion is left, which means the lookup was bounded to the area and the Colorado
        // address was filtered out.
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        // Choosing the suggestion replaces the typed "willow" with the address's full first line.
        assertEquals("Willow Park, 4500 S State St, Murray, UT", address.getText().toString());
        click(activity, R.id.submit_button);
        CloseStopsMapFragment map = waitForMap(activity);

        assertEquals("20104 Willow Park", selectedStop(map));
        // The card stores the chosen address text, not its coordinates.
        assertEquals("Willow Park, 4500 S State St, Murray, UT", closeStopsCards(activity).get(0));
    }

    @Test
    public void pointChosenOnTheMapIsSearched() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        click(activity, R.id.radio_map_or_address);
        click(activity, R.id.submit_button);
        // With the map-or-address option on and no address typed, submit opens the point picker
        // instead of searching.
        waitUntil("point picker", () -> shown(activity) instanceof StopFilterFragment);
        GoogleMap picker = map(shown(activity));
        // The picker's camera starts on the card store's default location, compared to within 1e-9
        // degrees.
        assertEquals(activity.getCardStore().getDefaultLocation().latitude, picker.getCameraPosition().target.latitude, 1e-9);

        picker.clickMap(new LatLng(40.7600, -111.8300));
        click(activity, R.id.search_button);
        CloseStopsMapFragment map = waitForMap(activity);

        assertEquals("20115 Summit View Station", selectedStop(map));
        // A picked point is stored on the card as its coordinates, rounded to five decimals.
        assertEquals("40.76000, -111.83000", closeStopsCards(activity).get(0));
    }

    @Test
    public void searchAfterComingBackUsesTheNewLocation() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);
        // The first search runs from one point; after going back, the second runs from a point
        // near a different stop.
        CloseStopsMapFragment first = searchFrom(activity, 40.7050, -111.8900);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        CloseStopsMapFragment second = searchFrom(activity, 40.7600, -111.8300);

        // Going back and searching again gives a new map fragment, not the earlier one reused.
        assertTrue(second != first);
        assertEquals("20115 Summit View Station", selectedStop(second));
    }

    @Test
    public void missingLocationAddressOrFilterStopsTheSearch() throws Exception {
        MainActivity activity = start();
        openCloseStops(activity);

        // No location has been simulated yet, so submit ends in the could-not-determine toast.
        click(activity, R.id.submit_button);
        assertEquals(activity.getString(R.string.could_not_determine_current_location), ShadowToast.getTextOfLatestToast());

        // With GPS turned off, submit asks to enable it, and the dialog's positive button starts
        // the location settings screen.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(activity, R.id.submit_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // In address mode without map picking and with an empty address, submit asks for an
        // address.
        click(activity, R.id.radio_map_or_address);
        click(activity, R.id.select_on_map_checkbox);
        click(activity, R.id.submit_button);
        assertEquals(activity.getString(R.string.provide_address), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.address)).setText("Nowhere Lane");
        click(activity, R.id.submit_button);
        waitUntil("address not found", () -> activity.getString(R.string.location_undetermined).equals(ShadowToast.getTextOfLatestToast()));

        // A route filter with no value is refused, and the form stays on screen.
        click(activity, R.id.route_filter_checkbox);
        click(activity, R.id.submit_button);
        assertEquals(activity.getString(R.string.provide_filter_number), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof CloseStopsFragment);
    }
}

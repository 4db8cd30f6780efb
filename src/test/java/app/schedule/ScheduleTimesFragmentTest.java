/*
 * Walks route 4 from its stop lists to the trip times, then saves the route as a favourite and
 * reopens it from its home card. The expected counts come from the route's timetable and the
 * current clock. The list is compared against the trips still to come today, and against the whole
 * day once past trips are shown. Helpers read views of whichever fragment is shown and of the rows
 * its list has laid out.
 */
package app.schedule;

import static app.schedule.ScheduleRun.list;
import static app.schedule.ScheduleRun.shown;
import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTimesFragmentTest {
    @Before
    public void start() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    /** The first trip listed, as its departure and arrival times. */
    private static String firstTrip(MainActivity activity) {
        ListView list = list(activity);
        return ((TextView) list.getChildAt(0).findViewById(R.id.origin_time)).getText() + " - "
                + ((TextView) list.getChildAt(0).findViewById(R.id.destination_time)).getText();
    }

    /** The position of the home card with the title, or -1. */
    private static int card(MainActivity activity, String title) {
        // Only rows the list has laid out are searched, so a card outside the visible area counts
        // as missing and gives -1.
        ListView cards = list(activity);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (((TextView) cards.getChildAt(i).findViewById(R.id.card_title)).getText().toString().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void originAndDestinationGiveTheTripTimesAndTheFavouriteCardReopensThem() throws Exception {
        MainActivity activity = ScheduleRun.launch();
        ScheduleRun.openRoute(activity, "4");

        // The first tap leads to the origin stops and the second to the destination stops; the
        // sixth destination row is then picked.
        ScheduleRun.tapRow(activity, 0);
        assertEquals("choose your origin stop", text(activity, R.id.title));
        ScheduleRun.tapRow(activity, 0);
        assertEquals("choose your destination stop", text(activity, R.id.title));
        ScheduleRun.tapRow(activity, 5);

        assertTrue(shown(activity) instanceof ScheduleTimesFragment);
        assertEquals("Harbor Street Station", text(activity, R.id.origin));
        assertEquals("South Meadows Terminal", text(activity, R.id.destination));
        // Route 4 leaves Harbor Street from 05:00 to 24:00, every 20 minutes on weekdays, every 30 on
        // Saturdays and hourly on Sundays, and reaches South Meadows 36 minutes later.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int headway = day == Calendar.SUNDAY ? 60 : day == Calendar.SATURDAY ? 30 : 20;
        Calendar trip = Calendar.getInstance();
        trip.set(Calendar.HOUR_OF_DAY, 5);
        trip.set(Calendar.MINUTE, 0);
        trip.set(Calendar.SECOND, 0);
        int trips = 0;
        int comingTrips = 0;
        // Departures run from minute 300 to minute 1440 inclusive: (1440 - 300) / 20 + 1 = 58 on a
        // weekday, 39 on a Saturday and 20 on a Sunday.
        for (int minutes = 5 * 60; minutes <= 24 * 60; minutes += headway, trip.add(Calendar.MINUTE, headway)) {
            trips++;
            // Both sides are cut to whole minutes, so a trip leaving in the current minute still
            // counts as coming.
            comingTrips += trip.getTimeInMillis() / 60000 >= System.currentTimeMillis() / 60000 ? 1 : 0;
        }
        ListAdapter times = list(activity).getAdapter();
        // Past trips are hidden when the times open, so only the coming ones are listed.
        assertEquals(comingTrips, times.getCount());
        ((CheckBox) shown(activity).getView().findViewById(R.id.hide_past)).setChecked(false);
        // The count is read again from the same adapter object, so unchecking hide_past must
        // change what that adapter holds; the whole day's trips are then listed.
        assertEquals(trips, times.getCount());
        // The loop left the calendar past the last trip; resetting hour and minute gives the 05:00
        // departure, and 36 minutes later its 05:36 arrival, both formatted as the device shows
        // times.
        trip.set(Calendar.HOUR_OF_DAY, 5);
        trip.set(Calendar.MINUTE, 0);
        DateFormat format = android.text.format.DateFormat.getTimeFormat(activity);
        String first = format.format(trip.getTime());
        trip.add(Calendar.MINUTE, 36);
        assertEquals(first + " - " + format.format(trip.getTime()), firstTrip(activity));

        // The favourite is saved with the menu item and then the dialog's positive button; the
        // home section then lists a card titled "4 - Canyon Line".
        shadowOf(activity).clickMenuItem(R.id.favorite);
        AlertDialog favourite = ShadowAlertDialog.getLatestAlertDialog();
        favourite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.section_home);
        // The card may not be laid out yet when the menu click returns, so the test waits for it
        // before looking it up by position.
        waitUntil("favourite card", () -> shown(activity).getView() != null && card(activity, "4 - Canyon Line") >= 0);
        ListView cards = list(activity);
        int card = card(activity, "4 - Canyon Line");
        cards.performItemClick(cards.getChildAt(card), card, cards.getItemIdAtPosition(card));
        waitUntil("times again", () -> shown(activity) instanceof ScheduleTimesFragment
                && ((ScheduleTimesFragment) shown(activity)).getListAdapter() != null);

        assertEquals("Harbor Street Station", text(activity, R.id.origin));
        assertEquals("South Meadows Terminal", text(activity, R.id.destination));
        // Reopened from the card, the times hide past trips again, so the count matches the coming
        // trips.
        assertEquals(comingTrips, list(activity).getAdapter().getCount());
    }
}

/*
 * Checks that tapping a close-stops card on the home screen runs its saved search again. The card
 * is found by its stored type, and the click must open the map of stops with the expected stop
 * selected, without adding a second card.
 */
package app.closestops;

import static app.closestops.CloseStopsRun.*;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ListView;

import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StopsLoaderTest {

    @Test
    public void closeStopsCardOnHomeRunsItsSearchAgain() throws Exception {
        MainActivity activity = start();
        ListView cards = activity.findViewById(android.R.id.list);
        waitUntil("home cards", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
        int position = 0;
        // Steps through the home cards, each a cursor row, in adapter order until the first whose
        // type is close_stops_request.
        while (!"close_stops_request".equals(activity.getCardStore().readType((Cursor) cards.getAdapter().getItem(position)))) {
            position++;
        }

        cards.performItemClick(null, position, cards.getAdapter().getItemId(position));
        CloseStopsMapFragment map = waitForMap(activity);

        assertEquals("20103 Central Transfer", selectedStop(map));
        assertEquals(5, stopMarkers(map).size());
        // The store still holds a single close-stops title, so running the search again from the
        // card stored no new card.
        assertEquals(Collections.singletonList("Central Transfer"), closeStopsCards(activity));
    }
}

/*
 * Drives route 4 through the schedule screens. Opening the route writes 4.json into the app's
 * files directory and adds a card to the home list. The test then makes the server unreachable
 * through api_url and reopens the card from the cached file. Next it uses the card's popup menu to
 * reach ScheduleMapFragment, restores the server URL and picks the update entry, which must raise
 * the last_schedule_update_check_4 time. The helpers find the card by its subtitle, walk the view
 * tree to find the popup's list, and poll with waitUntil because the screens fill in
 * asynchronously.
 */
package com.gallatec.transittracker.schedule;

import static app.schedule.ScheduleRun.list;
import static app.schedule.ScheduleRun.preferences;
import static app.schedule.ScheduleRun.shown;
import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.schedule.ScheduleFragment;
import app.schedule.ScheduleMapFragment;
import app.schedule.ScheduleRun;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRequesterTest {
    /** The home card of the route's schedule, or null. */
    private static View scheduleCard(MainActivity activity) {
        ListView cards = list(activity);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            // Cards are matched by the route name in their subtitle, and only the rows the
            // ListView has laid out are searched; the first match in list order wins.
            if (((TextView) card.findViewById(R.id.card_subtitle)).getText().toString().equals("Canyon Line")) {
                return card;
            }
        }
        return null;
    }

    private static View home(MainActivity activity) throws InterruptedException {
        // Switches to the home section, then waits until the shown fragment has a view and the
        // card row exists before looking it up.
        shadowOf(activity).clickMenuItem(R.id.section_home);
        waitUntil("schedule card", () -> shown(activity).getView() != null && scheduleCard(activity) != null);
        return scheduleCard(activity);
    }

    private static ListView findList(View view) {
        // Depth-first search that stops at the first ListView: the loop condition ends once list
        // is set, and a view that is neither a ListView nor a ViewGroup yields null.
        ListView list = view instanceof ListView ? (ListView) view : null;
        for (int i = 0; list == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            list = findList(((ViewGroup) view).getChildAt(i));
        }
        return list;
    }

    /** Picks the item of the card's menu (delete, view map, update). */
    private static void cardMenu(MainActivity activity, int position) throws InterruptedException {
        // Clicking the card's menu view opens a popup window, and idling lets it show before the
        // latest popup is fetched.
        home(activity).findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The item click passes the adapter id at that position as well as the position, matching
        // what a real tap reports.
        items.performItemClick(null, position, items.getItemIdAtPosition(position));
    }

    private static void waitForServices(MainActivity activity) throws InterruptedException {
        waitUntil("services", () -> shown(activity) instanceof ScheduleFragment
                && ((ScheduleFragment) shown(activity)).getListAdapter() != null);
    }

    @Test
    public void downloadedScheduleIsCachedAsACardThatOpensFromTheCacheAndItsMenuShowsTheMapAndUpdates() throws Exception {
        String url = ScheduleRun.useStandIn();
        ScheduleRun.installDatabase(url);
        MainActivity activity = ScheduleRun.launch();
        ScheduleRun.openRoute(activity, "4");
        // Opening the route must leave its schedule in files/4.json, which the steps below read
        // back.
        File cache = new File(activity.getFilesDir(), "4.json");
        assertTrue(cache.exists());

        // With the server out of reach, the card opens from the cache.
        preferences().edit().putString("api_url", "http://127.0.0.1:9").commit();
        View card = home(activity);
        // Clicking through the list with the card's own position runs the same handler a tap
        // would.
        list(activity).performItemClick(card, list(activity).getPositionForView(card), 0);
        waitForServices(activity);
        // With the server unreachable, both services shown must come from the cached file.
        assertEquals(2, ((ScheduleFragment) shown(activity)).getListAdapter().getCount());

        cardMenu(activity, 1);
        waitUntil("map", () -> shown(activity) instanceof ScheduleMapFragment);

        // Restoring the server URL lets the update entry reach the server.
        preferences().edit().putString("api_url", url).commit();
        // The stored check time before the update, defaulting to 0, is the baseline for the
        // greater-than check below.
        long lastCheck = preferences().getLong("last_schedule_update_check_4", 0);
        cardMenu(activity, 2);
        waitForServices(activity);
        // A larger stored time shows the update entry ran a new check.
        assertTrue(preferences().getLong("last_schedule_update_check_4", 0) > lastCheck);
    }
}

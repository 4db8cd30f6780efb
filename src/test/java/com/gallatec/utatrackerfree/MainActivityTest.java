/*
 * Checks MainActivity's start-up and navigation. On start it shows the seeded home cards, an ad,
 * and a working menu item for each section. The tests also cover the dark theme preference, the
 * message and choose_card launch intents, and the order of home cards sorted by last use.
 * waitForCards, shownFragment and titles read the real views after idling the main looper.
 * openCard taps a card, waits for its screen and goes Back, so several cards can be opened in
 * turn.
 */
package com.gallatec.utatrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.alerts.ManageAlertsFragment;
import app.closestops.CloseStopsFragment;
import app.closestops.CloseStopsMapFragment;
import app.schedule.RouteNumberFragment;
import app.schedule.ScheduleFragment;
import app.schedule.ScheduleRun;
import app.track.uta.UtaTrackFragment;
import app.track.uta.MinuteTypeTrackFragment;
import home.HomeFragment;
import messages.MessagesFragment;
import trackmap.TrackRun;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void useStandIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
    }

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for the home list to show the given number of cards. */
    private static ListView waitForCards(Activity activity, int count) throws InterruptedException {
        ListView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < count); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = activity.findViewById(android.R.id.list);
            if (list != null) {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
            }
        }
        assertEquals(count, list.getChildCount());
        return list;
    }

    /**
     * The main looper is idled first so that pending fragment transactions have committed before
     * the container is read.
     */
    private static Fragment shownFragment(TransitTrackerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startShowsSeededCardsTheAdAndEverySection() throws Exception {
        MainActivity activity = launch(null);

        List<String> titles = titles(waitForCards(activity, 2));
        // The two seeded cards are "Central Transfer" and "4", in either order.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Central Transfer", "4")));

        ViewGroup ad = activity.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // items and screens are parallel arrays: clicking items[i] must show an instance of
        // screens[i] and leave items[i] checked.
        int[] items = {R.id.section_track, R.id.section_schedules, R.id.section_close_stops, R.id.section_alerts,
                R.id.section_messages, R.id.section_home};
        Class<?>[] screens = {MinuteTypeTrackFragment.class, RouteNumberFragment.class, CloseStopsFragment.class,
                ManageAlertsFragment.class, MessagesFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shownFragment(activity)));
            // A fresh menu is built for each item, and onCreateOptionsMenu runs before
            // onPrepareOptionsMenu so the checked state reflects the screen just shown.
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(screens[i].getSimpleName() + " checked", menu.findItem(items[i]).isChecked());
        }
        // Settings is opened as a separate UtaPreferencesActivity, not as a fragment in the
        // container.
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(UtaPreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void darkThemePreferencePicksTheDarkTheme() {
        // The theme preference is written before launch, so the activity picks
        // TransitTrackerThemeDark when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("theme", "dark").commit();
        assertEquals(R.style.TransitTrackerThemeDark, launch(null).getThemeResId());
    }

    @Test
    public void messageIntentShowsMessages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE, "message");
        assertTrue(shownFragment(launch(intent)) instanceof MessagesFragment);
    }

    @Test
    public void chooseCardReturnsTheTappedCardsId() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE, "choose_card");
        MainActivity activity = launch(intent);
        ListView cards = waitForCards(activity, 2);

        // Taps the second card.
        cards.performItemClick(cards.getChildAt(1), 1, cards.getItemIdAtPosition(1));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries that card's row id under card_id, and the activity then finishes.
        assertEquals(cards.getItemIdAtPosition(1), shadowOf(activity).getResultIntent().getLongExtra("card_id", -1));
        assertTrue(activity.isFinishing());
    }

    private static List<String> titles(ListView cards) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.card_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the home card, waits for its screen, then goes Back home. */
    private static void openCard(MainActivity activity, String title, Class<?> screen) throws InterruptedException {
        ListView cards = waitForCards(activity, 3);
        int position = titles(cards).indexOf(title);
        cards.performItemClick(cards.getChildAt(position), position, cards.getItemIdAtPosition(position));
        TrackRun.waitUntil(title, () -> screen.isInstance(shownFragment(activity)));
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void openedCardComesFirstWhenSortedByLastUse() throws Exception {
        // The schedule database is installed first, so that opening route 17 adds a third card
        // alongside the two seeded ones.
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        MainActivity activity = launch(null);
        ScheduleRun.openRoute(activity, "17");
        shadowOf(activity).clickMenuItem(R.id.section_home);
        // Home is sorted by last use before any card is opened.
        shadowOf(activity).clickMenuItem(R.id.sort_last_used);

        // Cards are opened in the order Central Transfer, 4, 17, so the expected order is the
        // reverse, with the most recently opened card first.
        openCard(activity, "Central Transfer", CloseStopsMapFragment.class);
        openCard(activity, "4", UtaTrackFragment.class);
        openCard(activity, "17", ScheduleFragment.class);

        List<String> expected = Arrays.asList("17", "4", "Central Transfer");
        // The list is polled up to 40 more times, 50 ms apart, because re-sorting can lag behind
        // the last Back.
        for (int i = 0; i < 40 && !expected.equals(titles(waitForCards(activity, 3))); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, titles(waitForCards(activity, 3)));
    }
}

/*
 * Tests the configuration flow of the home-screen widget and holds two helpers that
 * TrackerShortcutConfigTest reuses. chooseCard plays the card picker: it opens MainActivity with
 * the picker intent, waits for the cards, taps the one with the given title and returns the reply.
 * openApp launches MainActivity with an intent and polls until a screen other than home is
 * showing. The widget test creates a widget, configures it with a picked card, checks the result
 * and the rendered widget, and taps the widget to open the card. A last test checks that
 * configuring without a widget id finishes without starting the picker.
 */
package com.gallatec.transittracker.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaLiteTrackerWidget;
import com.gallatec.utatrackerfree.UtaLiteTrackerWidgetConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.closestops.CloseStopsMapFragment;
import home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class TrackerWidgetConfigTest {
    /**
     * The application supplies preferences, the widget manager and the record of started
     * activities for the widget tap.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the app as the card picker, taps the card with the given title and returns its reply. */
    static Intent chooseCard(Intent picker, String title) throws InterruptedException {
        // The picker intent must ask for the choose_card mode under the full extra key.
        assertEquals("choose_card", picker.getStringExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, picker).setup().get();
        ListView cards = null;
        // Polls up to 100 times with a 50 ms sleep each, about five seconds, until at least two
        // cards appear. Each pass idles the main looper so loader results arrive, and forces a
        // layout so the ListView creates its rows.
        for (int i = 0; i < 100 && (cards == null || cards.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            cards = activity.findViewById(android.R.id.list);
            cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 1080, 1920);
        }
        // Every row whose title matches is clicked; if none matches nothing is clicked and no
        // result is set.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (((TextView) cards.getChildAt(i).findViewById(R.id.card_title)).getText().toString().equals(title)) {
                cards.performItemClick(cards.getChildAt(i), i, cards.getItemIdAtPosition(i));
            }
        }
        return shadowOf(activity).getResultIntent();
    }

    /** Opens the app with the given intent and waits for it to leave the home screen. */
    static Fragment openApp(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment shown = null;
        // Keeps waiting while nothing is shown or HomeFragment is shown, up to the same 100 by 50
        // ms limit, and returns the last fragment even if it is still home.
        for (int i = 0; i < 100 && (shown == null || shown instanceof HomeFragment); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        return shown;
    }

    @Test
    public void widgetShowsTheChosenCardAndItsTapOpensIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The shadow AppWidgetManager creates a widget of UtaLiteTrackerWidget with the monitoring
        // request layout and gives back its id.
        int id = shadowOf(widgets).createWidget(UtaLiteTrackerWidget.class, R.layout.tracker_widget_monitoring_request);

        // The widget id goes in EXTRA_APPWIDGET_ID, as the launcher would pass it.
        Activity config = Robolectric.buildActivity(UtaLiteTrackerWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK, chooseCard(picker.intent, "Central Transfer"));

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result echoes the widget id; the -1 default would show up if it were missing.
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The view that getViewFor returns reflects the update the configuration pushed to the
        // widget.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Central Transfer", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        // The subtitle must hold some text; its exact content is not checked.
        assertTrue(((TextView) widget.findViewById(R.id.subtitle)).getText().length() > 0);

        // Tapping the widget's root layout fires its click intent, which shows up as the
        // application's next started activity.
        widget.findViewById(R.id.layout).performClick();
        Fragment opened = openApp(shadowOf(app).getNextStartedActivity());
        assertTrue(String.valueOf(opened), opened instanceof CloseStopsMapFragment);
    }

    @Test
    public void configuringWithoutAWidgetIdEndsWithoutThePicker() {
        // Without a widget id the activity is already finishing after setup and has started no
        // picker.
        Activity config = Robolectric.buildActivity(UtaLiteTrackerWidgetConfig.class).setup().get();
        assertTrue(config.isFinishing());
        assertNull(shadowOf(config).getNextStartedActivityForResult());
    }
}

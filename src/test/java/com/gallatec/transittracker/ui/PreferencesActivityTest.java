/*
 * Tests UtaPreferencesActivity as reached from MainActivity's settings menu item. One test checks
 * each preference's default state. Another writes a schedule file with a card row pointing at it,
 * turns on sd_card, and expects the file moved to external files and the card's json column
 * updated. A third picks the dark theme and expects the settings screen to finish and start
 * MainActivity in that theme. openSettings builds the settings activity from the intent
 * MainActivity started, so each test follows the menu path.
 */
package com.gallatec.transittracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.history.CardStore;
import utalite.UtaLiteCardStore;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens Settings from the main screen's menu. */
    private static UtaPreferencesActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        // The intent recorded from the menu click builds the settings activity, so it opens with
        // whatever that click sent.
        return Robolectric.buildActivity(UtaPreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsOfferThePreferencesTheAppReads() {
        UtaPreferencesActivity settings = openSettings();

        // Each key must resolve to a CheckBoxPreference that starts checked; a missing key or a
        // different preference type makes the loop throw, and the key serves as the assertion
        // message.
        String[] checkedByDefault = {"combine_services", "show_my_location", "show_search_location", "shape", "stops",
                "fit_vehicles", "show_information_panels", "show_countdown", "message_notification",
                "notification_vibrate", "notification_light"};
        for (String key : checkedByDefault) {
            assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        for (String key : new String[] {"sd_card", "satellite", "traffic", "rotation", "screen_on", "contrast_stops"}) {
            assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        // Each pair holds a list preference's key and its expected default value; the key also
        // serves as the assertion message.
        String[][] lists = {{"theme", "light"}, {"interval", "10"}, {"schedule_updates", "2"}, {"initial_zoom_level", "4"}};
        for (String[] list : lists) {
            assertEquals(list[0], list[1], ((ListPreference) settings.findPreference(list[0])).getValue());
        }
        // notification_sound is only checked for presence, not for a default value.
        assertTrue(settings.findPreference("notification_sound") != null);
    }

    @Test
    public void sdCardMovesTheScheduleFilesAndRepointsTheirCards() throws Exception {
        // Only the file's path and where it ends up matter, so its content is a minimal JSON
        // object.
        File schedule = new File(app.getFilesDir(), "4.json");
        try (FileWriter writer = new FileWriter(schedule)) {
            writer.write("{}");
        }
        CardStore store = new UtaLiteCardStore();
        ContentValues card = new ContentValues();
        // The card row holds type schedule, the route as title, and the file's absolute path in
        // json, which the move must rewrite.
        card.put("type", "schedule");
        card.put("title", "4");
        card.put("json", schedule.getAbsolutePath());
        app.getContentResolver().insert(store.getCardsUri(), card);
        UtaPreferencesActivity settings = openSettings();

        ((CheckBoxPreference) settings.findPreference("sd_card")).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        File moved = new File(app.getExternalFilesDir(null), "4.json");
        assertTrue(moved.exists());
        // The original file must be gone, so the files are moved rather than copied.
        assertFalse(schedule.exists());
        // Only schedule cards are queried, and the one inserted above is read from the first row.
        try (Cursor cursor = app.getContentResolver().query(store.getCardsUri(), null, "type=?", new String[] {"schedule"}, null)) {
            cursor.moveToFirst();
            assertEquals(moved.getAbsolutePath(), store.readJson(cursor));
        }
    }

    @Test
    public void themeChangeBringsTheMainScreenBackInThatTheme() {
        UtaPreferencesActivity settings = openSettings();

        ((ListPreference) settings.findPreference("theme")).setValue("dark");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.isFinishing());
        Intent main = shadowOf(settings).getNextStartedActivity();
        // Building MainActivity from that started intent shows which theme it applies on creation.
        assertEquals(R.style.TransitTrackerThemeDark,
                Robolectric.buildActivity(MainActivity.class, main).setup().get().getThemeResId());
    }
}

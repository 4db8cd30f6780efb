/*
 * Checks that a failed message fetch by UtaLiteGetMessagesService leaves the basic rows already in
 * the card store in place. The test points the api_url preference at an unreachable address and
 * seeds one row. It then runs the service's intent handling and queries the same URI, expecting
 * that row back.
 */
package com.gallatec.transittracker.messages;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.gallatec.utatrackerfree.UtaLiteGetMessagesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import app.history.CardStore;
import utalite.UtaLiteCardStore;

@RunWith(RobolectricTestRunner.class)
public class GetMessagesServiceTest {

    @Test
    public void failedFetchKeepsTheStoredMessages() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing listens on port 1, so the fetch fails.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", "http://127.0.0.1:1").commit();
        CardStore store = new UtaLiteCardStore();
        // The row is written through the content resolver before the service runs, so any count
        // other than one afterwards means the service cleared or added rows.
        app.getContentResolver().insert(store.getBasicUri(), store.createBasicValues(new Date(), "Kept"));

        // handleIntent runs the service's work on the test thread, so the query below sees its
        // finished result.
        Robolectric.buildIntentService(UtaLiteGetMessagesService.class).handleIntent();

        try (Cursor cursor = app.getContentResolver().query(store.getBasicUri(), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Kept", store.readBasicText(cursor));
        }
    }
}

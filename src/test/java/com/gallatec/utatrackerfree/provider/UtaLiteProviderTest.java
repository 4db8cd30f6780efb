/*
 * Tests UtaLiteProvider through the ContentResolver and UtaLiteCardStore. The first test checks
 * that sorting cards by title compares titles as numbers. The second checks that applyBatch is
 * all-or-nothing, so a batch that fails partway leaves the messages table unchanged.
 */
package com.gallatec.utatrackerfree.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import home.HomeFragment;
import utalite.UtaLiteCardStore;

@RunWith(RobolectricTestRunner.class)
public class UtaLiteProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final UtaLiteCardStore store = new UtaLiteCardStore();

    @Test
    public void titleSortIsNumeric() {
        // Titles are inserted as 10, 9, 2. Sorting them as text would give "10 2 9"; sorting them
        // as numbers gives "2 9 10".
        for (String title : new String[] {"10", "9", "2"}) {
            ContentValues values = new ContentValues();
            values.put("type", "schedule");
            values.put("title", title);
            resolver.insert(UtaLiteProvider.CARDS_URI, values);
        }

        // loadInBackground is called directly on the test thread, so the sorted cursor comes back
        // synchronously.
        Cursor cursor = ((CursorLoader) store.createSortedLoader(RuntimeEnvironment.getApplication(), HomeFragment.Sort.Title)).loadInBackground();

        StringBuilder titles = new StringBuilder();
        while (cursor.moveToNext()) {
            titles.append(store.readTitle(cursor)).append(' ');
        }
        assertEquals("2 9 10 ", titles.toString());
    }

    /**
     * One message "old" exists before the batch runs.
     */
    @Test
    public void failedBatchLeavesMessagesAsTheyWere() throws Exception {
        resolver.insert(UtaLiteProvider.MESSAGES_URI, store.createBasicValues(new Date(), "old"));
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(UtaLiteProvider.MESSAGES_URI).build());
        // The delete comes first and the insert to an unknown path throws
        // IllegalArgumentException. The message that survives proves the delete was rolled back.
        ops.add(ContentProviderOperation.newInsert(Uri.parse("content://" + UtaLiteProvider.AUTHORITY + "/unknown")).build());

        try {
            resolver.applyBatch(UtaLiteProvider.AUTHORITY, ops);
            // Reaching this line means the batch did not throw.
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Cursor cursor = resolver.query(UtaLiteProvider.MESSAGES_URI, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("old", store.readBasicText(cursor));
    }
}

/*
 * Checks that opening the messages section replaces a message already stored on the device with
 * the ones the local TransitApiServer returns, newest first. A row is inserted through the content
 * resolver before the activity starts. The menu click queues UtaLiteGetMessagesService, the test
 * runs that service itself, and then it polls the list until the expected first row shows.
 */
package messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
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
public class MessagesFragmentTest {

    @Test
    public void openingMessagesReplacesThemWithTheServersNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).commit();
        CardStore store = new UtaLiteCardStore();
        // The row goes in through the store's basic URI with the current time, so it exists before
        // MainActivity loads anything.
        app.getContentResolver().insert(store.getBasicUri(), store.createBasicValues(new Date(), "An old message"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.section_messages);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Other services started during launch are skipped until the messages service's intent
        // turns up.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(UtaLiteGetMessagesService.class.getName()));
        // Robolectric does not run started IntentServices by itself. handleIntent runs the
        // service's work synchronously on the test thread.
        Robolectric.buildIntentService(UtaLiteGetMessagesService.class, service).handleIntent();

        ListView list = activity.findViewById(android.R.id.list);
        // The loop polls up to 100 times with 50 ms apart. text returns null while row 0 is
        // missing, so equals stays false until the row appears.
        for (int i = 0; i < 100 && !"Route 29 now runs every day, with trips every 30 minutes from 5 am to midnight."
                .equals(text(list, 0, R.id.text)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly three rows must remain, which means the inserted message is no longer listed.
        assertEquals(3, list.getChildCount());
        assertEquals("Route 17 runs every 30 minutes on weekdays and every hour on weekends.", text(list, 2, R.id.text));
        // The time column holds a relative age such as "5m", or "now".
        assertTrue(text(list, 0, R.id.time).matches("\\d+(y|mo|d|h|m|s)|now"));
    }

    private static String text(ListView list, int row, int id) {
        // The list is measured and laid out on every call so that ListView creates child rows for
        // the adapter's current data. The method returns null when there are not yet enough rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount() > row
                ? ((TextView) list.getChildAt(row).findViewById(id)).getText().toString() : null;
    }
}

/*
 * Runs MainActivity with one schedule card inserted through the lite provider. The test opens the
 * card's menu and taps its first item, then checks that the file named in the card's json column
 * is gone and the list is empty. findList searches a view tree for the first ListView, and cards
 * lets pending work on the main looper finish, then lays out the card list at a fixed size so its
 * rows exist as child views.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.provider.UtaLiteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TransitCardAdapterTest {

    /**
     * Depth-first: the view itself is checked first, then each child in order; null means no
     * ListView was found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static ListView cards(MainActivity activity) throws InterruptedException {
        // Twenty rounds of idling plus 50 ms sleeps, about one second in all, give background
        // loads time to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ListView list = activity.findViewById(android.R.id.list);
        // getChildCount counts only laid-out rows, so the list is measured and laid out at
        // 1080x1920 before it is counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void deletingAScheduleCardDeletesItsFile() throws Exception {
        // The file lies where the card's json column says, not where the title would put it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "schedule-4.json");
        // createNewFile returns false if the file already exists, so this also proves the test
        // starts without it.
        assertTrue(file.createNewFile());
        ContentValues card = new ContentValues();
        card.put("type", "schedule");
        card.put("title", "4");
        card.put("json", file.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(UtaLiteProvider.CARDS_URI, card);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = cards(activity);
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Position 0 of the popup's list is the item whose effect is checked below.
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));

        assertFalse(file.exists());
        // cards idles and lays out again, so the row count reflects the deletion.
        assertEquals(0, cards(activity).getChildCount());
    }
}

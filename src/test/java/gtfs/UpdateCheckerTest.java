/*
 * Tests the schedule database update check run by MainActivity. On start, the app offers a newer
 * database in a dialog fragment tagged "dialog". Yes downloads and installs it, while a server
 * that answers 500 closes the progress dialog and keeps the old file. No stores a reminder time
 * that suppresses the offer on the next start. Checking on demand with a current database reports
 * that it is up to date. Every test reads and writes the shared preferences through
 * ScheduleRun.preferences.
 */
package gtfs;

import static app.schedule.ScheduleRun.preferences;
import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import app.schedule.ScheduleRun;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private String url;

    @Before
    public void useStandIn() {
        // The address from useStandIn is kept so that tests can install the database from it
        // before launch.
        url = ScheduleRun.useStandIn();
    }

    /** Waits for the offer of a newer database made at the start. */
    private static AlertDialog offer(MainActivity activity) throws InterruptedException {
        waitUntil("update offer", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void startOffersTheNewerDatabaseAndYesInstallsIt() throws Exception {
        MainActivity activity = ScheduleRun.launch();

        offer(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The installed version is recorded in gtfs_database_version only after the install
        // completes.
        waitUntil("installed version", () -> preferences().getInt("gtfs_database_version", 0) == ScheduleRun.DATABASE_VERSION);

        // The last dialog is the download progress, and it must have reached 100.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertTrue(activity.getDatabasePath("gtfs.sqlite").length() > 0);
        shadowOf(activity).clickMenuItem(R.id.section_schedules);
        MultiAutoCompleteTextView route = ScheduleRun.shown(activity).getView().findViewById(R.id.route_number);
        waitUntil("route suggestions", () -> route.getAdapter() != null);
        // After the install, the route field of the schedules screen offers three suggestions.
        assertEquals(3, route.getAdapter().getCount());
    }

    @Test
    public void aDownloadRefusedByTheServerClosesItsProgressAndKeepsTheOldDatabase() throws Exception {
        ScheduleRun.installDatabase(url);
        // The current database is installed but its recorded version is reset to 0, so the start
        // still offers an update.
        preferences().edit().putInt("gtfs_database_version", 0).commit();
        MainActivity activity = ScheduleRun.launch();
        long size = activity.getDatabasePath("gtfs.sqlite").length();
        AlertDialog dialog = offer(activity);
        // Port 0 lets the system pick a free port, and every request gets status 500 with no body,
        // since a length of -1 means none.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        // api_url is switched only after the offer is up, so only the download request reaches the
        // refusing server.
        preferences().edit().putString("api_url", "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        refusing.stop(0);
        assertEquals(0, preferences().getInt("gtfs_database_version", 0));
        // The version stays 0 and the database file keeps its old size.
        assertEquals(size, activity.getDatabasePath("gtfs.sqlite").length());
    }

    @Test
    public void noSetsTheChosenReminderAndTheStartAsksNothingBeforeIt() throws Exception {
        AlertDialog dialog = offer(ScheduleRun.launch());
        ((Spinner) dialog.findViewById(R.id.reminder_spinner)).setSelection(2);
        long now = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long reminder = preferences().getLong("gtfs_update_check", 0);
        // Seven days is 7 × 86,400,000 = 604,800,000 ms after now, allowed to be off by up to one
        // minute.
        assertEquals(now + 7 * DAY, reminder, 60000);
        MainActivity again = ScheduleRun.launch();
        // A one-second sleep followed by idling gives a second start time to make its offer, which
        // it must not do before the reminder is due.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void checkOnDemandSaysWhenTheDatabaseIsUpToDate() throws Exception {
        ScheduleRun.installDatabase(url);
        MainActivity activity = ScheduleRun.launch();

        shadowOf(activity).clickMenuItem(R.id.check_for_updates);
        // With a current database, the on-demand check answers with an appcompat AlertDialog
        // rather than the "dialog" offer fragment.
        waitUntil("up to date", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your route/stops database is up to date.", message.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}

package app.schedule;

import static app.schedule.ScheduleRun.list;
import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RouteNumberFragmentTest {
    /**
     * Highlight view ids in calendar order, Sunday first, which fixes the order of the flags that
     * services() writes.
     */
    private static final int[] DAYS = {R.id.sunday_highlight, R.id.monday_highlight, R.id.tuesday_highlight,
            R.id.wednesday_highlight, R.id.thursday_highlight, R.id.friday_highlight, R.id.saturday_highlight};

    @Before
    public void start() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
    }

    /** The services listed, each as its name and the days it is highlighted on, Sunday first. */
    private static String services(MainActivity activity) {
        ListView list = list(activity);
        StringBuilder services = new StringBuilder();
        // Each row gives its name, a space and seven flags, such as "Southbound 0111110" for a
        // weekday-only service, and rows are joined by ", ".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            services.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ');
            for (int day : DAYS) {
                services.append(row.findViewById(day).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            services.append(i + 1 < list.getChildCount() ? ", " : "");
        }
        return services.toString();
    }

    @Test
    public void routeNumberShowsTodaysServicesAndTheDateButtonAnotherDays() throws Exception {
        MainActivity activity = ScheduleRun.launch();

        shadowOf(activity).clickMenuItem(R.id.section_schedules);
        // Typing goes through the app's on-screen keyboard: touching the field brings it up, and
        // "Done" is tapped as a key, which starts the lookup.
        ScheduleRun.type(activity, R.id.route_number, "4", "Done");
        ScheduleRun.services(activity);

        // Route 4 runs both ways on weekdays, on Saturdays and on Sundays, each with its own timetable.
        String days = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "1000000"
                : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? "0000001" : "0111110";
        // The expected flags depend on the real day of the run; on a Wednesday both services read
        // 0111110.
        assertEquals("Southbound " + days + ", Northbound " + days, services(activity));

        Button date = (Button) ((ViewGroup) activity.findViewById(R.id.date_layout)).getChildAt(0);
        date.performClick();
        Calendar sunday = Calendar.getInstance();
        // Moves to the next Sunday: with Sunday as 1, adding 8 minus DAY_OF_WEEK adds 7 days from
        // a Sunday, 5 from a Tuesday (3) and 1 from a Saturday (7).
        sunday.add(Calendar.DATE, 8 - sunday.get(Calendar.DAY_OF_WEEK));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH), sunday.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(sunday.getTime()), date.getText().toString());
        assertEquals("Southbound 1000000, Northbound 1000000", services(activity));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ScheduleRun.shown(activity) instanceof RouteNumberFragment);
    }

    @Test
    public void pickedSuggestionOpensItsRoute() throws Exception {
        MainActivity activity = ScheduleRun.launch();
        shadowOf(activity).clickMenuItem(R.id.section_schedules);
        AutoCompleteTextView field = ScheduleRun.shown(activity).getView().findViewById(R.id.route_number);
        // The field gets its adapter only once the route list has loaded, so the test waits for it
        // before typing.
        waitUntil("routes", () -> field.getAdapter() != null);

        ScheduleRun.type(activity, R.id.route_number, "2");
        waitUntil("suggestions", () -> field.getAdapter().getCount() > 0);
        // Under Robolectric the list does not drop down by itself once the suggestions arrive.
        field.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // The row is built straight from the adapter so that its number and name can be read; the
        // first suggestion for "2" is route 29.
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("29 Foothill Connector", ((TextView) row.findViewById(R.id.number)).getText() + " "
                + ((TextView) row.findViewById(R.id.name)).getText());
        // The click picks the suggestion and "Done" submits it, so the services shown are route
        // 29's, both running every day.
        suggestions.performItemClick(row, 0, 0);
        ScheduleRun.type(activity, R.id.route_number, "Done");
        ScheduleRun.services(activity);

        assertEquals("Northbound 1111111, Southbound 1111111", services(activity));
    }

    @Test
    public void emptyInputAsksForANumberAndAnUnknownRouteFails() throws Exception {
        MainActivity activity = ScheduleRun.launch();

        // A route of only a space counts as empty and is answered with the provide_number toast.
        ScheduleRun.searchRoute(activity, " ");
        assertEquals(activity.getString(R.string.provide_number), ShadowToast.getTextOfLatestToast());

        // Route 99 gets the download-failed dialog with the number filled in, and the progress
        // dialog, the first one shown, must be closed by then.
        ScheduleRun.searchRoute(activity, "99");
        waitUntil("failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.route_download_failed, "99"), shadowOf(dialog).getMessage().toString());
        assertFalse(((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).isShowing());

        // The check answers, then the server is out of reach for the download.
        dialog.dismiss();
        ScheduleRun.searchRoute(activity, "4");
        ScheduleRun.preferences().edit().putString("api_url", "http://127.0.0.1:9").commit();
        waitUntil("download failure", () -> activity.getString(R.string.route_download_failed, "4")
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void turningTheScreenAsTheRouteListLoadsIsHarmless() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A paused executor replaces the AsyncTask one, so background loads run only when runAll
        // is called and the test decides when each one finishes.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);

        shadowOf(controller.get()).clickMenuItem(R.id.section_schedules);
        shadowOf(Looper.getMainLooper()).idle();
        // runAll finishes the queued load, then recreate() replaces the activity without the main
        // looper idled in between; a second runAll completes any load the new activity queued, and
        // the rebuilt field must hold three routes.
        loads.runAll();
        controller.recreate();
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView route = ScheduleRun.shown(controller.get()).getView().findViewById(R.id.route_number);
        assertEquals(3, route.getAdapter().getCount());
    }
}

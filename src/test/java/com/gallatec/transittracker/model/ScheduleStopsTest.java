/*
 * Checks that ScheduleStops still finds a favourite card's service in route 4's schedule when that
 * service's days leave out today. ScheduleRun installs the schedule database, launches
 * MainActivity and opens route 4. The test then initializes ScheduleStops with today's date and
 * waits on its completion callback before reading the chosen service.
 */
package com.gallatec.transittracker.model;

import static app.schedule.ScheduleRun.waitUntil;
import static org.junit.Assert.assertEquals;

import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import app.schedule.ScheduleRun;

@RunWith(RobolectricTestRunner.class)
public class ScheduleStopsTest {
    @Test
    public void aServiceNotRunningOnTheDateIsFoundOnItsOwnDays() throws Exception {
        ScheduleRun.installDatabase(ScheduleRun.useStandIn());
        MainActivity activity = ScheduleRun.launch();
        ScheduleRun.openRoute(activity, "4");
        // A favourite card of route 4's southbound service on days other than today's.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Day strings start on Sunday, so on a weekend the card names the weekdays and on a
        // weekday Sunday alone; either way today is left out.
        String days = today == Calendar.SUNDAY || today == Calendar.SATURDAY ? "0111110" : "1000000";
        ScheduleStops stops = new ScheduleStops("4", "4", "Canyon Line", true, "Southbound", days, "101", "106");

        // A one-element array lets the lambda set a flag that waitUntil can poll, since a lambda
        // can only capture effectively final locals.
        boolean[] initialized = new boolean[1];
        stops.initialize(activity, activity.getCardStore(), new Date(), () -> initialized[0] = true);
        waitUntil("initialized", () -> initialized[0]);

        // Comparing both the days and the name checks that the service found is the card's off-day
        // one.
        assertEquals(days, stops.getService().getDays().toString());
        assertEquals("Southbound", stops.getService().getName());
    }
}

/*
 * Checks when an alert definition queues a job run and when its daily alarm is set to fire. Each
 * test first shifts the default time zone so local time is about noon, which fixes where each
 * hand-built window falls against the clock, and restores the zone afterwards. Setup also empties
 * JobIntentService's static enqueuer cache. The alerts are built for route 29 at stop 20113 with
 * all seven days switched on.
 */
package com.gallatec.transittracker.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;
import com.gallatec.utatrackerfree.UtaLiteAlertService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import utalite.UtaLiteAlertDao;

@RunWith(RobolectricTestRunner.class)
public class AlertDefinitionTest {
    private Context context;
    private JobScheduler jobs;
    private AlarmManager alarmManager;
    private TimeZone zone;

    /**
     * Alerts keep local times of day: make it about noon, so that the windows of a whole day hold
     * whenever the tests run. Returns the zone it replaces.
     */
    public static TimeZone atNoon() {
        TimeZone zone = TimeZone.getDefault();
        // The offset is 12 minus the UTC hour: at 15:40 UTC the zone becomes GMT-03:00 and local
        // time 12:40; offsets range from GMT+12:00 to GMT-11:00, and the minutes stay as they are.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00",
                12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        return zone;
    }

    @Before
    public void setUp() throws Exception {
        zone = atNoon();
        context = RuntimeEnvironment.getApplication();
        jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // JobIntentService keeps the JobScheduler of the first test's application: forget it.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it is made accessible and read with a null instance.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Puts back the zone that atNoon replaced, so later tests see the original default.
        TimeZone.setDefault(zone);
    }

    /**
     * Builds an unsaved alert dated today with the given start and end times of day; seconds and
     * milliseconds are left as those of now.
     */
    private static AlertDefinition alert(int startHour, int startMinute, int endHour, int endMinute) {
        AlertDefinition alert = new UtaLiteAlertDefinition();
        alert.setRouteNumber("29");
        alert.setStopNumber("20113");
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, startHour);
        time.set(Calendar.MINUTE, startMinute);
        alert.setStartTime(time.getTime());
        time.set(Calendar.HOUR_OF_DAY, endHour);
        time.set(Calendar.MINUTE, endMinute);
        alert.setEndTime(time.getTime());
        for (int i = 0; i < 7; i++) {
            alert.getDays()[i] = true;
        }
        return alert;
    }

    @Test
    public void runStartsOnlyOnAChosenDayWithinTheWindow() {
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 indexes the days array with Sunday as
        // 0.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        AlertDefinition alert = alert(0, 0, 23, 59);
        // With a whole-day window but today switched off, no job may be queued.
        alert.getDays()[today] = false;
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        dao.save(alert);
        dao.close();
        alert.dispatchIfActive(context);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // Nor does an alarm of that day do anything.
        AlertService service = Robolectric.setupService(UtaLiteAlertService.class);
        service.onHandleWork(new Intent().setData(alert.getDataUri()));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        alert.getDays()[today] = true;
        alert.dispatchIfActive(context);
        JobInfo job = jobs.getPendingJob(AlertService.jobId);
        assertEquals(UtaLiteAlertService.class.getName(), job.getService().getClassName());

        jobs.cancelAll();
        // A window from 00:00 to 00:00 is already over at noon, so no job is queued.
        alert(0, 0, 0, 0).dispatchIfActive(context);
        assertNull(jobs.getPendingJob(AlertService.jobId));
    }

    @Test
    public void dailyAlarmIsArmedForTheNextStart() {
        Calendar now = Calendar.getInstance();
        // At about noon a 23:59 start still lies ahead today.
        alert(23, 59, 23, 59).scheduleRepeating(context, alarmManager);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        Calendar expected = (Calendar) now.clone();
        expected.set(Calendar.HOUR_OF_DAY, 23);
        expected.set(Calendar.MINUTE, 59);
        expected.set(Calendar.SECOND, 0);
        // Seconds are zeroed but milliseconds are not, so both sides are compared in whole
        // seconds.
        assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // A start already passed today is first armed tomorrow.
        alarmManager.cancel(alarm.operation);
        alert(0, 0, 23, 59).scheduleRepeating(context, alarmManager);
        expected.add(Calendar.DAY_OF_MONTH, 1);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        assertEquals(expected.getTimeInMillis() / 1000,
                shadowOf(alarmManager).getScheduledAlarms().get(0).triggerAtTime / 1000);
    }
}

/*
 * Runs alerts end to end against a transit API server and the schedule database downloaded from
 * it. Alarms are fired through the shadow alarm manager, the service's work step is called
 * directly with each alarm's data and extras, and the posted notifications, stored errors, rearmed
 * alarms and log file are checked. Live vehicle positions decide the target points, so tests poll
 * the route until a vehicle sits well away from both ends of its path. In these tests notification
 * id 1 holds the alert and id 2 its error.
 */
package com.gallatec.transittracker.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;
import com.gallatec.utatrackerfree.UtaLiteAlertService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.geo.GeoPoint;
import utagtfs.UtaDatabaseHelper;
import utalite.UtaLiteAlertDao;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = AlertDefinitionTest.atNoon();
        context = RuntimeEnvironment.getApplication();
        String url = standin.api.TransitApiServer.start();
        // The app is pointed at the server through the api_url preference, and the schedule
        // database is downloaded from the same server into gtfs.sqlite.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_url", url).commit();
        // The databases directory may not exist before any database is opened, so it is created
        // first; REPLACE_EXISTING lets the copy overwrite a file left by an earlier test.
        context.getDatabasePath("gtfs.sqlite").getParentFile().mkdirs();
        try (InputStream in = new URL(url + "/uta/database/download/1").openStream()) {
            Files.copy(in, context.getDatabasePath("gtfs.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** An enabled alert for every day, between the given times of day. */
    private AlertDefinition save(String route, String stop, AlertDefinition.AlertTrigger type, GeoPoint target,
                                 int startHour, int endHour, int endMinute) {
        AlertDefinition alert = new UtaLiteAlertDefinition();
        alert.setTitle("Home");
        alert.setRouteNumber(route);
        alert.setStopNumber(stop);
        alert.setType(type);
        // The distance of 0.25 shows up as "0.25 miles" in the distance test's messages, and the
        // time-after test lowers the window to 1 for a one-minute delay.
        alert.setDistance(0.25);
        alert.setTimeWindow(10);
        alert.setLocation(target);
        // Both times are dated today; the start minute is 0 and seconds are left as those of now.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, startHour);
        time.set(Calendar.MINUTE, 0);
        alert.setStartTime(time.getTime());
        time.set(Calendar.HOUR_OF_DAY, endHour);
        time.set(Calendar.MINUTE, endMinute);
        alert.setEndTime(time.getTime());
        for (int i = 0; i < 7; i++) {
            alert.getDays()[i] = true;
        }
        // The alert is saved because a step receives only its data URI and the alarm's extras.
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        dao.save(alert);
        dao.close();
        return alert;
    }

    /**
     * Reloads the alert by index with a fresh DAO, so the error the service stored is read back
     * rather than this test's in-memory copy.
     */
    private AlertDefinition stored(int id) {
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        AlertDefinition alert = dao.get(id);
        dao.close();
        return alert;
    }

    /**
     * Fires the alarm (its broadcast reaches UtaLiteAlertReceiver, which queues the job) and runs
     * the job's step with the intent the receiver hands over.
     */
    private void runStep(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the fired broadcast before the saved intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        AlertService service = Robolectric.setupService(UtaLiteAlertService.class);
        // The work goes straight to onHandleWork rather than through the job scheduler, carrying
        // the alarm's data URI and its extras, such as the step state.
        service.onHandleWork(new Intent(context, UtaLiteAlertService.class).setData(intent.getData()).putExtras(intent));
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        // Fails unless exactly one alarm is armed, so a step that leaves an extra alarm behind is
        // caught.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0);
    }

    /** The route's path for this vehicle as the service builds it, offsets in meters. */
    private ArrayList<GeoPoint> path(Vehicle vehicle) throws Exception {
        UtaDatabaseHelper gtfs = new UtaDatabaseHelper(context);
        List<LatLng> shape = gtfs.getVehiclePolyline(vehicle);
        gtfs.close();
        // Each segment is interpolated, and the first point of every segment after the first is
        // dropped so a shared vertex appears once; smooth then changes the whole path in place.
        ArrayList<GeoPoint> path = new ArrayList<>();
        for (int i = 0; i < shape.size() - 1; i++) {
            ArrayList<GeoPoint> points = GeoPoint.interpolate(new GeoPoint(shape.get(i).latitude, shape.get(i).longitude),
                    new GeoPoint(shape.get(i + 1).latitude, shape.get(i + 1).longitude));
            path.addAll(i == 0 ? points : points.subList(1, points.size()));
        }
        GeoPoint.smooth(path);
        return path;
    }

    private static int closest(List<GeoPoint> path, GeoPoint point) {
        // Linear scan; the strict less-than keeps the earliest of equally close points, and an
        // empty list gives 0.
        int index = 0;
        for (int i = 1; i < path.size(); i++) {
            if (path.get(i).distanceTo(point) < path.get(index).distanceTo(point)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * A route 29 vehicle with at least 600 m of its path behind and ahead of it, and the point
     * `ahead` meters further along its path (behind it when negative).
     */
    private Object[] vehicleAndPoint(double ahead) throws Exception {
        // Both vehicles reach the ends of the route together: then wait, two minutes at most.
        for (int wait = 0; wait < 30; wait++) {
            for (Vehicle vehicle : Api.getTrack(context, "route", "29").execute().body().getVehicles()) {
                ArrayList<GeoPoint> path = path(vehicle);
                // The vehicle's offset is that of its nearest path point, in meters from the start
                // of the path.
                double offset = path.get(closest(path, new GeoPoint(vehicle.getLatitude(), vehicle.getLongitude()))).getOffset();
                // Vehicles within 600 m of either end are skipped: on a 5000 m path only offsets
                // between 600 and 4400 qualify.
                if (offset > 600 && offset < path.get(path.size() - 1).getOffset() - 600) {
                    for (GeoPoint point : path) {
                        // The first point at or past offset + ahead is taken: with the vehicle at
                        // 1000 m and ahead 60, the first point at 1060 m or beyond; a negative
                        // ahead gives a point behind the vehicle, and a vehicle with no such point
                        // is passed over.
                        if (point.getOffset() >= offset + ahead) {
                            return new Object[]{vehicle, point};
                        }
                    }
                }
            }
            // No vehicle qualified in this poll, so the route is polled again five seconds later.
            Thread.sleep(5000);
        }
        throw new AssertionError("no route 29 vehicle in mid route");
    }

    private static String bigText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void rebootArmsTheAlertWhoseRunNotifiesWhenTheVehicleArrives() throws Exception {
        Object[] found = vehicleAndPoint(60);
        Vehicle vehicle = (Vehicle) found[0];
        AlertDefinition alert = save("29", "20113", AlertDefinition.AlertTrigger.Arrival, (GeoPoint) found[1], 0, 23, 59);

        // The boot broadcast arms the saved alert's daily alarm; idling the looper lets the
        // receiver run before the alarms are read.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm daily = onlyAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // The alert's index is carried in the alarm's data URI, which is all that identifies the
        // alert to a step besides the extras.
        assertEquals("uta_lite_alert://alert/id/" + alert.getIndex(), shadowOf(daily.operation).getSavedIntent().getDataString());

        // First sighting: the vehicle is followed, and the next poll is armed 5 s on.
        runStep(daily);
        assertNull(notifications.getNotification(1));
        // The follow-up poll is the last alarm armed; interval 0 makes it one-shot, unlike the
        // daily alarm.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1);
        assertEquals(0, next.interval);
        assertTrue(next.triggerAtTime - System.currentTimeMillis() <= 5000);

        // Next fix, within 100 m of the stop: the alert is posted.
        Thread.sleep(1100);
        runStep(next);
        Notification notification = notifications.getNotification(1);
        assertNotNull(notification);
        assertEquals("Transit alert", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Home - Vehicle " + vehicle.getNumber() + " (29 - " + vehicle.getDirection()
                + ") is arriving at stop 20113, Sego Lily Court.", bigText(notification));
        // Another alert's run then ends in its error, whose tap opens the alerts list.
        step(save("99", "20113", AlertDefinition.AlertTrigger.Arrival, new GeoPoint(40.69, -111.84), 0, 0, 0), null);
        // That alert's 00:00 to 00:00 window is over by noon and route 99 shows no vehicle, so its
        // single step posts error notification id 2.
        Intent error = shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent();
        assertEquals("alerts", error.getStringExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE));
        // The first one's tap still opens the alert's message (AlertMessageFragmentTest goes on from there).
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("alert", tap.getStringExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE));
        assertEquals(vehicle.getNumber(), tap.getBundleExtra(TransitTrackerActivity.EXTRA_ARGS).getString("alert_vehicle_number"));
        // Both taps start a new task, which their clear-task flag needs.
        assertTrue((tap.getFlags() & error.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Its "Track vehicle" action passes FLAG_IMMUTABLE, which Android 12 and later require.
        assertTrue(shadowOf(notification.actions[0].actionIntent).isImmutable());
    }

    @Test
    public void windowEndingWithNoVehicleSeenPostsTheErrorAndRearmsTheDailyAlarm() throws Exception {
        // Route 99 shows no vehicle; the first step inside the whole-day window must not post the
        // error yet.
        AlertDefinition alert = save("99", "20113", AlertDefinition.AlertTrigger.Arrival, new GeoPoint(40.69, -111.84), 0, 23, 59);
        alert.scheduleRepeating(context, (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        runStep(onlyAlarm());
        assertNull(notifications.getNotification(2));

        // The window has ended by the next step.
        Calendar end = Calendar.getInstance();
        end.setTime(alert.getEndTime());
        // Moving the end to 00:00 today puts the window behind the noon clock, so the next step
        // finds it over.
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        alert.setEndTime(end.getTime());
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        dao.save(alert);
        dao.close();
        runStep(onlyAlarm());

        Notification notification = notifications.getNotification(2);
        assertEquals("Transit alert error", notification.extras.getString(Notification.EXTRA_TITLE));
        String error = stored(alert.getIndex()).getError();
        assertTrue(error, error.startsWith("No route 99 vehicles met these conditions for stop 20113 between "));
        // After the error the one-shot poll is gone and only the daily alarm remains for the next
        // day.
        assertEquals(AlarmManager.INTERVAL_DAY, onlyAlarm().interval);
    }

    /** One job step for the alert, with the extras of the alarm that armed it, if any. */
    private void step(AlertDefinition alert, Intent alarm) {
        Intent intent = new Intent(context, UtaLiteAlertService.class).setData(alert.getDataUri());
        if (alarm != null) {
            // The alarm's extras carry its step state into this call; with no alarm the step gets
            // none, as for the first step of a run.
            intent.putExtras(alarm);
        }
        AlertService service = Robolectric.setupService(UtaLiteAlertService.class);
        service.onHandleWork(intent);
    }

    private Intent alarmOf(AlertDefinition alert) {
        // Returns the saved intent of the first alarm whose data URI matches the alert's, or null
        // when none is armed; this tells apart the alarms of two alerts armed at once.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (alert.getDataUri().equals(intent.getData())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void distanceTriggersMoveTheTriggerPointBeforeOrAfterTheStop() throws Exception {
        // A quarter mile is 402.336 m: the approaching alert's target is 462.336 m ahead of its
        // vehicle, so a quarter mile before it lies 60 m ahead, and the leaving alert's target is
        // 342.336 m behind, so a quarter mile past it again lies 60 m ahead.
        double quarterMile = 0.25 * 1609.344;
        Object[] before = vehicleAndPoint(quarterMile + 60);
        AlertDefinition approaching = save("29", "20113", AlertDefinition.AlertTrigger.DistanceBefore, (GeoPoint) before[1], 0, 23, 59);
        Object[] after = vehicleAndPoint(60 - quarterMile);
        AlertDefinition leaving = save("29", "20112", AlertDefinition.AlertTrigger.DistanceAfter, (GeoPoint) after[1], 0, 23, 59);
        step(approaching, null);
        step(leaving, null);
        // The first step of each alert only starts following its vehicle, so nothing is posted
        // yet.
        assertNull(notifications.getNotification(1));
        Thread.sleep(1100);

        // Both alerts post under id 1, so each message is read right after its own step.
        step(approaching, alarmOf(approaching));
        assertEquals("Home - Vehicle " + ((Vehicle) before[0]).getNumber() + " (29 - " + ((Vehicle) before[0]).getDirection()
                + ") is 0.25 miles from stop 20113, Sego Lily Court.", bigText(notifications.getNotification(1)));
        step(leaving, alarmOf(leaving));
        assertEquals("Home - Vehicle " + ((Vehicle) after[0]).getNumber() + " (29 - " + ((Vehicle) after[0]).getDirection()
                + ") is 0.25 miles past stop 20112, Bramble Creek.", bigText(notifications.getNotification(1)));
    }

    @Test
    public void timeAfterTriggerNotifiesItsMinutesLaterNamingTheDirection() throws Exception {
        Object[] found = vehicleAndPoint(60);
        Vehicle vehicle = (Vehicle) found[0];
        AlertDefinition alert = save("29", "20113", AlertDefinition.AlertTrigger.TimeAfter, (GeoPoint) found[1], 0, 23, 59);
        // The window is cut to 1 and saved again, so the step reads the one-minute delay from the
        // stored alert.
        alert.setTimeWindow(1);
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        dao.save(alert);
        dao.close();
        step(alert, null);
        Thread.sleep(1100);
        // The time just before the second step is the reference for the one-minute check, which
        // allows 1000 ms either way.
        long reached = System.currentTimeMillis();
        step(alert, alarmOf(alert));

        // Not yet: the Notify step is armed a minute on.
        assertNull(notifications.getNotification(1));
        Intent notify = alarmOf(alert);
        assertEquals(AlertService.UpdateState.Notify.ordinal(), notify.getIntExtra("com.gallatec.transittracker.EXTRA_STATE", -1));
        assertEquals(60000, onlyAlarm().triggerAtTime - reached, 1000);
        // Running the armed Notify step with its extras posts the message.
        step(alert, notify);
        assertEquals("Home - Vehicle " + vehicle.getNumber() + " (29 - " + vehicle.getDirection()
                + ") left stop 20113, Sego Lily Court, 1 minutes ago.", bigText(notifications.getNotification(1)));
    }

    @Test
    public void windowEndingAfterVehiclesWereSeenPostsNoError() throws Exception {
        // The 00:00 to 00:00 window is over by noon, yet route 29 has vehicles, so the step posts
        // no error notification and stores no error.
        AlertDefinition alert = save("29", "20113", AlertDefinition.AlertTrigger.Arrival, new GeoPoint(40.69, -111.84), 0, 0, 0);
        step(alert, null);
        assertNull(notifications.getNotification(2));
        assertNull(stored(alert.getIndex()).getError());
    }

    private static double meters(LatLng a, LatLng b) {
        // Haversine distance on a sphere of radius 6371000 m: one degree of latitude comes to
        // about 111195 m.
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    /** Meters along the shape's vertices from its start to the point nearest to p. */
    private static double along(List<LatLng> shape, LatLng p) {
        double best = Double.MAX_VALUE;
        double result = 0;
        double start = 0;
        for (int i = 0; i < shape.size() - 1; i++) {
            LatLng a = shape.get(i);
            LatLng b = shape.get(i + 1);
            // Longitude differences are scaled by the cosine of the segment start's latitude, so
            // both axes are comparable for the projection.
            double k = Math.cos(Math.toRadians(a.latitude));
            double dx = (b.longitude - a.longitude) * k;
            double dy = b.latitude - a.latitude;
            double t = ((p.longitude - a.longitude) * k * dx + (p.latitude - a.latitude) * dy) / (dx * dx + dy * dy);
            // Clamping t to 0..1 keeps q on the segment, at an end when p projects outside it; a
            // segment whose ends coincide gives NaN, which never beats best and is skipped.
            t = Math.max(0, Math.min(1, t));
            LatLng q = new LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude));
            if (meters(p, q) < best) {
                best = meters(p, q);
                // The result is the length of all earlier segments plus the way from a to q; the
                // strict less-than keeps the earlier segment on a tie.
                result = start + meters(a, q);
            }
            start += meters(a, b);
        }
        return result;
    }

    @Test
    public void distanceToTheStopIsMeasuredAlongTheRouteShape() throws Exception {
        Vehicle vehicle = Api.getTrack(context, "route", "29").execute().body().getVehicles().get(0);
        UtaDatabaseHelper gtfs = new UtaDatabaseHelper(context);
        List<LatLng> shape = gtfs.getVehiclePolyline(vehicle);
        gtfs.close();
        // The vehicle's position along the shape is subtracted from the target's, giving a
        // positive distance when the target lies ahead.
        double expected = along(shape, new LatLng(40.69, -111.84))
                - along(shape, new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));

        step(save("29", "20113", AlertDefinition.AlertTrigger.Arrival, new GeoPoint(40.69, -111.84), 0, 23, 59), null);

        // The step writes its log to alert_29_20113.log in the external files directory.
        String log = new String(Files.readAllBytes(new java.io.File(context.getExternalFilesDir(null), "alert_29_20113.log").toPath()));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Vehicle " + vehicle.getNumber() + " is (-?[0-9.]+) meters").matcher(log);
        assertTrue(log, m.find());
        // The logged distance may differ from the vertex-based figure by up to 60 m.
        assertEquals(expected, Double.parseDouble(m.group(1)), 60);
    }
}

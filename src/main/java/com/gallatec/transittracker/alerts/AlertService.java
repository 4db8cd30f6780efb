/*
 * Runs on each alarm for one transit alert, watches the vehicles on the alert's route, and posts a
 * notification when one reaches the alert's trigger point. Each run loads the alert by the index
 * in the intent's data path and then does one of two things: Update polls the tracking API, and
 * Notify sends a notification saved by an earlier Update. The run then arms an exact alarm that
 * carries the next state in a Bundle, until the alert's end time. Progress for each vehicle is
 * kept in VehicleTracker records between runs, and these are deleted when a run ends in Stop.
 * Subclasses supply the stores, the request factory, the track link and the notification texts.
 */
package com.gallatec.transittracker.alerts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.utatracker.R;

import gtfs.GtfsDatabaseHelper;
import settings.NotificationSettings;
import app.track.MonitoringRequestFactory;
import app.geo.GeoPoint;
import tracking.VehicleTrackerStore;
import tracking.VehicleFix;
import tracking.VehicleTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * As a JobIntentService, onHandleWork runs on a background thread, so the blocking network and
 * database calls below are made directly.
 */
public abstract class AlertService extends JobIntentService {

    /**
     * Update polls vehicles and schedules the next poll. Notify sends a notification whose details
     * an earlier Update stored (TimeAfter alerts). Stop ends the sequence for the day. The state
     * passes between runs as its ordinal under EXTRA_STATE, so reordering the constants changes
     * how alarms already scheduled are read.
     */
    public enum UpdateState {
        Update, Notify, Stop
    }
    public static final int jobId = 395192793;
    /**
     * Alert distances are multiplied by this to get meters, so an alert distance of 0.5 becomes
     * 804.672 m.
     */
    private final double metersPerMile = 1609.344;

    protected abstract String getErrorTitle();
    protected abstract String getTrackUri();
    /**
     * Called with the alert's route and the vehicle's direction string in the destination slot;
     * the result is placed in the notification text.
     */
    protected abstract String getDirectionLabel(String route, String destination);
    protected abstract Intent getTrackIntent(Context context);
    protected abstract MonitoringRequestFactory getRequestFactory();
    protected abstract AlertDao getAlertStore(Context context);
    /**
     * May return null, and callers then skip every route-data lookup that needs it.
     */
    protected abstract GtfsDatabaseHelper getRouteStore(Context context) throws IOException;
    protected abstract String getAlertTitle();

    /**
     * Consulted only for a vehicle seen for the first time and only when the alert has a trip id;
     * the default accepts every vehicle. A false result makes the new tracker inactive.
     */
    protected boolean passesFilter(AlertDefinition alert, Vehicle vehicle) {
        return true;
    }

    /**
     * Returns -1 for an empty path, which callers skip. On equal distances the earliest point
     * wins.
     */
    private int indexOfClosest(ArrayList<GeoPoint> path, GeoPoint location) {
        int index = -1;
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < path.size(); i++) {
            double d = path.get(i).distanceTo(location);
            if (d < distance) {
                index = i;
                distance = d;
            }
        }
        return index;
    }

    /**
     * Returns the vehicle's route shape as densely interpolated points, or null when no polyline
     * is found. The static cache is tried first, and the store is opened only on a miss. The cache
     * is checked again after opening before the store is queried, and the store is closed
     * afterwards.
     */
    private ArrayList<GeoPoint> buildVehiclePath(Vehicle vehicle) throws IOException {
        List<LatLng> polyline = GtfsDatabaseHelper.getCachedVehiclePolyline(vehicle);
        if (polyline == null) {
            GtfsDatabaseHelper routeStore = getRouteStore(this);
            if (routeStore != null) {
                polyline = GtfsDatabaseHelper.getCachedVehiclePolyline(vehicle);
                if (polyline == null) {
                    polyline = routeStore.getVehiclePolyline(vehicle);
                }
                routeStore.close();
            }
        }
        if (polyline == null)
            return null;
        ArrayList<GeoPoint> path = new ArrayList<>();
        // For a polyline A,B,C the path is interpolate(A,B) followed by interpolate(B,C) without
        // its first point. A polyline with fewer than two points gives an empty path, which the
        // caller skips.
        for (int i = 0; i < polyline.size() - 1; i++) {
            LatLng p1 = polyline.get(i);
            LatLng p2 = polyline.get(i + 1);
            ArrayList<GeoPoint> points = GeoPoint.interpolate(new GeoPoint(p1.latitude, p1.longitude), new GeoPoint(p2.latitude, p2.longitude));
            if (i == 0) {
                path.addAll(points);
            } else {
                path.addAll(points.subList(1, points.size()));
            }
        }
        // Smoothed in place. The caller then measures progress with each point's getOffset along
        // this path.
        GeoPoint.smooth(path);
        return path;
    }

    /**
     * Writes each message to logcat under the app name, then appends it as one line to
     * alert_<route>_<stop>.log in the app's external files directory. IO errors are printed and
     * swallowed, so a failed write never interrupts alert processing.
     */
    private void logToFile(AlertDefinition alert, String message) {
        // Used for debugging. Can be used to see how alerts are being processed.
        Log.i(getString(R.string.app_name), message);
        try {
            File logFile = new File(getExternalFilesDir(null),String.format("alert_%s_%s.log",alert.getRouteNumber(),alert.getStopNumber()));
            // Append mode keeps the lines from earlier runs of the same alert in one file.
            FileWriter fw = new FileWriter(logFile, true);
            BufferedWriter bw = new BufferedWriter( fw );
            bw.write(message);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a string resource by alert type and fills in the vehicle number, the direction
     * label, and the stop number and name, plus the time window or the distance for the matching
     * types. The result goes into a launch intent for the app. The Bundle under EXTRA_ARGS gives
     * the opened app the time, title, message and vehicle number. The stop must be non-null
     * because its number and name are read.
     */
    private void sendAlertNotification(AlertDefinition alert, Stop stop, String vehicleNumber, String direction) {
        // An alert type that matches none of the four cases leaves the message empty.
        String message = "";
        // The vehicle direction is passed as the destination.
        direction = getDirectionLabel(alert.getRouteNumber(),direction);
        switch (alert.getType()) {
            case Arrival:
                message = getResources().getString(R.string.alert_message_arrival,vehicleNumber,direction,stop.getNumber(),stop.getName());
                break;
            case TimeAfter:
                message = getResources().getString(R.string.alert_message_after_time,vehicleNumber,direction,stop.getNumber(),stop.getName(),alert.getTimeWindow());
                break;
            case DistanceAfter:
                message = getResources().getString(R.string.alert_message_after_distance,vehicleNumber,direction,alert.getDistance(),stop.getNumber(),stop.getName());
                break;
            case DistanceBefore:
                message = getResources().getString(R.string.alert_message_from_distance,vehicleNumber,direction,alert.getDistance(),stop.getNumber(),stop.getName());
                break;
        }
        // The same timestamp goes into the Bundle and into the notification's when field, so both
        // show one moment.
        long triggerTime = System.currentTimeMillis();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "alert");
        Bundle b = new Bundle();
        b.putLong("alert_time",triggerTime);
        b.putString("alert_description",alert.getTitle());
        b.putString("alert_message",message);
        b.putString("alert_vehicle_number", vehicleNumber);
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_ARGS", b);
        // CLEAR_TASK clears any existing task before the activity starts, so the app opens with
        // these extras instead of resuming an older screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        logToFile(alert, String.format("%s - Notification: %s", Calendar.getInstance().getTime().toString(),message));
        showNotification(alert.getTitle(), message, vehicleNumber, triggerTime, intent);
    }

    /**
     * Posts under the fixed id 1, so a newer alert replaces any earlier alert notification that is
     * still shown. The collapsed title comes from getAlertTitle, and the alert's own title appears
     * only as a prefix in the expanded big text. A second action opens the subclass's track intent
     * for this vehicle.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(String title, String message, String vehicleNumber, long triggerTime, Intent intent) {
        final String ALERT_CHANNEL_ID = "alerts";

        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ALERT_CHANNEL_ID);
        }
        // Request code 1 for alert notifications and 2 for errors, as their notification ids, so
        // each tap keeps its own extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(getAlertTitle());
        builder.setTicker(message);
        builder.setContentText(getString(R.string.tap_this_notification_for_details_));
        builder.setWhen(triggerTime);
        builder.setAutoCancel(true);

        Intent trackIntent = getTrackIntent(this);
        String uri = getTrackUri();
        // The vehicle number becomes the last two path segments, so vehicle 1234 gives a data URI
        // ending in /v/1234.
        trackIntent.setData(Uri.parse(uri).buildUpon().appendPath("v").appendPath(vehicleNumber).build());
        // Request code 0 keeps this action's PendingIntent apart from the content intent, which
        // uses code 1.
        builder.addAction(R.drawable.track_vehicle,getString(R.string.track_vehicle_,vehicleNumber),PendingIntent.getActivity(this,0, trackIntent, PendingIntent.FLAG_IMMUTABLE, null));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setColor exists only from API 21, hence the version check.
            builder.setColor(getBaseContext().getResources().getColor(R.color.color_primary));
        }

        NotificationSettings settings = NotificationSettings.getInstance(this);
        builder.setDefaults(settings.getDefaults());
        Uri soundUri = settings.getSoundUri();
        // An empty URI string means no custom sound, and the defaults from the settings then apply
        // unchanged.
        if (soundUri.toString().length() > 0) {
            builder.setSound(soundUri);
        }

        // Building through a BigTextStyle tied to the builder gives the expanded form that shows
        // the full message.
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle(builder);
        if (title != null && title.length() > 0) {
            // For example, a title of "Morning bus" gives "Morning bus - " followed by the
            // message.
            message = title + " - " + message;
        }
        bigStyle.bigText(message);

        Notification notification = bigStyle.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }

    /**
     * Saves the error text on the alert before posting, so the stored alert carries the failure.
     * Posts under id 2 with request code 2, which leaves a shown alert notification (id 1) in
     * place. A tap opens the app with intent type "alerts" and no argument Bundle.
     */
    private void showErrorNotification(AlertDefinition alert, String message) {
        final String ALERT_CHANNEL_ID = "alerts";

        alert.setError(message);
        logToFile(alert, String.format("%s - Error notification: %s", Calendar.getInstance().getTime().toString(),message));
        AlertDao alertStore = getAlertStore(this);
        alertStore.save(alert);
        alertStore.close();

        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "alerts");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ALERT_CHANNEL_ID);
        }
        builder.setContentIntent(PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(getErrorTitle());
        // The ticker gets the full error text. The message variable is reused only after this
        // call, for the fixed prompt shown as content text.
        builder.setTicker(message);
        message = getString(R.string.tap_this_notification_to_manage_your_alerts);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getBaseContext().getResources().getColor(R.color.color_primary));
        }

        NotificationSettings settings = NotificationSettings.getInstance(this);
        builder.setDefaults(settings.getDefaults());
        Uri soundUri = settings.getSoundUri();
        if (soundUri != null && soundUri.toString().length() > 0) {
            builder.setSound(soundUri);
        }

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, notification);
    }

    /**
     * Reads the alert index from the last path segment of the intent data and acts only when the
     * alert is enabled for today. It then runs the Update or Notify step, and after that either
     * arms the next exact alarm or stops for the day. Stopping re-arms the daily alarm, can report
     * that no vehicle qualified, and deletes this alert's trackers.
     */
    @Override
    @SuppressLint("DefaultLocale")
    protected void onHandleWork(Intent intent) {
        AlertDefinition alert = null;

        MonitoringRequestFactory requestFactory = getRequestFactory();

        AlertDao alertStore = null;
        try {
            alertStore = getAlertStore(this);
            // A last segment of "7" loads alert 7. Missing data or a non-numeric segment throws,
            // which is printed, and the alert stays null so the run does nothing.
            int index = Integer.parseInt(intent.getData().getLastPathSegment());
            alert = alertStore.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            alertStore.close();
        }

        if (alert != null) {
            Calendar now = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day is 0 to 6 and indexes
            // getDays() Sunday first.
            int day = now.get(Calendar.DAY_OF_WEEK) - 1;
            // A disabled alert or an unselected day ends the run without scheduling another alarm
            // or deleting trackers.
            if (alert.isEnabled() && alert.getDays()[day]) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                logToFile(alert, String.format("%s - Processing alert for route %s at stop %s", Calendar.getInstance().getTime().toString(),alert.getRouteNumber(),alert.getStopNumber()));

                // With no state extra, as on the first run of a window, the step is Update.
                UpdateState state = UpdateState.values()[intent.getIntExtra("com.gallatec.transittracker.EXTRA_STATE", UpdateState.Update.ordinal())];
                // The flag is carried from run to run through the Bundle, so the final error
                // appears only if no run in the window saw any vehicle.
                boolean vehiclesFound = intent.getBooleanExtra("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND",false);

                Bundle bundle = new Bundle();
                bundle.putBoolean("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND",vehiclesFound);

                // Polls every 5 seconds by default. A TimeAfter trigger replaces this with its
                // window in minutes times 60.
                int nextUpdate = 5;
                switch (state) {
                    case Update:
                        MonitoringRequest request = requestFactory.createRouteRequest(-1,alert.getRouteNumber(),null);
                        try {
                            MonitoringResponse response = new MonitoringResponse();
                            // execute() is synchronous, which is acceptable on this job's
                            // background thread.
                            retrofit2.Response<TrackResponse> trackResponse = Api.getTrack(this,
                                    request.getType().getApiType(),
                                    request.getValue()).execute();
                            // A null response, a null body or an unsuccessful body leaves the
                            // count at zero, and the run logs "No vehicles."
                            TrackResponse body = trackResponse != null ? trackResponse.body() : null;
                            if (body != null && body.getSuccess()) {
                                for (Vehicle vehicle : body.getVehicles()) {
                                    response.addVehicle(vehicle);
                                }
                            }

                            int vehicleCount = response.getCount();
                            if (vehicleCount > 0) {
                                logToFile(alert, String.format("%s - %d vehicles found for route %s",Calendar.getInstance().getTime().toString(),response.getCount(),alert.getRouteNumber()));
                                bundle.putBoolean("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND", true);
                                vehiclesFound = true;
                                for (int i = 0; i < response.getCount(); i++) {
                                    Vehicle vehicle = response.getVehicle(i);
                                    String number = vehicle.getNumber();
                                    String direction = vehicle.getDirection();

                                    VehicleTrackerStore trackerStore = new VehicleTrackerStore(this);
                                    // Trackers are keyed by alert index, vehicle number and
                                    // direction, so the same vehicle running in another direction
                                    // gets its own tracker.
                                    VehicleTracker tracker = trackerStore.findTracker(alert.getIndex(), number, direction);
                                    trackerStore.close();

                                    Stop stop = null;
                                    // A known tracker has already passed the stop and filter
                                    // checks, so only the stop details are fetched, by number.
                                    if (tracker != null) {
                                        GtfsDatabaseHelper routeStore = getRouteStore(this);
                                        if (routeStore != null) {
                                            stop = routeStore.getStopByNumber(alert.getStopNumber());
                                            routeStore.close();
                                        }
                                    } else {
                                        // On first sighting the alert's stop is searched for in
                                        // this vehicle's stop list. If the stop is absent, or the
                                        // route store is null, the stop stays null and the tracker
                                        // is inactive.
                                        tracker = new VehicleTracker(alert.getIndex(), number, direction);
                                        GtfsDatabaseHelper routeStore = getRouteStore(this);
                                        if (routeStore != null) {
                                            List<Stop> stops = GtfsDatabaseHelper.getCachedVehicleStops(vehicle);
                                            if (stops == null) {
                                                stops = routeStore.getVehicleStops(vehicle);
                                            }
                                            routeStore.close();
                                            for (Stop s : stops) {
                                                if (s.getNumber().equals(alert.getStopNumber())) {
                                                    stop = s;
                                                    break;
                                                }
                                            }
                                        }
                                        boolean match = true;
                                        if (alert.getTripId() != null) {
                                            match = passesFilter(alert,vehicle);
                                        }
                                        // An inactive new tracker is not saved below, so the
                                        // vehicle is checked again from scratch on the next poll.
                                        tracker.setActive(stop != null && match);
                                    }
                                    if (tracker.isActive()) {
                                        Date fixTime = vehicle.getLastGpsFix();
                                        double latitude = vehicle.getLatitude();
                                        double longitude = vehicle.getLongitude();
                                        VehicleFix fix = new VehicleFix(fixTime, latitude, longitude);
                                        // The number of fixes recorded decides below whether this
                                        // is the vehicle's first sighting.
                                        tracker.addFix(fix);

                                        ArrayList<GeoPoint> path = buildVehiclePath(vehicle);
                                        if (path != null && !path.isEmpty()) {
                                            GeoPoint location = new GeoPoint(vehicle.getLatitude(), vehicle.getLongitude());
                                            GeoPoint target = alert.getLocation();
                                            int index = indexOfClosest(path, location);
                                            int targetIndex = indexOfClosest(path, target);
                                            // Measured along the route, the distance is positive
                                            // while the vehicle is short of the point nearest the
                                            // alert location. A vehicle at offset 1200 m with the
                                            // target at 3000 m is 1800 m away.
                                            double distance = path.get(targetIndex).getOffset() - path.get(index).getOffset();
                                            logToFile(alert, String.format("%s - Vehicle %s is %f meters from target", Calendar.getInstance().getTime().toString(),number,distance));
                                            // DistanceBefore moves the trigger earlier: with 0.5
                                            // mile, 1800 − 804.672 = 995.328 m remain.
                                            // DistanceAfter moves it past the target by the same
                                            // amount. Arrival and TimeAfter use the raw distance.
                                            switch (alert.getType()) {
                                                case DistanceBefore:
                                                    distance -= alert.getDistance() * metersPerMile;
                                                    break;
                                                case DistanceAfter:
                                                    distance += alert.getDistance() * metersPerMile;
                                                    break;
                                            }
                                            if (tracker.getCount() == 1) {
                                                // On the first fix, drop vehicles that are already past the trigger point
                                                if (distance < 0) {
                                                    tracker.setActive(false);
                                                }
                                            } else if (tracker.getCount() > 1 && distance < 100) {
                                                // The other three types notify at once. The tracker
                                                // is then saved inactive and stays so until this
                                                // alert's trackers are deleted, so the vehicle
                                                // notifies only once per window.
                                                if (alert.getType() != AlertDefinition.AlertTrigger.TimeAfter) {
                                                    sendAlertNotification(alert, stop, vehicle.getNumber(), vehicle.getDirection());
                                                    tracker.setActive(false);
                                                } else {
                                                    // Notify once the alert's time window has passed
                                                    nextUpdate = alert.getTimeWindow() * 60;
                                                    // The next alarm then delivers Notify with the
                                                    // vehicle, route, direction and stop placed in the
                                                    // Bundle here.
                                                    state = UpdateState.Notify;
                                                    bundle.putString("com.gallatec.transittracker.EXTRA_VEHICLE_NUMBER", number);
                                                    bundle.putString("com.gallatec.transittracker.EXTRA_ROUTE_NUMBER", alert.getRouteNumber());
                                                    bundle.putString("com.gallatec.transittracker.EXTRA_DIRECTION", vehicle.getDirection());
                                                    // The stop has its own key, apart from the
                                                    // direction the Notify step reads as a String.
                                                    bundle.putParcelable("com.gallatec.transittracker.EXTRA_STOP", stop);

                                                    // The vehicle's route id is put in the cache, and
                                                    // the store is queried only when it is missing.
                                                    if (GtfsDatabaseHelper.getCachedRouteId(vehicle) == null) {
                                                        GtfsDatabaseHelper routeStore = getRouteStore(this);
                                                        if (routeStore != null) {
                                                            routeStore.lookupRouteId(vehicle);
                                                            routeStore.close();
                                                        }
                                                    }
                                                    tracker.setActive(false);
                                                }
                                            }
                                        }
                                        // Every tracker that was active at the start of this pass
                                        // is saved, including one deactivated above, so its new
                                        // state carries over to the next run.
                                        trackerStore = new VehicleTrackerStore(this);
                                        trackerStore.saveTracker(tracker);
                                        trackerStore.close();
                                    }
                                }
                            } else {
                                logToFile(alert, String.format("%s - No vehicles.", Calendar.getInstance().getTime().toString()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // The stop, vehicle and direction come from the extras that the Update step
                    // stored. The state goes back to Update so that polling resumes on the next
                    // alarm.
                    case Notify:
                        // The failsafe extra only adds a log entry and does not change what
                        // happens.
                        if (intent.getBooleanExtra("com.gallatec.transittracker.EXTRA_FAILSAFE", false)) {
                            logToFile(alert, String.format("%s - Using failsafe alarm.", Calendar.getInstance().getTime().toString()));
                        }
                        Stop stop = intent.getParcelableExtra("com.gallatec.transittracker.EXTRA_STOP");
                        String number = intent.getStringExtra("com.gallatec.transittracker.EXTRA_VEHICLE_NUMBER");
                        String direction = intent.getStringExtra("com.gallatec.transittracker.EXTRA_DIRECTION");
                        sendAlertNotification(alert, stop, number, direction);
                        state = UpdateState.Update;
                        break;
                }
                // Prepare next update (or stop)
                if (state != UpdateState.Stop) {
                    bundle.putInt("com.gallatec.transittracker.EXTRA_STATE", state.ordinal());
                    // Stop once the next update would run past the alert's end time
                    Calendar endTime = alert.getEndTimeOn(now);
                    // For example, at 8:59:58 with a 5-second interval and an end time of 9:00,
                    // the next time is 9:00:03, which is not before the end, so the state becomes
                    // Stop.
                    Calendar nextTime = Calendar.getInstance();
                    nextTime.add(Calendar.SECOND, nextUpdate);
                    if (nextTime.compareTo(endTime) < 0) {
                        logToFile(alert, String.format("%s - Updating in %d seconds", Calendar.getInstance().getTime().toString(),nextUpdate));
                        // RTC_WAKEUP with setExact wakes the device at that wall-clock time. The
                        // Bundle rides on the alarm's intent into the next run.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), alert.getBroadcastIntentWithExtras(this, bundle));
                    } else {
                        state = UpdateState.Stop;
                        // The steps' alarm replaced the daily one (same PendingIntent): arm it again.
                        alert.scheduleRepeating(this, alarmManager);
                        if (!vehiclesFound) {
                            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
                            // Indexed Sunday first, in the same 0 to 6 order as getDays().
                            String[] allDays = getResources().getStringArray(R.array.days);
                            showErrorNotification(alert, String.format("No route %s vehicles met these conditions for stop %s between %s and %s on %s.",
                                    alert.getRouteNumber(),
                                    alert.getStopNumber(),
                                    timeFormat.format(alert.getStartTime()),
                                    timeFormat.format(alert.getEndTime()),
                                    allDays[now.get(Calendar.DAY_OF_WEEK) - 1]));
                        }
                    }
                }
                // Deleting every tracker for this alert lets each vehicle be evaluated fresh in
                // the next day's window.
                if (state == UpdateState.Stop) {
                    VehicleTrackerStore trackerStore = new VehicleTrackerStore(this);
                    trackerStore.deleteTracker(alert.getIndex());
                    trackerStore.close();
                }
            }
        }
    }
}

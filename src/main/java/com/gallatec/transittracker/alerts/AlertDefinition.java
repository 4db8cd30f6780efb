/*
 * Holds one transit alert's settings (route, stop, trip, location, trigger type, time window,
 * distance, a daily start/end time window and weekday flags) and connects them to Android
 * parceling, alarms and background work. Subclasses supply the data URI and the receiver and
 * service classes. scheduleRepeating registers a daily wake-up alarm whose PendingIntent targets
 * the receiver with that URI, while dispatchIfActive checks today's weekday and time window before
 * enqueuing the service. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.gallatec.transittracker.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;

import app.geo.GeoPoint;

import java.util.Calendar;
import java.util.Date;

/**
 * Alerts order by route number, then stop number, so a sorted list groups alerts for the same route
 * together.
 */
public abstract class AlertDefinition implements Parcelable, Comparable<AlertDefinition> {
    public enum AlertTrigger { DistanceBefore, Arrival, DistanceAfter, TimeAfter };

    /**
     * Starts at -1 until setIndex or updateAll assigns a position.
     */
    protected int index = -1;
    private String title = "";
    private String routeNumber = "";
    private String stopNumber = "";
    private String tripId = null;
    private GeoPoint location = new GeoPoint(0.0, 0.0);
    private AlertTrigger type = AlertTrigger.Arrival;
    private int timeWindow = 5;
    private double distance = 0.5;
    private Date startTime;
    private Date endTime;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday and 6 is Saturday.
     */
    private boolean[] days;
    private boolean enabled;
    private String error;
    private boolean checked;

    public AlertDefinition() {
        // Round the current time to the nearest quarter hour for the default window
        Calendar time = Calendar.getInstance();
        // Minutes past the last quarter hour: at 10:07 the offset is 7, so the time moves back to
        // 10:00; at 10:08 it is 8, so the time moves forward 7 to 10:15.
        int offset = time.get(Calendar.MINUTE) % 15;
        time.add(Calendar.MINUTE, offset < 8 ? -offset : 15 - offset);
        startTime = time.getTime();
        time.add(Calendar.MINUTE, 15);
        endTime = time.getTime();
        // The default schedule is Monday through Friday only.
        days = new boolean[] { false, true, true, true, true, true, false };
        enabled = true;
        error = null;
        checked = false;
    }

    public AlertDefinition(Parcel in) {
        index = in.readInt();
        title = in.readString();
        routeNumber = in.readString();
        stopNumber = in.readString();
        tripId = in.readString();
        location = new GeoPoint(in.readDouble(), in.readDouble());
        // The trigger travels as its enum ordinal, so reordering AlertTrigger changes how
        // already-parceled values are read back.
        type = AlertTrigger.values()[in.readInt()];
        timeWindow = in.readInt();
        distance = in.readDouble();
        startTime = new Date(in.readLong());
        endTime = new Date(in.readLong());
        // Exactly seven flags are read, so writeToParcel stays aligned only while days has length
        // 7.
        days = new boolean[7];
        for (int i = 0; i < days.length; i++)
            days[i] = (in.readInt() == 1);

        enabled = (in.readInt() == 1);
        error = in.readString();
        checked = (in.readInt() == 1);
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTimeWindow(int timeWindow) {
        this.timeWindow = timeWindow;
    }

    public void scheduleRepeating(Context context, AlarmManager alarmManager) {
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);

        Calendar start = Calendar.getInstance();
        start.setTime(startTime);
        int hour = start.get(Calendar.HOUR_OF_DAY);
        int minute = start.get(Calendar.MINUTE);

        // The comparison is strict, so a start minute equal to the current minute counts as
        // passed: at 08:30 a start of 08:30 goes to tomorrow.
        boolean laterToday = (hour > currentHour || (hour == currentHour && minute > currentMinute));

        Calendar alarmTime = Calendar.getInstance();
        if (!laterToday)
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);

        // Only hour and minute come from startTime; the date is today or tomorrow as chosen above.
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);

        // AlarmManager repeats this every day from the first trigger, and the PendingIntent comes
        // from getBroadcastIntent, so the receiver gets this alert's data URI.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager. INTERVAL_DAY, getBroadcastIntent(context));
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public void setStopNumber(String stopNumber) {
        this.stopNumber = stopNumber;
    }

    public abstract Uri getDataUri();

    public void dispatchIfActive(Context context) {
        Calendar now = Calendar.getInstance();

        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), hence the minus one to index days.
        if (days[now.get(Calendar.DAY_OF_WEEK) - 1]) {
            Calendar startTime = getStartTimeOn(now);
            Calendar endTime = getEndTimeOn(now);

            // Both bounds are inclusive: with a 10:00 to 10:15 window, both 10:00:00 and 10:15:00
            // dispatch.
            if (startTime.compareTo(now) <= 0 && endTime.compareTo(now) >= 0) {
                Class<?> cls = getServiceClass();

                Intent intent = new Intent(context, cls);
                intent.setData(getDataUri());

                JobIntentService.enqueueWork(context, cls, AlertService.jobId, intent);
            }
        }
    }

    @Override
    public int compareTo(AlertDefinition other) {
        // Plain string order, so route "10" sorts before route "9".
        int ret = routeNumber.compareTo(other.getRouteNumber());
        return (ret == 0) ? stopNumber.compareTo(other.getStopNumber()) : ret;
    }

    protected abstract Class<?> getReceiverClass();
    protected abstract Class<?> getServiceClass();

    public AlertTrigger getType() { return type; }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getTripId() {
        return tripId;
    }

    public boolean[] getDays() {
        return days;
    }

    public String getError() {
        return error;
    }

    public Date getEndTime() { return endTime; }

    /**
     * Takes the hour and minute of endTime and places them on the date of now, with seconds
     * zeroed, so a stored date is reduced to a time of day.
     */
    public Calendar getEndTimeOn(Calendar now) {
        Calendar ret = Calendar.getInstance();
        ret.setTime(endTime);

        int hour = ret.get(Calendar.HOUR_OF_DAY);
        int min = ret.get(Calendar.MINUTE);

        ret.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), hour, min, 0);

        return ret;
    }

    public int getIndex() { return index; }

    public double getDistance() {
        return distance;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public PendingIntent getBroadcastIntent(Context context) {
        Intent intent = new Intent(context, getReceiverClass());
        intent.setData(getDataUri());

        // Request code 0 and FLAG_UPDATE_CURRENT mean that calls for the same receiver and URI
        // share one PendingIntent, and later calls overwrite its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Date getStartTime() { return startTime; }

    /**
     * Same projection as getEndTimeOn, applied to startTime.
     */
    public Calendar getStartTimeOn(Calendar now) {
        Calendar ret = Calendar.getInstance();
        ret.setTime(startTime);

        int hour = ret.get(Calendar.HOUR_OF_DAY);
        int min = ret.get(Calendar.MINUTE);

        ret.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), hour, min, 0);

        return ret;
    }

    public GeoPoint getLocation() { return location; }

    public String getStopNumber() {
        return stopNumber;
    }

    /**
     * Extras do not count when intents are matched, so this returns the same PendingIntent as
     * getBroadcastIntent with its extras replaced by the bundle.
     */
    public PendingIntent getBroadcastIntentWithExtras(Context context, Bundle bundle) {
        Intent intent = new Intent(context, getReceiverClass());
        intent.setData(getDataUri());
        intent.putExtras(bundle);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The days array is kept by reference rather than copied, and checked is always reset.
     */
    public void updateAll(int index, String title, String route, String stop, String trip, GeoPoint position, AlertTrigger type, int time, double dist, Date start, Date end, boolean[] sched, boolean active, String err) {
        this.index = index;
        this.title = title;
        routeNumber = route;
        stopNumber = stop;
        tripId = trip;
        location = position;
        this.type = type;
        timeWindow = time;
        distance = dist;
        startTime = start;
        endTime = end;
        days = sched;
        enabled = active;
        error = err;
        checked = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setType(AlertTrigger type) { this.type = type; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(index);
        out.writeString(title);
        out.writeString(routeNumber);
        out.writeString(stopNumber);
        out.writeString(tripId);
        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
        out.writeInt(type.ordinal());
        out.writeInt(timeWindow);
        out.writeDouble(distance);
        // startTime and endTime must be non-null here, or getTime throws.
        out.writeLong(startTime.getTime());
        out.writeLong(endTime.getTime());

        // Each flag is written as an int, 1 or 0, matching how the Parcel constructor reads it
        // back.
        for (int i = 0; i < days.length; i++)
            out.writeInt(days[i] ? 1 : 0);

        out.writeInt(enabled ? 1 : 0);
        out.writeString(error);
        out.writeInt(checked ? 1 : 0);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

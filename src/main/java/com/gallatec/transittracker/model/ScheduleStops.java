/*
 * Carries a schedule choice between screens. The route, direction, service and stop ids travel
 * through a Parcel, while the loaded schedule and its matching service are filled in later by
 * initialize. copy and the setters let a screen change the service or stops on a new instance.
 */
package com.gallatec.transittracker.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.schedule.ScheduleRequester;

import java.util.Date;

import app.history.CardStore;

/**
 * A route's schedule with the chosen service and origin/destination stops, passed between the
 * schedule screens and stored as JSON in "schedule_stops" cards. The schedule and service are
 * loaded by initialize and are not stored.
 */
public class ScheduleStops implements Parcelable {
    public interface InitializationListener {
        void onInitialized();
    }

    private String scheduleId;
    private String routeName;
    private String directionName;
    private boolean combine;
    private String serviceName;
    private String serviceDays;
    private String originStopId;
    private String destinationStopId;
    /**
     * Neither the Parcel nor copy carries these two, so after either one initialize has to run
     * again before getSchedule or getService return anything other than null.
     */
    private transient Schedule schedule;
    private transient Service service;

    public static final Creator<ScheduleStops> CREATOR = new Creator<ScheduleStops>() {
        @Override
        public ScheduleStops createFromParcel(Parcel in) {
            // combine comes back from the int written as 1 or 0, so any nonzero value reads as
            // true.
            return new ScheduleStops(in.readString(), in.readString(), in.readString(), in.readInt() != 0,
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ScheduleStops[] newArray(int size) {
            return new ScheduleStops[size];
        }
    };

    public ScheduleStops(String scheduleId, String routeName, String directionName, boolean combine,
                         String serviceName, String serviceDays, String originStopId, String destinationStopId) {
        this.scheduleId = scheduleId;
        this.routeName = routeName;
        this.directionName = directionName;
        this.combine = combine;
        this.serviceName = serviceName;
        this.serviceDays = serviceDays;
        this.originStopId = originStopId;
        this.destinationStopId = destinationStopId;
    }

    /**
     * Loads the schedule (the cached file when there is one) and finds the chosen service on date,
     * or on any day when it doesn't run then; the listener is called on the UI thread.
     */
    public void initialize(final FragmentActivity activity, CardStore cardStore, final Date date,
                           final InitializationListener listener) {
        // The card store decides which requester loads the schedule, so the agency's own loader is
        // used here.
        ScheduleRequester requester = cardStore.createScheduleRequester(activity);
        requester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
            @Override
            public void requestCompleted(final Schedule loaded) {
                // Posting to the UI thread keeps the field writes and the listener call on the
                // same thread as the screens that read them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        schedule = loaded;
                        // With no service chosen yet, only the schedule is set and service stays
                        // null.
                        if (serviceName != null) {
                            // The search runs on loaded.mergeByDate(date) when combine is set, and
                            // on loaded itself otherwise. If nothing matches on date, the next
                            // line repeats the search with a null date.
                            service = (combine ? loaded.mergeByDate(date) : loaded).findService(serviceName, serviceDays, date);
                            if (service == null) {
                                service = (combine ? loaded.mergeByDate(null) : loaded).findService(serviceName, serviceDays, null);
                            }
                        }
                        // The listener is called only from here, after a completed load; the
                        // cancelled and failed callbacks leave it uncalled.
                        listener.onInitialized();
                    }
                });
            }

            @Override
            public void requestCancelled() {
            }

            @Override
            public void requestFailed(String errorMessage) {
            }
        });
        requester.request(scheduleId, true, false);
    }

    /**
     * A copy for the next screen, which sets its own stops on it.
     */
    public ScheduleStops copy() {
        return new ScheduleStops(scheduleId, routeName, directionName, combine, serviceName, serviceDays,
                originStopId, destinationStopId);
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Service getService() {
        return service;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getDirectionName() {
        return directionName;
    }

    public String getOriginStopId() {
        return originStopId;
    }

    public String getDestinationStopId() {
        return destinationStopId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceDays(String serviceDays) {
        this.serviceDays = serviceDays;
    }

    public void setOriginStopId(String originStopId) {
        this.originStopId = originStopId;
    }

    public void setDestinationStopId(String destinationStopId) {
        this.destinationStopId = destinationStopId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The eight values are written in the constructor's argument order, and CREATOR reads them
        // back one for one. Adding a field means changing both places together.
        dest.writeString(scheduleId);
        dest.writeString(routeName);
        dest.writeString(directionName);
        dest.writeInt(combine ? 1 : 0);
        dest.writeString(serviceName);
        dest.writeString(serviceDays);
        dest.writeString(originStopId);
        dest.writeString(destinationStopId);
    }
}

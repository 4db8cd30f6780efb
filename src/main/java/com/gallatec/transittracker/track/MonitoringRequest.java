package com.gallatec.transittracker.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.transittracker.model.api.Vehicle;
import com.google.gson.annotations.Expose;

/**
 * A request for live vehicle positions: its type and the value sent as the {number} segment of
 * the track path. The exposed fields are what a saved card stores as JSON.
 */
public abstract class MonitoringRequest implements Parcelable {
    @Expose
    private int id;
    @Expose
    private String value;

    protected MonitoringRequest(int id, String value) {
        this.id = id;
        this.value = value;
    }

    protected MonitoringRequest(Parcel in) {
        id = in.readInt();
        value = in.readString();
    }

    public abstract MonitoringRequestType getType();

    public String getValue() {
        return value;
    }

    /** The card title. */
    public String getTitle() {
        return value;
    }

    /** Whether a vehicle of the API's answer belongs to this request. */
    public boolean accepts(Vehicle vehicle) {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MonitoringRequest && getType() == ((MonitoringRequest) o).getType()
                && value.equals(((MonitoringRequest) o).value);
    }

    @Override
    public int hashCode() {
        return getType().hashCode() * 31 + value.hashCode();
    }
}

package com.gallatec.transittracker.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.transittracker.model.api.Vehicle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The vehicles one monitoring request returned, in the API's order.
 */
public class MonitoringResponse implements Parcelable, Iterable<Vehicle> {
    public static final Creator<MonitoringResponse> CREATOR = new Creator<MonitoringResponse>() {
        @Override
        public MonitoringResponse createFromParcel(Parcel source) {
            return new MonitoringResponse(source);
        }

        @Override
        public MonitoringResponse[] newArray(int size) {
            return new MonitoringResponse[size];
        }
    };

    private final ArrayList<Vehicle> vehicles;

    public MonitoringResponse() {
        vehicles = new ArrayList<Vehicle>();
    }

    public MonitoringResponse(Parcel in) {
        vehicles = in.createTypedArrayList(Vehicle.CREATOR);
    }

    public void addVehicle(Vehicle vehicle) {
        vehicles.add(vehicle);
    }

    public int getCount() {
        return vehicles.size();
    }

    public Vehicle getVehicle(int index) {
        return vehicles.get(index);
    }

    public void removeVehicle(int index) {
        vehicles.remove(index);
    }

    public void clear() {
        vehicles.clear();
    }

    @Override
    public Iterator<Vehicle> iterator() {
        return vehicles.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(vehicles);
    }
}

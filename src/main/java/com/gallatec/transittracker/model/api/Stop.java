/*
 * Models a transit stop that moves between Android components as a Parcel and to and from JSON
 * through its nested Gson adapter. Both paths go through the same getters and setters: the Parcel
 * constructor must read fields in the order writeToParcel writes them, the adapter's read fills a
 * blank Stop key by key, and its write emits each non-null field. Latitude and longitude are
 * primitives, so they are always written and default to 0.0 when absent, while the other fields
 * stay null when missing. Equality looks only at name and id.
 */
package com.gallatec.transittracker.model.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a transit stop.
 */

public class Stop implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    /**
     * List of time strings from the API; null when the key is absent, and the Parcel form keeps
     * that null apart from an empty list.
     */
    @SerializedName("times")
    private List<String> times;

    @SerializedName("routes")
    private String routes;

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getRoutes() {
        return routes;
    }

    public List<String> getTimes() {
        return times;
    }

    /**
     * Two stops match when both name and id are equal, a missing one matching only a missing one;
     * coordinates, number, times and routes are not compared.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Stop) {
            Stop s = (Stop) o;
            result = TextUtils.equals(getName(), s.getName()) && TextUtils.equals(getId(), s.getId());
        }
        return result;
    }

    public Stop() {
    }

    /**
     * Builds a stop without times or routes; those two stay null until their setters run.
     */
    public Stop(String id, String number, String name, double lat, double lon) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.latitude = lat;
        this.longitude = lon;
    }

    /**
     * Parcel values carry no names, so reading fields out of the order writeToParcel used would
     * put every later value into the wrong field.
     */
    public Stop(Parcel in) {
        setId(in.readString());
        setName(in.readString());
        setNumber(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        // A negative size marks a missing times list
        int timesSize = in.readInt();
        // Example: a stop written with times ["08:15", "08:45"] reads size 2 here and gets a new
        // two-item list; one written with an empty list reads 0 and gets an empty list, not null.
        if(timesSize >= 0) {
            List<String> times = new ArrayList<>();
            for (int i = 0; i < timesSize; i++) {
                // Each entry was written with writeSerializable, so it is read back the same way
                // and cast; any other Parcel read here would fall out of step with what was
                // written.
                times.add((String) in.readSerializable());
            }
            setTimes(times);
        }
        setRoutes(in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getNumber());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        // Writing -1 for a null list lets the reader leave times null instead of creating an empty
        // one.
        if(getTimes() == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(getTimes().size());
            for (Serializable s : getTimes()) {
                dest.writeSerializable(s);
            }
        }
        dest.writeString(getRoutes());
    }

    /**
     * Android uses this static field to rebuild stops, or allocate arrays of them, from a Parcel;
     * each rebuild goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<Stop> CREATOR
            = new Parcelable.Creator<Stop>() {
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    /**
     * Setters are final so the Parcel constructor, which calls them, never runs a subclass
     * override on a half-built object.
     */
    public final void setId(String id) {
        this.id = id;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setRoutes(String routes) {
        this.routes = routes;
    }

    public final void setTimes(List<String> times) {
        this.times = times;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<Stop> {

        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Double> doubleAdapter;

        private final TypeAdapter<List<String>> timesAdapter;

        /**
         * Adapters are looked up once from the given Gson and reused for every read and write; the
         * anonymous TypeToken subclass keeps the List<String> element type, which a plain
         * List.class would lose.
         */
        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
            doubleAdapter = gson.getAdapter(Double.class);
            timesAdapter = gson.getAdapter(new TypeToken<List<String>>() {});
        }

        @Override
        public void write(JsonWriter writer, Stop object) throws IOException {

            writer.beginObject();

            // Null strings are left out of the JSON rather than written as null, so reading the
            // output back leaves those fields null as before.
            if(object.getId() != null) {
                writer.name("id");
                stringAdapter.write(writer, object.getId());
            }

            if(object.getName() != null) {
                writer.name("name");
                stringAdapter.write(writer, object.getName());
            }

            if(object.getNumber() != null) {
                writer.name("number");
                stringAdapter.write(writer, object.getNumber());
            }

            writer.name("latitude");
            doubleAdapter.write(writer, object.getLatitude());

            writer.name("longitude");
            doubleAdapter.write(writer, object.getLongitude());

            if(object.getTimes() != null) {
                writer.name("times");
                timesAdapter.write(writer, object.getTimes());
            }

            if(object.getRoutes() != null) {
                writer.name("routes");
                stringAdapter.write(writer, object.getRoutes());
            }

            writer.endObject();
        }

        @Override
        public Stop read(JsonReader reader) throws IOException {
            // A JSON null stands for no stop at all; it is consumed like any other value.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                return null;
            }

            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                Stop stop = new Stop();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // A key with a JSON null value is skipped before the switch, so the field
                    // keeps its default; this also keeps a null from reaching the primitive
                    // latitude and longitude setters, where unboxing it would throw.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (key) {
                        case "id":
                            stop.setId(stringAdapter.read(reader));
                            break;
                        case "name":
                            stop.setName(stringAdapter.read(reader));
                            break;
                        case "number":
                            stop.setNumber(stringAdapter.read(reader));
                            break;
                        case "latitude":
                            stop.setLatitude(doubleAdapter.read(reader));
                            break;
                        case "longitude":
                            stop.setLongitude(doubleAdapter.read(reader));
                            break;
                        case "times":
                            stop.setTimes(timesAdapter.read(reader));
                            break;
                        case "routes":
                            stop.setRoutes(stringAdapter.read(reader));
                            break;
                        // Unknown keys are skipped whole, nested objects and arrays included, so
                        // extra fields from the API do not stop parsing.
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                return stop;
            } else {
                // Any value that is not an object, such as an array or string, is skipped and gives
                // null instead of a Stop.
                reader.skipValue();
                return null;
            }
        }
    }
}

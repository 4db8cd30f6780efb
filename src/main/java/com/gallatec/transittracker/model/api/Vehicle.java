/*
 * Models one tracked vehicle with its route, naming, position, bearing, destination, trip and
 * reporting details, and moves it between Android components as a Parcel and to and from JSON
 * through its nested Gson adapter. The Parcel constructor and writeToParcel walk the fifteen
 * fields in one fixed order and must stay matched. The adapter's write always emits primitives but
 * emits object fields only when non-null, and its read fills a blank Vehicle key by key. Position,
 * bearing and speed are floats and trip and lastReport are ints, so they fall back to 0 when
 * missing.
 */
package com.gallatec.transittracker.model.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * A tracked vehicle as reported by the transit API.
 */

public class Vehicle implements Parcelable {

    @SerializedName("route")
    private String route;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    /**
     * Stored as float, unlike Stop's double coordinates, so a value such as -122.4194155 keeps
     * only about seven significant digits in both the Parcel and JSON forms.
     */
    @SerializedName("latitude")
    private float latitude;

    @SerializedName("longitude")
    private float longitude;

    /**
     * Null when the JSON has no lastGpsFix; the Parcel form carries that null through
     * writeSerializable and readSerializable.
     */
    @SerializedName("lastGpsFix")
    private Date lastGpsFix;

    @SerializedName("bearing")
    private float bearing;

    @SerializedName("direction")
    private String direction;

    @SerializedName("destination")
    private String destination;

    @SerializedName("trip")
    private int trip;

    @SerializedName("progressRate")
    private String progressRate;

    @SerializedName("speed")
    private float speed;

    @SerializedName("lastReport")
    private int lastReport;

    @SerializedName("sign")
    private String sign;

    @SerializedName("runNumber")
    private String runNumber;

    public float getBearing() {
        return bearing;
    }

    public String getDestination() {
        return destination;
    }

    public String getDirection() {
        return direction;
    }

    public Date getLastGpsFix() {
        return lastGpsFix;
    }

    public int getLastReport() {
        return lastReport;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getProgressRate() {
        return progressRate;
    }

    public String getRoute() {
        return route;
    }

    public String getRunNumber() {
        return runNumber;
    }

    public String getSign() {
        return sign;
    }

    public float getSpeed() {
        return speed;
    }

    public int getTrip() {
        return trip;
    }

    public Vehicle() {
    }

    /**
     * Parcel values carry no names, so the order here must match writeToParcel exactly, or values
     * land in the wrong fields.
     */
    public Vehicle(Parcel p) {
        setRoute(p.readString());
        setName(p.readString());
        setNumber(p.readString());
        setLatitude(p.readFloat());
        setLongitude(p.readFloat());
        // The Date was written with writeSerializable, so it comes back through readSerializable
        // and a cast, and a null date round-trips as null.
        setLastGpsFix((Date) p.readSerializable());
        setBearing(p.readFloat());
        setDirection(p.readString());
        setDestination(p.readString());
        setTrip(p.readInt());
        setProgressRate(p.readString());
        setSpeed(p.readFloat());
        setLastReport(p.readInt());
        setSign(p.readString());
        setRunNumber(p.readString());
    }

    @Override
    public int describeContents() {
        // Nothing in a Vehicle is a file descriptor, so no content flags are set.
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor: route, name, number, latitude,
     * longitude, lastGpsFix, bearing, direction, destination, trip, progressRate, speed, lastReport,
     * sign, runNumber.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getRoute());
        dest.writeString(getName());
        dest.writeString(getNumber());
        dest.writeFloat(getLatitude());
        dest.writeFloat(getLongitude());
        dest.writeSerializable(getLastGpsFix());
        dest.writeFloat(getBearing());
        dest.writeString(getDirection());
        dest.writeString(getDestination());
        dest.writeInt(getTrip());
        dest.writeString(getProgressRate());
        dest.writeFloat(getSpeed());
        dest.writeInt(getLastReport());
        dest.writeString(getSign());
        dest.writeString(getRunNumber());
    }

    /**
     * Android reads this static field to rebuild a Vehicle, or allocate an array of them, from a
     * Parcel; each rebuild goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {

        public Vehicle createFromParcel(Parcel p) {
            return new Vehicle(p);
        }

        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }

    };

    /**
     * Every setter is final, so the Parcel constructor, which calls them, cannot reach a subclass
     * override before the object is fully built.
     */
    public final void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public final void setDestination(String destination) {
        this.destination = destination;
    }

    public final void setDirection(String direction) {
        this.direction = direction;
    }

    public final void setLastGpsFix(Date lastGpsFix) {
        this.lastGpsFix = lastGpsFix;
    }

    public final void setLastReport(int lastReport) {
        this.lastReport = lastReport;
    }

    public final void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setProgressRate(String progressRate) {
        this.progressRate = progressRate;
    }

    public final void setRoute(String route) {
        this.route = route;
    }

    public final void setRunNumber(String runNumber) {
        this.runNumber = runNumber;
    }

    public final void setSign(String sign) {
        this.sign = sign;
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final void setTrip(int trip) {
        this.trip = trip;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<Vehicle> {

        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Float> floatAdapter;
        private final TypeAdapter<Date> dateAdapter;
        private final TypeAdapter<Integer> intAdapter;

        /**
         * All four adapters come from the given Gson once; the Date adapter is whatever that Gson
         * supplies, so the text form of lastGpsFix follows that instance's date settings.
         */
        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
            floatAdapter = gson.getAdapter(Float.class);
            dateAdapter = gson.getAdapter(Date.class);
            intAdapter = gson.getAdapter(Integer.class);
        }

        @Override
        public void write(JsonWriter writer, Vehicle object) throws IOException {

            writer.beginObject();

            // Each nullable field is written only when set, so a JSON round trip leaves the same
            // fields null; for example, a vehicle with only route "9" set writes route plus the
            // six numeric keys.
            if(object.getRoute() != null) {
                writer.name("route");
                stringAdapter.write(writer, object.getRoute());
            }

            if(object.getName() != null) {
                writer.name("name");
                stringAdapter.write(writer, object.getName());
            }

            if(object.getNumber() != null) {
                writer.name("number");
                stringAdapter.write(writer, object.getNumber());
            }

            // Float fields are boxed for floatAdapter and always written, so unset coordinates
            // still go out as latitude 0.0 and longitude 0.0.
            writer.name("latitude");
            floatAdapter.write(writer, object.getLatitude());

            writer.name("longitude");
            floatAdapter.write(writer, object.getLongitude());

            if(object.getLastGpsFix() != null) {
                writer.name("lastGpsFix");
                dateAdapter.write(writer, object.getLastGpsFix());
            }

            writer.name("bearing");
            floatAdapter.write(writer, object.getBearing());

            if(object.getDirection() != null) {
                writer.name("direction");
                stringAdapter.write(writer, object.getDirection());
            }

            if(object.getDestination() != null) {
                writer.name("destination");
                stringAdapter.write(writer, object.getDestination());
            }

            // trip and lastReport are ints with no null form, so they are always written, as 0
            // when never set.
            writer.name("trip");
            intAdapter.write(writer, object.getTrip());

            if(object.getProgressRate() != null) {
                writer.name("progressRate");
                stringAdapter.write(writer, object.getProgressRate());
            }

            writer.name("speed");
            floatAdapter.write(writer, object.getSpeed());

            writer.name("lastReport");
            intAdapter.write(writer, object.getLastReport());

            if(object.getSign() != null) {
                writer.name("sign");
                stringAdapter.write(writer, object.getSign());
            }

            if(object.getRunNumber() != null) {
                writer.name("runNumber");
                stringAdapter.write(writer, object.getRunNumber());
            }

            writer.endObject();
        }

        @Override
        public Vehicle read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                return null;
            }

            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                Vehicle vehicle = new Vehicle();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // JSON nulls are skipped before the switch; this keeps the float and int
                    // setters from receiving a null from their adapters, which would throw on
                    // unboxing, and leaves object fields null.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (key) {

                        case "route":
                            vehicle.setRoute(stringAdapter.read(reader));
                            break;
                        case "name":
                            vehicle.setName(stringAdapter.read(reader));
                            break;
                        case "number":
                            vehicle.setNumber(stringAdapter.read(reader));
                            break;
                        case "latitude":
                            // A whole number such as 45 is accepted here and stored as 45.0f.
                            vehicle.setLatitude(floatAdapter.read(reader));
                            break;
                        case "longitude":
                            vehicle.setLongitude(floatAdapter.read(reader));
                            break;
                        case "lastGpsFix":
                            // A lastGpsFix string the Date adapter cannot parse makes it throw,
                            // which ends the whole read rather than leaving just this field null.
                            vehicle.setLastGpsFix(dateAdapter.read(reader));
                            break;
                        case "bearing":
                            vehicle.setBearing(floatAdapter.read(reader));
                            break;
                        case "direction":
                            vehicle.setDirection(stringAdapter.read(reader));
                            break;
                        case "destination":
                            vehicle.setDestination(stringAdapter.read(reader));
                            break;
                        case "trip":
                            // A trip or lastReport with a fraction, such as 3.5, makes the Integer
                            // adapter throw instead of being truncated.
                            vehicle.setTrip(intAdapter.read(reader));
                            break;
                        case "progressRate":
                            vehicle.setProgressRate(stringAdapter.read(reader));
                            break;
                        case "speed":
                            vehicle.setSpeed(floatAdapter.read(reader));
                            break;
                        case "lastReport":
                            vehicle.setLastReport(intAdapter.read(reader));
                            break;
                        case "sign":
                            vehicle.setSign(stringAdapter.read(reader));
                            break;
                        case "runNumber":
                            vehicle.setRunNumber(stringAdapter.read(reader));
                            break;
                        default:
                            // Keys outside the fifteen known names are skipped with their whole
                            // value, so added fields do not stop parsing.
                            reader.skipValue();
                            break;
                    }
                }
                // endObject consumes the closing brace so the reader sits just past this vehicle,
                // letting a list adapter move on to the next element.
                reader.endObject();
                return vehicle;
            } else {
                // Any value that is not an object is skipped and gives null instead of a Vehicle.
                reader.skipValue();
                return null;
            }
        }
    }
}

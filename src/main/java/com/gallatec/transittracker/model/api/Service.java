/*
 * Models one service pattern on a route: its name, direction, Days, stops, and date inclusion and
 * exclusion lists. It is parcelable and convertible with Gson. Besides the JSON fields it keeps
 * stopTimes, a per-stop map from a times key to a list of time strings, which addStopTimes fills
 * when schedules are merged. hasUnorderedStops then sorts the stop list with a comparator that
 * reads those maps, so addStopTimes must have run for every stop before sorting. The comparator
 * records whether any pair of stops could not be ordered.
 */
package com.gallatec.transittracker.model.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Service implements Parcelable
{
    @SerializedName("inclusions")
    private List<String> inclusions;
    @SerializedName("stops")
    private List<Stop> stops;
    @SerializedName("exclusions")
    private List<String> exclusions;
    @SerializedName("name")
    private String name;
    @SerializedName("inbound_outbound")
    private int inboundOutbound;
    @SerializedName("days")
    private Days days;
    /**
     * The outer key is a stop id, the inner key is the times key passed to addStopTimes, and the
     * value is the list of times. Empty until addStopTimes is called.
     */
    private HashMap<String, HashMap<String, List<String>>> stopTimes = new HashMap<>();

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    public Service() {
    }

    /**
     * Reads in the order writeToParcel writes (name, direction, days, stops, inclusions,
     * exclusions).
     */
    public Service(Parcel in) {
        setName(in.readString());
        setInboundOutbound(in.readInt());
        setDays(in.readParcelable(Days.class.getClassLoader()));
        setStops(in.createTypedArrayList(Stop.CREATOR));
        setInclusions(in.createStringArrayList());
        setExclusions(in.createStringArrayList());
    }

    /**
     * Used for merged services: the given list becomes the stop list that addStopTimes appends to,
     * and the other fields stay unset until their setters run.
     */
    public Service(List<Stop> stops) {
        this.stops = stops;
    }

    /**
     * Adds stop to the list only if contains finds no equal one, and creates the inner map for its
     * id on first use. It then stores times under daysString, replacing any list already under
     * that key.
     */
    public void addStopTimes(Stop stop, String daysString, List<String> times) {
        if (!stops.contains(stop)) {
            stops.add(stop);
        }
        if (!stopTimes.containsKey(stop.getId())) {
            stopTimes.put(stop.getId(), new HashMap<String, List<String>>());
        }
        // The id is taken from the stop in the list that equals stop, which is the one just added
        // when it was new.
        stopTimes.get(stops.get(stops.indexOf(stop)).getId()).put(daysString, times);
    }

    public Days getDays() {
        return this.days;
    }

    public List<String> getExclusions() {
        return this.exclusions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getInboundOutbound() {
        return this.inboundOutbound;
    }

    public List<String> getInclusions() {
        return this.inclusions;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null for a stop that never went through addStopTimes.
     */
    public HashMap<String, List<String>> getStopTimes(Stop stop) {
        return stopTimes.get(stop.getId());
    }

    /**
     * Linear search by id that returns the first match or null.
     */
    public Stop findStop(String id) {
        for (Stop stop : stops) {
            if (stop.getId().equals(id)) return stop;
        }
        return null;
    }

    public List<Stop> getStops() {
        return stops;
    }

    /**
     * True once any stop has times recorded through addStopTimes.
     */
    public boolean hasStopTimes() {
        return stopTimes.size() > 0;
    }

    public final void setDays(Days days) {
        this.days = days;
    }

    public final void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    public final void setInboundOutbound(int inboundOutbound) {
        this.inboundOutbound = inboundOutbound;
    }

    public final void setInclusions(List<String> inclusions) {
        this.inclusions = inclusions;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    // orders stops by the first non-empty time of a shared times key; notes any pair it cannot order
    private class StopOrderComparator implements Comparator<Stop> {
        private boolean unordered = false;

        @Override
        public int compare(Stop stop, Stop stop2) {
            // Picks the first key, in HashMap iteration order, that both stops' maps hold. With
            // several shared keys, which one is chosen is not fixed.
            String commonKey = null;
            HashMap<String, List<String>> stopTimes1 = stopTimes.get(stop.getId());
            HashMap<String, List<String>> stopTimes2 = stopTimes.get(stop2.getId());
            for (String k1 : stopTimes1.keySet()) {
                boolean foundKey = false;
                for (String k2 : stopTimes2.keySet()) {
                    if (k1.equals(k2)) {
                        foundKey = true;
                        commonKey = k1;
                        break;
                    }
                }
                if (foundKey) break;
            }
            if (commonKey != null) {
                final List<String> list1 = stopTimes1.get(commonKey);
                final List<String> list2 = stopTimes2.get(commonKey);
                // Walks both lists in step up to the shorter length and compares, as plain
                // strings, the first index where both times are non-empty. Example: ["", "08:10"]
                // against ["", "08:25"] skips index 0 and returns a negative value at index 1, so
                // the first stop sorts earlier.
                for (int i = 0 ; i < list1.size() && i < list2.size() ; i++) {
                    if (list1.get(i).length() > 0 && list2.get(i).length() > 0) {
                        return list1.get(i).compareTo(list2.get(i));
                    }
                }
            }
            // If there is no shared key, or no index with both times filled, the pair is reported
            // equal and the flag is set so callers learn the order is uncertain.
            unordered = true;
            return 0;
        }

        boolean isUnordered() {
            return unordered;
        }
    }

    /**
     * Sorts stops in place. Returns true if any comparison found no usable times, or if
     * Collections.sort throws IllegalArgumentException because the comparisons were inconsistent.
     */
    public boolean hasUnorderedStops() {
        StopOrderComparator comparator = new StopOrderComparator();
        try {
           Collections.sort(stops, comparator);
        } catch (IllegalArgumentException e) {
            return true;
        }
        return comparator.isUnordered();
    }

    /**
     * Order must match the Parcel constructor. stopTimes is not written, so a service rebuilt from
     * a parcel starts with an empty map.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeInt(getInboundOutbound());
        dest.writeParcelable(getDays(), flags);
        dest.writeTypedList(getStops());
        dest.writeStringList(getInclusions());
        dest.writeStringList(getExclusions());
    }

    public static final class GsonTypeAdapter extends TypeAdapter<Service> {
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Days> daysAdapter;
        private final TypeAdapter<List<Stop>> stopsAdapter;
        private final TypeAdapter<List<String>> listAdapter;
        private final TypeAdapter<Integer> integerAdapter;

        /**
         * TypeToken subclasses keep the element types of List<Stop> and List<String>. The same
         * List<String> adapter serves both inclusions and exclusions.
         */
        public GsonTypeAdapter(Gson gson) {
            this.stringAdapter = gson.getAdapter(String.class);
            this.daysAdapter = gson.getAdapter(Days.class);
            this.stopsAdapter = gson.getAdapter(new TypeToken<List<Stop>>() {});
            this.listAdapter = gson.getAdapter(new TypeToken<List<String>>() {});
            this.integerAdapter = gson.getAdapter(Integer.class);
        }

        @Override
        public Service read(JsonReader reader) throws IOException {
            String key;
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                return null;
            } else if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            } else {
                // A null or missing key leaves its field unset: lists and days stay null and the
                // direction stays 0.
                Service toReturn = new Service();
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        switch(key) {
                            case "inclusions":
                                toReturn.setInclusions(this.listAdapter.read(reader));
                                break;
                            case "stops":
                                toReturn.setStops(this.stopsAdapter.read(reader));
                                break;
                            case "exclusions":
                                toReturn.setExclusions(this.listAdapter.read(reader));
                                break;
                            case "name":
                                toReturn.setName(this.stringAdapter.read(reader));
                                break;
                            case "inbound_outbound":
                                // The Integer read is unboxed into the int setter; null tokens
                                // were skipped above, so a value is present here.
                                toReturn.setInboundOutbound(this.integerAdapter.read(reader));
                                break;
                            case "days":
                                toReturn.setDays(this.daysAdapter.read(reader));
                                break;
                            default:
                                reader.skipValue();
                        }
                    }
                }
                reader.endObject();
                return toReturn;
            }
        }

        @Override
        public void write(JsonWriter writer, Service value) throws IOException {
            writer.beginObject();
            if (value.getName() != null) {
                writer.name("name");
                this.stringAdapter.write(writer, value.getName());
            }
            // inbound_outbound is always written because an int has no null state; the other keys
            // appear only when non-null.
            writer.name("inbound_outbound");
            this.integerAdapter.write(writer, value.getInboundOutbound());
            if (value.getInclusions() != null) {
                writer.name("inclusions");
                this.listAdapter.write(writer, value.getInclusions());
            }
            if (value.getExclusions() != null) {
                writer.name("exclusions");
                this.listAdapter.write(writer, value.getExclusions());
            }
            if (value.getDays() != null) {
                writer.name("days");
                this.daysAdapter.write(writer, value.getDays());
            }
            if (value.getStops() != null) {
                writer.name("stops");
                this.stopsAdapter.write(writer, value.getStops());
            }
            writer.endObject();
        }
    }
}

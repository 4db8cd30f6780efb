/*
 * Models a route schedule, made up of an id, a number, a name and a list of Service entries, that
 * can pass between Android components as a Parcelable and be read from or written to JSON with a
 * Gson adapter. getServicesForDate filters services by a date's days and by the inclusion and
 * exclusion lists. mergeByDate builds a second, expanded Schedule whose services combine adjacent
 * same-direction services with overlapping days into one, collecting each source's stop times.
 * findService looks up a service by name and day text among those a date selects. The expanded
 * flag decides whether that filtering applies at all.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Schedule implements Parcelable
{
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("services")
    private List<Service> services;
    @SerializedName("id")
    private String id;
    /**
     * Set only by mergeByDate, when any merged service's stops cannot be put in time order.
     */
    private boolean unorderable;
    /**
     * When true, getServicesForDate returns the services list itself without filtering.
     * mergeByDate relies on this to add to its result's list.
     */
    private boolean expanded;

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    public Schedule() {
    }

    /**
     * Reads the four values in the order writeToParcel writes them: id, number, name, then the
     * typed service list. unorderable and expanded are not read, so they start false.
     */
    public Schedule(Parcel in) {
        setId(in.readString());
        setNumber(in.readString());
        setName(in.readString());
        setServices(in.createTypedArrayList(Service.CREATOR));
    }

    /**
     * Starts with an empty mutable service list, so callers can append through getServicesForDate
     * or getServices.
     */
    public Schedule(String id, String number, String name, boolean expanded) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.services = new ArrayList<>();
        this.expanded = expanded;
    }

    // names match if equal, or if they hold the same "/"-separated parts in any order
    private boolean namesMatch(final String name1, final String name2) {
        // Example: "Red/Blue" and "blue/red" both have length 8. Splitting gives [Red, Blue] and
        // [blue, red], and each part of the first is found in the second ignoring case, so the
        // result is true.
        if (name1.equalsIgnoreCase(name2)) return true;
        // Equal length is required first. The loop then checks only that every part of name1
        // occurs among the parts of name2.
        if (name1.length() == name2.length()) {
            String[] parts1 = TextUtils.split(name1, "/");
            String[] parts2 = TextUtils.split(name2, "/");
            for (int i = 0; i < parts1.length; i++) {
                boolean found = false;
                for (int j = 0; j < parts2.length; j++) {
                    if (parts1[i].equalsIgnoreCase(parts2[j])) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        else return false;
    }

    /**
     * Returns a new expanded Schedule with the same id, number and name, holding the date's
     * services merged. With zero or one service for the date, it holds those same Service objects.
     */
    public Schedule mergeByDate(final Date date) {
        Schedule toReturn = new Schedule(id, number, name, true);
        List<Service> services = getServicesForDate(date);
        // Merging is attempted only with two or more services; zero or one is copied over as is.
        if (services.size() > 1) {
            Service current = null;
            int currentInOut = -1;
            Days currentDays = null;
            for (Service s : services) {
                // A new merged service starts for the first service, when direction changes, or
                // when days don't overlap those of the service that opened the group. currentDays
                // is not widened by the unions below, and only services adjacent in list order are
                // grouped.
                if (current == null || s.getInboundOutbound() != currentInOut || !s.getDays().overlaps(currentDays)) {
                    current = new Service(new ArrayList<Stop>());
                    current.setInboundOutbound(s.getInboundOutbound());
                    current.setDays(s.getDays());
                    currentInOut = s.getInboundOutbound();
                    currentDays = s.getDays();
                    // toReturn is expanded, so getServicesForDate returns its own list and the add
                    // is kept.
                    toReturn.getServicesForDate(date).add(current);
                }
                // The group's days grow to the union of every member's days.
                current.setDays(current.getDays().union(s.getDays()));
                // The merged name starts null, takes the first member's name, then appends new
                // names after a slash. Example: members A, B, A give A, then A/B, then A/B again,
                // because A/B already contains A.
                current.setName(current.getName() == null ? s.getName() : current.getName().contains(s.getName()) ? current.getName() : current.getName() + "/" + s.getName());
                for (Stop st : s.getStops()) {
                    // Each source's times for a stop are filed under a key built from its name,
                    // days, direction and time count. Members with different keys keep separate
                    // time lists for the same stop, while a later member with an identical key
                    // replaces the earlier list.
                    current.addStopTimes(st, s.getName() + s.getDays() + s.getInboundOutbound() + st.getTimes().size(), st.getTimes());
                }
            }
            // hasUnorderedStops also sorts each merged service's stops in place by time, so the
            // result's stop order is the sorted order.
            for (Service s : toReturn.getServicesForDate(date)) {
                if (s.hasUnorderedStops()) {
                    toReturn.unorderable = true;
                }
            }
        } else {
            toReturn.getServicesForDate(date).addAll(services);
        }
        return toReturn;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * The title is the route number and the subtitle is the route name.
     */
    public String getTitle() {
        return getNumber();
    }

    public String getSubtitle() {
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Searches only the services the date selects. days must match the exact toString text, while
     * the name may match in any part order via namesMatch. Returns null when none match.
     */
    public Service findService(String name, String days, Date date) {
        for (Service s : getServicesForDate(date)) {
            if (namesMatch(s.getName(), name) && s.getDays().toString().equals(days)) {
                return s;
            }
        }
        return null;
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Without a date, a service passes only if its days are active. With a date, it must overlap
     * that date's Days, appear in inclusions when that list is non-empty, and be absent from
     * exclusions.
     */
    public List<Service> getServicesForDate(Date date) {
        if (expanded) return services;
        List<Service> toReturn = new ArrayList<>();
        String dateString = null;
        Days dateDays = null;
        if (date != null) {
            // Formatted with the default time zone, so it matches inclusion and exclusion entries
            // only when they use the same yyyy/MM/dd layout.
            dateString = new SimpleDateFormat("yyyy/MM/dd").format(date);
            dateDays = new Days(date);
        }
        for (Service s : services) {
            if (dateDays != null && !s.getDays().overlaps(dateDays)) continue;
            if (dateDays == null && !s.getDays().isActive()) continue;
            if (dateString != null && s.getInclusions().size() > 0 && !s.getInclusions().contains(dateString)) continue;
            if (dateString != null && s.getExclusions().size() > 0 && s.getExclusions().contains(dateString)) continue;
            toReturn.add(s);
        }
        return toReturn;
    }

    public boolean isUnorderable() {
        return this.unorderable;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setServices(List<Service> services) {
        this.services = services;
    }

    /**
     * Field order here must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getNumber());
        dest.writeString(getName());
        dest.writeTypedList(getServices());
    }

    /**
     * Reads and writes the id, number, name and services keys. Unknown keys are skipped, and null
     * values leave fields null.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<Schedule> {
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<List<Service>> servicesAdapter;

        public GsonTypeAdapter(Gson gson) {
            this.stringAdapter = gson.getAdapter(String.class);
            // An anonymous TypeToken subclass keeps the List<Service> element type at runtime, so
            // each element goes through the adapter Gson has for Service.
            this.servicesAdapter = gson.getAdapter(new TypeToken<List<Service>>() {});
        }

        @Override
        public Schedule read(JsonReader reader) throws IOException {
            String key;
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                return null;
            } else if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            } else {
                // Built with the no-arg constructor, so expanded stays false and
                // getServicesForDate will filter this schedule.
                Schedule toReturn = new Schedule();
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        switch (key) {
                            case "id":
                                toReturn.setId(this.stringAdapter.read(reader));
                                break;
                            case "services":
                                toReturn.setServices(this.servicesAdapter.read(reader));
                                break;
                            case "number":
                                toReturn.setNumber(this.stringAdapter.read(reader));
                                break;
                            case "name":
                                toReturn.setName(this.stringAdapter.read(reader));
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
        public void write(JsonWriter writer, Schedule value) throws IOException {
            writer.beginObject();
            // Each field is written only when non-null, so a schedule read from JSON with missing
            // keys writes back without those keys.
            if (value.getId() != null) {
                writer.name("id");
                this.stringAdapter.write(writer, value.getId());
            }
            if (value.getNumber() != null) {
                writer.name("number");
                this.stringAdapter.write(writer, value.getNumber());
            }
            if (value.getName() != null) {
                writer.name("name");
                this.stringAdapter.write(writer, value.getName());
            }
            if (value.getServices() != null) {
                writer.name("services");
                this.servicesAdapter.write(writer, value.getServices());
            }
            writer.endObject();
        }
    }
}

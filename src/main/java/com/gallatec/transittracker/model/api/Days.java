/*
 * Holds seven day flags from Sunday to Saturday and derives everything else from that array:
 * overlap, union, a seven-digit key, display text, the Parcel form and hand-written JSON. getFlags
 * and setFlags convert between the named fields and index order, and KEYS, the Parcel array and
 * the key string all use that same Sunday-first order.
 */
package com.gallatec.transittracker.model.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gallatec.utatracker.R;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The days of the week a service runs on.
 */
public class Days implements Parcelable {

    /**
     * Index i here matches flag i in getFlags and setFlags; the JSON adapter writes and looks up
     * names by this position.
     */
    private static final String[] KEYS = {"sunday", "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday"};

    @SerializedName("sunday")
    private boolean sunday;

    @SerializedName("monday")
    private boolean monday;

    @SerializedName("tuesday")
    private boolean tuesday;

    @SerializedName("wednesday")
    private boolean wednesday;

    @SerializedName("thursday")
    private boolean thursday;

    @SerializedName("friday")
    private boolean friday;

    @SerializedName("saturday")
    private boolean saturday;

    public static final Creator<Days> CREATOR = new Creator<Days>() {
        @Override
        public Days createFromParcel(Parcel in) {
            return new Days(in);
        }

        @Override
        public Days[] newArray(int size) {
            return new Days[size];
        }
    };

    public Days() {
    }

    /**
     * Only the day of the week of date is set.
     */
    public Days(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean[] flags = new boolean[7];
        // Calendar.SUNDAY is 1 and Saturday is 7, so subtracting SUNDAY gives 0 to 6; a Wednesday
        // (4) sets flags[3].
        flags[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] = true;
        setFlags(flags);
    }

    public Days(Parcel in) {
        // Reads the seven-element array written by writeToParcel; setFlags needs at least seven
        // entries.
        setFlags(in.createBooleanArray());
    }

    /**
     * The flags from Sunday to Saturday.
     */
    private boolean[] getFlags() {
        // Returns a fresh array on each call, so union can change it without touching this object.
        return new boolean[] {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
    }

    private void setFlags(boolean[] flags) {
        sunday = flags[0];
        monday = flags[1];
        tuesday = flags[2];
        wednesday = flags[3];
        thursday = flags[4];
        friday = flags[5];
        saturday = flags[6];
    }

    public boolean isSunday() {
        return sunday;
    }

    public boolean isMonday() {
        return monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    /**
     * True when both have at least one day in common.
     */
    public boolean overlaps(Days days) {
        boolean[] flags = getFlags();
        boolean[] other = days.getFlags();
        for (int i = 0; i < flags.length; i++) {
            // Example: weekdays 0111110 and weekends 1000001 share no index, so the result is
            // false; weekdays and 0000011 share Friday at index 5, so it is true.
            if (flags[i] && other[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new Days holding the days of both.
     */
    public Days union(Days days) {
        boolean[] flags = getFlags();
        boolean[] other = days.getFlags();
        for (int i = 0; i < flags.length; i++) {
            flags[i] |= other[i];
        }
        // The union is a new object; neither this one nor days is changed.
        Days union = new Days();
        union.setFlags(flags);
        return union;
    }

    /**
     * True when at least one day is set.
     */
    public boolean isActive() {
        // Relies on toString writing '1' for each set day; when all seven are false the key is
        // 0000000 and the result is false.
        return toString().contains("1");
    }

    /**
     * A stable key, one digit per day from Sunday to Saturday: "0111110" for weekdays.
     */
    @Override
    public String toString() {
        StringBuilder key = new StringBuilder();
        for (boolean flag : getFlags()) {
            key.append(flag ? '1' : '0');
        }
        return key.toString();
    }

    /**
     * Human text: "daily", "weekdays", "weekends", or the names of the days.
     */
    public String getDescription(Context context) {
        // Only these three exact patterns get the short words; anything else lists day names.
        // Example: 0100010 matches none, so it becomes the Monday and Friday names joined by a
        // comma.
        switch (toString()) {
            case "1111111":
                return context.getString(R.string.model_days_daily);
            case "0111110":
                return context.getString(R.string.model_days_weekdays);
            case "1000001":
                return context.getString(R.string.model_days_weekends);
            default:
                // The array is indexed by flag position, so it has to list seven names starting
                // with Sunday.
                String[] names = context.getResources().getStringArray(R.array.model_day_names);
                boolean[] flags = getFlags();
                List<String> days = new ArrayList<>();
                for (int i = 0; i < flags.length; i++) {
                    if (flags[i]) {
                        days.add(names[i]);
                    }
                }
                // With no day set the list is empty and an empty string is returned.
                return TextUtils.join(", ", days);
        }
    }

    public String getLabel(Context context) {
        return getDescription(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always seven booleans in getFlags order, which Days(Parcel) reads back.
        dest.writeBooleanArray(getFlags());
    }

    /**
     * Writes and reads Days JSON by hand: one boolean per day, keyed by the day's name.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<Days> {

        private final TypeAdapter<Boolean> booleanAdapter;

        public GsonTypeAdapter(Gson gson) {
            // Fetched once in the constructor and reused for every day.
            booleanAdapter = gson.getAdapter(Boolean.class);
        }

        @Override
        public void write(JsonWriter writer, Days object) throws IOException {
            // All seven keys are written every time, false ones included, in KEYS order.
            writer.beginObject();
            boolean[] flags = object.getFlags();
            for (int i = 0; i < KEYS.length; i++) {
                writer.name(KEYS[i]);
                booleanAdapter.write(writer, flags[i]);
            }
            writer.endObject();
        }

        @Override
        public Days read(JsonReader reader) throws IOException {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                // A JSON null or any value that is not an object gives null instead of Days.
                reader.skipValue();
                return null;
            }
            Days days = new Days();
            // Days absent from the object stay false. Example: {"monday":true,"friday":true} gives
            // 0100010.
            boolean[] flags = new boolean[KEYS.length];
            reader.beginObject();
            while (reader.hasNext()) {
                final String key = reader.nextName();
                // Key matching is exact and case-sensitive, so "Monday" does not match and counts
                // as unknown.
                int index = Arrays.asList(KEYS).indexOf(key);
                // Unknown keys and null values are skipped, leaving the day unset.
                if (index < 0 || reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    // Unboxed straight into the array; the NULL check above keeps a JSON null from
                    // reaching this line.
                    flags[index] = booleanAdapter.read(reader);
                }
            }
            reader.endObject();
            days.setFlags(flags);
            return days;
        }
    }
}

/*
 * Wraps a schedule reply: a success flag, an optional error message, an optional Schedule and an
 * optional hash string, each mapped to a JSON key of the same name. The nested GsonTypeAdapter
 * does the conversion. Its constructor fetches the Boolean, String and Schedule adapters once,
 * read fills a new ScheduleResponse key by key, and write emits success every time and the other
 * three only when set.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ScheduleResponse
{
    @SerializedName("schedule")
    private Schedule schedule;
    /**
     * Carried as plain text from the hash key; nothing here computes or checks it.
     */
    @SerializedName("hash")
    private String hash;
    @SerializedName("error")
    private String error;
    /**
     * False unless the JSON holds a non-null true value under success.
     */
    @SerializedName("success")
    private boolean success;

    public ScheduleResponse() {
    }

    public String getError() {
        return this.error;
    }

    public String getHash() {
        return this.hash;
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<ScheduleResponse> {
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Schedule> scheduleAdapter;

        public GsonTypeAdapter(Gson gson) {
            this.booleanAdapter = gson.getAdapter(Boolean.class);
            this.stringAdapter = gson.getAdapter(String.class);
            // The Schedule adapter comes from Gson, so a schedule object is read by whatever
            // adapter is registered for Schedule.
            this.scheduleAdapter = gson.getAdapter(Schedule.class);
        }

        @Override
        public ScheduleResponse read(JsonReader reader) throws IOException {
            String key;
            // Both a JSON null and any value that is not an object give null rather than a
            // response object.
            if (reader.peek() == JsonToken.NULL) {
                return null;
            } else if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                return null;
            } else {
                ScheduleResponse toReturn = new ScheduleResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    // A null value for any key is skipped, leaving that field at its default.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        switch (key) {
                            case "error":
                                toReturn.setError(this.stringAdapter.read(reader));
                                break;
                            case "success":
                                toReturn.setSuccess(this.booleanAdapter.read(reader));
                                break;
                            case "schedule":
                                toReturn.setSchedule(this.scheduleAdapter.read(reader));
                                break;
                            case "hash":
                                toReturn.setHash(this.stringAdapter.read(reader));
                                break;
                            // Keys other than the four known ones are read past, so parsing
                            // continues at the next name.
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
        public void write(JsonWriter writer, ScheduleResponse value) throws IOException {
            writer.beginObject();
            // success is always emitted. error, schedule and hash follow only when non-null, in
            // that order.
            writer.name("success");
            this.booleanAdapter.write(writer, value.isSuccess());
            if (value.getError() != null) {
                writer.name("error");
                this.stringAdapter.write(writer, value.getError());
            }
            if (value.getSchedule() != null) {
                writer.name("schedule");
                this.scheduleAdapter.write(writer, value.getSchedule());
            }
            if (value.getHash() != null) {
                writer.name("hash");
                this.stringAdapter.write(writer, value.getHash());
            }
            writer.endObject();
        }
    }
}

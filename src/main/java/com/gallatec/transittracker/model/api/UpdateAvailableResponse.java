/*
 * Answers the app-update check with a success flag, an update flag and an int version, all
 * primitives. The nested Gson adapter writes all three keys on every call. It reads by filling a
 * blank response from whichever of the three keys are present, so a missing key leaves false or 0.
 * JSON nulls and unknown keys are skipped rather than set.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Response from the transit API when checking for app updates
 */

public class UpdateAvailableResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("updateAvailable")
    private boolean updateAvailable;

    @SerializedName("version")
    private int version;

    public boolean getSuccess() {
        return success;
    }

    public boolean getUpdateAvailable() {
        return updateAvailable;
    }

    public int getVersion() {
       return version;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<UpdateAvailableResponse> {

        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<Integer> integerAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            // The version goes through Gson's Integer adapter, which throws on a number that is
            // not a whole value fitting an int, such as 2.5, rather than truncating it.
            integerAdapter = gson.getAdapter(Integer.class);
        }

        @Override public void write(JsonWriter writer, UpdateAvailableResponse object) throws IOException {

            writer.beginObject();

            // None of the fields can be null, so no key is ever omitted: a fresh instance writes
            // {"success":false,"updateAvailable":false,"version":0}.
            writer.name("success");
            booleanAdapter.write(writer, object.getSuccess());

            writer.name("updateAvailable");
            booleanAdapter.write(writer, object.getUpdateAvailable());

            writer.name("version");
            integerAdapter.write(writer, object.getVersion());

            writer.endObject();
        }

        @Override
        public UpdateAvailableResponse read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                return null;
            }

            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                UpdateAvailableResponse updateAvailableResponse = new UpdateAvailableResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // Skipping nulls here matters because all three setters take primitives, and
                    // passing an adapter's null through would throw on unboxing.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (key) {
                        case "success":
                            updateAvailableResponse.setSuccess(booleanAdapter.read(reader));
                            break;
                        case "updateAvailable":
                            updateAvailableResponse.setUpdateAvailable(booleanAdapter.read(reader));
                            break;
                        case "version":
                            // Example: {"success":true,"updateAvailable":true,"version":42} sets
                            // all three, while {"success":true} alone leaves updateAvailable false
                            // and version 0.
                            updateAvailableResponse.setVersion(integerAdapter.read(reader));
                            break;
                        default:
                            // Any other key is skipped with its whole value.
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                return updateAvailableResponse;
            } else {
                return null;
            }
        }
    }
}

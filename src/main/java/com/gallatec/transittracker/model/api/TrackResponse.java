/*
 * Carries the result of a live-tracking request: a success flag, an optional error text and the
 * reported vehicles. Its nested Gson adapter always writes success but writes error and vehicles
 * only when non-null, and it reads by starting from an empty response and setting each known key,
 * so absent keys leave success false and the other two null. The vehicles array is decoded by
 * Gson's List<Vehicle> adapter, which uses whatever Vehicle adapter the given Gson holds.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Response from the transit API when asking for live tracking data
 */

public class TrackResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("vehicles")
    private List<Vehicle> vehicles;

    public String getError() {
        return error;
    }

    public boolean getSuccess() {
        return success;
    }

    public List<Vehicle> getVehicles() {
       return vehicles;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<TrackResponse> {

        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<List<Vehicle>> vehiclesAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            stringAdapter = gson.getAdapter(String.class);
            // The anonymous TypeToken subclass keeps the List<Vehicle> element type at runtime so
            // Gson can pick the element adapter.
            vehiclesAdapter = gson.getAdapter(new TypeToken<List<Vehicle>>() {});
        }

        @Override public void write(JsonWriter writer, TrackResponse object) throws IOException {

            writer.beginObject();

            writer.name("success");
            booleanAdapter.write(writer, object.getSuccess());

            // Omitting a null error, rather than writing null, means reading the output back
            // yields the same null error.
            if(object.getError() != null) {
                writer.name("error");
                stringAdapter.write(writer, object.getError());
            }

            if(object.getVehicles() != null) {
                writer.name("vehicles");
                vehiclesAdapter.write(writer, object.getVehicles());
            }

            writer.endObject();
        }

        @Override
        public TrackResponse read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                return null;
            }
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                TrackResponse trackResponse = new TrackResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // Nulls are skipped before the switch so booleanAdapter never hands null to
                    // setSuccess, where unboxing to boolean would throw; {"success":null}
                    // therefore reads as false.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (key) {
                        case "success":
                            trackResponse.setSuccess(booleanAdapter.read(reader));
                            break;
                        case "error":
                            trackResponse.setError(stringAdapter.read(reader));
                            break;
                        case "vehicles":
                            // An empty JSON array gives an empty list, while a missing or null
                            // vehicles key leaves getVehicles returning null, so callers must
                            // handle both.
                            trackResponse.setVehicles(vehiclesAdapter.read(reader));
                            break;
                        default:
                            // Unrecognized keys are skipped whole, nested values included.
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                return trackResponse;
            } else {
                return null;
            }
        }
    }
}

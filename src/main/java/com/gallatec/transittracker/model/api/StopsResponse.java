/*
 * Holds the outcome of a stop-list request, made of a success flag, an optional error message and
 * the list of stops, and converts it to and from JSON with a nested Gson adapter. The adapter's
 * read builds an empty response and sets each known key it finds, handing the stops array to
 * Gson's List<Stop> adapter, which decodes each element with whatever Stop adapter that Gson
 * holds. Its write always emits success and leaves out a null error or stops list.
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
 * Response from the transit API when asking for a list of stops
 */

public class StopsResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("stops")
    private List<Stop> stops;

    public String getError() {
        return error;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public boolean getSuccess() {
        return success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<StopsResponse> {

        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Boolean> booleanAdapter;

        private final TypeAdapter<List<Stop>> stopsAdapter;

        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
            booleanAdapter = gson.getAdapter(Boolean.class);
            stopsAdapter = gson.getAdapter(new TypeToken<List<Stop>>() {});
        }

        @Override
        public void write(JsonWriter writer, StopsResponse object) throws IOException {

            writer.beginObject();

            // success is a primitive, so it is always written; a response never filled from JSON
            // reports false.
            writer.name("success");
            booleanAdapter.write(writer, object.getSuccess());

            if(object.getError() != null) {
                writer.name("error");
                stringAdapter.write(writer, object.getError());
            }

            if(object.getStops() != null) {
                writer.name("stops");
                stopsAdapter.write(writer, object.getStops());
            }

            writer.endObject();
        }

        @Override
        public StopsResponse read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                return null;
            }

            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                StopsResponse stopsResponse = new StopsResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // Skipping JSON nulls here keeps booleanAdapter from returning null into
                    // setSuccess, whose boolean parameter would throw on unboxing; a null or
                    // missing success stays false.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (key) {
                        case "success":
                            stopsResponse.setSuccess(booleanAdapter.read(reader));
                            break;
                        case "error":
                            stopsResponse.setError(stringAdapter.read(reader));
                            break;
                        // Example: {"success":true,"stops":[{...},{...}]} gives a two-item list,
                        // while with no stops key getStops returns null, not an empty list.
                        case "stops":
                            stopsResponse.setStops(stopsAdapter.read(reader));
                            break;
                        // Unknown keys are skipped with their whole value so parsing carries on.
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                return stopsResponse;
            } else {
                // Any value that is not an object is skipped and gives null instead of a response.
                reader.skipValue();
                return null;
            }
        }
    }
}

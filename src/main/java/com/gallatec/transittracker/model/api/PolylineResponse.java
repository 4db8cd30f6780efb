/*
 * Holds a reply that carries a success flag, an optional error message and an optional Polyline,
 * and converts it to and from JSON through a hand-written Gson adapter. The adapter looks up the
 * Boolean, String and Polyline adapters once from the Gson instance it is built with. It reads
 * fields by key into a new object and writes them back under the same keys.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class PolylineResponse
{
    @SerializedName("polyline")
    private Polyline polyline;
    @SerializedName("error")
    private String error;
    /**
     * Stays false when the key is absent or null in the JSON, since read skips null values and
     * nothing else in this class sets it.
     */
    @SerializedName("success")
    private boolean success;

    public PolylineResponse() {
    }

    public String getError() {
        return this.error;
    }

    public Polyline getPolyline() {
        return this.polyline;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Maps the JSON keys error, success and polyline to the fields. Any other key is read past
     * with skipValue, so the reader stays positioned on the next name.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<PolylineResponse> {
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Polyline> polylineAdapter;

        public GsonTypeAdapter(Gson gson) {
            // Adapters are fetched once here and reused for every read and write, so a Polyline is
            // handled by whatever adapter Gson has registered for that type.
            this.booleanAdapter = gson.getAdapter(Boolean.class);
            this.stringAdapter = gson.getAdapter(String.class);
            this.polylineAdapter = gson.getAdapter(Polyline.class);
        }

        @Override
        public PolylineResponse read(JsonReader reader) throws IOException {
            String key;
            // A JSON null or any non-object value, such as an array, string or number, is consumed
            // and yields null instead of a PolylineResponse.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                return null;
            } else if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            } else {
                PolylineResponse toReturn = new PolylineResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    // A null value leaves the field at its default: error and polyline stay null
                    // and success stays false.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        switch (key) {
                            case "error":
                                toReturn.setError(this.stringAdapter.read(reader));
                                break;
                            case "success":
                                // Unboxing into setSuccess never sees a null Boolean here, because
                                // null tokens were skipped just above.
                                toReturn.setSuccess(this.booleanAdapter.read(reader));
                                break;
                            case "polyline":
                                toReturn.setPolyline(this.polylineAdapter.read(reader));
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
        public void write(JsonWriter writer, PolylineResponse value) throws IOException {
            writer.beginObject();
            // success is written on every call, even when false. error and polyline are written
            // only when non-null, so reading this output restores the same field values.
            writer.name("success");
            this.booleanAdapter.write(writer, value.isSuccess());
            if (value.getError() != null) {
                writer.name("error");
                this.stringAdapter.write(writer, value.getError());
            }
            if (value.getPolyline() != null) {
                writer.name("polyline");
                this.polylineAdapter.write(writer, value.getPolyline());
            }
            writer.endObject();
        }
    }
}

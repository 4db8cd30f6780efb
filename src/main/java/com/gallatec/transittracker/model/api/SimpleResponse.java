/*
 * Carries the minimal reply shape, a success flag and an optional error message, and converts it
 * to and from JSON. A nested Gson adapter maps the success and error keys, reading them into a new
 * object and writing success always and error only when set.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SimpleResponse
{
    @SerializedName("error")
    private String error;
    /**
     * Defaults to false, which read keeps when the key is missing or null.
     */
    @SerializedName("success")
    private boolean success;

    public SimpleResponse() {
    }

    public String getError() {
        return this.error;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<SimpleResponse> {
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;

        /**
         * Both adapters come from the given Gson once and are reused on every call.
         */
        public GsonTypeAdapter(Gson gson) {
            this.booleanAdapter = gson.getAdapter(Boolean.class);
            this.stringAdapter = gson.getAdapter(String.class);
        }

        @Override
        public SimpleResponse read(JsonReader reader) throws IOException {
            String key;
            // A null or non-object JSON value gives null instead of a response.
            if (reader.peek() == JsonToken.NULL) {
                return null;
            } else if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                return null;
            } else {
                SimpleResponse toReturn = new SimpleResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        switch(key) {
                            case "error":
                                toReturn.setError(this.stringAdapter.read(reader));
                                break;
                            case "success":
                                toReturn.setSuccess(this.booleanAdapter.read(reader));
                                break;
                            // Any key other than error and success is skipped, so the reader moves
                            // to the next name.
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
        public void write(JsonWriter writer, SimpleResponse value) throws IOException {
            writer.beginObject();
            // success is written each time, and error only when non-null.
            writer.name("success");
            this.booleanAdapter.write(writer, value.isSuccess());
            if (value.getError() != null) {
                writer.name("error");
                this.stringAdapter.write(writer, value.getError());
            }
            writer.endObject();
        }
    }
}

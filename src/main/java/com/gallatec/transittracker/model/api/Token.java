/*
 * A plain holder of four strings, namely agency, platform, type and token, with a nested Gson
 * adapter that maps each to a JSON key of the same name. The adapter's write emits only the
 * non-null fields, and its read starts from a blank Token and sets each known key it meets,
 * skipping JSON nulls and unknown keys, so a field absent from the JSON stays null. Unlike Stop
 * and Vehicle, it is not Parcelable.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class Token {

    @SerializedName("agency")
    private String agency;

    @SerializedName("platform")
    private String platform;

    @SerializedName("type")
    private String type;

    @SerializedName("token")
    private String token;

    public Token() {}

    /**
     * Goes through the final setters, so the all-argument form and JSON reading store fields the
     * same way; any argument may be null, and a null one is simply left out when written.
     */
    public Token(String agency, String platform, String type, String token) {
        setAgency(agency);
        setPlatform(platform);
        setType(type);
        setToken(token);
    }

    public String getAgency() {
        return agency;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public final void setAgency(String agency) {
        this.agency = agency;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<Token> {

        private final TypeAdapter<String> stringAdapter;

        public GsonTypeAdapter(Gson gson) {
            // Every field is a string, so one String adapter from the given Gson serves all four
            // keys.
            stringAdapter = gson.getAdapter(String.class);
        }

        @Override public void write(JsonWriter writer, Token object) throws IOException {

            writer.beginObject();

            // Example: new Token("a", null, "t", "x") writes
            // {"agency":"a","type":"t","token":"x"}, with no platform key.
            if(object.getAgency() != null) {
                writer.name("agency");
                stringAdapter.write(writer, object.getAgency());
            }

            if(object.getPlatform() != null) {
                writer.name("platform");
                stringAdapter.write(writer, object.getPlatform());
            }

            if(object.getType() != null) {
                writer.name("type");
                stringAdapter.write(writer, object.getType());
            }

            if(object.getToken() != null) {
                writer.name("token");
                stringAdapter.write(writer, object.getToken());
            }

            writer.endObject();
        }

        @Override public Token read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                return null;
            }

            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                Token token = new Token();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // A JSON null value is skipped before the switch, leaving the field null just
                    // as if the key were absent.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (key) {
                        case "agency":
                            token.setAgency(stringAdapter.read(reader));
                            break;
                        case "platform":
                            token.setPlatform(stringAdapter.read(reader));
                            break;
                        case "type":
                            token.setType(stringAdapter.read(reader));
                            break;
                        case "token":
                            token.setToken(stringAdapter.read(reader));
                            break;
                        default:
                            // Keys other than the four known names are skipped with their whole
                            // value, nested or not.
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                return token;
            } else {
                return null;
            }
        }
    }
}

package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.model.MessageRecord;

/**
 * Response from the transit API when asking for the agency's messages
 */

public class MessagesResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("messages")
    private List<MessageRecord> messages;

    public String getError() {
        return error;
    }

    public List<MessageRecord> getMessages() {
        return messages;
    }

    public boolean isSuccess() {
        return success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setMessages(List<MessageRecord> messages) {
        this.messages = messages;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Writes and reads MessagesResponse JSON by hand. Each message is an object with "dateTime"
     * (epoch milliseconds) and "text", read through MessageRecord's setters so that its values
     * are filled.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<MessagesResponse> {

        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Long> longAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            stringAdapter = gson.getAdapter(String.class);
            longAdapter = gson.getAdapter(Long.class);
        }

        @Override
        public void write(JsonWriter writer, MessagesResponse object) throws IOException {
            writer.beginObject();
            writer.name("success");
            booleanAdapter.write(writer, object.isSuccess());
            if (object.getError() != null) {
                writer.name("error");
                stringAdapter.write(writer, object.getError());
            }
            if (object.getMessages() != null) {
                writer.name("messages");
                writer.beginArray();
                for (MessageRecord message : object.getMessages()) {
                    writer.beginObject();
                    writer.name("dateTime");
                    longAdapter.write(writer, message.getValues().getAsLong("date_time"));
                    writer.name("text");
                    stringAdapter.write(writer, message.getValues().getAsString("text"));
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
        }

        @Override
        public MessagesResponse read(JsonReader reader) throws IOException {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                // A JSON null or any value that is not an object gives null instead of a response.
                reader.skipValue();
                return null;
            }
            MessagesResponse messagesResponse = new MessagesResponse();
            reader.beginObject();
            while (reader.hasNext()) {
                final String key = reader.nextName();
                // A null value is skipped, leaving success false and error or messages null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (key) {
                    case "success":
                        messagesResponse.setSuccess(booleanAdapter.read(reader));
                        break;
                    case "error":
                        messagesResponse.setError(stringAdapter.read(reader));
                        break;
                    case "messages":
                        messagesResponse.setMessages(readMessages(reader));
                        break;
                    default:
                        // Unknown keys are consumed and ignored.
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return messagesResponse;
        }

        private List<MessageRecord> readMessages(JsonReader reader) throws IOException {
            List<MessageRecord> messages = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                MessageRecord message = new MessageRecord();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else if (key.equals("dateTime")) {
                        message.setDateTime(longAdapter.read(reader));
                    } else if (key.equals("text")) {
                        message.setText(stringAdapter.read(reader));
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                messages.add(message);
            }
            reader.endArray();
            return messages;
        }
    }
}

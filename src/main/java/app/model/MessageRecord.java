/*
 * Keeps each field in step with a ContentValues map under its column name, so getValues returns
 * every value set so far, ready for a database write.
 */
package app.model;

import android.content.ContentValues;

public class MessageRecord {
    private long dateTime;
    private String text;
    private transient ContentValues values = new ContentValues();

    public ContentValues getValues() {
        return values;
    }

    public final void setDateTime(long date) {
        dateTime = date;
        values.put("date_time", date);
    }

    public final void setText(String t) {
        text = t;
        values.put("text", t);
    }
}

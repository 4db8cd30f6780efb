/*
 * Binds message rows from a cursor, showing each message's text and how long ago it was dated. The
 * adapter starts with no cursor, so rows appear only once one is supplied to it. newView inflates
 * the layout for the theme and caches the two text views in a holder on the row tag; bindView
 * reads the date and text through the activity's card store and formats the age as a short unit
 * string.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import android.widget.CursorAdapter;

public class MessageAdapter extends CursorAdapter {

    private TransitTrackerActivity activity;
    private final LayoutInflater inflater;
    private boolean lightTheme;
    private class MessageHolder {
        TextView textView, timeView;
    }

    public MessageAdapter(TransitTrackerActivity activity, boolean lightTheme) {
        // No cursor and no automatic requery at construction.
        super(activity, null, false);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.lightTheme = lightTheme;
    }

    /**
     * Returns null for a null date; otherwise picks the largest unit that is above zero.
     */
    private String formatTimeAgo(Date date) {
        String timeAgo = null;
        if (date != null) {
            Date dateNow = Calendar.getInstance().getTime();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(dateNow.getTime() - date.getTime());
            long minutes = TimeUnit.MILLISECONDS.toMinutes(dateNow.getTime() - date.getTime());
            long hours = TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - date.getTime());
            long days = TimeUnit.MILLISECONDS.toDays(dateNow.getTime() - date.getTime());
            // Months are 30-day blocks counted only past 30 days: 30 days shows "30d", 45 days
            // shows "1mo".
            long months = days > 30 ? days / 30 : 0;
            // Years are counted only past 12 months: 365 days is 12 months and shows "12mo", 400
            // days is 13 months and shows "1y".
            long years = months > 12 ? months / 12 : 0;
            if (years > 0) {
                timeAgo = String.format("%dy", years);
            }
            else if (months > 0) {
                timeAgo = String.format("%dmo", months);
            }
            else if (days > 0) {
                timeAgo = String.format("%dd", days);
            }
            else if (hours > 0) {
                timeAgo = String.format("%dh", hours);
            }
            else if (minutes > 0) {
                timeAgo = String.format("%dm", minutes);
            }
            else if (seconds > 0) {
                // A gap of 90 minutes stops at the hours branch and shows "1h".
                timeAgo = String.format("%ds", seconds);
            }
            else {
                // Reached for gaps under one second and for dates in the future, whose negative
                // counts fail every check above.
                timeAgo = "now";
            }
        }
        return timeAgo;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // Relies on the holder that newView stores in the row tag.
        MessageHolder holder = (MessageHolder) row.getTag();
        Date time = activity.getCardStore().readBasicDate(cursor);
        holder.timeView.setText(formatTimeAgo(time));
        holder.textView.setText(activity.getCardStore().readBasicText(cursor));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup container) {
        View row = inflater.inflate(lightTheme ? R.layout.message_light : R.layout.message_dark,
                container, false);

        MessageHolder holder = new MessageHolder();
        holder.timeView = (TextView) row.findViewById(R.id.time);
        holder.textView = (TextView) row.findViewById(R.id.text);
        row.setTag(holder);

        return row;
    }

}

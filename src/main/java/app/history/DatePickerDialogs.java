/*
 * Opens the platform date and time pickers seeded from the text already on a button, then writes
 * the chosen value back to the button and passes it to a listener. Both dialogs parse the button
 * text with the same format they later use to print it, so the format has to be able to read what
 * it writes.
 */
package app.history;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Date and time pickers started from a button showing the value; the chosen value is written back
 * into the button in the given format.
 */
public class DatePickerDialogs {
    public interface OnDateSetListener {
        void onDateSet(Calendar newDate, String displayString);
    }

    public interface TimeSetListener {
        void onTimeSet(Calendar cal, String time);
    }

    /**
     * The button's text in the given format, or now when it doesn't parse.
     */
    public static Calendar parseTime(DateFormat format, String text) {
        // A parse failure is logged and the calendar keeps the current moment, so an empty or
        // unreadable button text opens the picker on now.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(format.parse(text));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }

    public static void show(FragmentActivity activity, final DateFormat format, final Button button,
                            final OnDateSetListener listener) {
        final Calendar cal = parseTime(format, button.getText().toString());
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date changes; the time of day parsed from the button is kept.
                // DatePicker months are zero-based like Calendar's, so month passes straight
                // through.
                cal.set(year, month, dayOfMonth);
                String text = format.format(cal.getTime());
                button.setText(text);
                listener.onDateSet(cal, text);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static void showTimePicker(FragmentActivity activity, final DateFormat format, final Button button,
                                      final TimeSetListener listener) {
        final Calendar cal = parseTime(format, button.getText().toString());
        // The clock style in the dialog follows the device's 24-hour setting.
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hour and minute replace the parsed ones, while the date and the seconds stay as
                // parsed or as now.
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                String text = format.format(cal.getTime());
                button.setText(text);
                listener.onTimeSet(cal, text);
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(activity)).show();
    }
}

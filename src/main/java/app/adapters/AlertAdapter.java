/*
 * Shows alert definitions as list rows and turns taps into changes on those same AlertDefinition
 * objects, since the list passed in is held as given. Each row has two checkboxes: one marks the
 * alert for selection and tells the host fragment whether selection mode should be on, the other
 * enables or disables the alert, saves it through an alert store and schedules or cancels its
 * repeating alarm. The rest of the row shows route and stop, an optional title, a description
 * chosen by alert type, the start and end times in the device's time format, and the abbreviations
 * of the selected days.
 */
package app.adapters;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.alerts.ManageAlertsFragment;

public class AlertAdapter extends BaseAdapter {

    private List<AlertDefinition> alerts;
    private TransitTrackerActivity activity;
    private LayoutInflater inflater;
    /**
     * Built from the activity, so times follow the device's locale and 12 or 24 hour setting.
     */
    private DateFormat timeFormat;
    private AlarmManager alarmManager;
    /**
     * Supplies the activity, the resources used for row text, and receives every change of
     * selection mode.
     */
    private ManageAlertsFragment host;
    /**
     * Counts checked toggles made since construction. Alerts that were already checked when the
     * list was passed in are not counted.
     */
    private int checkedCount;
    private boolean lightTheme;

    public AlertAdapter(ManageAlertsFragment host, List<AlertDefinition> alerts, boolean lightTheme) {
        new ArrayList<AlertDefinition>();
        this.host = host;
        this.lightTheme = lightTheme;
        this.alerts = alerts;
        checkedCount = 0;
        activity = host.getTransitActivity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        alarmManager = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
    }

    public AlertDefinition getAlert(int position) {
        return alerts.get(position);
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    @Override
    public Object getItem(int position) {
        return alerts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so the listeners set below start out unattached.
        View row = inflater.inflate(
                lightTheme ? R.layout.alert_light : R.layout.alert_dark,
                null);
        Resources res = host.getResources();

        final AlertDefinition alert = alerts.get(position);

        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
        // The checked state is set before the listener is attached, so binding a row never fires a
        // toggle and never changes checkedCount.
        checkbox.setChecked(alert.isChecked());
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                alert.setChecked(checked);
                // Each uncheck subtracts one whether or not its check was counted, so the value is
                // checks minus unchecks made since construction.
                checkedCount += checked ? 1 : -1;
                boolean anyChecked = false;
                // Selection mode stays on while at least one alert is checked.
                for (AlertDefinition alert : alerts) {
                    if (alert.isChecked()) {
                        anyChecked = true;
                        break;
                    }
                }
                // Runs on every toggle in either direction, so unchecking the last checked alert
                // turns selection mode off.
                host.setSelectionMode(anyChecked);
            }
        });

        ((TextView) row.findViewById(R.id.route_and_stop_number)).setText(res.getString(
                R.string.route_and_stop_number, alert.getRouteNumber(), alert.getStopNumber()));

        // A null or empty title hides the description view instead of showing blank text.
        if (alert.getTitle() != null && alert.getTitle().length() > 0) {
            row.findViewById(R.id.alert_description).setVisibility(View.VISIBLE);
            ((TextView) row.findViewById(R.id.alert_description)).setText(alert.getTitle());
        } else {
            row.findViewById(R.id.alert_description).setVisibility(View.GONE);
        }

        // Stays empty for any alert type not handled by the switch.
        String s = "";

        switch (alert.getType()) {
            case DistanceBefore:
                // The suffix depends only on the number: a distance of 1 gives no suffix, a
                // distance of 2 gives "s".
                s = res.getString(R.string.before_vehicle_arrives_distance, alert.getDistance(), alert.getDistance() > 1 ? "s" : "");
                break;
            case DistanceAfter:
                s = res.getString(R.string.after_vehicle_leaves_distance, alert.getDistance(), alert.getDistance() > 1 ? "s" : "");
                break;
            case Arrival:
                s = res.getString(R.string.when_vehicle_arrives);
                break;
            case TimeAfter:
                s = res.getString(R.string.after_vehicle_leaves_time, alert.getTimeWindow(), alert.getTimeWindow() > 1 ? "s" : "");
                break;
        }
        ((TextView) row.findViewById(R.id.alert_type)).setText(s);

        ((TextView) row.findViewById(R.id.times)).setText(
                res.getString(R.string.time_window,
                        timeFormat.format(alert.getStartTime()),
                        timeFormat.format(alert.getEndTime())));

        StringBuilder daysBuilder = new StringBuilder();
        String[] days = res.getStringArray(R.array.days_abbreviations);
        // Days are indexes 0 to 6 into both the alert's flags and the abbreviations array; two
        // selected days give two abbreviations, each followed by a space.
        for (int j = 0; j < 7; j++) {
            if (alert.getDays()[j]) {
                daysBuilder.append(days[j]);
                daysBuilder.append(" ");
            }
        }
        ((TextView) row.findViewById(R.id.days)).setText(daysBuilder.toString());

        // The error icon is only ever made visible below, never hidden, so its default visibility
        // comes from the layout.
        final View statusView = row.findViewById(R.id.error_icon);

        CheckBox chkEnable = (CheckBox) row.findViewById(R.id.enabled);
        chkEnable.setChecked(alert.isEnabled());
        chkEnable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chk, boolean checked) {
                alert.setEnabled(checked);
                /*
                 * Persist the enabled status
                 */
                AlertDao dao = activity.getCardStore().createAlertStore(activity);
                // A store is opened and closed for each toggle, and the alert is saved before its
                // alarm is changed.
                dao.save(alert);
                dao.close();
                if (checked) {
                    // Enabling both schedules the repeating alarm and calls dispatchIfActive at
                    // once, rather than waiting for the next alarm.
                    alert.scheduleRepeating(activity, alarmManager);
                    alert.dispatchIfActive(activity);
                } else {
                    // Disabling cancels the alarm that matches the alert's broadcast intent;
                    // nothing is dispatched.
                    alarmManager.cancel(alert.getBroadcastIntent(activity));
                }
            }
        });

        if (alert.getError() != null && alert.getError().length() > 0) {
            statusView.setVisibility(View.VISIBLE);
        }

        return row;
    }

    public boolean isChecked(int position) {
        return alerts.get(position).isChecked();
    }

}

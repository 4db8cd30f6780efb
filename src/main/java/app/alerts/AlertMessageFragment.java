/*
 * Shows the details of one alert that has gone off, and lets the user start tracking the vehicle
 * it names. The argument bundle supplies the alert time, vehicle number, description and message.
 * onActivityCreated fills the views from those values and wires the close button. Closing always
 * pops this fragment off the back stack. If the checkbox is ticked, it also builds a vehicle
 * monitoring request and starts a monitoring load for that vehicle.
 */
package app.alerts;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.BaseFragment;

import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.VehicleMonitoringRequest;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.track.MonitoringLoader;
import com.gallatec.utatracker.R;

import app.actions.ActivityAction;

import java.text.DateFormat;
import java.util.Date;

public class AlertMessageFragment extends BaseFragment {

    /**
     * The bundle is read in onActivityCreated under the keys "alert_time" (a long of epoch
     * milliseconds), "alert_vehicle_number", "alert_description" and "alert_message".
     */
    public static AlertMessageFragment newInstance(Bundle args) {
        AlertMessageFragment f = new AlertMessageFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Resources res = getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The theme is light unless the "theme" preference holds some other value, so a missing
        // preference counts as light.
        final boolean lightTheme = preferences.getString("theme", "light").equals("light");
        final View view = getView();
        final String vehicleNumber;

        if ( !lightTheme) {
            getActivity().setTheme(R.style.TransitTrackerThemeDark);
        }

        // A missing "alert_time" falls back to 0, the epoch start; the formatter then renders it
        // with the device's 12 or 24 hour time setting.
        Date alertTime = new Date(getArguments().getLong("alert_time", 0));
        vehicleNumber = getArguments().getString("alert_vehicle_number");
        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(getActivity());

        String description = getArguments().getString("alert_description");
        TextView textView = (TextView) view.findViewById(R.id.description);
        // An empty description hides the view with GONE, so it takes no space in the layout.
        if (description.length() > 0) {
            textView.setText(description);
        } else {
            textView.setVisibility(View.GONE);
        }

        // The alert_message string resource receives the formatted time as its first argument and
        // the raw message text as its second.
        String message = getString(R.string.alert_message,
                formatter.format(alertTime),
                getArguments().getString("alert_message"));
        textView = (TextView) view.findViewById(R.id.message);
        textView.setText(message);

        final CheckBox trackVehicleCheckBox = (CheckBox) view.findViewById(R.id.track_vehicle_checkbox);
        trackVehicleCheckBox.setText(res.getString(R.string.track_vehicle_, vehicleNumber));

        View button = view.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // vehicleNumber is final, so the listener uses the value read from the arguments
                // when the view was set up. The fragment is popped before the load starts, and the
                // load runs for the Vehicles type with that request.
                if (trackVehicleCheckBox.isChecked()) {
                    VehicleMonitoringRequest request = getDataModel()
                            .createMonitoringRequestFactory().createVehicleRequest(-1, vehicleNumber);
                    MonitoringLoader loader = getDataModel()
                            .createMonitoringLoader(getTransitActivity());
                    getFragmentManager().popBackStack();
                    loader.load(MonitoringRequestType.Vehicles, request, true);
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root view's layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.alert_message, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host activity is a TransitTrackerActivity; resuming marks the
        // alerts action as current.
        TransitTrackerActivity activity = (TransitTrackerActivity) getActivity();
        activity.setActivityAction(ActivityAction.ALERTS);
    }
}

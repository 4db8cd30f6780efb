/*
 * Creates the screens that shared code asks for by purpose. Each method calls the static
 * newInstance of the class this store picks, so callers receive a declared type such as
 * EditAlertFragment or MonitoringFragment without naming the subclass. Each call builds a new
 * fragment.
 */
package app.ui;

import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.utatrackerfree.UtaLiteEditAlertFragment;

import java.util.ArrayList;

import app.alerts.EditAlertFragment;
import app.track.uta.UtaTrackFragment;
import detail.VehicleDetailFragment;
import trackmap.MonitoringFragment;

/**
 * The agency's fragment factory: the screens that shared code opens without knowing their class.
 */
public class StopStore {

    public EditAlertFragment createEditAlertFragment(AlertDefinition alert) {
        return UtaLiteEditAlertFragment.newInstance(alert);
    }

    public VehicleDetailFragment createVehicleDetail(String vehicleNumber) {
        return VehicleDetailFragment.newInstance(vehicleNumber);
    }

    public StopSearchFragment createSearchFragment(String route) {
        return StopSearchFragment.newInstance(route);
    }

    public MonitoringFragment newMonitoringFragment(ArrayList<MonitoringRequest> requests, ArrayList<MonitoringResponse> responses) {
        return UtaTrackFragment.newInstance(requests, responses);
    }
}

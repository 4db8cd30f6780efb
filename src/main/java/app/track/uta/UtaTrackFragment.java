/*
 * Specializes the map monitoring screen for route and vehicle display. newInstance packs the
 * request and response lists into the fragment arguments, createMonitoringState wraps each
 * request, and the update hooks fill the vehicle detail views and show or hide them. When the
 * selected vehicle's details change, a broadcast announces its route. routeColorList removes the
 * fixed colors of three route codes from the base pool while a monitored state has one of those
 * routes selected, and pickColor returns that fixed color for those codes and otherwise cycles by
 * position through the list it is given.
 */
package app.track.uta;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.track.MonitoringState;
import com.gallatec.utatracker.R;
import com.gallatec.utatracker.track.UtaRouteMonitoringRequest;
import com.gallatec.utatracker.ui.track.UtaMonitoringState;

import java.util.ArrayList;
import java.util.List;

import trackmap.FilterItem;
import trackmap.MonitoringFragment;

public class UtaTrackFragment extends MonitoringFragment {

    public UtaTrackFragment() {
        super(true);
    }

    /**
     * The lists are stored under the keys "requests" and "responses", so any code that reads the
     * arguments must use these same keys.
     */
    public static UtaTrackFragment newInstance(ArrayList<MonitoringRequest> requests,
                                               ArrayList<MonitoringResponse> responses) {
        UtaTrackFragment fragment = new UtaTrackFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("requests", requests);
        args.putParcelableArrayList("responses", responses);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Controls the visibility of the vehicle detail views
     */
    @Override
    protected void updateDetailHeader(MonitoringState state, boolean isVisible, ViewGroup rootView) {
        // The number, direction and speed rows and their labels all follow isVisible together.
        rootView.findViewById(R.id.number_label).
                setVisibility(isVisible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.number).
                setVisibility(isVisible ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.direction_label).
                setVisibility(isVisible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.direction).
                setVisibility(isVisible ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.speed_label).
                setVisibility(isVisible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.speed).
                setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // The counter also stays hidden when the state reports a single result.
        rootView.findViewById(R.id.result_count).
                setVisibility(isVisible && !state.isSingleResult() ? View.VISIBLE : View.GONE);

        // Update route name
        if (state.getCurrentRequest().getType() == MonitoringRequestType.Routes) {
            // The cast relies on the Routes type check above; a Routes request of any other class
            // would throw ClassCastException.
            UtaRouteMonitoringRequest request =
                    (UtaRouteMonitoringRequest) state.getCurrentRequest();
            // With no route name only the route code is shown; otherwise code and name go through
            // the route_name format string.
            final String routeText = request.getRouteName() == null ? request.getRouteCode()
                    : resources.getString(R.string.route_name, request.getRouteCode(), request.getRouteName());
            ((TextView) rootView.findViewById(R.id.route)).setText(routeText);
        }

        // Set the stale data indicator visibility
        rootView.findViewById(R.id.stale_data_indicator).
                setVisibility(state.isFailed() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateVehicleDetails(MonitoringState state, ViewGroup rootView, boolean selected,
                               Vehicle newVehicle) {
        // The direction is kept in a local so that a missing value can be swapped for not_reported
        // on screen without changing the vehicle. The counter below shows the selected index plus
        // one over the response count, so index 0 of 3 responses gives 1 and 3.
        String direction = newVehicle.getDirection();
        if (selected) {
            // Other listeners are told the tracked route changed only for the selected state's
            // vehicle, not for every panel.
            final Intent intent =
                    new Intent("com.gallatec.transittracker.TrackMapFragment.ACTION_ROUTE_UPDATED");
            // Receivers must match this exact action string and read the route from the
            // "current_route" extra.
            intent.putExtra("current_route", newVehicle.getRoute());
            getActivity().sendBroadcast(intent);
        }
        // Null and empty directions are both treated as not reported.
        if (direction == null || direction.length() == 0) {
            direction = getString(R.string.not_reported);
        }

        // Update route name text
        final String routeText = resources.getString(R.string.route_name,
                newVehicle.getRoute(), newVehicle.getName());
        ((TextView) rootView.findViewById(R.id.route)).setText(routeText);
        ((TextView) rootView.findViewById(R.id.number)).setText(newVehicle.getNumber());
        ((TextView) rootView.findViewById(R.id.direction)).setText(direction);
        ((TextView) rootView.findViewById(R.id.speed)).
                setText(String.format("%d mph", Math.round(newVehicle.getSpeed())));
        ((TextView) rootView.findViewById(R.id.result_count)).setText(
                resources.getString(
                        R.string.result,
                        Integer.toString(state.getSelectedIndex() + 1),
                        Integer.toString(state.getResponseCount())));
    }

    /**
     * Returns null when the vehicle has no direction, so callers must handle null. Otherwise the
     * label is "only " plus the direction and the filter value is the direction itself; for a
     * direction "North" the label is "only North".
     */
    @Override
    protected FilterItem createFilterItem(Vehicle vehicle) {
        return (vehicle.getDirection() != null && vehicle.getDirection().length() > 0) ?
                new FilterItem("only " + vehicle.getDirection(),
                        vehicle.getDirection()) :
                null; // No direction to filter by
    }

    @Override
    protected MonitoringState createMonitoringState(MonitoringRequest request) {
        // Each monitored request gets its own UtaMonitoringState.
        return new UtaMonitoringState(request);
    }

    @Override
    protected List<Integer> routeColorList() {
        // The removals below change this list in place before it is returned.
        final List<Integer> colors = super.routeColorList();
        // Remove the colors reserved for specific routes that are being monitored
        if (monitoringStates != null) {
            // A null monitoringStates returns the base list unchanged, and null entries are
            // skipped.
            for (MonitoringState state : monitoringStates) {
                if (state != null) {
                    String route = state.getSelectedRoute();
                    if (route != null) {
                        int reserved;
                        if (route.equals("701")) {
                            reserved = UtaTrackFragment.colorBlue;
                        } else if (route.equals("703")) {
                            reserved = UtaTrackFragment.colorMaroon;
                        } else if (route.equals("704")) {
                            reserved = UtaTrackFragment.colorGreen;
                        } else {
                            // Routes without a fixed color reserve nothing.
                            continue;
                        }
                        // Boxing makes this remove by value rather than by index, because
                        // remove(int) would treat the color as a position. Only one matching entry
                        // is removed, and if an earlier state already removed it the list stays
                        // the same.
                        colors.remove(Integer.valueOf(reserved));
                    }
                }
            }
        }
        return colors;
    }

    @Override
    protected int pickColor(int position, MonitoringState state, List<Integer> colors) {
        // The position wraps around the list; for example position 5 with 4 colors uses index 1.
        // The list must be non-empty, or the modulo throws ArithmeticException.
        int color = colors.get(position % colors.size());
        String route = state.getSelectedRoute();
        if (route != null) {
            // Some routes always use a fixed color
            if (route.equals("701")) {
                color = UtaTrackFragment.colorBlue;
            } else if (route.equals("703")) {
                color = UtaTrackFragment.colorMaroon;
            } else if (route.equals("704")) {
                color = UtaTrackFragment.colorGreen;
            }
        }
        return color;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The presence of the help item serves as the sign that track_map was already inflated, so
        // repeated calls do not add duplicate items; nothing is inflated while the fragment has no
        // activity.
        if ((menu.findItem(R.id.help) == null) && getActivity() != null) {
            inflater.inflate(R.menu.track_map, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Resets number, direction and speed to n_a and empties the counter; the route text stays as
     * it was.
     */
    @Override
    protected void clearVehicleDetails(ViewGroup rootView) {
        ((TextView) rootView.findViewById(R.id.number)).setText(R.string.n_a);
        ((TextView) rootView.findViewById(R.id.direction)).setText(R.string.n_a);
        ((TextView) rootView.findViewById(R.id.speed)).setText(R.string.n_a);
        ((TextView) rootView.findViewById(R.id.result_count)).setText("");
    }

}

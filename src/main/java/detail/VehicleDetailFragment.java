/*
 * Builds a view titled with the vehicle number from its arguments, then asks the API for that
 * vehicle's track asynchronously and fills the details text when the call returns. The first
 * vehicle of a successful, non-empty response is formatted into the details string; any other
 * outcome shows the no-results text.
 */
package detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.utatracker.R;

import app.net.ApiCallback;
import app.ui.BaseFragment;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Shows what the API reports about one vehicle: route, direction, destination and speed.
 */
public class VehicleDetailFragment extends BaseFragment {

    public static VehicleDetailFragment newInstance(String vehicleNumber) {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        Bundle args = new Bundle();
        args.putString("vehicle_number", vehicleNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_detail, container, false);
        // Set by newInstance; a fragment created any other way has no arguments, and this line
        // throws NullPointerException.
        final String number = getArguments().getString("vehicle_number");
        ((TextView) view.findViewById(R.id.vehicle_title)).setText(getString(R.string.vehicle_title, number));
        final TextView details = (TextView) view.findViewById(R.id.vehicle_details);
        Api.getTrack(getActivity(), MonitoringRequestType.Vehicles.getApiType(), number).enqueue(new ApiCallback<TrackResponse>() {
            @Override
            public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response) {
                TrackResponse body = response != null ? response.body() : null;
                // The call can finish after the fragment has left its activity, and getString
                // needs an attached fragment, so late results are dropped.
                if (!isAdded()) {
                    return;
                }
                if (body != null && body.getSuccess() && body.getVehicles() != null && body.getVehicles().size() > 0) {
                    Vehicle vehicle = body.getVehicles().get(0);
                    // Only the first vehicle in the list is shown; the speed is rounded to a whole
                    // number, e.g. 12.5 becomes 13 and 12.4 becomes 12.
                    details.setText(getString(R.string.vehicle_details, vehicle.getRoute(), vehicle.getName(),
                            vehicle.getDirection(), vehicle.getDestination(), Math.round(vehicle.getSpeed())));
                } else {
                    details.setText(R.string.no_results);
                }
            }
        });
        return view;
    }
}

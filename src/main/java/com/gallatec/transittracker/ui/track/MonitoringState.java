/*
 * Holds the state of the tracking screen for one monitored request. It keeps the latest response,
 * the selected vehicle, the map markers and polyline, and the failure status. Across refreshes the
 * selection follows the same vehicle number rather than the same position. When a single-result
 * request other than the default comes back empty five times in a row, the user is told and the
 * state falls back to the default request. The state is Parcelable: the Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. Markers, polyline and failureCount
 * are not written, so markers start empty after restoring.
 */
package com.gallatec.transittracker.ui.track;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.utatracker.R;

import app.track.MonitoringRequestFactory;

import java.util.HashMap;

public abstract class MonitoringState implements Parcelable {
	private int pendingCount;
	private MonitoringResponse response;
	private int initialCount;
	/** index of the currently selected vehicle */
	private int selectedIndex;
	private boolean failed;
	private boolean active;
	/** set once the first non-empty response has arrived */
	private boolean initialized;
	private MonitoringRequest currentRequest;
	/** remembers the initial request */
	private MonitoringRequest defaultRequest;
	private Polyline polyline;
	private HashMap<String, Marker> markers;
	private int refreshInterval;
	private int color;
	private MonitoringRequestFactory requestFactory;
	/**
	 * Counts empty responses in a row while a single-result request other than the default is
	 * active; reset by any non-empty response.
	 */
	private int failureCount;

	/**
	 * Creates a new state object. An initial request must be supplied.
	 */
	public MonitoringState(MonitoringRequest initialRequest) {
		this.defaultRequest = initialRequest;
		currentRequest = initialRequest;
		initialized = false;
		active = true;
		requestFactory = createRequestFactory();
		markers = new HashMap<String, Marker>();
	}

	public MonitoringState(Parcel in) {
		requestFactory = createRequestFactory();
		// Reads the ordinal written first by writeToParcel, so the enum order must match on both
		// sides.
		MonitoringRequestType type = MonitoringRequestType.values()[in.readInt()];

		switch (type) {
			case Routes:
				currentRequest = requestFactory.readRouteRequest(in);
				break;
			case Stops:
				currentRequest = requestFactory.readStopRequest(in);
				break;
			case Vehicles:
				currentRequest = requestFactory.readVehicleRequest(in);
				break;
		}

		MonitoringRequestType initialType = MonitoringRequestType.values()[in.readInt()];

		switch (initialType) {
			case Routes:
				defaultRequest = requestFactory.readRouteRequest(in);
				break;
			case Stops:
				defaultRequest = requestFactory.readStopRequest(in);
				break;
			case Vehicles:
				defaultRequest = requestFactory.readVehicleRequest(in);
				break;
		}

		// Presence flag: 1 means a response follows, 0 leaves response null.
		if (in.readInt() == 1) {
			response = new MonitoringResponse(in);
		}

		initialized = (in.readInt() == 1);
		initialCount = in.readInt();
		selectedIndex = in.readInt();
		pendingCount = in.readInt();
		failed = in.readInt() == 1;
		active = in.readInt() == 1;
		refreshInterval = in.readInt();
		color = in.readInt();
		// Markers belong to the live map and are not parceled, so a restored state starts with
		// none.
		markers = new HashMap<String, Marker>();
	}

	protected abstract MonitoringRequestFactory createRequestFactory();

	@Override
	public int describeContents() {
		return 0;
	}

	public int getInitialCount() {
		return initialCount;
	}

	public MonitoringRequest getCurrentRequest() {
		return currentRequest;
	}

	public HashMap<String, Marker> getMarkers() {
		return markers;
	}

	public int getColor() {
		return color;
	}

	public MonitoringResponse getResponse() {
		return response;
	}

	/**
	 * @return the number of {@link Vehicle} elements in the current response
	 */
	public int getResponseCount() {
		return response != null ? response.getCount() : 0;
	}

	public Polyline getPolyline() {
		return polyline;
	}

	public Vehicle getSelectedVehicle() {
		// Out-of-range indexes, or no response yet, give null instead of throwing.
		if (response != null && selectedIndex >= 0 && selectedIndex < response.getCount()) {
			return response.getVehicle(selectedIndex);
		}
		return null;
	}

	public String getSelectedRoute() {
		Vehicle selected = getSelectedVehicle();

		if (selected != null) {
			return selected.getRoute();
		}

		return null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * Returns true when the current request is for vehicles or the response holds a single vehicle.
	 */
	public boolean isSingleResult() {
		return currentRequest.getType() == MonitoringRequestType.Vehicles
			|| (response != null && response.getCount() == 1);
	}

	/**
	 * When the current request is not the default, it simply switches back. When it is the default
	 * and it tracks a single vehicle, both default and current become a route request for that
	 * vehicle's route. That branch needs a non-null response.
	 */
	public void revertRequest() {
		// reset back to the default request
		if (!defaultRequest.equals(currentRequest)) {
			currentRequest = defaultRequest;
		}
		else if (currentRequest.getType() == MonitoringRequestType.Vehicles && response.getCount() == 1) {
			// we were on the default request, but it was for a single vehicle: switch to its route
			Vehicle vehicle = response.getVehicle(0);
			defaultRequest = currentRequest = requestFactory.createRouteRequest(-1, vehicle.getRoute(), vehicle.getName());
		}
	}

	/**
	 * Wraps around: with 3 vehicles, index 2 goes to 3 and then back to 0.
	 */
	public void selectNext() {
		selectedIndex++;

		if (selectedIndex == response.getCount()) {
			selectedIndex = 0;
		}
	}

	/**
	 * Wraps around: with 3 vehicles, index 0 goes to -1 and then to 2.
	 */
	public void selectPrevious() {
		selectedIndex--;

		if (selectedIndex < 0) {
			selectedIndex = response.getCount() - 1;
		}
	}

	/**
	 * When no vehicle has the number, the selection is left unchanged.
	 */
	public void selectVehicle(String originalVehicleNumber) {
		for (int i = 0; i < response.getCount(); i++) {
			String vehicleNumber = response.getVehicle(i).getNumber();

			if (vehicleNumber.equals(originalVehicleNumber)) {
				selectedIndex = i;
				break;
			}
		}
	}

	public void setActive(boolean value) {
		active = value;
	}

	public void setCurrentRequest(MonitoringRequest currentRequest) {
		this.currentRequest = currentRequest;

		// Requires a response to exist, as clear is called on it directly.
		response.clear();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setRefreshInterval(int value) {
		refreshInterval = value;
	}

	public void setSelectedIndex(int value) {
		selectedIndex = value;
	}

	public void setPolyline(Polyline polyline) {
		this.polyline = polyline;
	}

	/** Updates the state object from the supplied response object. */
	public void updateResponse(Context context, MonitoringResponse monitoringResponse) {
		// Only a non-empty response replaces the stored one; an empty or null response keeps the
		// last vehicles on screen and marks the state failed.
		if (monitoringResponse != null && monitoringResponse.getCount() > 0) {
			String selectedVehicleNumber = null;

			// update the default/start/last selected vehicle
			if (!initialized) {
				selectedIndex = 0;
				initialized = true;
				initialCount = monitoringResponse.getCount();
			}
			else {
				// Once initialized, response is non-null, because initialization only happens when
				// a non-empty response is stored.
				if (response.getCount() > 0) {
					selectedVehicleNumber = response.getVehicle(selectedIndex).getNumber();
				}
			}

			response = monitoringResponse;

			// selection may be out of bounds if the last refresh returned fewer vehicles
			selectedIndex = Math.min(selectedIndex, monitoringResponse.getCount() - 1);
			selectedIndex = Math.max(selectedIndex, 0);

			// a vehicle was previously selected: check if the selected index still matches
			if (selectedVehicleNumber != null) {
				if (!response.getVehicle(selectedIndex).getNumber().equals(selectedVehicleNumber)) {
					// look for the vehicle number in the response
					for (int i = 0; i < response.getCount(); i++) {
						if (response.getVehicle(i).getNumber().equals(selectedVehicleNumber)) {
							selectedIndex = i;
							break;
						}
					}
				}
			}

			failed = false;
			failureCount = 0;
		}

		// no vehicles returned: some error
		else {
			failed = true;

			// Failures only count while a single-result request other than the default is active.
			if (isSingleResult() && !defaultRequest.equals(currentRequest)) {
				// increase the failure count
				failureCount++;

				// Fires on exactly the fifth failure in a row: the toast names the current and
				// default values and the count 5, and then the state reverts.
				if (failureCount == 5) {
					Toast.makeText(context, context.getString(
						(defaultRequest.getType() == MonitoringRequestType.Routes) ? R.string.single_vehicle_route_request_failure : R.string.single_vehicle_stop_request_failure,
						currentRequest.getValue(), defaultRequest.getValue(), 5
					), Toast.LENGTH_LONG).show();
					revertRequest();
				}
			}
		}
	}

	/**
	 * Field order here must mirror the Parcel constructor read for read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(currentRequest.getType().ordinal());
		currentRequest.writeToParcel(dest, flags);
		dest.writeInt(defaultRequest.getType().ordinal());
		defaultRequest.writeToParcel(dest, flags);

		dest.writeInt(response != null ? 1 : 0);
		if (response != null) {
			response.writeToParcel(dest, flags);
		}

		dest.writeInt(initialized ? 1 : 0);
		dest.writeInt(initialCount);
		dest.writeInt(selectedIndex);
		dest.writeInt(pendingCount);
		dest.writeInt(failed ? 1 : 0);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(refreshInterval);
		dest.writeInt(color);
	}
}

/*
 * Starts one track API call for each request and shows a spinner dialog until every call has
 * answered. Each response is stored at its request's index, so requests and responses stay paired.
 * When the last answer arrives, it checks whether any response has vehicles. If one does, it may
 * push a MonitoringFragment and tells the listener. If none does, it shows a no-results toast
 * unless the listener reports it handled that case. Dismissing the dialog cancels the calls and
 * notifies the listener. load must run before cancel or handleResponse, because load creates the
 * lists and the dialog.
 */
package com.gallatec.transittracker.ui.track;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.utatracker.R;

import app.track.MonitoringRequestFactory;
import app.ui.RouteInfo;
import gtfs.GtfsDatabaseHelper;
import app.net.ApiCallback;
import trackmap.MonitoringFragment;
import app.history.CardStore;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads the initial data of a selected stop, route or vehicle while showing a progress dialog, and can open a
 * {@link MonitoringFragment} with the results.
 */
public abstract class MonitoringLoader {

	private Context context;
	/**
	 * Number of calls still waiting for an answer; the results are processed when it reaches zero.
	 */
	private int pendingCount;
	/**
	 * Parallel to requests: calls.get(i) fetches the data for requests.get(i), whose result lands
	 * in responses.get(i).
	 */
	private ArrayList<Call> calls;
	/**
	 * The request passed to load, which is handed back to the listener; for several routes its
	 * name is replaced with the joined route names.
	 */
	private MonitoringRequest request;
	private ArrayList<MonitoringRequest> requests;
	private ArrayList<MonitoringResponse> responses;
	private ProgressDialog dialog;
	/** Notified when the results are ready or the loading is cancelled. */
	private LoaderListener listener;
	private boolean showResults;

	public MonitoringLoader(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing before load or when no calls were created; otherwise it cancels every call and
	 * closes the dialog, which also runs the dialog's dismiss listener.
	 */
	public void cancel() {
		if (calls != null && calls.size() > 0) {
			for (Call call : calls) {
				call.cancel();
			}

			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected abstract CardStore getCardStore();

	/**
	 * index is the request's position in requests. The slot already exists because load adds a
	 * null placeholder for each request, so replies can arrive in any order.
	 */
	protected void handleResponse(MonitoringResponse monitoringResponse, int index) {
		// queue up the response in-order
		responses.set(index, monitoringResponse);

		// Failed or unsuccessful calls arrive with an empty response, so every call counts down.
		pendingCount--;

		// With three route requests, pendingCount starts at 3, and only the third reply to arrive
		// gets past this check.
		if (pendingCount == 0) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			boolean hasVehicles = false;

			// A null slot or an empty response does not count; a single vehicle in any response is
			// enough.
			for (MonitoringResponse response : responses) {
				if (response != null && response.getCount() > 0) {
					hasVehicles = true;
					break;
				}
			}

			// we had at least one response with at least one vehicle: proceed to the *Fragment
			if (hasVehicles) {
				if (showResults) {
					MonitoringFragment fragment = getCardStore().createStopStore().newMonitoringFragment(requests, responses);

					((FragmentActivity)context).getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
				}

				if (listener != null) {
					// More than one request only comes from the Routes case in load, so each
					// request here is a route request and the casts hold.
					if (requests.size() > 1) {
						List<String> routes = new ArrayList<String>();

						for (MonitoringRequest monitoringRequest : requests) {
							String routeName = ((RouteMonitoringRequest) monitoringRequest).getName();

							if (routeName != null) {
								routes.add(routeName);
							}
						}

						((RouteMonitoringRequest) request).setName(TextUtils.join(", ", routes));
					}
					listener.onResultsReady(request, requests, responses, hasVehicles);
				}
			}
			else if (listener == null || !listener.isHandled()) {
				Toast.makeText(context, R.string.no_results, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Resets all per-load state, so a new load replaces the calls, requests and responses of any
	 * earlier one.
	 */
	public void load(MonitoringRequestType type, MonitoringRequest monitoringRequest, boolean showResults) {
		int messageId = -1;
		request = monitoringRequest;
		calls = new ArrayList<Call>();
		requests = new ArrayList<MonitoringRequest>();
		responses = new ArrayList<MonitoringResponse>();
		this.showResults = showResults;

		MonitoringRequestFactory requestFactory = getCardStore().createMonitoringRequestFactory();

		switch (type) {
			case Routes:
				// Splits on commas with any whitespace after them, or on runs of whitespace, so
				// "2, 9 17" gives three routes: "2", "9" and "17".
				String[] routes = TextUtils.split(monitoringRequest.getValue(), "(,\\s*|\\s+)");

				// multiple routes: look up the full route names prior to loading
				if (routes.length > 1) {
					List<RouteInfo> routeData = null;
					GtfsDatabaseHelper helper = null;

					// Full route names come from the cached GTFS data. If loading fails, routeData
					// stays null and every title below stays null; the helper is closed either
					// way.
					try {
						helper = getCardStore().loadCachedData(context);
						routeData = helper.getRoutes(null, true);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						if (helper != null) {
							helper.close();
						}
					}

					for (String route : routes) {
						int routeIndex = -1;
						String routeTitle = null;

						if (routeData != null) {
							RouteInfo search = getCardStore().createRouteRequest(route, null);
							// Matching relies on indexOf with a search object built from the typed
							// route; when nothing matches, the title stays null.
							routeIndex = routeData.indexOf(search);
						}

						if (routeIndex >= 0) {
							routeTitle = routeData.get(routeIndex).getRouteName();
						}
						requests.add(requestFactory.createRouteRequest(-1, route, routeTitle));
					}
				}
				else {
					requests.add(monitoringRequest);
				}

				messageId = R.string.route_message;
				break;
			case Stops:
				messageId = R.string.stop_message;
				requests.add(monitoringRequest);
				break;
			case Vehicles:
				messageId = R.string.vehicle_message;
				requests.add(monitoringRequest);
				break;
		}

		dialog = new ProgressDialog(context);

		// style the dialog
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The message resource is formatted with the typed value, such as the route list or stop
		// number.
		dialog.setMessage(context.getResources().getString(messageId, monitoringRequest.getValue()));

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// cancel the pending calls
				for (Call call : calls) {
					call.cancel();
				}

				if (listener != null) {
					listener.requestCancelled();
				}
			}
		});

		dialog.show();

		// Set before any call is enqueued, so a fast first reply cannot bring the count to zero
		// early.
		pendingCount = requests.size();
		int requestNumber = 0;
		int delay = 0;

		for (MonitoringRequest request : requests) {
			// add a placeholder in responses
			responses.add(null);

			Call<TrackResponse> call = Api.getTrack(context, request.getType().getApiType(), request.getValue());
			calls.add(call);

			// The Handler posts to the current thread's looper; with three requests the calls are
			// enqueued after 0, 300 and 600 ms, each carrying its own index.
			new Handler().postDelayed(new EnqueueTask(this, call, requestNumber), delay);

			// stagger the requests 300 ms apart
			delay += 300;

			requestNumber += 1;
		}
	}

	public void setListener(LoaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Delays the enqueue of one call and remembers which slot in requests and responses it belongs
	 * to.
	 */
	class EnqueueTask implements Runnable {

		final MonitoringLoader loader;
		final Call call;
		final int index;

		EnqueueTask(MonitoringLoader loader, Call call, int index) {
			this.loader = loader;
			this.call = call;
			this.index = index;
		}

		@Override
		public void run() {
			call.enqueue(new ResponseCallback(this));
		}

		class ResponseCallback extends ApiCallback<TrackResponse> {

			final EnqueueTask task;

			ResponseCallback(EnqueueTask task) {
				this.task = task;
			}

			@Override
			public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response) {
				TrackResponse body = response != null ? response.body() : null;

				// Only a successful body adds vehicles, and only those the matching request
				// accepts; any other reply still reports an empty response so pendingCount keeps
				// counting down.
				if (body != null && body.getSuccess()) {
					MonitoringResponse monitoringResponse = new MonitoringResponse();

					for (Vehicle vehicle : body.getVehicles()) {
						if (requests.get(task.index).accepts(vehicle)) {
							monitoringResponse.addVehicle(vehicle);
						}
					}

					task.loader.handleResponse(monitoringResponse, task.index);
				}
				else {
					task.loader.handleResponse(new MonitoringResponse(), task.index);
				}
			}
		}
	}

	/**
	 * isHandled lets the listener suppress the no-results toast; onResultsReady is only called
	 * when at least one vehicle was found.
	 */
	public interface LoaderListener {
		boolean isHandled();
		void onResultsReady(MonitoringRequest request, ArrayList<MonitoringRequest> requests, ArrayList<MonitoringResponse> responses, boolean hasVehicles);
		void requestCancelled();
	}
}

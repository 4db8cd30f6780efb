/*
 * Runs one closest-stops request. It shows a progress dialog and enqueues an API call for the
 * request's count and coordinates. On success it reverse-geocodes the location into the request's
 * address, drops stops that no filtered route serves, and opens a map fragment. The listener hears
 * onResult after the map opens. The request, dialog and call of each loader are set in fetchStops.
 */
package app.closestops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.AddressSearchAdapter;
import app.net.ApiCallback;
import app.request.CloseStopsRequest;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.StopsResponse;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import gtfs.GtfsDatabaseHelper;
import trackmap.RouteDetail;

import retrofit2.Call;
import retrofit2.Response;

public class StopsLoader
{
	private StopsListener listener;
	private FragmentActivity activity;
	private CloseStopsRequest request;
	private ProgressDialog progressDialog;
	private Call<StopsResponse> call;

	public StopsLoader(FragmentActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * The dialog is created in fetchStops, so this must be called only after fetchStops.
	 */
	public void dismissDialog()
	{
		progressDialog.dismiss();
	}

	public void fetchStops(CloseStopsRequest request)
	{
		this.request = request;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(R.string.requesting_close_stops_));
		// This also fires when the dialog is dismissed in onResponse, so requestCancelled runs
		// after a completed request too. Dismissed before the response (Back, or the screen
		// pausing), it cancels the call, so no map opens after it.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				call.cancel();

				if (listener != null)
					listener.requestCancelled();
			}
		});

		progressDialog.show();

		//  Perform closest stops request
		//  Set up a callback to handle the result of the call
		call = Api.getClosestStops(activity, request.getStopCount(),
				request.getLatitude(), request.getLongitude());
		call.enqueue(new ApiCallback<StopsResponse>()
		{
			@Override
			public void onResponse(Call<StopsResponse> call, Response<StopsResponse> response)
			{
				StopsResponse result = null;

				if (response != null)
					result = response.body();

				progressDialog.dismiss();

				// A missing body, a failed result or an empty stop list ends here, with only the
				// dialog closed.
				if (result != null && result.getSuccess())
				{
					if (result.getStops().size() > 0)
					{
						//	Look up the address of the requested location
						try
						{
							Geocoder geocoder = new Geocoder(activity);
							// Asks for up to 5 matches and uses the first; an empty list throws,
							// and the catch leaves the request's address unchanged.
							List<Address> addresses = geocoder.getFromLocation(StopsLoader.this.request.getLatitude(),
									StopsLoader.this.request.getLongitude(), 5);

							StopsLoader.this.request.setAddress(AddressSearchAdapter.formatAddress(addresses.get(0), false));
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

						//	Keep only the stops that a filtered route serves, by the transit database
						if (StopsLoader.this.request.getRouteFilter() != null)
						{
							// Splits on a comma with optional spaces or on runs of whitespace, so
							// "3, 17 830" gives "3", "17" and "830". A stop is kept when any of
							// its routes equals one of these strings exactly.
							List<String> filter = Arrays.asList(TextUtils.split(StopsLoader.this.request.getRouteFilter(), "(,\\s*|\\s+)"));
							try
							{
								GtfsDatabaseHelper database = ((TransitTrackerActivity) activity).getCardStore().loadCachedData(activity);
								for (Iterator<Stop> stops = result.getStops().iterator(); stops.hasNext(); )
								{
									boolean served = false;
									// Removal goes through the iterator so the list can shrink
									// while it is being traversed.
									for (RouteDetail route : database.getRoutesForStop(stops.next().getNumber()))
										served |= filter.contains(route.getRoute());
									if (!served)
										stops.remove();
								}
								database.close();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						// Checked again because filtering can remove every stop, which shows the
						// no-results toast.
						if (result.getStops() != null && result.getStops().size() > 0)
						{
							CloseStopsMapFragment fragment = CloseStopsMapFragment.newInstance(StopsLoader.this.request.getLatitude(),
									StopsLoader.this.request.getLongitude(), new ArrayList<>(result.getStops()));
							FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
							transaction.replace(R.id.fragment_container, fragment);
							transaction.addToBackStack(null);
							transaction.commit();

							if (listener != null)
								listener.onResult(StopsLoader.this.request);
						}
						else
							Toast.makeText(activity, R.string.no_results, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**************
	 * Interfaces *
	 **************/

	public void setListener(StopsListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Callbacks for the owner of a loader; register one with setListener before fetchStops.
	 */
	public interface StopsListener
	{
		public void requestCancelled();

		public void onResult(CloseStopsRequest request);
	}
}

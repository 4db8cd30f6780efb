/*
 * Finds the transit stops closest to the device's current fix or to a chosen address, with a stop
 * count and an optional comma-separated route filter. onCreate loads the route list from the
 * cached transit database for filter suggestions, onCreateView wires the form, and
 * onActivityCreated builds the location listener and the address suggestion adapter. Location
 * updates are registered only after a permission result arrives over the event bus, and are
 * removed in onPause when location is enabled. submitSearch checks the form and then either opens
 * a map picker fragment or hands coordinates to a StopsLoader, saving the request through the data
 * model once results come back.
 */
package app.closestops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.actions.ActivityAction;
import app.adapters.AddressSearchAdapter;
import app.adapters.RouteSearchAdapter;
import app.history.LocationPermissions;
import app.request.CloseStopsRequest;
import app.ui.BaseFragment;
import app.ui.RouteInfo;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.utatracker.R;
import de.greenrobot.event.EventBus;
import gtfs.GtfsDatabaseHelper;
import keyboard.TransitKeyboard;

import java.io.IOException;
import java.util.List;

public class CloseStopsFragment extends BaseFragment implements TransitTrackerActivity.HelpProvider
{	
	private AutoCompleteTextView addressField;
	private AddressSearchAdapter addressAdapter;
	/**
	 * Set when a suggestion is tapped, or when submitSearch resolves the typed text; the text
	 * watcher clears it once the field no longer matches its formatted form. Null means the typed
	 * text still has to be resolved.
	 */
	private Address selectedAddress;
	private TransitKeyboardView keyboard;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Latest fix from locationListener, or the last known location that submitSearch reads as a
	 * fallback; null means no fix is available yet.
	 */
	private Location lastLocation;
	protected List<RouteInfo> allRoutes;

	private MultiAutoCompleteTextView routeFilterValue;
	/**
	 * Runs in step with the stop_count_types labels in the spinner, so a spinner position indexes
	 * this array directly and the entry is parsed as the stop count.
	 */
	private String[] stopCountValues;

	private Spinner stopCountSpinner;

	private RadioButton myLocationRadio;
	private RadioButton mapOrAddressRadio;
	private LinearLayout addressOptionsLayout;

	private CheckBox selectOnMapCheckbox;

	private RelativeLayout routeFilterLayout;

	private CheckBox routeFilterCheckbox;
	private StopsLoader stopsLoader;

	private Resources resources;

	/**
	 * Set once any result for this fragment's location request arrives, so onResume stops asking
	 * again after a denial but still re-registers updates while permission is held.
	 */
	private boolean permissionHandled = false;

	/*************
	 * Overrides *
	 *************/
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Receives fixes only after onEvent registers it with a provider; each fix is kept for
		// submitSearch and passed on to the activity.
		locationListener = new LocationListener()
		{
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
			
			@Override
			public void onProviderEnabled(String provider)
			{
			}
			
			@Override
			public void onProviderDisabled(String provider)
			{
			}
			
			@Override
			public void onLocationChanged(Location location)
			{
				lastLocation = location;
				
				((TransitTrackerActivity)getActivity()).onLocationUpdated(location);
			}
		};
		
		// addressField is assigned in onCreateView, which runs before onActivityCreated, so it is
		// set by this point.
		addressAdapter = new AddressSearchAdapter(getActivity(), R.layout.address_adapter_light, getDataModel().createRouteData());
		addressField.setAdapter(addressAdapter);
		addressField.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectedAddress = addressAdapter.getAddress(position);
			}
		});
		
		addressField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				//  If the [selectedAddress] property is set and the
				//	value of the text has changed, it should be cleared
				String text = s.toString();
				
				// Compares against the same formatAddress(..., false) form that submitSearch
				// writes into the field, so that text keeps the selection while any edit clears
				// it.
				if (selectedAddress != null && !text.equals(AddressSearchAdapter.formatAddress(selectedAddress, false)))
					selectedAddress = null;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Starts null so the finally block closes only a database that was opened; if loading
		// fails, allRoutes stays null and onCreateView skips the route suggestions.
		GtfsDatabaseHelper database = null;

		try
		{
			database = getDataModel().loadCachedData(getActivity());
			allRoutes = database.getRoutes(null, false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (database != null)
				database.close();
		}
		
		setHasOptionsMenu(true);
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflates only when no help item exists yet, so the menu does not get a second copy of
		// these items.
		if (menu.findItem(R.id.help) == null)
			inflater.inflate(R.menu.close_stops, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		resources = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String selectedTheme = prefs.getString("theme", "light");
		boolean lightTheme = selectedTheme.equals("light");
		View view = inflater.inflate(R.layout.close_stops_fragment, null);

		myLocationRadio = (RadioButton) view.findViewById(R.id.radio_my_location);
		mapOrAddressRadio = (RadioButton) view.findViewById(R.id.radio_map_or_address);
		stopCountSpinner = (Spinner) view.findViewById(R.id.stop_count_spinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
				lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark,
					resources.getStringArray(R.array.stop_count_types));
		spinnerAdapter.setDropDownViewResource(lightTheme ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
		stopCountSpinner.setAdapter(spinnerAdapter);
		// Starts on the third entry; stopCountValues[2] supplies the default count.
		stopCountSpinner.setSelection(2);
		routeFilterCheckbox = (CheckBox) view.findViewById(R.id.route_filter_checkbox);
		routeFilterLayout = (RelativeLayout) view.findViewById(R.id.route_filter_layout);
		routeFilterValue = (MultiAutoCompleteTextView) view.findViewById(R.id.route_filter_value);
		stopCountValues = resources.getStringArray(R.array.stop_count_values);
		addressOptionsLayout = (LinearLayout) view.findViewById(R.id.address_options_layout);
		selectOnMapCheckbox = (CheckBox) view.findViewById(R.id.select_on_map_checkbox);
		addressField = (AutoCompleteTextView) view.findViewById(R.id.address);

		// Shared by the route filter and address fields, so Enter in either submits the search.
		final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				//  The event is null for soft keyboard actions; Enter searches once, on its down event
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					// The up event of Enter is consumed too but does nothing, so one press starts
					// one search.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						submitSearch();
					return true;
				}
				else
					return false;
			}
		};

		//  Initialize the keyboard
		keyboard = (TransitKeyboardView) getActivity().findViewById(R.id.keyboard);
		keyboard.setKeyboard(new TransitKeyboard(getActivity(), R.xml.route_keyboard));
		keyboard.setOnKeyboardActionListener(getDataModel().createKeyboardControllerFor(getActivity(), keyboard, false));
		routeFilterValue.setOnEditorActionListener(actionListener);

		if (allRoutes != null)
		{
			RouteSearchAdapter adapter = new RouteSearchAdapter(getActivity(), allRoutes, lightTheme ?
					R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark,
					resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height));

			routeFilterValue.setAdapter(adapter);
		}

		// The comma tokenizer lets several routes be typed, each one completed on its own;
		// StopsLoader splits the text on commas and spaces.
		routeFilterValue.setTokenizer(new CommaTokenizer());
		routeFilterValue.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		addressField.setOnEditorActionListener(actionListener);

		// Both radios share one listener, and only the newly checked button acts because the
		// unchecked one fires with isChecked false.
		for (RadioButton radio : new RadioButton[] { myLocationRadio, mapOrAddressRadio })
		{
			radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						if (buttonView == myLocationRadio)
							addressOptionsLayout.setVisibility(View.GONE);
						else if (buttonView == mapOrAddressRadio)
							addressOptionsLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		selectOnMapCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				//  The address Textbox is hidden when the map is used
				addressField.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});

		// Set after the listeners are attached so that they run and set the initial visibility:
		// the address field and the address options are both hidden.
		selectOnMapCheckbox.setChecked(true);
		myLocationRadio.setChecked(true);

		routeFilterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				routeFilterLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitSearch();
			}
		});

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * Matches the request id that onResume sends. Permission is checked again before the calls,
	 * and each enabled provider is registered with zero time and distance minimums, so every fix
	 * reaches locationListener.
	 */
	public void onEvent(TransitTrackerActivity.PermissionResultEvent event)
	{
		if (event.getRequestId().equals("CLOSE_STOPS_FRAGMENT_ACCESS_FINE_LOCATION"))
		{
			permissionHandled = true;

			if (event.isGranted())
			{
				if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED)
				{
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				}
			}
		}
	}

	@Override
	public int getHelpTextId()
	{
		return R.string.close_stops_help;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Dismissing the dialog triggers StopsLoader's dismiss listener, which cancels a call that
		// is still pending.
		if (stopsLoader != null)
			stopsLoader.dismissDialog();
		
		// Updates are dropped while paused; onResume asks for them again when permission is held,
		// and asks for permission only if no result has come yet.
		if (LocationPermissions.isLocationEnabled(getActivity()))
			locationManager.removeUpdates(locationListener);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getTransitActivity().setActivityAction(ActivityAction.CLOSE_STOPS);

		// Asks when no result has arrived yet, or when permission is already held so that onEvent
		// registers updates again after a pause; after a denial it stops asking.
		if (!permissionHandled || LocationPermissions.hasLocationPermission(getActivity()))
		{
			if (LocationPermissions.isLocationEnabled(getActivity()))
			{
				((TransitTrackerActivity) getActivity()).requestPermission(new TransitTrackerActivity.Permission(
						android.Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_access_location),
						"CLOSE_STOPS_FRAGMENT_ACCESS_FINE_LOCATION"));
			}
		}
	}
	
	/***********
	 * Methods *
	 ***********/

	private void requestStops(String address, double lat, double lng, int count, String routeFilter)
	{
		// A new loader is made for each request, and only the latest one is kept for onPause to
		// dismiss.
		stopsLoader = new StopsLoader(getTransitActivity());
		stopsLoader.setListener(new StopsLoader.StopsListener()
		{
			@Override
			public void onResult(CloseStopsRequest request)
			{
				// By this time StopsLoader may have replaced the request's address with a
				// reverse-geocoded one.
				getDataModel().saveCloseStopsRequest(getActivity(), request);
			}

			@Override
			public void requestCancelled()
			{
			}
		});

		stopsLoader.fetchStops(new CloseStopsRequest(address, lat, lng, count, routeFilter));
	}

	public void submitSearch()
	{
		//  Hide the keyboard
		InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
		keyboard.hide();
		// The spinner position indexes the values array, so both resource arrays must have the
		// same length and order.
		String stops = stopCountValues[stopCountSpinner.getSelectedItemPosition()];
		int numberOfStops = Integer.parseInt(stops);
		String routeFilter = null;
		boolean allowRequest = true;

		//  Check route filter
		if (routeFilterCheckbox.isChecked())
		{
			// Stays null when the filter checkbox is off; StopsLoader filters only when the value
			// is not null.
			routeFilter = routeFilterValue.getText().toString().trim();

			if (routeFilter.length() == 0)
			{
				allowRequest = false;
				Toast.makeText(getActivity(), R.string.provide_filter_number, Toast.LENGTH_SHORT).show();
			}
		}

		//  If the route filter is valid, allow the request
		if (allowRequest)
		{
			String formattedAddress;
			double lat;
			double lng;

			if (myLocationRadio.isChecked())
			{
				// Checked before any fix is used: with location turned off, the user gets the
				// settings dialog and the search stops.
				if (!LocationPermissions.isLocationEnabled(getActivity()))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.update_settings)
							.setMessage(getString(R.string.update_settings_message, getString(R.string.app_name)))
							.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//  Provide access to the location settings page so that the user can turn on location settings
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(R.string.cancel, null);
					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}

				// With no fix yet, falls back to the last known location of the best enabled
				// fine-accuracy provider; if that is also null, the toast below ends the search.
				if (lastLocation == null)
				{
					if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED)
					{
						Criteria locationCritera = new Criteria();
						locationCritera.setAccuracy(Criteria.ACCURACY_FINE);
						String providerName = locationManager.getBestProvider(locationCritera, true);
						lastLocation = locationManager.getLastKnownLocation(providerName);
					}
				}

				if (lastLocation == null)
				{
					Toast.makeText(getActivity(), R.string.could_not_determine_current_location, Toast.LENGTH_SHORT).show();
					return;
				}

				// No address for the current location; StopsLoader fills it in by reverse
				// geocoding.
				formattedAddress = null;
				lat = lastLocation.getLatitude();
				lng = lastLocation.getLongitude();

				//  Request stops
				requestStops(formattedAddress, lat, lng, numberOfStops, routeFilter);
			}
			else if (mapOrAddressRadio.isChecked())
			{
				if (selectOnMapCheckbox.isChecked())
				{
					// The map branch sends no request here; the count and filter go to
					// StopFilterFragment.
					StopFilterFragment fragment = StopFilterFragment.newInstance(numberOfStops, routeFilter);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
					transaction.replace(R.id.fragment_container, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				else
				{
					//  Requires an address
					if (addressField.getText().toString().length() > 0)
					{
						// Resolution order is a tapped suggestion, then the adapter's first
						// suggestion, then a background geocode of the typed text.
						if (selectedAddress == null)
						{
							if (addressAdapter.getCount() > 0)
							{
								formattedAddress = AddressSearchAdapter.formatAddress(addressAdapter.getAddress(0), false);
								addressField.setText(formattedAddress);
								selectedAddress = addressAdapter.getAddress(0);
								lat = selectedAddress.getLatitude();
								lng = selectedAddress.getLongitude();

								requestStops(formattedAddress, lat, lng, numberOfStops, routeFilter);
							}
							else
							{
								//  Geocode the address
								final String scopedRouteFilter = routeFilter;
								new AsyncTask<String, Void, Address>()
								{
									@Override
									protected Address doInBackground(String... params)
									{
										Geocoder geocoder = new Geocoder(getActivity());
										Address selectedAddress = null;

										try
										{
											// Asks for up to 10 matches but uses only the first;
											// an IOException or no match (an empty list or null)
											// leaves null, which shows the toast in onPostExecute.
											List<Address> addresses = geocoder.getFromLocationName(params[0], 10);

											if (addresses != null && addresses.size() > 0)
												selectedAddress = addresses.get(0);
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}

										return selectedAddress;
									}

									@Override
									protected void onPostExecute(Address result)
									{
										if (result != null)
										{
											final String formattedAddress = AddressSearchAdapter.formatAddress(result, false);
											addressField.setText(formattedAddress);
											selectedAddress = result;

											requestStops(formattedAddress, selectedAddress.getLatitude(),
													selectedAddress.getLongitude(), numberOfStops, scopedRouteFilter);
										}
										else
											Toast.makeText(getActivity(), R.string.location_undetermined, Toast.LENGTH_SHORT).show();
									}
								}.execute(addressField.getText().toString());
							}

							// Both branches above have already issued the request or left it to
							// the async task, and lat and lng are unset, so the shared call below
							// is skipped.
							return;
						}
						else
						{
							// The field text matches the selection's formatted address here,
							// because the watcher would have cleared selectedAddress otherwise.
							formattedAddress = addressField.getText().toString();
							lat = selectedAddress.getLatitude();
							lng = selectedAddress.getLongitude();
						}

						//  Request stops
						requestStops(formattedAddress, lat, lng, numberOfStops, routeFilter);
					}
					else
						Toast.makeText(getActivity(), R.string.provide_address, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}

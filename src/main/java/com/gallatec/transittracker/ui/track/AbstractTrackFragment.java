/*
 * Runs the shared tracking screen, where the user picks routes, vehicles or stops, types
 * comma-separated numbers on a custom keyboard and submits a monitoring request. onCreate starts
 * two background loads of routes and stops from the cached database, and these fill autocomplete
 * adapters when they finish. onCreateView binds the views and listeners, then checks the route
 * radio so its listener sets up the input. submitTrack parses and checks the input, builds a
 * request through the data model's factory and hands it to the loader, whose listener opens a
 * route for each vehicle result. Subclasses supply the layout, stop mode, route lookup object,
 * keyboard listener and stop adapter.
 */
package com.gallatec.transittracker.ui.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.RouteSearchAdapter;
import app.adapters.StopSearchAdapter;
import app.track.MonitoringRequestFactory;
import app.ui.BaseFragment;
import app.ui.RouteInfo;
import app.ui.StopInfo;

import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;
import com.gallatec.utatracker.R;

import gtfs.GtfsDatabaseHelper;

import keyboard.TransitKeyboard;
import keyboard.KeyboardController;

import android.widget.MultiAutoCompleteTextView.CommaTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractTrackFragment extends BaseFragment
	implements TransitTrackerActivity.HelpProvider
{
	private RadioButton routeRadio;
	private RadioButton vehicleRadio;
	private RadioButton stopRadio;
	private CheckBox filterCheckBox;
	private RelativeLayout filterLayout;
	/**
	 * Holds the comma-separated numbers; its hint, adapter, tokenizer and filters are swapped each
	 * time a radio becomes checked.
	 */
	protected MultiAutoCompleteTextView numberInput;
	private MultiAutoCompleteTextView filterInput;
	private TransitKeyboardView keyboardView;
	private TransitKeyboard routeKeyboard;
	private TransitKeyboard stopKeyboard;
	protected InputMethodManager inputMethodManager;
	protected boolean lightTheme;
	protected Resources resources;
	/**
	 * Created in onCreate and cancelled in onPause; each submission gives it a new listener before
	 * calling load.
	 */
	protected MonitoringLoader loader;
	/**
	 * Stays null until the background route load succeeds; submitTrack then accepts any route
	 * number, because it uses index 0 instead of a lookup.
	 */
	protected List<RouteInfo> routes;
	private RouteSearchAdapter routeAdapter;
	protected List<StopInfo> stops;
	private StopSearchAdapter stopAdapter;
	/**
	 * Reset at the start of every submitTrack and set by whichever branch succeeds; only a
	 * non-null value at the end is loaded.
	 */
	private MonitoringRequest request;
	private boolean hasStopOption;
	private boolean hasFilterOption;

	/**
	 * Only the first two flags are kept; they decide whether onCreateView looks up the stop radio
	 * and the route filter views.
	 */
	protected AbstractTrackFragment(boolean hasStopOption, boolean hasFilterOption, boolean extraOption) {
		this.hasStopOption = hasStopOption;
		this.hasFilterOption = hasFilterOption;
	}
	
	@Override
	public int getHelpTextId() {
		return R.string.track_help;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = this.getResources();
		loader = this.getDataModel().createMonitoringLoader(this.getTransitActivity());

		// Loads every route off the main thread; an exception returns null, which leaves routes
		// and the adapter unset. onPostExecute does nothing if the fragment has lost its activity,
		// and it attaches the adapter only to inputs that already exist, since the views may be
		// created before or after this load ends.
		new AsyncTask<Void,Void,List<RouteInfo>>() {
			@Override
			protected List<RouteInfo> doInBackground(Void... v) {
				GtfsDatabaseHelper db = null;
				try {
					db = getDataModel().loadCachedData(getActivity());
					return db.getRoutes(null, true);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null)
						db.close();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<RouteInfo> result)
			{
				if (result != null && getActivity() != null) {
					routes = result;
					// lightTheme is set in onCreateView; until that runs, its false default
					// selects the dark row layout.
					int layoutId = !lightTheme
						? R.layout.simple_list_item_2_dark : R.layout.simple_list_item_2_light;
					int height = resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height);
					routeAdapter =
						new RouteSearchAdapter(getActivity(), routes, layoutId, height);
					if (numberInput != null)
						numberInput.setAdapter(routeAdapter);
					if (filterInput != null)
						filterInput.setAdapter(routeAdapter);
				}
			}
		}.execute();

		// Loads stops the same way, but the adapter it builds is not attached here; the stop
		// radio's listener attaches it when that radio is checked.
		new AsyncTask<Void,Void,List<StopInfo>>() {
			@Override
			protected List<StopInfo> doInBackground(Void... v) {
				GtfsDatabaseHelper db = null;
				try {
					db = getDataModel().loadCachedData(getActivity());
					return db.getRouteStopInfos(null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null)
						db.close();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<StopInfo> result)
			{
				if (result != null && getActivity() != null) {
					stops = result;
					int layoutId = !lightTheme
						? R.layout.simple_list_item_2_dark : R.layout.simple_list_item_2_light;
					int height = resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height);
					stopAdapter = createStopAdapter(getActivity(), stops, layoutId, height);
				}
			}
		}.execute();
		
		// The route keyboard serves route and filter input; the stop keyboard serves both stop and
		// vehicle numbers.
		routeKeyboard =
			new TransitKeyboard(getActivity(), R.xml.route_keyboard);
		stopKeyboard =
			new TransitKeyboard(getActivity(), R.xml.stop_vehicle_keyboard);
		
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflates the track menu only when its help item is absent, so a repeated call adds no
		// duplicate items.
		if (menu.findItem(R.id.help) == null)
			inflater.inflate(R.menu.track, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing preference counts as light; any value other than "light" selects the dark
		// layouts.
		final String theme = prefs.getString("theme", "light");
		lightTheme = theme.equals("light");
		
		View view = inflater.inflate(getLayoutId(), null);
		
		routeRadio = (RadioButton)view.findViewById(R.id.radio_route);
		vehicleRadio = (RadioButton)view.findViewById(R.id.radio_vehicle);
		if (hasStopOption)
			stopRadio = (RadioButton)view.findViewById(R.id.radio_stop);

		numberInput = (MultiAutoCompleteTextView)
			view.findViewById(R.id.number_value);
		if (routes != null && stops != null)
			numberInput.setAdapter(routeAdapter);
		numberInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// On focus, picks the keyboard from the radio that is checked: route keyboard for routes,
		// stop keyboard for stops and vehicles.
		numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					keyboardView.setKeyboard(routeRadio.isChecked()
						? routeKeyboard : stopKeyboard);
			}
		});
		
		// The keyboard view belongs to the activity's layout, not to this fragment's view, so it
		// is found through the activity.
		keyboardView = (TransitKeyboardView)getActivity()
			.findViewById(R.id.keyboard);
		keyboardView.setKeyboard(routeKeyboard);
		KeyboardController kbListener = createKeyboardListener(this.getActivity(), keyboardView);
		keyboardView.setOnKeyboardActionListener(kbListener);
		
		numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i,
				KeyEvent keyEvent)
			{
				// Only a real Enter key event submits, once on its down event; editor actions with
				// a null event are left to the default handling.
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
						submitTrack(null);
					return true;
				} else {
					return false;
				}
			}
		});

		// The filter field always suggests routes and uses the route keyboard; the checkbox shows
		// or hides its layout.
		if (hasFilterOption) {
			filterCheckBox = (CheckBox)view.findViewById(R.id.route_filter_checkbox);
			filterLayout =
				(RelativeLayout)view.findViewById(R.id.route_filter_layout);
			filterInput = (MultiAutoCompleteTextView)
				view.findViewById(R.id.route_filter_value);
			if (routes != null && stopAdapter != null)
				filterInput.setAdapter(routeAdapter);
			filterInput.setTokenizer(new CommaTokenizer());
			filterInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						keyboardView.setKeyboard(routeKeyboard);
				}
			});
			
			filterCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
				{
					filterLayout.setVisibility(isChecked
						? View.VISIBLE : View.GONE);
				}
			});
		}
	
		inputMethodManager = (InputMethodManager)getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		View trackButton = view.findViewById(R.id.track_button);
		trackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				submitTrack(null);
			}
		});
		
		// Null without the stop option; every use below is either guarded by hasStopOption or
		// inside the stop branch, which needs that option.
		final LinearLayout stopOptionsLayout = hasStopOption
			? (LinearLayout)view.findViewById(R.id.stop_options_layout) : null;
		
		RadioButton[] radios = new RadioButton[] {
			routeRadio, vehicleRadio, stopRadio
		};
		
		// stopRadio is null when the stop option is off and is skipped. Each listener ignores the
		// unchecked event, so a switch runs its setup once, for the newly checked radio.
		for (int index = 0; index < radios.length; index++) {
			RadioButton radio = radios[index];
			if (radio == null)
				continue;
			
			radio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
				{
					if (!isChecked)
						return;
					// Clears the text because numbers typed for one kind of target are not
					// meaningful for another.
					numberInput.setText("");
					TransitKeyboard keyboard;
					
					if (buttonView == routeRadio) {
						numberInput.setHint(R.string.routes_hint);
						if (routes != null)
							numberInput.setAdapter(routeAdapter);
						numberInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
						InputFilter filter = createRouteFilter();
						numberInput.setFilters(filter != null
							? new InputFilter[] { filter }
							: new InputFilter[]{});
						if (hasStopOption)
							stopOptionsLayout.setVisibility(View.GONE);
						keyboard = routeKeyboard;
					}
					else if (hasStopOption && buttonView == stopRadio) {
						numberInput.setHint(R.string.stop_hint);
						if (stops != null)
							numberInput.setAdapter(stopAdapter);
						numberInput.setTokenizer(new CommaTokenizer());
						InputFilter filter = createNumberFilter();
						numberInput.setFilters(filter != null
							? new InputFilter[] { filter }
							: new InputFilter[]{});
						stopOptionsLayout.setVisibility(View.VISIBLE);
						keyboard = stopKeyboard;
					}
					else {
						// Vehicle numbers get no suggestions, no tokenizer and no input filter.
						numberInput.setHint(R.string.vehicle_hint);
						numberInput.setAdapter(null);
						numberInput.setTokenizer(null);
						numberInput.setFilters(new InputFilter[]{});
						if (hasStopOption)
							stopOptionsLayout.setVisibility(View.GONE);
						keyboard = stopKeyboard;
					}
					
					keyboardView.setKeyboard(keyboard);
				}
			});
		}
		
		// Checking the route radio runs its listener, which sets the initial hint, adapter,
		// filters and keyboard.
		routeRadio.setChecked(true);
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (loader != null)
			loader.cancel();
	}
	
	/**
	 * excludedRoutes lists routes the user chose to keep although they are not in the route list.
	 * The "No" button passes them back in, so they count as valid on the second pass.
	 */
	private void submitTrack(List<String> excludedRoutes) {
		
		request = null;

		InputMethodManager imm = (InputMethodManager)getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);

		keyboardView.hide();
		// Strips spaces around commas and one trailing comma; for example " 2 , 17 ," becomes
		// "2,17".
		final String number = numberInput.getText().toString()
			.trim().replaceAll("\\s*,\\s*", ",")
			.replaceAll(",$", "");
		int stopIndex = 0;
		String stopNumber = null;
		MonitoringRequestType type = null;
		
		if (number.length() > 0) {
			MonitoringRequestFactory requestFactory = getDataModel().createMonitoringRequestFactory();
			
			if (routeRadio.isChecked()) {
				// Splits on commas. Each token is normalized, blank tokens are skipped, and each
				// one is sorted into valid or invalid by looking it up in the route list.
				final String[] rtNumbers = TextUtils.split(number, ",");
				type = MonitoringRequestType.Routes;
				final List<String>
					validRoutes = new ArrayList<String>(),
					invalidRoutes = new ArrayList<String>();
				for (String route : rtNumbers) {
					route = normalizeRouteNumber(route);
					if (route.length() == 0)
						continue;
					
					// indexOf compares the subclass's lookup object with list entries through
					// RouteInfo.equals; when routes are not loaded, 0 makes every route valid.
					int rIndex = routes != null
						? routes.indexOf(findRoute(route, null))
						: 0;
					if ((excludedRoutes != null && excludedRoutes.contains(route))
						|| rIndex != -1) {
						// A request naming the route is built only when the input holds a single
						// token that is found. The rIndex check keeps an excluded, unfound route
						// from reaching routes.get(-1).
						if (rIndex != -1 && rtNumbers.length == 1)
							request = requestFactory.createRouteRequest(-1, route,
								routes != null ? routes.get(rIndex).getRouteName() : null);
						validRoutes.add(route);							
					} else
						invalidRoutes.add(route);
				}
				
				// With several valid routes, they are joined into one request without a name; for
				// example "2,17" becomes "2, 17".
				if (validRoutes.size() > 0 && request == null)
					request = requestFactory.createRouteRequest(-1, TextUtils.join(", ", validRoutes), null);
				
				// Any invalid route discards the request and asks the user. "Yes" removes those
				// routes from the text and resubmits; "No" resubmits and keeps them.
				if (invalidRoutes.size() > 0) {
					request = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Invalid route number(s)")
						.setMessage("The following route(s) are not in the route database:\n\n" +
							TextUtils.join(", ", invalidRoutes.toArray(new String[] {})) +
							"\n\nRemove them from this request?")
						.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String newNumber = number;
								for (String route : invalidRoutes) {
									// Removes each invalid route, whole and in any case, with the
									// comma after it, then trims a trailing comma or whitespace, e.g.
									// "1,x9,2" without "X9" gives "1,2" and "17,1" without "1" gives "17".
									newNumber = newNumber
										.replaceAll("(?i)(?<![^,])" + Pattern.quote(route) + "(,|$)", "")
										.replaceAll("(,|\\s+)$", "");
								}
								// Puts the cursor at the end of the edited text before
								// resubmitting.
								numberInput.setText(newNumber);
								numberInput.setSelection(numberInput.getText().length());
								submitTrack(null);
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitTrack(invalidRoutes);
							}
						});
					builder.create().show();							
				}
			}
			else if (vehicleRadio.isChecked()) {
				request = requestFactory.createVehicleRequest(-1, number);
				type = MonitoringRequestType.Vehicles;
			}
			else if (stopRadio.isChecked()) {
	
				stopNumber = number;
				
				// Probes the stop list with a StopInfo that carries only the stop number, so the
				// match rests on StopInfo.equals. If stops are not loaded, index 0 accepts the
				// number and the name part is empty, giving a key such as "123|".
				stopIndex = stops != null
					? stops.indexOf(new StopInfo(null, stopNumber, null, null, 0, 0))
					: 0;
				
				if (stopIndex != -1) {
				
					int mode = getStopMode();
					// A checked filter box with empty filter text only shows a toast. type is
					// still set, but request stays null, so nothing is loaded.
					if (filterCheckBox.isChecked()) {
						String routeFilter = filterInput.getText()
							.toString().trim();
						if (routeFilter.length() > 0)
							request = requestFactory.createStopRequest(-1,
								String.format("%s|%s", stopNumber,
									stops != null ? stops.get(stopIndex).getStopName() : ""), mode,
									routeFilter);
						else
							Toast.makeText(getActivity(),
								R.string.provide_filter_number, Toast.LENGTH_SHORT)
								.show();
					}
					else
						request = requestFactory.createStopRequest(-1, String.format("%s|%s", stopNumber, stops != null ? stops.get(stopIndex).getStopName() : ""), mode, null);
			
					type = MonitoringRequestType.Stops;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Invalid stop number")
						.setMessage(String.format("%s is not a valid stop number.", stopNumber))
						.setPositiveButton(R.string.ok, null);
					builder.create().show();	
				}
			}
			
			if (request != null) {
				// isHandled returns false, and cancellation needs no action here.
				loader.setListener(new MonitoringLoader.LoaderListener() {
					@Override
					public boolean isHandled() {
						return false;
					}

					@Override
					public void onResultsReady(MonitoringRequest request,
						ArrayList<MonitoringRequest> requests,
						ArrayList<MonitoringResponse> responses,
						boolean hasVehicles)
					{
						// Only results with vehicles are acted on here: each non-empty response opens the
						// route of its first vehicle, and the request is saved.
						if (hasVehicles) {
							for (MonitoringResponse response : responses) {
								if (response.getCount() > 0) {
									Vehicle vehicle = response.getVehicle(0);
									// Uses the route id cached for the vehicle when there is one;
									// otherwise VehicleInfoTask looks it up in the database off
									// the main thread.
									String routeId = GtfsDatabaseHelper.getCachedRouteId(vehicle);
									if (routeId != null) {
										if (getActivity() instanceof AdTransitTrackerActivity) {
											((TransitTrackerActivity)getActivity())
												.showRoute(getDataModel().getSourceTag(),
													routeId, null);
										}
									} else
										new VehicleInfoTask(getActivity()).execute(vehicle);
								}
							}
							// The request is saved only when vehicles came back.
							getDataModel().saveMonitoringRequest(getActivity(), request);
						}
					}

					@Override
					public void requestCancelled() {
					}
				});
				loader.load(type, request, true);
			}
		} else
			Toast.makeText(getActivity(), R.string.provide_number, Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Looks up the route of the first vehicle passed in, in the cached database on a background
	 * thread, then shows that route. A failed lookup returns null, and nothing is shown.
	 */
	class VehicleInfoTask extends AsyncTask<Vehicle,Void,String> {
	
		private Context context;
		
		public VehicleInfoTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected String doInBackground(Vehicle... vehicles)
		{
			GtfsDatabaseHelper db = null;
			String routeId = null;
			
			try {
				db = getDataModel().loadCachedData(context);
				routeId = db.lookupRouteId(vehicles[0]);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null)
						db.close();
				}
			
			return routeId;
		}
		
		@Override
		protected void onPostExecute(String routeId)
		{
			if (routeId != null) {
				if (getActivity() instanceof AdTransitTrackerActivity) {
					((TransitTrackerActivity)getActivity())
						.showRoute(getDataModel().getSourceTag(),
							routeId, null);
				}
			}
		}
	}
	
	/**
	 * Gets the layout id
	 * 
	 * @return the layout id
	 */
	protected abstract int getLayoutId();
	
	/**
	 * Gets the mode used for stop monitoring requests
	 * 
	 * @return the stop mode
	 */
	protected abstract int getStopMode();

	/**
	 * Normalize a route number for this submission.
	 * 
	 * @param route the route number to normalize
	 * 
	 * @return the normalized route number
	 */
	protected String normalizeRouteNumber(String route) {
		// Upper-casing makes input such as "x9" match "X9", and it is also the form the removal
		// dialog later matches without regard to case.
		return route.toUpperCase();
	}
	
	/**
	 * Creates a route object used to look up a route number in the route list.
	 * 
	 * @param number the number to match
	 * @param name may be null
	 * 
	 * @return the route object to look up
	 */
	protected abstract RouteInfo findRoute(String number, String name);
	
	/**
	 * Gets an input filter for stop numbers.
	 * 
	 * @return the stop number input filter
	 */
	protected InputFilter createNumberFilter() {
		// Null means no filter: the stop branch then sets an empty filter array.
		return null;
	}
	
	/**
	 * Gets an input filter for route numbers.
	 * 
	 * @return the route number input filter
	 */
	protected InputFilter createRouteFilter() {
		// Null means no filter: the route branch then sets an empty filter array.
		return null;
	}
	
	/**
	 * Create a keyboard listener
	 * 
	 * @param activity the activity hosting this fragment
	 * @param view the keyboard view bound to the listener
	 * 
	 * @return the keyboard listener
	 */
	protected abstract KeyboardController createKeyboardListener(
		Activity activity, TransitKeyboardView view);

	/**
	 * Create a stop adapter
	 * 
	 * @param context the current context
	 * @param stops list of all known stops
	 * @param layoutId the list view layout id
	 * @param height the list view item height
	 * 
	 * @return the stop adapter
	 */
	protected abstract StopSearchAdapter createStopAdapter(Context context,
		List<StopInfo> stops, int layoutId, int height);
}

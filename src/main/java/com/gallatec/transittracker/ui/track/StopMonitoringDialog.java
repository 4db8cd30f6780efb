/*
 * Asks whether to start monitoring arrivals at one stop, with an optional comma-separated route
 * filter. onCreate reads the stop number from the fragment arguments and loads route and stop
 * lists from the cached database. onCreateDialog builds the content view and feeds those routes
 * into the filter's suggestions. The positive button turns the choices into a stop request and
 * hands it to a monitoring loader. Either list stays null if loading fails, and each later use
 * checks for that.
 */
package com.gallatec.transittracker.ui.track;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.adapters.RouteSearchAdapter;
import gtfs.GtfsDatabaseHelper;
import app.ui.RouteInfo;
import app.ui.StopInfo;
import app.track.MonitoringRequestFactory;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;

import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.utatracker.R;

import java.util.List;

public class StopMonitoringDialog extends DialogFragment {

	private String stopNumber;
	private CheckBox filterCheckBox;
	private ViewGroup filterLayout;
	private MultiAutoCompleteTextView filterValue;
	
	protected List<RouteInfo> routes;
	protected List<StopInfo> stops;
	
	private MonitoringLoader.LoaderListener monitoringListener;
	
	/**
	 * Puts the stop number in the arguments bundle under "stop_number", where onCreate reads it
	 * back, so it survives fragment recreation.
	 */
	public static StopMonitoringDialog newInstance(String stopNumber) {
		StopMonitoringDialog dialog = new StopMonitoringDialog();
		Bundle args = new Bundle();
		args.putString("stop_number", stopNumber);
		
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopNumber = getArguments().getString("stop_number");
		
		// Set up the list of routes and stops
		GtfsDatabaseHelper db = null;
		// Any exception here leaves routes and/or stops null; the dialog then shows no suggestions
		// and sends an empty stop name.
		try {
			db = ((TransitTrackerActivity) getActivity()).getCardStore().loadCachedData(getActivity());
			routes = db.getRoutes(null, true);
			stops = db.getRouteStopInfos(null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the database whether or not the queries succeeded.
			if(db != null) db.close();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources resources = getResources();
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        View contentView = inflater.inflate(R.layout.stop_monitoring_request_dialog, null);
        
        // Use the light theme?
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing "theme" preference counts as light; any other stored value picks the dark item
        // layout below.
        boolean isLight = prefs.getString("theme", "light").equals("light");
        
        // Set up keyboard
    	TransitKeyboardView keyboardView = (TransitKeyboardView) getActivity().findViewById(R.id.keyboard);
    	keyboardView.setOnKeyboardActionListener(((TransitTrackerActivity) getActivity()).getCardStore().createKeyboardController(getActivity(), keyboardView));
		
		filterCheckBox = (CheckBox) contentView.findViewById(R.id.route_filter_checkbox);
		filterLayout = (ViewGroup) contentView.findViewById(R.id.route_filter_layout);
		filterValue = (MultiAutoCompleteTextView) contentView.findViewById(R.id.route_filter_value);
		
		// Initialize the route filter suggestions
		if(routes != null) {
			filterValue.setAdapter(new RouteSearchAdapter(
					getActivity(),
					routes, 
					!isLight ? R.layout.simple_list_item_2_dark : R.layout.simple_list_item_2_light,
					resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height)));
		}
		
		// CommaTokenizer makes suggestions complete each comma-separated token separately, so
		// several routes can be typed in one field.
		filterValue.setTokenizer(new CommaTokenizer());
		
		filterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// GONE rather than INVISIBLE, so the hidden filter row takes no space in the
				// dialog.
				filterLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.track_stop_title, stopNumber))
			.setMessage(getString(R.string.track_stop_message, stopNumber))
			.setView(contentView)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MonitoringRequestFactory requestFactory = ((TransitTrackerActivity) getActivity()).getCardStore().createMonitoringRequestFactory();
					// The probe StopInfo carries only the stop number, so a match depends on how
					// StopInfo equality is defined; -1 means the list is missing or has no equal
					// entry.
					int stopIdx = stops != null ? stops.indexOf(new StopInfo(null, stopNumber, null, null, 0.0, 0.0)) : -1;
					
					StopMonitoringRequest request = null;
					
					if(filterCheckBox.isChecked()) {
						// Read the filter routes list
						String routes = filterValue.getText().toString().trim();
						
						// With the box checked but blank text, request stays null, so only the
						// toast appears and nothing is loaded.
						if(routes.length() > 0) {
							// The label is "number|name", e.g. stop 12345 with no known name gives
							// "12345|"; the typed filter text is passed as one raw string.
							request = requestFactory.createStopRequest(
									-1, String.format("%s|%s", stopNumber, stops != null && stopIdx >= 0 ? stops.get(stopIdx).getStopName() : ""), 
									0, routes);
						}
						else {
							Toast.makeText(getActivity(), R.string.provide_filter_number, Toast.LENGTH_SHORT).show();
						}
					}
					else {
						// With the box unchecked, null is passed in place of a route list.
						request = requestFactory.createStopRequest(-1, 
								String.format("%s|%s", stopNumber, stops != null && stopIdx >= 0 ? stops.get(stopIdx).getStopName() : ""), 
								0, null);
					}
					
					// A loader is created for each accepted request, given the dialog's listener
					// field, and asked to load stop monitoring with the flag set to true.
					if(request != null) {
						MonitoringLoader loader = ((TransitTrackerActivity) getActivity()).getCardStore().createMonitoringLoader(getActivity());
						loader.setListener(monitoringListener);
						loader.load(MonitoringRequestType.Stops, request, true);
					}	
				}
			})
			.setNegativeButton(R.string.no, null)
			.create();
	}
}

/*
 * Lets the user enter a route number, with suggestions and an on-screen transit keyboard, then
 * requests that route's schedule and opens it. onCreate loads the route list from the cached GTFS
 * database on a background thread. onCreateView wires the input field, keyboard, Enter key and
 * submit button to searchRoute. On success, searchRoute's listener replaces this fragment with a
 * ScheduleFragment on the back stack, and onPause cancels the latest request. The routes list is
 * shared by the background callback and onCreateView, and whichever of them runs with the other's
 * data present attaches the suggestion adapter.
 */
package app.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.utatracker.R;

import app.actions.ActivityAction;
import app.adapters.RouteSearchAdapter;
import app.ui.BaseFragment;
import app.ui.RouteInfo;
import gtfs.GtfsDatabaseHelper;
import keyboard.TransitKeyboard;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;

import java.util.List;

/**
 * UI for requesting a schedule, providing the route number, then the route variant or map can be chosen.
 */
public class RouteNumberFragment extends BaseFragment implements TransitTrackerActivity.HelpProvider {
	/**
	 * Set in onCreateView from the "theme" preference. Only "light" (the default) counts as light;
	 * any other value selects the dark row layout.
	 */
	private boolean isLightTheme;
	/**
	 * Stays null until the background load succeeds, and stays null if it fails, so the field then
	 * offers no suggestions.
	 */
	protected List<RouteInfo> routes;
	private MultiAutoCompleteTextView routeNumberInput;
	protected SharedPreferences preferences;
	private TransitKeyboardView keyboard;
	/**
	 * Holds only the most recent requester; each search creates a new one, and onPause cancels
	 * whichever one is held.
	 */
	private ScheduleRequester scheduleRequester;

	@Override
	public int getHelpTextId() {
		return R.string.route_number_help;
    }

	/**
	 * Hides both the system soft input and the custom keyboard before reading the field. Trailing
	 * commas and spaces are stripped, so a picked suggestion "3, " becomes "3". If nothing is
	 * left, it only shows a toast.
	 */
	public void searchRoute() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(routeNumberInput.getWindowToken(), 0);
		keyboard.hide();
		// A picked suggestion ends with the comma tokenizer's ", ", which is not part of the route.
		String routeNumber = routeNumberInput.getText().toString().replaceAll(",\\s*$", "").trim();

		if (routeNumber.length() > 0) {
			InputMethodManager controller = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			controller.hideSoftInputFromWindow(routeNumberInput.getWindowToken(), 0);
			// The data model creates a fresh requester for every search, and its listener is set
			// before request is called.
			scheduleRequester = getDataModel().createScheduleRequester(getActivity());
			scheduleRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
				public void requestCancelled() {	
				}

				public void requestCompleted(Schedule schedule) {
					// A null schedule is ignored. A null fragment manager means the fragment has
					// left its activity, so no transaction is attempted.
					if (schedule != null && getFragmentManager() != null) {
						// The "combine_services" preference (default true) is passed through to
						// ScheduleStops. The four remaining arguments are null.
						ScheduleStops stops = new ScheduleStops(schedule.getId(), schedule.getNumber(), schedule.getName(), preferences.getBoolean("combine_services", true), null, null, null, null);
						ScheduleFragment fragment = ScheduleFragment.newInstance(stops);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						transaction.replace(R.id.fragment_container, fragment, "fragment");
						// Putting the transaction on the back stack lets Back return to number
						// entry. The reverse animations play on that pop.
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

				public void requestFailed(String message) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The failure message is inserted into the formatted "download failed" string
					// and shown in a dialog with a single OK button.
					String text = getString(R.string.route_download_failed, message);
					builder.setMessage(text).setPositiveButton(R.string.ok, null).show();
				}
			});

			scheduleRequester.request(routeNumber, false, true);
	    } else {
			Toast.makeText(getActivity(), R.string.provide_number, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Reads the routes off the main thread. Only onPostExecute touches the fragment's fields
		// and views.
		AsyncTask<Void, Void, List<RouteInfo>> task = new AsyncTask<Void, Void, List<RouteInfo>>() {
			@Override
            protected List<RouteInfo> doInBackground(Void... params) {
				List<RouteInfo> routes = null;
				GtfsDatabaseHelper dbHelper = null;
		
				try {
					// Any exception is printed and leaves routes null. The finally block closes
					// the helper whenever it was obtained, even if getRoutes threw.
					dbHelper = getDataModel().loadCachedData(getActivity());
					routes = dbHelper.getRoutes(null, false);
			    }
				catch (Exception ex) {
					ex.printStackTrace();
			    }
				finally {
					if (dbHelper != null)
						dbHelper.close();
			    }
					
				return routes;
		    }

			@Override
            protected void onPostExecute(List<RouteInfo> routes) {
				if (routes != null) {
					// Routes may arrive before or after the view exists, so both this callback and
					// onCreateView attach the adapter when they can; a fragment that has left its
					// activity attaches nothing.
					RouteNumberFragment.this.routes = routes;
					
					if (routeNumberInput != null && getActivity() != null)
						routeNumberInput.setAdapter(new RouteSearchAdapter(getActivity(), RouteNumberFragment.this.routes, !isLightTheme ? R.layout.simple_list_item_2_dark : R.layout.simple_list_item_2_light, getResources().getDimensionPixelSize(R.dimen.simple_list_item_2_height)));
				}
		    }
		};
		
		task.execute();
		// Without this call the fragment would receive no onCreateOptionsMenu callbacks.
		setHasOptionsMenu(true);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated only when no help item exists yet, so the same items are not added
		// twice.
		MenuItem help = menu.findItem(R.id.help);
		
		if (help == null)
			inflater.inflate(R.menu.schedule_number, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.route_number_fragment, null);
		Resources res = getResources();
		isLightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");
		// The keyboard view is looked up in the activity's layout, not the fragment's. The data
		// model supplies the listener that turns its keys into input.
		keyboard = (TransitKeyboardView)getActivity().findViewById(R.id.keyboard);
		keyboard.setKeyboard(new TransitKeyboard(getActivity(), R.xml.route_keyboard));
		keyboard.setOnKeyboardActionListener(getDataModel().createKeyboardController(getActivity(), keyboard));
		// Assigns the field and a local of the same name at once. searchRoute and the background
		// callback use the field.
		MultiAutoCompleteTextView routeNumberInput = this.routeNumberInput = (MultiAutoCompleteTextView)v.findViewById(R.id.route_number);
		
		if (routes != null)
			routeNumberInput.setAdapter(new RouteSearchAdapter(getActivity(), routes, !isLightTheme ? R.layout.simple_list_item_2_dark : R.layout.simple_list_item_2_light, res.getDimensionPixelSize(R.dimen.simple_list_item_2_height)));
		
		// With a comma tokenizer, a chosen completion is followed by ", ", which searchRoute
		// removes.
		routeNumberInput.setTokenizer(new CommaTokenizer());
		
		routeNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only an Enter key event triggers a search, once, on its down event; IME actions that
				// arrive without a key event are passed on.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						searchRoute();
					return true;
				}
				
				return false;
			}
		});
		
		v.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchRoute();
			}
		});
		
		return v;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes it tells the activity that schedules are the current
		// action.
		getTransitActivity().setActivityAction(ActivityAction.SCHEDULES);
	}

	@Override
    public void onPause() {
		super.onPause();
		
		// Null until the first search runs. After that, the last requester created is cancelled
		// each time the fragment pauses.
		if (scheduleRequester != null)
			scheduleRequester.cancel();
	}
}

/*
 * Lists the services of one route variant that run on a chosen date, and lets the user change the
 * date. It is built by newInstance with a ScheduleStops argument. onActivityCreated sets the date,
 * adds the date button and starts asynchronous initialization of the stops. The initialization
 * callback then fills the list through reloadServices. Tapping a service opens
 * ScheduleStopsFragment for it, the map item opens ScheduleMapFragment, and onSaveInstanceState
 * keeps the date across recreation.
 */
package app.schedule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import app.history.DatePickerDialogs;
import app.actions.ActivityAction;
import app.ui.BaseListFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The list of all the services of a route variant and the date.
 */
public class ScheduleFragment extends BaseListFragment {
	private boolean isLightTheme;
	private ScheduleStops stops;
	private Schedule schedule;
	private SharedPreferences preferences;
	/**
	 * The selected day. It is null only before onActivityCreated runs and is saved as epoch
	 * milliseconds.
	 */
	private Date date;

	/**
	 * The stops are carried in the arguments bundle, so they survive fragment recreation under the
	 * key that onActivityCreated reads.
	 */
	public static ScheduleFragment newInstance(ScheduleStops stops) {
		ScheduleFragment f = new ScheduleFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("schedule_stops", stops);
		f.setArguments(args);
		return f;
	}

	/**
	 * Needs schedule to be set, which the initialization callback does before calling here. When
	 * "combine_services" is on (the default), it merges from stops' own schedule rather than from
	 * the previous merge. A date change therefore re-merges from the source data.
	 */
	private void reloadServices() {
		if (preferences.getBoolean("combine_services", true)) {
			schedule = stops.getSchedule().mergeByDate(date);
			
			if (schedule.isUnorderable())
				new AlertDialog.Builder(getActivity()).setMessage("When combining services for this route, some errors in the data were detected.\n\nIf you see problems with the order of the stops, uncheck 'Combine Services' in the settings.").setPositiveButton(R.string.ok, null).show();
		}

		// A new adapter is built on every reload. It shows only the services that run on the
		// current date.
		ArrayAdapter<Service> adapter = new ServiceListAdapter(getActivity(), isLightTheme, schedule.getServicesForDate(date));
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initialize date on fragment creation
		if (date == null)
			if (savedInstanceState != null)
				date = new Date(savedInstanceState.getLong("date"));
			else
				date = new Date();

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		isLightTheme = preferences.getString("theme", "light").equals("light");
		LayoutInflater inflater = getLayoutInflater();
		final Button dateButton = (Button)inflater.inflate(isLightTheme ? R.layout.spinner_button_light : R.layout.spinner_button_dark, null);
		final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Picking a date replaces the date field and rebuilds the list for it. The
				// button's label is passed to the dialog helper along with the format.
				DatePickerDialogs.show(getActivity(), dateFormat, dateButton, new DatePickerDialogs.OnDateSetListener() {
					@Override
					public void onDateSet(Calendar newDate, String displayString) {
						date = newDate.getTime();
						reloadServices();
					}
				});
		    }
		});
		
		dateButton.setText(dateFormat.format(date));
		LinearLayout dateLayout = (LinearLayout)getView().findViewById(R.id.date_layout);
		dateLayout.addView(dateButton);
		
		// load schedule
		stops = getArguments().getParcelable("schedule_stops");
		// Services are only listed once initialization calls back; until then schedule is null and
		// the map item does nothing.
		stops.initialize(getActivity(), getDataModel(), date, new ScheduleStops.InitializationListener() {
			@Override
			public void onInitialized() {
				schedule = stops.getSchedule();
				reloadServices();
			}	
		});

		((ListView)getView().findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes a fresh getServicesForDate(date) list, which has to be in
				// the same order the adapter was given. The chosen service's name and days are
				// written into the shared stops object before it is handed on.
				Service service = schedule.getServicesForDate(date).get(position);
				stops.setServiceName(service.getName());
				stops.setServiceDays(service.getDays().toString());
				ScheduleStopsFragment fragment = ScheduleStopsFragment.newInstance(stops, date, true);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				transaction.replace(R.id.fragment_container, fragment, "fragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated only while attached and when the map item is not already present,
		// which avoids duplicates.
		if (menu.findItem(R.id.map) == null && getActivity() != null)
			inflater.inflate(R.menu.schedule_service, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.schedule_service_fragment, null);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The map opens only after the schedule has loaded and only if some service runs on the
		// date; otherwise a toast explains why.
		if (item.getItemId() == R.id.map && schedule != null) {
			if (schedule.getServicesForDate(date).size() > 0) {
				ScheduleMapFragment fragment = ScheduleMapFragment.newInstance(schedule, getDataModel().isStopTrackingSupported(), getDataModel().getSourceTag());
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				transaction.replace(R.id.fragment_container, fragment, "fragment");
				transaction.addToBackStack(null);
				transaction.commit();
		    }
			else {
				Toast.makeText(getActivity(), R.string.schedule_map_no_service, Toast.LENGTH_SHORT).show();
		    }
		}
		
		// The superclass result is returned even when the map item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		((TransitTrackerActivity)getActivity()).setActivityAction(ActivityAction.SCHEDULES);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (date != null)
			outState.putLong("date", date.getTime());
	}
}

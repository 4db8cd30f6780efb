/*
 * Shows the departure and arrival times between the chosen origin and destination stops of one
 * route, with a checkbox that hides past times. Once the ScheduleStops argument finishes
 * initializing, the callback copies route, service and stops into the fields and pairs up the two
 * stops' times. Each pair becomes a TimeRange for today; duplicates are dropped, the rest are
 * sorted by origin and handed to ScheduleTimesAdapter. The options menu can save the stops as a
 * favorite, and the action menu offers a route alert or route tracking, all using the fields set
 * during initialization.
 */
package app.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.actions.ActionItems;
import app.actions.ActionMenuCallbacks;
import app.alerts.EditAlertFragment;
import app.track.MonitoringRequestFactory;
import app.ui.BaseListFragment;

import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Days;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.track.MonitoringLoader;
import com.gallatec.utatracker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ScheduleTimesFragment extends BaseListFragment implements ActionMenuCallbacks {
    /**
     * Every field below is set only inside onInitialized and is null before that, so the menu and
     * action handlers depend on initialization having run.
     */
    private String routeName;
    private Service service;
    private String directionName;
	private Stop originStop;
	private Stop destinationStop;
	private String serviceName;
	private Days days;
	private Schedule schedule;

    /**
     * Uses the same argument keys as ScheduleStopsFragment.newInstance, so StopClickListener can
     * pass the stops, date and favorite flag on unchanged.
     */
    public static ScheduleTimesFragment newInstance(ScheduleStops stops,
                                                    Date date, boolean allowFavorite) {
        ScheduleTimesFragment fragment = new ScheduleTimesFragment();

		Bundle args = new Bundle();
		args.putParcelable("schedule_stops", stops);
		args.putSerializable("date", date);
		args.putBoolean("allow_favorite", allowFavorite);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void addActionItems(List<Map<String, ActionItems.ActionItem>> actionItems) {
		// The order of these two items fixes the indexes that onActionItemSelected checks: 0 for
		// the alert and 1 for tracking.
		actionItems.add(
                ActionItems.createItem(getString(R.string.create_route_alert_item, routeName)));
		actionItems.add(
                ActionItems.createItem(getString(R.string.track_route_item, routeName)));
	}

	@Override
	public void onActionItemSelected(int which) {
		if (which == 0) { // Show route alert
			AlertDefinition definition = getDataModel().createAlertDefinition();
			definition.setRouteNumber(routeName);
			EditAlertFragment fragment = getTransitActivity().getFragmentFactory().createEditAlertFragment(definition);
			// The alert editor replaces this fragment and goes on the back stack, so Back returns
			// to the times list.
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
					.replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
		} else if (which == 1) { // Track the route
			MonitoringLoader loader = getDataModel().createMonitoringLoader(getTransitActivity());
			MonitoringRequestFactory factory = getDataModel().createMonitoringRequestFactory();

			// Requests tracking of this route by name and direction through the loader the data
			// model creates.
			loader.load(MonitoringRequestType.Routes, factory.createRouteRequest(-1, routeName, directionName), true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.schedule_times_fragment, null);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, this fragment's onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The findItem check keeps the favorite item from being inflated a second time when the
		// menu already holds it. Nothing is added when the fragment was created with
		// allow_favorite false.
		if (menu.findItem(R.id.favorite) == null && getActivity() != null &&
                getArguments().getBoolean("allow_favorite")) {
			inflater.inflate(R.menu.schedule_times, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.favorite) {
			new AlertDialog.Builder(getActivity()).setTitle("Favorite?")
					.setMessage("Add these stops as a favorite on on the main screen?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            // Only the yes button saves, storing the schedule name, route,
                            // direction, service details and both Stop objects. The menu event
                            // still goes on to the superclass whatever the choice.
                            getDataModel().saveScheduleStops(getActivity(),
                                    getDataModel().getScheduleName(schedule),
                                    routeName, directionName,
									service.hasStopTimes(), serviceName, days,
									originStop, destinationStop);
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The theme is read before initialization so the callback can choose the light or dark row
        // layout.
        boolean isLightTheme = prefs.getString("theme", "light").equals("light");

        final ScheduleStops stops = getArguments().getParcelable("schedule_stops");
        final Date date = (Date) getArguments().getSerializable("date");

        // Everything in this callback runs after the stops have loaded. The fragment's view must
        // still exist, since getView is dereferenced directly.
        stops.initialize(getActivity(), getDataModel(), date, new ScheduleStops.InitializationListener() {
            @Override
            public void onInitialized() {
                routeName = stops.getRouteName();
                directionName = stops.getDirectionName();
                schedule = stops.getSchedule();
                service = stops.getService();

                serviceName = service.getName();
                days = service.getDays();
                // findStop maps the stored stop ids to Stop objects, whose names fill the two
                // header TextViews.
                originStop = service.findStop(stops.getOriginStopId());
                destinationStop = service.findStop(stops.getDestinationStopId());

                ((TextView) getView().findViewById(R.id.origin)).
                        setText(originStop.getName());
                ((TextView) getView().findViewById(R.id.destination)).
                        setText(destinationStop.getName());

                // Holds one inner list per service key, paired by index with the matching list in
                // destinations.
                List<List<String>> origins = new ArrayList<List<String>>();;
                List<List<String>> destinations = new ArrayList<List<String>>();

                if (service.hasStopTimes()) {
                    HashMap<String, List<String>> originTimes =
                            service.getStopTimes(originStop);
                    HashMap<String, List<String>> destinationTimes =
                            service.getStopTimes(destinationStop);

                    // Builds the intersection of the two stops' key sets, starting from the larger
                    // map and trimming by the smaller, so a key found at only one stop yields no
                    // times. The set's iteration order is unspecified, which does not matter
                    // because the ranges are sorted later.
                    Set<String> commonKeys = new HashSet<String>();
                    commonKeys.addAll(originTimes.size() > destinationTimes.size() ?
                            originTimes.keySet() : destinationTimes.keySet());
                    commonKeys.retainAll(originTimes.size() > destinationTimes.size() ?
                            destinationTimes.keySet() : originTimes.keySet());

                    // Each shared key gives one pair of parallel lists, which keeps origins and
                    // destinations index-aligned for the loop further down.
                    for (String key : commonKeys) {
                        List<String> originStopTimes = new ArrayList<String>();
                        List<String> destinationStopTimes = new ArrayList<String>();

                        addNonEmptyPairs(originTimes.get(key), destinationTimes.get(key),
                                originStopTimes, destinationStopTimes);

                        origins.add(originStopTimes);
                        destinations.add(destinationStopTimes);
                    }
                } else {
                    // Without per-key stop times, the stops' own time lists form a single pair of
                    // lists.
                    List<String> originStopTimes = new ArrayList<String>();
                    List<String> destinationStopTimes = new ArrayList<String>();

                    addNonEmptyPairs(originStop.getTimes(), destinationStop.getTimes(),
                            originStopTimes, destinationStopTimes);

                    origins.add(originStopTimes);
                    destinations.add(destinationStopTimes);
                }

                // Parsing "HH:mm" in GMT yields milliseconds since midnight with no zone shift.
                // For "14:30" that is 52,200,000 ms, so 52,200 s are added to local midnight,
                // giving 14:30 today. SimpleDateFormat is lenient by default, so an hour such as
                // 25 rolls into the next day.
                SimpleDateFormat stringFormat = new SimpleDateFormat("HH:mm");
                stringFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                List<TimeRange> timeRanges = new ArrayList<TimeRange>();
                Calendar originDate = Calendar.getInstance();
                Calendar destinationDate = Calendar.getInstance();
                Calendar today = Calendar.getInstance();

                for (int lc = 0; lc < origins.size(); lc++) {
                    List<String> originStopTimes = origins.get(lc);
                    List<String> destinationStopTimes = destinations.get(lc);

                    for (int lc2 = 0; lc2 < originStopTimes.size(); lc2++) {
                        // A time that does not parse drops its own pair, not the times after it.
                        try {
                            // Both calendars are reset to today's midnight on every pass, because
                            // add builds on whatever value the calendar held before.
                            originDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                                    today.get(Calendar.DATE), 0, 0 ,0);
                            destinationDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                                    today.get(Calendar.DATE), 0, 0 ,0);

                            originDate.add(Calendar.SECOND,
                                    (int) (stringFormat.parse(originStopTimes.get(lc2)).getTime() / 1000));
                            destinationDate.add(Calendar.SECOND,
                                    (int) (stringFormat.parse(destinationStopTimes.get(lc2)).getTime() / 1000));

                            TimeRange timeRange = new TimeRange(originDate.getTime(),
                                    destinationDate.getTime());

                            // contains uses TimeRange.equals, so a pair with the same origin and
                            // destination instants arriving from another key is kept only once.
                            if (!timeRanges.contains(timeRange))
                                timeRanges.add(timeRange);
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Sorting by origin makes the adapter's hide-past filter drop exactly the times
                // before now.
                Collections.sort(timeRanges, new TimeRangeComparator());

                final ScheduleTimesAdapter adapter = new ScheduleTimesAdapter(getActivity(),
					isLightTheme, timeRanges);

                setListAdapter(adapter);

                // Unchecking shows all times again. The adapter starts with past times hidden, and
                // this code never reads the checkbox's initial state.
                CheckBox pastCheckBox = (CheckBox) getView().findViewById(R.id.hide_past);
                pastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        adapter.setHidePast(isChecked);
                    }
                });
            }
        });
    }

    /**
     * Copies index-aligned pairs into the output lists, stopping at the shorter input and skipping
     * any index where either time is empty, so both outputs stay the same length. For example,
     * origin times 06:00, empty, 07:00 against destination times 06:20, 06:50, empty yield only
     * the pair 06:00 and 06:20.
     */
    private void addNonEmptyPairs(List<String> originStopTimes, List<String> destinationStopTimes,
                                  List<String> originTimesOut, List<String> destinationTimesOut) {
        int lc = 0;
        while (lc < originStopTimes.size() && lc < destinationStopTimes.size()) {
            String originTime = originStopTimes.get(lc);
            String destinationTime = destinationStopTimes.get(lc);

            if (originTime.length() > 0 && destinationTime.length() > 0) {
                originTimesOut.add(originTime);
                destinationTimesOut.add(destinationTime);
            }

            lc++;
        }
    }

    /**
     * Orders ranges by origin time only. Ranges with equal origins keep their relative order,
     * because Collections.sort is stable.
     */
    private class TimeRangeComparator implements Comparator<TimeRange> {
		@Override
		public int compare(TimeRange left, TimeRange right) {
			return left.getOrigin().compareTo(right.getOrigin());
		}
	}
}

/*
 * Shows the stop list of one schedule so the user picks an origin stop and then a destination
 * stop. The arguments carry the ScheduleStops, the date and the favorite flag. Once the stops
 * finish initializing, a StopsLoadedListener fills the list and the three fields below, and
 * StopClickListener later reads them.
 */
package app.schedule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseListFragment;

import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.utatracker.R;

import java.util.Date;

public class ScheduleStopsFragment extends BaseListFragment {
	/**
	 * These fields are package-private so StopsLoadedListener can set them and StopClickListener
	 * can read the schedule. They stay null until initialization completes.
	 */
	Schedule schedule;
	String routeName;
	String directionName;

	public static ScheduleStopsFragment newInstance(ScheduleStops stops, Date date, boolean allowFavorite) {
		ScheduleStopsFragment fragment = new ScheduleStopsFragment();

		Bundle args = new Bundle();
		args.putParcelable("schedule_stops", stops);
		args.putSerializable("date", date);
		args.putBoolean("allow_favorite", allowFavorite);
		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference counts as light, and any other stored value selects the dark
        // layouts.
        boolean isLightTheme = prefs.getString("theme", "light").equals("light");

        final ScheduleStops stops = getArguments().getParcelable("schedule_stops");
        final Date date = (Date) getArguments().getSerializable("date");

        stops.initialize(getActivity(), getDataModel(), date, new StopsLoadedListener(this, stops, isLightTheme, date));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.schedule_stops_fragment, null);
	}
}

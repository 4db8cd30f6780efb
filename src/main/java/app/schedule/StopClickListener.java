/*
 * Handles a tap in the stop list. With no origin chosen yet, it records the tapped stop as the
 * origin and opens a new stop list for choosing the destination. With an origin already chosen, it
 * records the destination and opens the times list. Both paths replace the current fragment with a
 * sliding animation, add it to the back stack and report the chosen stop id to the hosting
 * TransitTrackerActivity.
 */
package app.schedule;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

class StopClickListener implements AdapterView.OnItemClickListener {
    final StopsLoadedListener loadedListener;
    /**
     * -1 means no origin has been chosen yet; it is the value StopsLoadedListener gets from
     * indexOf.
     */
    final int originIndex;
    final Service service;

    StopClickListener(StopsLoadedListener loadedListener, int originIndex, Service service) {
        this.loadedListener = loadedListener;
        this.originIndex = originIndex;
        this.service = service;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (originIndex == -1) {
            // A copy gets the chosen origin and is handed on, so Back finds this list unchanged.
            ScheduleStops stops = loadedListener.stops.copy();
            // position indexes service.getStops(), the same list the stop adapter was given.
            stops.setOriginStopId(service.getStops().get(position).getId());

            ScheduleStopsFragment stopsFragment = ScheduleStopsFragment
                    .newInstance(stops, loadedListener.date, loadedListener.fragment
                            .getArguments().getBoolean("allow_favorite"));

            FragmentTransaction transaction = loadedListener.fragment.getFragmentManager().beginTransaction();
            // These are the enter, exit, pop-enter and pop-exit animations, so Back slides the
            // opposite way.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, stopsFragment, "fragment");
            transaction.addToBackStack(null);
            transaction.commit();

            ((TransitTrackerActivity)loadedListener.fragment.getActivity()).onOriginStopSelected(
                    loadedListener.fragment.getDataModel().getSourceTag(),
                    loadedListener.fragment.getDataModel().getScheduleName(loadedListener.fragment.schedule),
                    service.getStops().get(position).getId());
        }
        else {
            // Here the destination is written into the stops object this listener holds, not into
            // a copy, before it is passed on.
            loadedListener.stops.setDestinationStopId(service.getStops().get(position).getId());

            // The favorite flag is forwarded from this fragment's own arguments, so it carries
            // through from stop lists to times list.
            ScheduleTimesFragment timesFragment = ScheduleTimesFragment
                    .newInstance(loadedListener.stops, loadedListener.date, loadedListener.fragment
                            .getArguments().getBoolean("allow_favorite"));

            FragmentTransaction transaction = loadedListener.fragment.getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, timesFragment, "fragment");
            transaction.addToBackStack(null);
            transaction.commit();

            ((TransitTrackerActivity)loadedListener.fragment.getActivity()).onDestinationStopSelected(
                    loadedListener.fragment.getDataModel().getSourceTag(),
                    loadedListener.fragment.getDataModel().getScheduleName(loadedListener.fragment.schedule),
                    service.getStops().get(position).getId());
        }
    }
}

/*
 * Fills a ScheduleStopsFragment once its ScheduleStops has loaded. It copies the schedule, route
 * and direction into the fragment and works out whether an origin stop is already chosen. It then
 * sets the title, stop list adapter and click handling to match, and StopClickListener reads the
 * stops, date and fragment held here.
 */
package app.schedule;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.utatracker.R;

import java.util.Date;

class StopsLoadedListener implements ScheduleStops.InitializationListener {
    final ScheduleStopsFragment fragment;
    /**
     * StopClickListener copies this object for the origin step and writes the destination into it
     * directly.
     */
    final ScheduleStops stops;
    final boolean isLightTheme;
    final Date date;

    StopsLoadedListener(ScheduleStopsFragment fragment, ScheduleStops stops,
                        boolean isLightTheme, Date date) {
        this.fragment = fragment;
        this.stops = stops;
        this.isLightTheme = isLightTheme;
        this.date = date;
    }

    @Override
    public void onInitialized() {
        fragment.schedule = stops.getSchedule();
        fragment.routeName = stops.getRouteName();
        fragment.directionName = stops.getDirectionName();

        Service service = stops.getService();

        service.getName();
        service.getDays();
        Stop originStop = service.findStop(stops.getOriginStopId());

        // indexOf gives -1 when the origin id matches no stop in the list, which puts the screen
        // into origin-choosing mode.
        int originIndex = service.getStops().indexOf(originStop);

        TextView textView = (TextView)fragment.getView().findViewById(R.id.title);
        textView.setText(originIndex == -1 ? "choose your origin stop" :
                "choose your destination stop");

        ArrayAdapter<Service> adapter = new StopListAdapter(fragment.getActivity(),
                isLightTheme, service.getStops(), originIndex);

        fragment.setListAdapter(adapter);
        adapter.notifyDataSetChanged();

        ListView listView = (ListView)fragment.getView().findViewById(android.R.id.list);
        listView.setOnItemClickListener(new StopClickListener(this, originIndex, service));

        // Scrolls the list to the chosen origin, so picking a destination starts near it.
        if (originIndex != -1)
            listView.setSelection(originIndex);
    }
}

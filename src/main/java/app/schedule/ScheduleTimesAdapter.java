/*
 * Lists TimeRange pairs as origin and destination times, and can hide the ones that have already
 * departed. The constructor and setHidePast both rebuild visibleTimes from allTimes and notify the
 * list. getCount and getView read only visibleTimes.
 */
package app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.utatracker.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleTimesAdapter extends ArrayAdapter<TimeRange> {
    private final int itemLayout;
    private final LayoutInflater inflater;
    /**
     * The list is held by reference, not copied. Its caller in ScheduleTimesFragment passes it
     * already sorted by origin.
     */
    private List<TimeRange> allTimes;
	private List<TimeRange> visibleTimes;
	private boolean hidePast;
	private final DateFormat timeFormat;

	public ScheduleTimesAdapter(Context context, boolean isLightTheme, List<TimeRange> allTimes) {
		super(context,
                isLightTheme ?  R.layout.schedule_time_light : R.layout.schedule_time_dark);
        itemLayout = !isLightTheme ?  R.layout.schedule_time_dark : R.layout.schedule_time_light;
        inflater = LayoutInflater.from(context);
        this.allTimes = allTimes;
        visibleTimes = new ArrayList<TimeRange>();
        // Past times start hidden, so the first build below already filters them.
        hidePast = true;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        updateVisibleTimes();
    }

	private void updateVisibleTimes() {
		visibleTimes.clear();
		if (hidePast) {
			Calendar today = Calendar.getInstance();
			Calendar date = Calendar.getInstance();

			// Once one time is at or after now, every later entry is kept even if it is earlier
			// than now, so only the leading run of past times is dropped. With times 08:00, 13:00
			// and 09:00 checked at noon, only 13:00 and 09:00 stay.
			boolean showTimes = false;
			for (int lc = 0; lc < allTimes.size(); lc++) {
				date.setTime(allTimes.get(lc).getOrigin());
				if (showTimes || !date.before(today)) {
					showTimes = true;
					visibleTimes.add(allTimes.get(lc));
				}
			}
		} else {
			visibleTimes.addAll(allTimes);
		}
		
		notifyDataSetChanged();
	}

	public void setHidePast(boolean hidePast) {
		this.hidePast = hidePast;
		updateVisibleTimes();
	}

	@Override
	public int getCount() {
		return visibleTimes.size();
	}

	public static class TimeViewHolder {
        TextView originView;
        TextView destinationView;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeViewHolder viewHolder;
		// A reused row keeps its two TextViews in its tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			viewHolder = new TimeViewHolder();
			viewHolder.originView = (TextView) convertView.findViewById(R.id.origin_time);
			viewHolder.destinationView = (TextView) convertView.findViewById(R.id.destination_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TimeViewHolder) convertView.getTag();
		}

		// position indexes the filtered list, not allTimes.
		TimeRange timeRange = visibleTimes.get(position);

		viewHolder.originView.setText(timeFormat.format(timeRange.getOrigin()));
		viewHolder.destinationView.setText(timeFormat.format(timeRange.getDestination()));

		return convertView;
	}

	/**
	 * Rows never take clicks or selection.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}

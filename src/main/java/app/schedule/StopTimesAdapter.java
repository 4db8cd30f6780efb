/*
 * Lists single departure times for one stop, showing past times as disabled and optionally hiding
 * them. The constructor and setHidePast rebuild visibleTimes from allTimes and notify the list.
 * getView formats each entry with the device's time format.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StopTimesAdapter extends ArrayAdapter<String> {
	private SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HH:mm");

    private final int itemLayout;
    private final LayoutInflater inflater;
    /**
     * This list is replaced by the constructor argument, which is held by reference.
     */
    private List<Date> allTimes = new ArrayList<Date>();
	private List<Date> visibleTimes;
	private boolean hidePast;
	private final DateFormat timeFormat;

	public StopTimesAdapter(Context context, boolean isLightTheme, List<Date> allTimes) {
		super(context,
                isLightTheme ? R.layout.stop_time_light : R.layout.stop_time_dark);
		itemLayout = !isLightTheme ? R.layout.stop_time_dark : R.layout.stop_time_light;
        inflater = LayoutInflater.from(context);
        timeOfDayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.allTimes = allTimes;
        visibleTimes = new ArrayList<Date>();
        // Starts hidden, and StopTimesDialogFragment sets it for each dialog right after
        // construction.
        hidePast = true;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		
		updateVisibleTimes();
	}

	public void setHidePast(boolean hidePast) {
		this.hidePast = hidePast;
		updateVisibleTimes();
	}

	/**
	 * This method is public, so it can be called again to refilter against the current time
	 * without changing hidePast.
	 */
	public void updateVisibleTimes() {
		visibleTimes.clear();
		if (hidePast) {
			Date today = Calendar.getInstance().getTime();
			// After the first time that is not before now, every later time is kept, so only the
			// leading run of past times is hidden. For 08:00, 13:00 and 09:00 checked at noon,
			// 13:00 and 09:00 remain.
			boolean showTimes = false;
			for (int lc = 0; lc < allTimes.size(); lc++) {
				if (showTimes || !allTimes.get(lc).before(today)) {
					showTimes = true;
					visibleTimes.add(allTimes.get(lc));
				}
			}
		} else {
			visibleTimes.addAll(allTimes);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleTimes.size();
	}

	public static class StopTimeViewHolder {
        TextView timeView;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StopTimeViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			
			viewHolder = new StopTimeViewHolder();
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (StopTimeViewHolder) convertView.getTag();

		viewHolder.timeView.setText(timeFormat.format(visibleTimes.get(position)));
		// A row is enabled only for times strictly after now, so the layout can style past times
		// differently. A time equal to now counts as past here, though the filter above keeps it.
		viewHolder.timeView.setEnabled(visibleTimes.get(position).after(Calendar.getInstance().getTime()));

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}

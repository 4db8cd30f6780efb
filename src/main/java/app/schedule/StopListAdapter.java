/*
 * Lists the stops of a service and marks one origin stop, given by highlightedIndex. Only stops
 * after the origin are enabled, in both the row text and isEnabled. When the index is -1 there is
 * no origin, and every stop except the last is enabled.
 */
package app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.utatracker.R;

import java.util.List;

public class StopListAdapter extends ArrayAdapter<Service> {
	private final LayoutInflater inflater;
	private int highlightedIndex;
	private final int layoutResId;
	private List<Stop> stops;

	public StopListAdapter(Context context, boolean isLightTheme, List<Stop> stops, int highlightedIndex) {
		super(context, isLightTheme ? R.layout.schedule_stop_light : R.layout.schedule_stop_dark);
		layoutResId = (isLightTheme) ? R.layout.schedule_stop_light : R.layout.schedule_stop_dark;
		inflater = LayoutInflater.from(context);
		this.stops = stops;
		this.highlightedIndex = highlightedIndex;
	}

	@Override
    public int getCount() {
		return stops.size();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		StopViewHolder holder;
	
		if (view == null) {
			view = inflater.inflate(layoutResId, null);
			holder = new StopViewHolder();
			holder.nameView = (TextView)view.findViewById(R.id.name);
			holder.numberView = (TextView)view.findViewById(R.id.number);
			holder.originView = (TextView)view.findViewById(R.id.origin);
			view.setTag(holder);
		}
		else {
			holder = (StopViewHolder)view.getTag();
		}
		
		Stop stop = stops.get(position);
		holder.nameView.setText(stop.getName());
		// For 5 stops with index 2, positions 3 and 4 are enabled, and row 2 shows the origin
		// marker. With -1, positions 0 to 3 are enabled and 4 is disabled. The text state uses the
		// same rule as isEnabled.
		holder.nameView.setEnabled(highlightedIndex == -1 ? position < stops.size() - 1 : position > highlightedIndex);
		holder.numberView.setText(stop.getNumber());
		holder.numberView.setEnabled(highlightedIndex == -1 ? position < stops.size() - 1 : position > highlightedIndex);
		holder.originView.setVisibility(position == highlightedIndex ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	@Override
    public boolean isEnabled(int position) {
		// The list view uses this to decide which rows accept taps, so disabled rows cannot be
		// picked.
		return highlightedIndex == -1 ? position < stops.size() - 1 : position > highlightedIndex;
	}

	public static class StopViewHolder {
		TextView nameView;
		TextView numberView;
		TextView originView;
	}
}

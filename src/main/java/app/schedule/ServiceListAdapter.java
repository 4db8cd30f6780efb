/*
 * Draws each Service as a row with its name, a direction label and seven weekday markers. A view
 * holder caches the child lookups of each recycled row. The superclass is given no items: getCount
 * and getView both work from the services list passed to the constructor.
 */
package app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.transittracker.model.api.Service;
import com.gallatec.utatracker.R;

import java.util.List;

public class ServiceListAdapter extends ArrayAdapter<Service> {
	private List<Service> services;
	private final LayoutInflater inflater;
	private final int layoutResId;
	
	public ServiceListAdapter(Context context, boolean isLightTheme, List<Service> services) {
		// Only the layout is given to ArrayAdapter. The item count comes from the overridden
		// getCount.
		super(context, isLightTheme ? R.layout.schedule_service_light : R.layout.schedule_service_dark);
		layoutResId = (isLightTheme) ? R.layout.schedule_service_light : R.layout.schedule_service_dark;
		inflater = LayoutInflater.from(context);
		this.services = services;
	}

	@Override
    public int getCount() {
		return services.size();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ServiceViewHolder holder;
		
		// A new row is inflated only when there is no view to recycle. A recycled row carries its
		// holder in its tag.
		if (view == null) {
			view = inflater.inflate(layoutResId, null);
			holder = new ServiceViewHolder();
			holder.nameView = (TextView)view.findViewById(R.id.name);
			holder.directionView = (TextView)view.findViewById(R.id.inbound_outbound);
			holder.sundayHighlight = view.findViewById(R.id.sunday_highlight);
			holder.mondayHighlight = view.findViewById(R.id.monday_highlight);
			holder.tuesdayHighlight = view.findViewById(R.id.tuesday_highlight);
			holder.wednesdayHighlight = view.findViewById(R.id.wednesday_highlight);
			holder.thursdayHighlight = view.findViewById(R.id.thursday_highlight);
			holder.fridayHighlight = view.findViewById(R.id.friday_highlight);
			holder.saturdayHighlight = view.findViewById(R.id.saturday_highlight);
			view.setTag(holder);
	    }
		else {
			holder = (ServiceViewHolder)view.getTag();
	    }
		
		Service service = services.get(position);
		holder.nameView.setText(service.getName());
		// The label is blank when the name is itself "Inbound" or "Outbound", in any case.
		// Otherwise a value of 0 gives "outbound" and any other value "inbound". For example,
		// "INBOUND" gives "", and "Express" with 1 gives "inbound".
		holder.directionView.setText(service.getName().matches("(?i)(In|Out)bound") ? "" : service.getInboundOutbound() == 0 ? "outbound" : "inbound");
		// INVISIBLE rather than GONE keeps each day's slot in place, so the columns line up from
		// row to row.
		holder.sundayHighlight.setVisibility(service.getDays().isSunday() ? View.VISIBLE : View.INVISIBLE);
		holder.mondayHighlight.setVisibility(service.getDays().isMonday() ? View.VISIBLE : View.INVISIBLE);
		holder.tuesdayHighlight.setVisibility(service.getDays().isTuesday() ? View.VISIBLE : View.INVISIBLE);
		holder.wednesdayHighlight.setVisibility(service.getDays().isWednesday() ? View.VISIBLE : View.INVISIBLE);
		holder.thursdayHighlight.setVisibility(service.getDays().isThursday() ? View.VISIBLE : View.INVISIBLE);
		holder.fridayHighlight.setVisibility(service.getDays().isFriday() ? View.VISIBLE : View.INVISIBLE);
		holder.saturdayHighlight.setVisibility(service.getDays().isSaturday() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	public static class ServiceViewHolder {
		TextView nameView;
		TextView directionView;
		View sundayHighlight;
		View mondayHighlight;
		View tuesdayHighlight;
		View wednesdayHighlight;
		View thursdayHighlight;
		View fridayHighlight;
		View saturdayHighlight;
	}
}

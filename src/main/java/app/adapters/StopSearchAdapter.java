/*
 * Abstract base for stop search lists that filters stops by a case-insensitive substring of stop
 * code or stop name. Subclasses only supply formatDirection, which turns a stop's direction value
 * into the text shown in the row. The stops are kept in the order given, and until a filter result
 * is published every stop is shown. Each getFilter call builds a new Filter whose published list
 * replaces the one read by getCount, getItem and getView.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gallatec.utatracker.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.StopInfo;

public abstract class StopSearchAdapter extends BaseAdapter implements Filterable, LimitProvider {

    private int rowHeight;
    private int layoutResId;
    private List<StopInfo> stops;
    private List<StopInfo> filteredStops;
    private LayoutInflater inflater;

    protected StopSearchAdapter(Context context, List<StopInfo> stops, boolean lightTheme) {
        // The convenience constructor picks the layout for the theme and gives a row height of -1.
        this(context, stops, lightTheme ? R.layout.search_stop_light : R.layout.search_stop_dark, -1);
    }

    protected StopSearchAdapter(Context context, List<StopInfo> stops, int layoutResId, int rowHeight) {
        this.layoutResId = layoutResId;
        this.rowHeight = rowHeight;
        this.stops = stops;
        filteredStops = stops;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getRowHeight() {
        return rowHeight;
    }

    /**
     * Called only for layouts that contain a direction view.
     */
    protected abstract String formatDirection(String direction);

    @Override
    public int getCount() {
        return filteredStops.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Always a list from performFiltering; a null constraint publishes an empty one,
                // so the list shows nothing.
                filteredStops = (List<StopInfo>) results.values;
                notifyDataSetChanged();
            }
            @SuppressLint("DefaultLocale") @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<StopInfo> filtered = new ArrayList<StopInfo>();
                if (constraint != null) {
                    // Uppercased once under the default locale and compared with each uppercased
                    // code and name: "main" matches both "MAIN ST" and "Maine Ave".
                    String c = constraint.toString().toUpperCase();
                    for (StopInfo stop : stops) {
                        if (stop.getStopCode().toUpperCase().contains(c)
                                || stop.getStopName().toUpperCase().contains(c)) {
                            filtered.add(stop);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return filteredStops.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        StopInfo item = filteredStops.get(position);
        if (row == null) {
            row = inflater.inflate(layoutResId, null);
        }
        ((TextView) row.findViewById(R.id.number)).setText(item.getStopCode());
        ((TextView) row.findViewById(R.id.name)).setText(
                item.getStopName());
        TextView textDirection = (TextView) row.findViewById(R.id.direction);
        // The direction view is optional in the layout; when it is absent no direction text is
        // formatted.
        if (textDirection != null) {
            textDirection.setText(formatDirection(item.getDirection()));
        }
        return row;
    }

}

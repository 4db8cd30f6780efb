/*
 * Backs a route search list: the routes are sorted once at construction and then narrowed by a
 * filter that matches the typed text against route code and name. The sort reorders the caller's
 * list in place and the adapter keeps that same list, so the full list is what shows before any
 * filtering. Filtering prefers prefix matches and falls back to substring matches only when no
 * route starts with the text. Each getFilter call builds a new Filter, and its published list
 * replaces the one that getCount, getItem and getView read.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.RouteInfo;

public class RouteSearchAdapter extends BaseAdapter implements Filterable, LimitProvider {

    private int rowHeight;
    private int layoutResId;
    private List<RouteInfo> items;
    private List<RouteInfo> filteredItems;
    private LayoutInflater inflater;

    public RouteSearchAdapter(Context context, List<RouteInfo> routes, boolean lightTheme) {
        // A row height of -1 is passed here.
        this(context, routes, lightTheme ? R.layout.search_route_light : R.layout.search_route_dark, -1);
    }

    public RouteSearchAdapter(Context context, List<RouteInfo> routes, int layoutResId, int rowHeight) {
        this.layoutResId = layoutResId;
        this.rowHeight = rowHeight;
        // The comparator splits each code into its non-digit and digit parts: "2" sorts before
        // "10" since 2 - 10 is negative, and "A3" before "B1" since "A" comes before "B". The
        // digits are joined, so "1A2" compares as letters "A" and number 12.
        Collections.sort(routes, new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                try {
                    String x1 = r1.getRouteCode().replaceAll("\\d", "");
                    String x2 = r2.getRouteCode().replaceAll("\\d", "");
                    String s1 = r1.getRouteCode().replaceAll("\\D", "");
                    String s2 = r2.getRouteCode().replaceAll("\\D", "");
                    int i1 = s1.length() > 0 ? Integer.parseInt(s1) : 0;
                    int i2 = s2.length() > 0 ? Integer.parseInt(s2) : 0;
                    return x1.equals(x2) ? i1 - i2 : x1.compareTo(x2);
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        this.items = routes;
        // Starts as the full list, so every route shows until a filter result is published.
        this.filteredItems = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getRowHeight() {
        return rowHeight;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering always returns a list, so this is never null; a null constraint
                // publishes an empty list.
                filteredItems = (List<RouteInfo>) results.values;
                notifyDataSetChanged();
            }
            @SuppressLint("DefaultLocale") @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RouteInfo> filtered = new ArrayList<RouteInfo>();
                if (constraint != null) {
                    // Uppercasing both sides makes the match case-insensitive under the default
                    // locale.
                    CharSequence c = constraint.toString().toUpperCase();
                    for (RouteInfo item : items) {
                        // Prefix match on code or name: typing "7" matches "70" and "701" but not
                        // "17".
                        if (item.getRouteCode().toUpperCase().startsWith(c.toString().toUpperCase())
                                || item.getRouteName().toUpperCase().startsWith(c.toString().toUpperCase()))
                            filtered.add(item);
                    }
                    // Only when no prefix matched: with no route starting with "7", "17" is then
                    // found by the substring pass.
                    if (filtered.isEmpty()) {
                        for (RouteInfo item : items) {
                            if (item.getRouteCode().toUpperCase().contains(c.toString().toUpperCase())
                                    || item.getRouteName().toUpperCase().contains(c.toString().toUpperCase()))
                                filtered.add(item);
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
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        RouteInfo item = filteredItems.get(position);
        if (row == null) {
            // A row passed in is reused and only its text is replaced.
            row = inflater.inflate(layoutResId, null);
        }
        ((TextView) row.findViewById(R.id.number)).setText(item.getRouteCode());
        ((TextView) row.findViewById(R.id.name)).setText(item.getRouteName());
        return row;
    }

}

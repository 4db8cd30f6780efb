package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import region.RouteData;

/**
 * Suggests completions for typed text by geocoding it inside the route's bounding box, limited to
 * five results and throttled to one geocoder call per 500 ms.
 */
@SuppressLint("HandlerLeak")
public class AddressSearchAdapter extends ArrayAdapter<String> {

    private List<Address> addresses = new ArrayList<Address>();
    private Filter filter;
    private int requestCounter = 0;

    public AddressSearchAdapter(Context context, int resource, final RouteData bounds) {
        super(context, resource);
        setNotifyOnChange(false);
        filter = new Filter() {
            // The counter is incremented once, here, so this value always matches it and the check
            // in publishResults always passes.
            private int requestId = ++requestCounter;
            private List<Address> cachedAddresses = new ArrayList<Address>();
            private boolean ready = true;
            private CharSequence pendingConstraint;
            private Handler throttleHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ready = true;
                    // Text typed while the throttle was on is looked up now, so the last text
                    // typed gets its own suggestions.
                    if (pendingConstraint != null) {
                        CharSequence constraint = pendingConstraint;
                        pendingConstraint = null;
                        filter(constraint);
                    }
                }
            };
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // While the throttle is active the previous geocoder results are returned again and
                // the constraint is kept, to be looked up when the throttle ends.
                if (ready) {
                    cachedAddresses.clear();
                    if (constraint != null) {
                        Geocoder geocoder = new Geocoder(context, Locale.US);
                        try {
                            // The lookup is restricted to the lower-left and upper-right corners
                            // of the bounds and returns at most 5 matches.
                            cachedAddresses = geocoder.getFromLocationName(constraint.toString(),
                                    5,
                                    bounds.getLowerLeftLatitude(), bounds.getLowerLeftLongitude(),
                                    bounds.getUpperRightLatitude(), bounds.getUpperRightLongitude());
                            // With no backend or no match the geocoder can give null: no suggestions.
                            if (cachedAddresses == null) {
                                cachedAddresses = new ArrayList<Address>();
                            }
                        } catch (IOException e) {
                            // On an I/O failure the list cleared above stays empty, so the user
                            // sees no suggestions.
                            e.printStackTrace();
                        }
                    }

                    /*
                     * Allow the next geocoder request only after 500 ms;
                     * until then the cached results are returned.
                     */
                    ready = false;
                    // The handler was created on the thread that built the adapter, so the reset
                    // of ready runs there, not on the filtering thread.
                    throttleHandler.sendMessageDelayed(new Message(), 500);
                } else {
                    pendingConstraint = constraint;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = cachedAddresses;
                filterResults.count = cachedAddresses.size();
                return filterResults;
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (requestId == requestCounter) {
                    addresses.clear();
                    if (results != null && results.count > 0) {
                        // The cast assumes the geocoder returned an ArrayList; another List type
                        // would throw a ClassCastException here.
                        for (Address a : (ArrayList<Address>) results.values) {
                            addresses.add(a);
                        }
                        notifyDataSetChanged();
                    } else {
                        // No results invalidates the data set rather than reporting it changed, so
                        // the dropdown shows nothing.
                        notifyDataSetInvalidated();
                    }
                }
            }
        };
    }

    /**
     * Joins the address lines with newlines or ", " and skips blank lines. A separator goes after
     * every line except the one at index max.
     */
    public static String formatAddress(Address address, boolean lineBreakSeparator) {
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex() is the last line's index, so that line is included. For an
        // address with lines 0..2, all three are joined.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i).trim();
            if (line.length() > 0) {
                sb.append(line);
                sb.append(i < address.getMaxAddressLineIndex() ? (lineBreakSeparator ? "\n" : ", ") : "");
            }
        }
        return sb.toString();
    }

    public Address getAddress(int position) {
        return addresses.get(position);
    }

    @Override
    public String getItem(int position) {
        return formatAddress(addresses.get(position), true);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

}

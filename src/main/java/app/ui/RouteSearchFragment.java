/*
 * Lets the user pick a route, optionally limited by a stop number, and hands the chosen route code
 * back to the host activity before popping itself off the back stack. Each resume starts a
 * background load of routes from the cached database. The search box stays disabled until that
 * load ends, and afterwards it filters the sorted list as the user types. A failed load shows a
 * message and leaves the screen.
 */
package app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import java.util.Collections;
import java.util.List;

import app.adapters.RouteSearchAdapter;
import gtfs.GtfsDatabaseHelper;

public class RouteSearchFragment extends BaseListFragment {
    private AsyncTask<Void, Void, List<RouteInfo>> loadTask;
    private RouteSearchAdapter routeAdapter;

    public static RouteSearchFragment newInstance(String stopNumber) {
        RouteSearchFragment frag = new RouteSearchFragment();
        // A null or empty stop number leaves the fragment without arguments, so onResume passes a
        // null stop number to the route query.
        if (stopNumber != null && stopNumber.length() > 0) {
            Bundle args = new Bundle();
            args.putString("stop_number", stopNumber);
            frag.setArguments(args);
        }
        return frag;
    }

    @Override
    public void onListItemClick(ListView list, View view, int pos, long id) {
        super.onListItemClick(list, view, pos, id);
        RouteInfo route = (RouteInfo) routeAdapter.getItem(pos);
        Bundle result = new Bundle();
        // The chosen code is handed to the host before this fragment pops itself off the back
        // stack.
        result.putBoolean("result_ok", true);
        result.putString("route", route.getRouteCode());
        ((TransitTrackerActivity) getActivity()).setFragmentResult(result);
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_search, null);
        ((EditText) view.findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Typing before the first load ends has no adapter to filter; the load re-applies
                // the typed text once it finishes.
                if (routeAdapter != null) {
                    routeAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Only the stored value "light", or no stored value, selects the light icon; any other
        // value gets the dark one.
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");
        ((EditText) view.findViewById(R.id.search_text)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lightTheme ? R.drawable.search_light : R.drawable.search_dark), null, null, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling lets onPostExecute skip touching a destroyed view. A fragment never resumed
        // has no load.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load still running would post to a view that is gone; the next resume loads again.
        loadTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the host's result as cancelled on every resume; a chosen route reaches the caller
        // through setFragmentResult instead.
        getActivity().setResult(Activity.RESULT_CANCELED);
        // Disabled until the route list is loaded, because before then there is nothing to filter.
        getView().findViewById(R.id.search_text).setEnabled(false);
        final String stopNumber = getArguments() != null ? getArguments().getString("stop_number") : null;
        if (stopNumber != null && stopNumber.length() > 0) {
            ((TextView) getView().findViewById(android.R.id.empty)).setText(getString(R.string.loading_routes_for_stop_, stopNumber));
        }
        loadTask = new AsyncTask<Void, Void, List<RouteInfo>>() {
            @Override
            protected List<RouteInfo> doInBackground(Void... params) {
                GtfsDatabaseHelper helper = null;
                List<RouteInfo> routes = null;
                try {
                    // Runs off the main thread. Any failure is printed and leaves routes null,
                    // which onPostExecute treats as a failed load. The helper is closed however
                    // the load ends.
                    helper = getDataModel().loadCachedData(getActivity());
                    routes = helper.getRoutes(stopNumber, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (helper != null) {
                        helper.close();
                    }
                }
                return routes;
            }

            @Override
            protected void onPostExecute(List<RouteInfo> routes) {
                // There are three outcomes: a list with the task cancelled does nothing, a list
                // otherwise fills the screen, and null shows a toast and pops the screen.
                if (routes != null) {
                    if (!isCancelled()) {
                        Collections.sort(routes);
                        routeAdapter = new RouteSearchAdapter(getActivity(), routes, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light"));
                        setListAdapter(routeAdapter);
                        ((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.no_results);
                        getView().findViewById(R.id.search_text).setEnabled(true);
                        ((EditText) getView().findViewById(R.id.search_text)).setText(((EditText) getView().findViewById(R.id.search_text)).getText().toString());
                        return;
                    }
                    return;
                }
                Toast.makeText(getActivity(), R.string.failed_to_get_routes, Toast.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        };
        loadTask.execute(new Void[0]);
    }
}

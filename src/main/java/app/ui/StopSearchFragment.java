/*
 * Loads a route's stops on a background task each time the fragment resumes, shows them in a list
 * that the search box filters, and hands the tapped stop back to the screen below. The search box
 * stays disabled until the list adapter exists, because the text watcher can only filter once
 * there is one. A failed load shows a toast and leaves the screen.
 */
package app.ui;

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

import java.util.List;

import app.adapters.StopSearchAdapter;
import gtfs.GtfsDatabaseHelper;

/**
 * Lists a route's stops from the database; a tap returns the stop number and its position to the
 * screen below through the activity's fragment result, then goes back.
 */
public class StopSearchFragment extends BaseListFragment {
    private AsyncTask<Void, Void, List<StopInfo>> loadTask;
    private StopSearchAdapter stopAdapter;

    /**
     * The route stays in the arguments and is read on every resume, so a reload after a pause
     * queries the same route.
     */
    public static StopSearchFragment newInstance(String route) {
        StopSearchFragment frag = new StopSearchFragment();
        Bundle args = new Bundle();
        args.putString("route", route);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onListItemClick(ListView list, View view, int pos, long id) {
        super.onListItemClick(list, view, pos, id);
        // pos indexes the adapter's current, possibly filtered rows, so the stop is taken from the
        // adapter and not from the full list.
        StopInfo stop = (StopInfo) stopAdapter.getItem(pos);
        Bundle result = new Bundle();
        result.putBoolean("result_ok", true);
        result.putString("stop", stop.getStopCode());
        result.putDouble("stop_latitude", stop.getLatitude());
        result.putDouble("stop_longitude", stop.getLongitude());
        ((TransitTrackerActivity) getActivity()).setFragmentResult(result);
        // The result is stored on the activity before the pop, so it is already there when the
        // screen below shows again.
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_search, null);
        ((EditText) view.findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Until the load finishes there is no adapter to filter; onPostExecute reapplies
                // the box's text at that point.
                if (stopAdapter != null) {
                    stopAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        // Disabled while loading, so nothing can be typed that the missing adapter could not
        // filter.
        getView().findViewById(R.id.search_text).setEnabled(false);
        final String route = getArguments().getString("route");
        loadTask = new AsyncTask<Void, Void, List<StopInfo>>() {
            @Override
            protected List<StopInfo> doInBackground(Void... params) {
                GtfsDatabaseHelper helper = null;
                List<StopInfo> stops = null;
                try {
                    // Any failure while opening or querying the database leaves stops null, which
                    // onPostExecute turns into a toast and a return to the previous screen; the
                    // helper is closed either way.
                    helper = getDataModel().loadCachedData(getActivity());
                    stops = helper.getRouteStopInfos(route);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (helper != null) {
                        helper.close();
                    }
                }
                return stops;
            }

            @Override
            protected void onPostExecute(List<StopInfo> stops) {
                // A task cancelled in onPause or onDestroy must not touch the view or the adapter.
                if (isCancelled()) {
                    return;
                }
                if (stops == null) {
                    Toast.makeText(getActivity(), R.string.failed_to_get_stops, Toast.LENGTH_SHORT).show();
                    getFragmentManager().popBackStack();
                    return;
                }
                // Any theme value other than "light" gives the dark list style.
                boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");
                stopAdapter = new StopSearchAdapter(getActivity(), stops, lightTheme) {
                    @Override
                    protected String formatDirection(String direction) {
                        return direction;
                    }
                };
                setListAdapter(stopAdapter);
                ((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.no_results);
                EditText searchText = (EditText) getView().findViewById(R.id.search_text);
                searchText.setEnabled(true);
                // Setting the text to itself fires afterTextChanged, which now has an adapter, so
                // any text restored into the box filters the fresh list.
                searchText.setText(searchText.getText().toString());
            }
        };
        loadTask.execute();
    }
}

/*
 * Lists the saved cards through a Loader whose cursor feeds a TransitCardAdapter, ordered by a
 * Sort kept in default shared preferences under card_sort. Picking a sort from the options menu
 * stores it and restarts loader 0, so onCreateLoader builds a new sorted loader. In choose mode a
 * tap finishes the activity with the row id. Otherwise openCard reads the row's type and JSON from
 * the activity's CardStore and dispatches: monitoring requests are parsed, saved and loaded,
 * schedules are fetched by title, schedule stops open their times, and close-stop requests are
 * fetched again and saved.
 */
package home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import java.util.Date;

import app.actions.ActivityAction;
import app.adapters.TransitCardAdapter;
import app.closestops.StopsLoader;
import app.history.CardStore;
import app.request.CloseStopsRequest;
import app.schedule.ScheduleFragment;
import app.schedule.ScheduleTimesFragment;
import app.track.MonitoringRequestFactory;
import app.ui.BaseListFragment;

/**
 * The home screen: the saved cards in the chosen order. A tap opens the card, or, when the app was
 * started to choose a card, returns its id as "card_id".
 */
public class HomeFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TransitTrackerActivity.HelpProvider {
    /**
     * Constant names are stored in preferences under card_sort and read back with valueOf, so
     * renaming a constant makes valueOf throw IllegalArgumentException for users who saved the old
     * name.
     */
    public enum Sort {LastAdded, LastUsed, Title, Type}

    private TransitCardAdapter adapter;
    private Sort sort;

    public static HomeFragment newInstance(boolean chooseCard) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("choose_card", chooseCard);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isChoosingCard() {
        // False when no arguments were set, as when the fragment is created without newInstance.
        return getArguments() != null && getArguments().getBoolean("choose_card");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Defaults to LastUsed when nothing is stored; it is read in onCreate so that
        // onCreateLoader, which runs later from onActivityCreated, sees it.
        sort = Sort.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("card_sort", Sort.LastUsed.name()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the exact value light, or no stored value, gives the adapter its light style.
        boolean light = "light".equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light"));
        adapter = new TransitCardAdapter(getTransitActivity(), null, light);
        setListAdapter(adapter);
        setEmptyText(getString(isChoosingCard() ? R.string.no_cards_to_choose : R.string.no_cards));
        // Loader id 0 must match the id that restartLoader uses when the sort changes.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getTransitActivity().setActivityAction(ActivityAction.HOME);
        getActivity().setTitle(isChoosingCard() ? R.string.choose_card : R.string.app_name);
    }

    @Override
    public int getHelpTextId() {
        return R.string.home_help;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflating when the menu already holds the sort item, so repeated
        // onCreateOptionsMenu calls do not add duplicate items.
        if (menu.findItem(R.id.sort) == null) {
            inflater.inflate(R.menu.home, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Sort chosen = null;
        if (item.getItemId() == R.id.sort_last_added) {
            chosen = Sort.LastAdded;
        } else if (item.getItemId() == R.id.sort_last_used) {
            chosen = Sort.LastUsed;
        } else if (item.getItemId() == R.id.sort_title) {
            chosen = Sort.Title;
        } else if (item.getItemId() == R.id.sort_type) {
            chosen = Sort.Type;
        }
        // Items other than the four sort choices go to the default handling.
        if (chosen == null) {
            return super.onOptionsItemSelected(item);
        }
        sort = chosen;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("card_sort", sort.name()).apply();
        // Restarting discards the current loader so onCreateLoader builds a new one with the
        // chosen sort; initLoader would reuse the old one.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getDataModel().createSortedLoader(getActivity(), sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data becomes invalid.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (isChoosingCard()) {
            // id is the adapter's row id for the tapped item, passed back to the caller under
            // card_id.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("card_id", id));
            getActivity().finish();
        } else {
            openCard(getTransitActivity(), (Cursor) adapter.getItem(position));
        }
    }

    /** Opens the card at the cursor's position by its type. */
    public static void openCard(final TransitTrackerActivity activity, Cursor cursor) {
        final CardStore store = activity.getCardStore();
        String type = store.readType(cursor);
        String json = store.readJson(cursor);
        Gson gson = new Gson();
        // type is compared against four literal strings; any other value falls through every
        // branch and openCard does nothing.
        if (type.equals("monitoring_request")) {
            // The subtype holds the enum's ordinal as a decimal string: "1" selects values()[1]; a
            // non-number throws NumberFormatException and an ordinal outside the enum throws
            // ArrayIndexOutOfBoundsException.
            MonitoringRequestType requestType = MonitoringRequestType.values()[Integer.parseInt(store.readSubtype(cursor))];
            MonitoringRequestFactory factory = store.createMonitoringRequestFactory();
            MonitoringRequest request;
            if (requestType == MonitoringRequestType.Routes) {
                request = factory.parseRouteRequest(gson, json);
            } else if (requestType == MonitoringRequestType.Stops) {
                request = factory.parseStopRequest(gson, json);
            } else {
                // Every type other than Routes and Stops is parsed as a vehicle request.
                request = factory.parseVehicleRequest(gson, json);
            }
            store.saveMonitoringRequest(activity, request);
            store.createMonitoringLoader(activity).load(requestType, request, true);
        } else if (type.equals("schedule")) {
            ScheduleRequester requester = store.createScheduleRequester(activity);
            // The listener is attached before request is called, so completion, cancel and failure
            // all reach it.
            requester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
                @Override
                public void requestCompleted(Schedule schedule) {
                    // A null schedule opens nothing; otherwise the ScheduleStops carries the
                    // schedule's id, number and name plus the combine_services preference, default
                    // true, with the remaining four fields left null.
                    if (schedule != null) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        activity.showFragment(ScheduleFragment.newInstance(new ScheduleStops(schedule.getId(), schedule.getNumber(),
                                schedule.getName(), preferences.getBoolean("combine_services", true), null, null, null, null)));
                    }
                }

                @Override
                public void requestCancelled() {
                }

                @Override
                public void requestFailed(String message) {
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.route_download_failed, message))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
            // The card's title is what the requester is asked to fetch.
            requester.request(store.readTitle(cursor), true, true);
        } else if (type.equals("schedule_stops")) {
            // Saved schedule stops open to their times for the current date.
            activity.showFragment(ScheduleTimesFragment.newInstance(gson.fromJson(json, ScheduleStops.class), new Date(), false));
        } else if (type.equals("close_stops_request")) {
            StopsLoader loader = new StopsLoader(activity);
            loader.setListener(new StopsLoader.StopsListener() {
                @Override
                public void requestCancelled() {
                }

                @Override
                public void onResult(CloseStopsRequest request) {
                    store.saveCloseStopsRequest(activity, request);
                }
            });
            loader.fetchStops(gson.fromJson(json, CloseStopsRequest.class));
        }
    }
}

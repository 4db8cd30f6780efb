/*
 * Lists the stored alerts and is the entry point for adding, editing and deleting them. Tapping a
 * row opens an edit fragment for that alert. The floating button opens one for a new alert and
 * reloads the list if the editor reports result_ok. Selection mode runs a support action mode
 * whose action deletes every checked alert. For each one it removes the stored alert and the
 * vehicle tracker with the same index and cancels its alarm broadcast, then ends the mode and
 * reloads.
 */
package app.alerts;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;

import app.adapters.AlertAdapter;
import app.ui.BaseListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.utatracker.R;

import tracking.VehicleTrackerStore;

import app.actions.ActivityAction;

import java.util.Collections;
import java.util.List;

public class ManageAlertsFragment extends BaseListFragment
        implements TransitTrackerActivity.HelpProvider {

    /**
     * Obtained in onActivityCreated; the delete action uses it to cancel the alarms of removed
     * alerts.
     */
    private AlarmManager alarmManager;
    /**
     * Replaced on every reloadAlerts call, so checked flags held by the old adapter do not carry
     * over.
     */
    private AlertAdapter adapter;
    /**
     * Non-null exactly while selection mode is on; cleared on explicit exit and in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    @Override
    public int getHelpTextId() {
        return R.string.manage_alerts_help;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        AlertDefinition alert = adapter.getAlert(position);
        // A row tap registers no result listener; only the floating button path reloads on
        // result_ok.
        EditAlertFragment fragment = getTransitActivity().getFragmentFactory().createEditAlertFragment(alert);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        reloadAlerts();

        FloatingActionButton fab = (FloatingActionButton) getView().findViewById(R.id.button_floating_action);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final int backstackCount = getFragmentManager().getBackStackEntryCount();

                // Reload the list once the edit fragment reports a saved alert
                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The fragment manager is checked first because the listener can fire when
                        // this fragment is no longer attached.
                        if (getFragmentManager() != null &&
                                getFragmentManager().getBackStackEntryCount() == backstackCount) {
                            getFragmentManager().removeOnBackStackChangedListener(this);
                            TransitTrackerActivity app = (TransitTrackerActivity) getActivity();
                            Bundle args = app.getFragmentResult();

                            if (args != null && args.getBoolean("result_ok", false)) {
                                reloadAlerts();
                            }
                        }
                    }
                });

                // Passing null asks the factory for an editor with no existing alert, that is, for
                // a new one.
                EditAlertFragment fragment = getTransitActivity().getFragmentFactory().createEditAlertFragment(null);

                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu.findItem(R.id.help) == null) {
            inflater.inflate(R.menu.manage_alerts, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alerts_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        TransitTrackerActivity activity = (TransitTrackerActivity) getActivity();
        activity.setActivityAction(ActivityAction.ALERTS);
    }

    /**
     * Calls are idempotent: enabling while a mode runs and disabling with none running both do
     * nothing.
     */
    public void setSelectionMode(boolean enabled) {
        if (enabled) {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * The store is closed in finally even if getAll throws. Alerts are sorted by AlertDefinition's
     * natural order, and the adapter is rebuilt with the current theme preference.
     */
    public void reloadAlerts() {
        List<AlertDefinition> alerts;
        AlertDao dao = getDataModel().createAlertStore(getActivity());
        try {
            alerts = dao.getAll();
        } finally {
            dao.close();
        }
        Collections.sort(alerts);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean lightTheme = preferences.getString("theme", "light").equals("light");
        adapter = new AlertAdapter(this, alerts, lightTheme);
        setListAdapter(adapter);
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the per-alert checked flag on every entry when the mode ends.
            for (int i = 0; i < adapter.getCount(); ++i) {
                adapter.getAlert(i).setChecked(false);
            }

            try {
                ((AlertAdapter) getListView().getAdapter()).notifyDataSetChanged();
                // Clearing the field here lets a later setSelectionMode(true) start a fresh mode
                // after the user dismisses this one.
                actionMode = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.manage_alerts_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                int count = 0;
                AlertDao dao = getDataModel().createAlertStore(getActivity());
                VehicleTrackerStore trackerStore = new VehicleTrackerStore(getActivity());

                try {
                    // Each checked row is removed in three places under the same index: the alert
                    // store, the tracker store and the scheduled alarm broadcast. Both stores are
                    // closed in finally even if a delete throws.
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        if (adapter.isChecked(i)) {
                            final AlertDefinition alert = adapter.getAlert(i);
                            dao.delete(alert.getIndex());
                            trackerStore.deleteTracker(alert.getIndex());
                            alarmManager.cancel(alert.getBroadcastIntent(getActivity()));
                            ++count;
                        }
                    }
                } finally {
                    dao.close();
                    trackerStore.close();
                }
                // The toast reports how many alerts were removed. The mode then ends and the list
                // reloads from the store, so deleted rows disappear.
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.deleted_alerts, count),
                        Toast.LENGTH_SHORT).show();
                setSelectionMode(false);
                reloadAlerts();
                return true;
            } catch (Exception e) {
                // Any failure is only logged, and false reports the action as not handled.
                e.printStackTrace();
                return false;
            }
        }

    }

}

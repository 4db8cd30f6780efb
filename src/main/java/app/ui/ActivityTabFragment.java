/*
 * Hosts an embedded activity inside a fragment through a one-tab TabHost. onCreate makes a
 * LocalActivityManager, and each later fragment lifecycle call is forwarded to it, so the embedded
 * activity pauses, stops and is destroyed along with the fragment. Its state is saved into a
 * nested bundle and restored from it. Subclasses supply only the intent to show.
 */
package app.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.gallatec.utatracker.R;

public abstract class ActivityTabFragment extends BaseFragment {
    private LocalActivityManager activityManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has inflated the layout and after onCreate has made the manager,
        // which setup needs in order to launch activity content.
        TabHost tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
        tabHost.setup(getActivityManager());
        tabHost.addTab(tabHost.newTabSpec("activity").setIndicator("activity").setContent(createTabIntent(getActivity())));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = null;
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("state_bundle");
        }
        // With true, the manager runs in single-activity mode.
        activityManager = new LocalActivityManager(getActivity(), true);
        activityManager.dispatchCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes whether the host activity is finishing, so the manager can tell a final teardown
        // from a temporary one.
        activityManager.dispatchDestroy(getActivity().isFinishing());
    }

    @Override
    public void onPause() {
        super.onPause();
        activityManager.dispatchPause(getActivity().isFinishing());
    }

    @Override
    public void onResume() {
        super.onResume();
        activityManager.dispatchResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("state_bundle", activityManager.saveInstanceState());
    }

    @Override
    public void onStop() {
        super.onStop();
        activityManager.dispatchStop();
    }

    protected abstract Intent createTabIntent(Activity activity);

    public LocalActivityManager getActivityManager() {
        return activityManager;
    }
}

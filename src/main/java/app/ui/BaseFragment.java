/*
 * Fragment base that marks itself the host activity's active fragment on every resume and reaches
 * the host's card store through it. A host of any other activity type makes the casts throw.
 */
package app.ui;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.gallatec.transittracker.ui.TransitTrackerActivity;

import app.history.CardStore;

public class BaseFragment extends Fragment {
    private Menu optionsMenu;

    public TransitTrackerActivity getTransitActivity() {
        return (TransitTrackerActivity) getActivity();
    }

    public CardStore getDataModel() {
        return getTransitActivity().getCardStore();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenu = menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        getTransitActivity().setActiveFragment(this);
    }
}

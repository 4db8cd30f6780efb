/*
 * Sets up a track screen whose stop mode comes from a minutes spinner. onCreateView fills the
 * spinner with display labels and loads a parallel array of numeric values, and getStopMode uses
 * the selected position to read from that array. The other overrides supply the keyboard
 * presenter, route lookup, layout and stop adapter that the base class asks for, and onResume
 * marks the activity as tracking.
 */
package app.track.uta;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.gallatec.transittracker.ui.track.AbstractTrackFragment;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.utatracker.R;

import java.util.List;

import app.actions.ActivityAction;
import app.adapters.StopSearchAdapter;
import request.RouteRequest;
import request.MonitoringAdapter;
import app.ui.RouteInfo;
import app.ui.StopInfo;
import keyboard.KeyboardController;
import keyboard.KeyboardPresenter;

public class MinuteTypeTrackFragment extends AbstractTrackFragment {

    private Spinner minutesSpinner;
    private String[] minuteValues;

    public MinuteTypeTrackFragment() {
        super(true, true, true);
    }

    @Override
    protected KeyboardController createKeyboardListener(Activity activity, TransitKeyboardView keyboardView) {
        return new KeyboardPresenter(activity, keyboardView, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        minutesSpinner = (Spinner) rootView.findViewById(R.id.minutes_spinner);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark,
                resources.getStringArray(R.array.minute_types));
        adapter.setDropDownViewResource(lightTheme ?
                R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
        minutesSpinner.setAdapter(adapter);
        // Preselects position 3, so minute_types needs at least four entries, and getStopMode
        // reads minuteValues[3] until the user picks something else.
        minutesSpinner.setSelection(3);

        // minute_values must match minute_types index for index, because getStopMode reads this
        // array at the spinner position and parses the entry as an int; a non-numeric entry throws
        // NumberFormatException.
        minuteValues = resources.getStringArray(R.array.minute_values);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's action is set back to TRACK each time this fragment resumes, not only
        // when it is first shown.
        getTransitActivity().setActivityAction(ActivityAction.TRACK);
    }

    @Override
    protected RouteInfo findRoute(String number, String name) {
        return new RouteRequest(number, name);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.track_fragment;
    }

    @Override
    protected int getStopMode() {
        // Both fields are set in onCreateView, so this must be called only after the view exists.
        // Example: with position 3 selected, this returns Integer.parseInt(minuteValues[3]).
        return Integer.parseInt(minuteValues[minutesSpinner.getSelectedItemPosition()]);
    }

    @Override
    protected StopSearchAdapter createStopAdapter(Context context, List<StopInfo> stops, int layoutId,
                                                  int height) {
        return new MonitoringAdapter(context, stops, layoutId, height);
    }
}

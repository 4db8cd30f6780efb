package com.gallatec.utatrackerfree;

import android.os.Bundle;
import android.view.View;

import com.gallatec.transittracker.alerts.AlertDefinition;

import app.alerts.EditAlertFragment;

/**
 * The free edition's alert form: no trip selection, so the direction choice is hidden.
 */
public class UtaLiteEditAlertFragment extends EditAlertFragment {

    /**
     * A null alert opens the form for a new one.
     */
    public static UtaLiteEditAlertFragment newInstance(AlertDefinition alert) {
        UtaLiteEditAlertFragment fragment = new UtaLiteEditAlertFragment();
        Bundle args = new Bundle();
        // A null alert is stored as is under "alert".
        args.putParcelable("alert", alert);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hidden only after the base form's own setup has run. GONE also frees the space the
        // direction choice would take.
        directionSpinner.setVisibility(View.GONE);
    }
}

/*
 * A Spinner with no behavior of its own; the three constructors pass straight to Spinner's, so it
 * can be created in code or inflated from layout XML.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner of the map screens' control panels.
 */
public class MapControlSpinner extends Spinner {
    public MapControlSpinner(Context context) {
        super(context);
    }

    public MapControlSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapControlSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

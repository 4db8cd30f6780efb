/*
 * A MultiAutoCompleteTextView whose constructors each call ActionBarTitleStyler.applyFont with the
 * view and its layout attributes after the superclass constructor; TransitAutoCompleteTextView
 * builds on this class.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import styling.ActionBarTitleStyler;

/**
 * Custom Font Multi Auto Complete TextView.
 *
 */
public class FontMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

    public FontMultiAutoCompleteTextView(Context context) {
        super(context);
        // No attributes exist for a view made in code, so null is passed.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

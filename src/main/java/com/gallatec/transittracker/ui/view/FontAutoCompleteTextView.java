/*
 * An AutoCompleteTextView whose constructors each hand the view and its layout attributes to
 * ActionBarTitleStyler.applyFont once the superclass constructor has finished.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import styling.ActionBarTitleStyler;

/**
 * Custom Font AutoComplete Text View.
 *
 */
public class FontAutoCompleteTextView extends AutoCompleteTextView {

    public FontAutoCompleteTextView(Context context) {
        super(context);
        // A view created in code has no layout attributes, so null is passed in their place.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

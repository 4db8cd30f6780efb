/*
 * A CheckedTextView whose constructors each call ActionBarTitleStyler.applyFont on the view with
 * its layout attributes, after the superclass constructor has applied its own attributes.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import styling.ActionBarTitleStyler;

/**
 * Custom Font Checked TextView.
 *
 */
public class FontCheckedTextView extends CheckedTextView {

    public FontCheckedTextView(Context context) {
        super(context);
        // This code-only constructor has no attribute set, so the styler receives null.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

/*
 * A CheckBox that, in each of its constructors, calls ActionBarTitleStyler.applyFont with itself
 * and its layout attributes once the superclass is set up.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import styling.ActionBarTitleStyler;

/**
 * Custom Font CheckBox.
 *
 */
public class FontCheckBox extends CheckBox {

    public FontCheckBox(Context context) {
        super(context);
        // No attributes exist when constructed from code, so null is passed instead.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

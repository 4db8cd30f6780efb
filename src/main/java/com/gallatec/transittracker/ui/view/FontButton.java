/*
 * A Button whose constructors each pass the new view and its layout attributes to
 * ActionBarTitleStyler.applyFont after the superclass constructor runs.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import styling.ActionBarTitleStyler;

/**
 * Custom Font Button.
 *
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
        // Built from code there is no attribute set, so null goes to the styler.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

/*
 * A RadioButton whose constructors each pass the new view and its layout attributes to
 * ActionBarTitleStyler.applyFont after the superclass constructor runs.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import styling.ActionBarTitleStyler;

/**
 * Custom Font RadioButton.
 *
 */
public class FontRadioButton extends RadioButton {

    public FontRadioButton(Context context) {
        super(context);
        // Created in code there is no attribute set, so the styler is given null.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

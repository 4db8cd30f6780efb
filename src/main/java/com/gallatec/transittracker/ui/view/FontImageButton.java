/*
 * An ImageButton that, in each of its constructors, passes itself and its layout attributes to
 * ActionBarTitleStyler.applyFont once the superclass constructor is done.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import styling.ActionBarTitleStyler;

/**
 * Custom Font ImageButton.
 *
 */
public class FontImageButton extends ImageButton {

    public FontImageButton(Context context) {
        super(context);
        // Constructed from code there is no attribute set, so null is given.
        ActionBarTitleStyler.applyFont(this, null);
    }

    public FontImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActionBarTitleStyler.applyFont(this, attrs);
    }

    public FontImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ActionBarTitleStyler.applyFont(this, attrs);
    }
}

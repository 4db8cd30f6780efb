/*
 * Extends the styled multi-autocomplete field so that touching it shows the activity's
 * TransitKeyboardView and so that its suggestion list fits in the room above that keyboard. Each
 * constructor looks up the keyboard and the screen height from the hosting Activity. showDropDown
 * then uses both to choose between a capped list height and WRAP_CONTENT, showing the list a
 * second time when the height changes.
 */
package com.gallatec.transittracker.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.utatracker.R;

import app.adapters.LimitProvider;

import keyboard.TransitKeyboard;

/**
 * Simple implementation of AutoCompleteTextView that works with the custom keyboard
 * and properly resizes the list to be clickable
 *
 */
public class TransitAutoCompleteTextView extends FontMultiAutoCompleteTextView {

    /**
     * Looked up by id in the activity, so it must already be in the activity's view hierarchy when
     * this view is constructed.
     */
    private TransitKeyboardView keyboard;
    private int screenHeight;

    public TransitAutoCompleteTextView(Context context) {
        super(context);
        setupKeyboard(context);
    }

    public TransitAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupKeyboard(context);
    }

    public TransitAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupKeyboard(context);
    }

    private void setupKeyboard(Context context) {
        // The context must be an Activity, as when this view is inflated from an activity layout;
        // any other context fails the cast.
        Activity activity = (Activity) context;
        // Show custom keyboard when field is clicked upon
        keyboard = (TransitKeyboardView) activity.findViewById(R.id.keyboard);
        // Returning true consumes the touch, so the superclass never sees it; focus is therefore
        // requested by hand.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Don't bring up if already visible
                if (keyboard.getVisibility() == View.GONE) {
                    keyboard.show();
                }
                requestFocus();
                return true;
            }
        });

        // Read once at construction and not refreshed afterwards.
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void showDropDown() {
        super.showDropDown();
        // Heights are adjusted only while the custom keyboard is showing; otherwise the first
        // showDropDown call stands.
        if (keyboard.getVisibility() == View.VISIBLE) {
            // This needs the keyboard view to hold a TransitKeyboard and the adapter to implement
            // LimitProvider.
            TransitKeyboard kb = (TransitKeyboard)keyboard.getKeyboard();
            int keyboardHeight = kb.getKeyboardHeight();
            // The count of adapter rows times the adapter's row height estimates the list height.
            int autocompleteHeight = getAdapter().getCount() * ((LimitProvider)getAdapter()).getRowHeight();

            // The field's screen position, moved down by its own height to give the y coordinate
            // of its bottom edge.
            int[] location = new int[2];
            getLocationOnScreen(location);
            location[1] += getHeight();
            // Room between the field's bottom and the keyboard's top, e.g. screen 1920, keyboard
            // 700 and field bottom 900 leave 320 pixels.
            int spaceAbove = screenHeight - keyboardHeight - location[1];
            boolean showAbove = autocompleteHeight > spaceAbove;

            // An estimated list taller than that room is capped to exactly the room; otherwise
            // WRAP_CONTENT is restored only if an earlier call had capped it.
            if (showAbove) {
                setDropDownHeight(spaceAbove);
            } else if (getDropDownHeight() != ViewGroup.LayoutParams.WRAP_CONTENT) {
                setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                return; // Drop down height is already right
            }

            // The list is shown again so the new height takes effect.
            super.showDropDown();
        }
    }
}

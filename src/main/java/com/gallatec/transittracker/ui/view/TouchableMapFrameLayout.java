/*
 * A FrameLayout that sees every touch event on its way down to its children and calls a registered
 * callback when a finger is lifted, while still passing each event on unchanged.
 */
package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout wrapping a map view that notifies a listener when a touch on it is released
 */
public class TouchableMapFrameLayout extends FrameLayout {
    /**
     * Null until setOnMapTouchListener is called; only one listener is held, and a later call
     * replaces the earlier one.
     */
    private OnMapTouchListener mapTouchListener;

    public TouchableMapFrameLayout(Context context) {
        super(context);
    }

    public TouchableMapFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableMapFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP triggers the callback, so presses and drags inside the layout do not;
        // with no listener set, events pass straight through.
        if (event.getAction() == MotionEvent.ACTION_UP && mapTouchListener != null) {
            mapTouchListener.onMapTouch();
        }
        // The callback runs before dispatch, and the event still reaches the children so the map
        // handles it as usual.
        return super.dispatchTouchEvent(event);
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public interface OnMapTouchListener {
        void onMapTouch();
    }
}

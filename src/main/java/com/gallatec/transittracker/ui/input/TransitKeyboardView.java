/*
 * Shows a keyboard that slides up into view and down out of view using two animations loaded once
 * in the constructor. The view is made visible as the slide-up starts and set to GONE once the
 * slide-down ends, so while hidden it takes no layout space. It also keeps the attached action
 * listener as a KeyboardController and records that one has been set.
 */
package com.gallatec.transittracker.ui.input;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.gallatec.utatracker.R;

import keyboard.KeyboardController;

public class TransitKeyboardView extends KeyboardView {
	private Animation slideUpAnimation;
	private Animation slideDownAnimation;
	private boolean listenerAttached;
	private KeyboardController actionListener;

	public TransitKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// load the up/down animations and connect their listeners
		slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Visibility must be switched on before the first frame, or the slide-up would run
				// on an invisible view.
				setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE, not INVISIBLE, so the hidden keyboard stops taking up room in the layout.
				setVisibility(GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	public void hide() {
		startAnimation(slideDownAnimation);
	}

	public boolean isListenerAttached() {
		return listenerAttached;
	}

	public void show() {
		startAnimation(slideUpAnimation);
	}

	@Override
	public KeyboardController getOnKeyboardActionListener() {
		return actionListener;
	}

	@Override
	public void setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
		super.setOnKeyboardActionListener(listener);

		// Any listener passed in must be a KeyboardController, or this cast throws
		// ClassCastException after the base view has already stored it.
		actionListener = (KeyboardController) listener;
		listenerAttached = true;
	}
}

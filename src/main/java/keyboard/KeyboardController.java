package keyboard;

import android.inputmethodservice.KeyboardView;

/**
 * Receives the key presses of a TransitKeyboardView.
 */
public interface KeyboardController extends KeyboardView.OnKeyboardActionListener {
}

/*
 * Edits whichever EditText has focus in the activity, and does nothing when focus is on any other
 * view. Each key works on the field's text at its selection, normalized first; text from onText is
 * appended at the end instead. Press, release and swipe callbacks do nothing.
 */
package keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.gallatec.transittracker.ui.input.TransitKeyboardView;

/**
 * Types the keys of a TransitKeyboardView into the activity's focused text field. Done hides the
 * keyboard and sends Enter to the field, which its editor action listener takes as a submit.
 */
public class KeyboardPresenter implements KeyboardController {
    private final Activity activity;
    private final TransitKeyboardView keyboardView;

    /**
     * @param previewEnabled whether a pressed key pops up its preview
     */
    public KeyboardPresenter(Activity activity, TransitKeyboardView keyboardView, boolean previewEnabled) {
        this.activity = activity;
        this.keyboardView = keyboardView;
        keyboardView.setPreviewEnabled(previewEnabled);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        View focus = activity.getCurrentFocus();
        if (!(focus instanceof EditText)) {
            return;
        }
        EditText field = (EditText) focus;
        Editable text = field.getText();
        // Selection ends can be reversed when text is selected backwards, so min and max give
        // start ≤ end.
        int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
        int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
        // With no selection both ends are -1, so input then goes to the end of the text.
        if (start < 0) {
            start = end = text.length();
        }
        // Delete removes the selected range, or else the one character before the cursor; at
        // position 0 nothing changes.
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            if (start != end) {
                text.delete(start, end);
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            keyboardView.hide();
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            // Any other code is taken as a character and replaces the selection, e.g. 65 inserts A
            // at a bare cursor.
            text.replace(start, end, String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        View focus = activity.getCurrentFocus();
        if (focus instanceof EditText) {
            ((EditText) focus).getText().append(text);
        }
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}

package keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * A keyboard layout for TransitKeyboardView, read from an xml resource.
 */
public class TransitKeyboard extends Keyboard {
    public TransitKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * The layout's full height, as Keyboard.getHeight computes it from the xml rows.
     */
    public int getKeyboardHeight() {
        return getHeight();
    }
}

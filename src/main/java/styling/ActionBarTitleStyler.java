package styling;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Gives the Font* views the app's typeface, keeping each view's bold or italic style.
 */
public class ActionBarTitleStyler {
    private static final Typeface FONT = Typeface.create("sans-serif", Typeface.NORMAL);

    public static void applyFont(View view, AttributeSet attrs) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // The view's current style is kept, e.g. a bold title stays bold in the new face. A
            // view with no typeface counts as normal.
            textView.setTypeface(FONT, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }
}

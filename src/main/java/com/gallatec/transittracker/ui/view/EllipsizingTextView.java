package com.gallatec.transittracker.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView implementation that truncates text exceeding the maximum line
 * count at a word boundary and appends an ellipsis.
 *
 */
public class EllipsizingTextView extends TextView {

    /**
     * Appended after the kept prefix; its width counts when checking whether the truncated text
     * still fits in the line limit.
     */
    private static final CharSequence ELLIPSIS = "...";

    private boolean needsEllipsizing;
    private boolean ellipsized;
    private CharSequence fullText;
    private String fullTextString;
    /**
     * Guards onTextChanged so the shortened text this view sets itself is not stored as the new
     * full text.
     */
    private boolean settingText;
    /**
     * Starts from the superclass's values, which its constructor may have set from the layout
     * before these initializers run. No line limit (-1, or the superclass's Integer.MAX_VALUE)
     * leaves the text untouched.
     */
    private int maxLineCount = super.getMaxLines();
    private float lineSpacingMultiplier = getLineSpacingMultiplier();
    private float lineSpacingExtra = getLineSpacingExtra();
    private final List<EllipsizeListener> listeners = new ArrayList<>();

    public EllipsizingTextView(final Context context) {
        super(context);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The layout is measured at the view's current width minus horizontal padding, so the fit test
     * only means something once the view has a width.
     */
    private Layout createLayout(final CharSequence text) {
        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        return new StaticLayout(
                text, getPaint(), getWidth() - pl - pr, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
    }

    /**
     * Cuts the full text to the last word boundary where text plus ellipsis fits in maxLines,
     * shows it, and tells listeners when the ellipsized state flips.
     */
    private void ellipsize() {
        final int maxLines = getMaxLines();
        CharSequence text = fullText;
        String textString = fullTextString;
        boolean ellipsized = false;

        if (maxLines != -1) {
            Layout layout = createLayout(textString);
            final int linesCount = layout.getLineCount();

            if (linesCount > maxLines) {
                // truncate text
                textString = this.fullTextString;
                // Starts from the end of the last allowed line. With maxLines 2 and the second
                // line ending at offset 40, the first try is the first 40 characters plus "...".
                int end = layout.getLineEnd(maxLines - 1);
                do {
                    // remove chars until there is space for ellipsis
                    textString = textString.substring(0, end);
                    layout = createLayout(textString + ELLIPSIS);
                    if (layout.getLineCount() <= maxLines) {
                        break;
                    }

                    // Steps back to the last space before the current cut. If there is none, the
                    // loop ends and the current prefix is kept even if it still overflows.
                    end = -1;
                    for (int i = textString.length() - 1; i >= 0; i--) {
                        if (textString.charAt(i) == ' ') {
                            end = i;
                            break;
                        }
                    }
                } while (end != -1);
                // Cuts the original CharSequence rather than the String, so spans in the kept part
                // survive.
                text = new SpannableStringBuilder(fullText.subSequence(0, textString.length())).append(ELLIPSIS);
                ellipsized = true;
            }
        }
        // Skips setText when nothing changed, so drawing does not retrigger a text update.
        if (!text.equals(getText())) {
            settingText = true;
            try {
                setText(text);
            } finally {
                settingText = false;
            }
        }

        // reset required state
        needsEllipsizing = false;

        // notify listeners of any state changes
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (final EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    @Override
    public int getMaxLines() {
        return maxLineCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ellipsizing is deferred to drawing because the width is only known after layout.
        if (needsEllipsizing) {
            // Calls the superclass directly because the override below ignores all calls; this
            // keeps the platform ellipsis from clashing with this one.
            super.setEllipsize(null);
            ellipsize();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        if (!settingText) {
            fullText = text;
            fullTextString = text.toString();
            needsEllipsizing = true;
        }
    }

    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
        // ignored; this view always ellipsizes at the end itself
    }

    /**
     * The spacing is kept so createLayout measures with the same values as the rendered text.
     */
    @Override
    public void setLineSpacing(final float add, final float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLineCount = maxLines;
        needsEllipsizing = true;
    }

    /**
     * Listener interface for listeners who are interested in ellipsize state
     * changes.
     *
     */
    public interface EllipsizeListener {

        /**
         * Method that is called when the ellipsize state (i.e. ellipsized or
         * not ellipsized) of a <code>EllipsizingTextView</code> has changed. The
         * ellipsized state is the <i>current</i> state at the time the listener
         * method is called.
         *
         * @param isEllipsized true if the text is currently ellipsized.
         */
        void onEllipsizeChanged(boolean isEllipsized);
    }
}

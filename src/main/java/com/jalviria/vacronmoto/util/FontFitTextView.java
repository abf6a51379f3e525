/*
 * Keeps one line of text inside the view's width by lowering the font size. The size from the
 * layout at construction is the ceiling, and both a text change and a width change rerun the fit
 * from that ceiling, so text can grow back when it gets shorter or the view wider.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text until it fits its width.
 */
public class FontFitTextView extends TextView {
    private final float maxSize;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxSize = getTextSize();
    }

    private void refit(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before the first layout the width is 0, so a fit requested then stops here and waits for
        // onSizeChanged.
        if (available <= 0) {
            return;
        }
        float size = maxSize;
        getPaint().setTextSize(size);
        // The size steps down one pixel at a time and stops at 8 px even if still too wide, e.g.
        // ceiling 40 px, text 300 px wide at 40, room 250: it shrinks until it measures 250 or
        // less.
        while (size > 8 && getPaint().measureText(getText().toString()) > available) {
            size--;
            getPaint().setTextSize(size);
        }
        // Pixels are used because maxSize comes from getTextSize, which is in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit(w);
        }
    }
}

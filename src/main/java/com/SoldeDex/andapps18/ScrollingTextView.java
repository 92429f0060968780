package com.SoldeDex.andapps18;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Marquee text view that is always selected, so it scrolls forever.
 *
 * <br><br>This is necessary because otherwise the text will only marquee
 * if this view is focused.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Focus loss is never passed to TextView, so the marquee keeps running after another view
        // takes focus.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise, losing window focus is not forwarded, so the marquee keeps running.
        if (focused) super.onWindowFocusChanged(focused);
    }
}

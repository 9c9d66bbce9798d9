package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute such as colorPrimary resolves to, or 0 if it has none. */
    public static int getThemeAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}

package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /** The resource (such as a theme overlay) that a theme attribute names, or 0 if none. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over the context's own. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (textColorPrimary), used for active icons. */
    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour (textColorSecondary), or fallback if it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}

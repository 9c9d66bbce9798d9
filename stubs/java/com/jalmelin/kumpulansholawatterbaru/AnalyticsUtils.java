// Stand-in for the analytics service, which is not available here: it keeps only the consent
// flag and sends nothing.
package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;

public final class AnalyticsUtils {

    private static boolean enabled;

    private AnalyticsUtils() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

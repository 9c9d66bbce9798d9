package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;

/**
 * The name a screen shares ("listening to ...") when its track offers nothing better.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the default station's name: the app's own name. */
    public static int getDefaultStationId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}

/*
 * Reads the installed version name of the package that owns the given context, returning "" when
 * the package manager cannot find that package.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads this app's own version from the package manager.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Sets up the application: multidex is installed when the base context is attached, and onCreate
 * caches the context and resources in static fields and initialises ads.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    /**
     * This is null until onCreate runs, and the disable path of applyAnalyticsConsent uses it.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    static void applyAnalyticsConsent(boolean enabled) {
        if (enabled) {
            AnalyticsUtils.enable();
        }
        else {
            AnalyticsUtils.disable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Enable multidex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AdHelper.initialize();
    }


}

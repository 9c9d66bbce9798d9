// Stand-in for the ad service, which is not available here: it loads and shows no ads.
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void initialize() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}

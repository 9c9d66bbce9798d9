package com.jalmelin.kumpulansholawatterbaru;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsTheFifteenPlaylistsAndOpensTheTappedOne() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
        // Limiting the launcher intent to this app's package means only its own activity can
        // answer. setPackage changes main itself and returns it.
        assertEquals(HomeActivity.class.getName(), home.getPackageManager()
                .resolveActivity(main.setPackage(home.getPackageName()), 0).activityInfo.name);

        ListView list = (ListView) home.findViewById(R.id.list);
        // The list has one row per playlist screen: row 0 is the Audio529773 screen's title and
        // row 14 is the Audio529796 screen's.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio529773_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Audio529796_activity_title), list.getAdapter().getItem(14));

        // Position 2 is the third row, and tapping it must start Audio529775. Robolectric only
        // records the started intent, and getNextStartedActivity hands that intent back.
        list.performItemClick(null, 2, 2);
        assertEquals("com.jalmelin.kumpulansholawatterbaru.Audio529775",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheMenuWithVersionBuildAndCopyright() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.about));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        // The recorded intent is replayed by hand to build the About screen, because Robolectric
        // does not launch it.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Sholawat Playlists", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.1.2", text(about, R.id.app_version));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));

        // Up closes the About screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsConsentShowsAndHidesTheNotice() {
        // Each About screen is built after the consent is set, and its notice follows the setting
        // in force at that time.
        AndromoApplication.applyAnalyticsConsent(true);
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AndromoAboutActivity.class).setup().get()
                .findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.applyAnalyticsConsent(false);
        assertEquals(View.GONE, Robolectric.buildActivity(AndromoAboutActivity.class).setup().get()
                .findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

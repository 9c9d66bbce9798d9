/*
 * Checks this home-screen entry end to end: it must list two tracks, and tapping the second must
 * start playback and show that track's title in the screen's track_title view.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Audio529794, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio529794Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529794 screen = Screens.open(Audio529794.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));
        // Index 1 is the second row, the one titled "Track 2".
        Screens.tapRow(screen, 1);
        assertTrue(Screens.player().isPlaying());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}

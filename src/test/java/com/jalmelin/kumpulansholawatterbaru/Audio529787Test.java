/*
 * Robolectric test that opens the Audio529787 screen, checks it lists Track 1 and Track 2, and
 * taps the second row.
 */
package com.jalmelin.kumpulansholawatterbaru;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio529787Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529787 screen = Screens.open(Audio529787.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));

        // Index 1 is the second row, so the player must be playing and hold Track 2 as its current
        // item.
        Screens.tapRow(screen, 1);
        assertTrue(Screens.player().isPlaying());
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
    }
}

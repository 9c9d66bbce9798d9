/*
 * Checks that Audio529775 lists two tracks and that tapping the second one plays it on the shared
 * player and shows its title on the screen's now-playing label.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio529775Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529775 screen = Screens.open(Audio529775.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));

        Screens.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, Screens.player().getPlaybackState());
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
        // The screen's own title label must follow the player, not just the row tap.
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}

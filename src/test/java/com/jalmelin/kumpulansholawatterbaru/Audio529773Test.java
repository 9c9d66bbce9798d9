package com.jalmelin.kumpulansholawatterbaru;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** The first playlist screen, used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class Audio529773Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() throws Exception {
        final Audio529773 screen = Screens.open(Audio529773.class).get();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.rowTitles(screen).size() > 0;
            }
        });
        // The remote playlist can't be fetched here, so it is left out.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream"), Screens.rowTitles(screen));

        Screens.tapRow(screen, 1);
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, Screens.player().getPlaybackState());
    }
}

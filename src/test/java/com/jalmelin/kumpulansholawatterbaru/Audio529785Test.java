/*
 * Robolectric tests that open the Audio529785 screen, check its two listed tracks, play the second
 * one by tapping its row, and open the track info dialog through that row's context menu. Both
 * tests go through the shared helpers. Screens.open builds and starts the activity,
 * Screens.rowTitles reads the list, and Host.waitFor and Host.idle let the screen's queued work
 * finish before the dialog is read.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio529785Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529785 screen = Screens.open(Audio529785.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));

        // Rows are zero-based, so row 1 is Track 2, and the player must report it as its current
        // item and as Playing.
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, Screens.player().getPlaybackState());
    }

    @Test
    public void trackInfoDialogShowsTheTitleAndDescriptionThroughItsHelpers() throws Exception {
        final Audio529785 screen = Screens.open(Audio529785.class).get();
        // The titles are not checked here; the call is made so the list has its rows before the
        // holder at position 1 is looked up.
        Screens.rowTitles(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.createContextMenu(menu);
        assertEquals("Track info", menu.getItem(0).getTitle().toString());

        screen.onContextItemSelected(menu.getItem(0));
        // Waits until the screen sets showingTrackInfo, then idles so the dialog is up before
        // ShadowDialog.getLatestDialog reads it.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.showingTrackInfo;
            }
        });
        Host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder audio, half a second long.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The placeholder has no tags, so the artist section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Once the dialog is shown, the item the screen held for the context menu has been
        // cleared.
        assertNull(screen.pendingItem);
    }
}

/*
 * Checks that Audio529783 lists and plays its two tracks, and that the Track info entry of a row's
 * context menu opens a dialog with the item's title and description and no stream status, since
 * the row is a file.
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio529783Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529783 screen = Screens.open(Audio529783.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));

        Screens.tapRow(screen, 1);
        assertTrue(Screens.player().isPlaying());
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws Exception {
        Audio529783 screen = Screens.open(Audio529783.class).get();
        // The titles are read first so the row holders exist before one is looked up.
        Screens.rowTitles(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.createContextMenu(menu);
        assertEquals("Track info", menu.getItem(0).getTitle().toString());

        screen.onContextItemSelected(menu.getItem(0));
        // Polls until a showing dialog has title_text, which a progress dialog lacks.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder audio, half a second long.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // GONE rather than INVISIBLE, so the status view takes no room for a file track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}

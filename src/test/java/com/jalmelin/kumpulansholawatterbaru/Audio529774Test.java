/*
 * Checks that Audio529774 lists and plays its two tracks, and that its track-info dialog joins
 * tags read by MediaMetadataRetriever with the item's own title and description. Robolectric's
 * shadow retriever looks up metadata by data source, so the test maps each file descriptor to one
 * key.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** Audio529774, opened from the home screen and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio529774Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529774 screen = Screens.open(Audio529774.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, Screens.player().getPlaybackState());
    }

    @Test
    public void trackInfoDialogShowsTheTracksTagsTitleAndDescription() throws Exception {
        Audio529774 screen = Screens.open(Audio529774.class).get();
        // The bundled track carries an artist and a year tag.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "track";
            }
        });
        // Only artist and year are given. Title and album come back null and TrackInfo turns them
        // into "", while the title shown still comes from the item.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Screens.rowTitles(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.createContextMenu(menu);
        // For this screen the context menu offers Track info as its one entry.
        assertEquals(1, menu.size());
        screen.onContextItemSelected(menu.getItem(0));
        // The tags are read off the main thread, so the test waits for a showing dialog that has
        // title_text inflated.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Track 2", "Artist", "2019", "Placeholder audio, half a second long."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

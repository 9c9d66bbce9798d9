/*
 * Runnable bound to one item: it removes dialog 3, nulls pendingTask and pendingItem, and sets the
 * track fields from the item's title and description with the other fields empty. It then resets
 * the scroll and shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio529794_TrackInfoDefaultsTask
    implements Runnable
{

    final   Audio529794 outer;
    final AudioItem item;

    Audio529794_TrackInfoDefaultsTask(Audio529794 audio529794, AudioItem audioitem)
    {
        outer = audio529794;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Shown last, so it comes after every field is set.
        outer.showDialog(2);
    }
}

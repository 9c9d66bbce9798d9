/*
 * Puts item's title and description, and the loaded artist, album and year, into the screen's
 * track fields. It then calls showDialog(2) with the scroll back at the top.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529794_TrackInfoCallback
    implements TrackInfoCallback
{

    final   Audio529794 outer;
    final AudioItem item;

    Audio529794_TrackInfoCallback(Audio529794 audio529794, AudioItem audioitem)
    {
        outer = audio529794;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackTitle = item.title;
        // Without tags (null) these three become empty strings, so the previous track's values
        // never show.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

package com.jalmelin.kumpulansholawatterbaru;

/**
 * Shows only the title and description of item. Artist, album, year and shoutcast are cleared
 * so no earlier values remain.
 */
final class Audio529789_TrackInfoDefaultsTask implements Runnable
{

    final Audio529789 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio529789_TrackInfoDefaultsTask(Audio529789 audio529789, AudioItem audioitem)
    {
        activity = audio529789;
        item = audioitem;
    }
}

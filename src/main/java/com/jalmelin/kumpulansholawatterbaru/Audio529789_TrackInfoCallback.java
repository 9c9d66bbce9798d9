package com.jalmelin.kumpulansholawatterbaru;

/**
 * Fills the track info fields from item and the loaded TrackInfo, removes dialog 3 and shows
 * dialog 2.
 */
final class Audio529789_TrackInfoCallback implements TrackInfoCallback
{

    final Audio529789 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            // A null TrackInfo clears these fields, so values from an earlier item never remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is set; the dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio529789_TrackInfoCallback(Audio529789 audio529789, AudioItem audioitem)
    {
        activity = audio529789;
        item = audioitem;
    }
}

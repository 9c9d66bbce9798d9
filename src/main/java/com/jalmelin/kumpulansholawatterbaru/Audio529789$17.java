package com.jalmelin.kumpulansholawatterbaru;

/**
 * Fills the track info fields from val$item and the loaded TrackInfo, removes dialog 3 and shows
 * dialog 2.
 */
final class Audio529789$17 implements TrackInfoCallback
{

    final Audio529789 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null TrackInfo clears these fields, so values from an earlier item never remain.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Runs after every field is set; the dialog opens scrolled to the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio529789$17(Audio529789 audio529789, AudioItem audioitem)
    {
        this$0 = audio529789;
        val$item = audioitem;
    }
}

package com.jalmelin.kumpulansholawatterbaru;

/**
 * Shows only the title and description of val$item. Artist, album, year and shoutcast are cleared
 * so no earlier values remain.
 */
final class Audio529789$18 implements Runnable
{

    final Audio529789 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio529789$18(Audio529789 audio529789, AudioItem audioitem)
    {
        this$0 = audio529789;
        val$item = audioitem;
    }
}

/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, setting artist,
 * album, year and shoutcast to empty strings and the scroll position to 0. It clears the pending
 * metadata task and item, then removes dialog 3 and shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class ShowDefaultTrackInfo
    implements Runnable
{

    ShowDefaultTrackInfo(Audio529795 audio529795, AudioItem audioItem)
    {
        owner = audio529795;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio529795 owner;
    final AudioItem item;
}

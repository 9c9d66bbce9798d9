/*
 * Callback that clears the owner's pending metadata task and item, takes the title and description
 * from the AudioItem and the artist, album and year from the TrackInfo, then removes dialog 3 and
 * shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    TrackInfoLoadedCallback(Audio529795 audio529795, AudioItem audioItem)
    {
        owner = audio529795;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.metadataTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null info sets all three fields to empty strings, which leaves the owner in the same
        // state ShowDefaultTrackInfo produces.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio529795 owner;
    final AudioItem item;
}

/*
 * Takes the TrackInfo read for one AudioItem and swaps Audio529783 from dialog 3 to dialog 2,
 * clearing the pending task and item first. Title and description come from the item, and the
 * other fields from the TrackInfo.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529783_TrackInfoCallback implements TrackInfoCallback {
    final Audio529783   audio;
    final AudioItem   item;

    Audio529783_TrackInfoCallback(
        Audio529783 audio529783,
        AudioItem    audioItem
    ) {
         super();
        audio = audio529783;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(
        TrackInfo    trackInfo
    ) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, so no values from an earlier track
        // remain.
        if(trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

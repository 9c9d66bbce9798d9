package com.jalmelin.kumpulansholawatterbaru;

/**
 * This fills the track-info fields from a lookup and then shows dialog 2.
 */
final class Audio529783$17 implements TrackInfoCallback {
    final Audio529783   audio;
    final AudioItem   item;

    Audio529783$17(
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
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio529783.access$5300(audio);
        audio.trackTitle = item.title;
        // A null lookup leaves artist, album and year empty rather than stale. The Shoutcast field
        // is always cleared.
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
        Audio529783.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio529783.access$5500(audio);
        audio.showDialog(2);
    }
}

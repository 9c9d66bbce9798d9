package com.jalmelin.kumpulansholawatterbaru;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2.
 */
final class Audio529787$17 implements TrackInfoCallback {

    final Audio529787 this$0;
    final AudioItem val$currentAudioItem;

    Audio529787$17(Audio529787 radioControl, AudioItem audioItem) {
        this.this$0 = radioControl;
        this.val$currentAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        String artist;
        String album;
        String year;
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        // The title and description always come from the captured item, not from trackInfo.
        this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
        // If trackInfo is null, artist, album and year are blank; year reuses album's empty
        // string.
        if (trackInfo != null) {
            artist = trackInfo.artist;
            album = trackInfo.album;
            year = trackInfo.year;
        } else {
            artist = "";
            album = "";
            year = album;
        }
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

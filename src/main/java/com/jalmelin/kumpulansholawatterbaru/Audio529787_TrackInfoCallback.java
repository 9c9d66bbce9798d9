/*
 * Completes a track-info lookup for Audio529787. It dismisses dialog 3 and clears metadataTask and
 * pendingItem. It stores the item's title and description with the lookup's artist, album and
 * year, then opens dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529787_TrackInfoCallback implements TrackInfoCallback {

    final Audio529787 activity;
    final AudioItem currentAudioItem;

    Audio529787_TrackInfoCallback(Audio529787 radioControl, AudioItem audioItem) {
        this.activity = radioControl;
        this.currentAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        String artist;
        String album;
        String year;
        // The pending state is cleared before dialog 2 opens, so no lookup stays recorded once the
        // result has arrived.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.currentAudioItem.title;
        if (trackInfo != null) {
            artist = trackInfo.artist;
            album = trackInfo.album;
            year = trackInfo.year;
        } else {
            artist = "";
            album = "";
            // Year copies album, which is the empty string here, so all three fields end up empty.
            year = album;
        }
        this.activity.trackInfoArtist = artist;
        this.activity.trackInfoAlbum = album;
        this.activity.trackInfoYear = year;
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentAudioItem.description;
        // Resetting to 0 starts the dialog at the top rather than at an earlier scroll offset.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

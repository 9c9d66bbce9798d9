/*
 * Receives fetched TrackInfo for item: it closes dialog 3, clears the pending request, fills
 * audio's track fields and opens dialog 2. A null info gives empty artist, album and year, the
 * same fields TrackInfoFallback sets.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio529780 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio529780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo info) {
        // Close the progress dialog, fill in the track fields and show the track info dialog
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Shoutcast text is always blank on this path, whatever info holds.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

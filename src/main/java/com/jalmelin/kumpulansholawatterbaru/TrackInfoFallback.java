/*
 * A Runnable that ends a track info request without fetched metadata: it clears the pending
 * request on audio and opens dialog 2 with only the item's title and description, blanking the
 * artist, album, year and Shoutcast fields.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class TrackInfoFallback implements Runnable {
    final Audio529780 audio;
    final AudioItem item;

    TrackInfoFallback(Audio529780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void run() {
        // Close the progress dialog and show the track info dialog with the item's own fields
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

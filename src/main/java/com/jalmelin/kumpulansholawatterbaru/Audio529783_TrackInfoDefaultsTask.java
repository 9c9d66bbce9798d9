/*
 * Runnable that shows Audio529783's dialog 2 with only the item's title and description. It
 * removes dialog 3, clears the pending task and item, empties artist, album, year and shoutcast
 * text, and resets the scroll to 0.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529783_TrackInfoDefaultsTask implements Runnable {
    final Audio529783   audio;
    final AudioItem   item;

    Audio529783_TrackInfoDefaultsTask(
        Audio529783 audio529783,
        AudioItem    audioItem
    ) {
         super();
        audio = audio529783;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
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

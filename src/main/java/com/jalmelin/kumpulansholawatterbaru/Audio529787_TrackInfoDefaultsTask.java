/*
 * Runs on the Audio529787 activity once, with the captured item: it removes dialog 3, clears
 * metadataTask and pendingItem, sets the track info title and description from the item and blanks
 * the artist, album, year and shoutcast fields, then shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

/**
 * Shows dialog 2 with only the captured item's title and description, leaving every other track
 * info field blank.
 */
final class Audio529787_TrackInfoDefaultsTask implements Runnable {

    final Audio529787 activity;
    final AudioItem currentAudioItem;

    Audio529787_TrackInfoDefaultsTask(Audio529787 radioControl, AudioItem audioItem) {
        this.activity = radioControl;
        this.currentAudioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.currentAudioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentAudioItem.description;
        // Reset to 0 for each item, so an earlier item's scroll offset is not carried over.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Called last, after every field above is set.
        this.activity.showDialog(2);
    }
}

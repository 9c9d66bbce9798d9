/*
 * Copies item's title and description into the screen's info fields, along with the artist, album
 * and year when tags were read. It clears infoTask and pendingItem, then calls showDialog(2).
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529796_TrackInfoCallback implements TrackInfoCallback {
    final Audio529796 activity;
    final AudioItem item;
    
    Audio529796_TrackInfoCallback(final Audio529796 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        // A null trackInfo means no tags were read. Artist, album and year then become empty
        // strings.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The Shoutcast field is blanked whatever trackInfo holds.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        // A new info dialog opens scrolled to the top.
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

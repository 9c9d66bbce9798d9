/*
 * Fills the outer screen's track info fields from item and the loaded tags, then calls
 * showDialog(2) with the scroll reset to the top. The loader and pending item are cleared before
 * any field is set.
 */
package com.jalmelin.kumpulansholawatterbaru;

/**
 * Callback that shows the track info dialog once the track info has been loaded.
 */
final class Audio529792_TrackInfoCallback implements TrackInfoCallback {

    private final Audio529792 outer;
    private final AudioItem item;

    Audio529792_TrackInfoCallback(Audio529792 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.metadataLoader = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo means no tags could be read. Artist, album and year then become empty
        // strings, so no earlier track's values remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

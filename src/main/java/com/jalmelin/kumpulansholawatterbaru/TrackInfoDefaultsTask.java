package com.jalmelin.kumpulansholawatterbaru;

/**
 * Task that shows the track info dialog with only the item's own title
 * and description filled in.
 */
final class TrackInfoDefaultsTask implements Runnable {

    private final Audio529792 outer;
    private final AudioItem item;

    TrackInfoDefaultsTask(Audio529792 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This mirrors Audio529792_TrackInfoCallback without a lookup result.
        outer.removeDialog(3);
        outer.metadataLoader = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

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
        // This mirrors TrackInfoLoadedCallback without a lookup result, except that the refresh
        // animation starts before the fields are filled.
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshList();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

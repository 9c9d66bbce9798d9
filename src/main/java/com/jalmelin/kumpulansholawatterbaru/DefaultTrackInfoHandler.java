package com.jalmelin.kumpulansholawatterbaru;

/**
 * Shows the track info dialog with only the track's own title and
 * description, without any further track info.
 */
final class DefaultTrackInfoHandler implements Runnable {
    final Audio529775 m;
    final AudioItem item;

    DefaultTrackInfoHandler(Audio529775 main, AudioItem i) {
        m = main;
        item = i;
    }
    
    @Override
    public final void run() {
        // update track info object and dialog UI
        m.removeDialog(3);
        m.infoTask = null;
        m.pendingItem = null;
        m.trackInfoTitle = item.title;
        m.trackInfoArtist = "";
        m.trackInfoAlbum = "";
        m.trackInfoYear = "";
        m.trackInfoShoutcast = "";
        m.trackInfoDescription = item.description;
        m.trackInfoScrollY = 0;

        m.showingTrackInfo = true;
        m.showDialog(2);
    }
}

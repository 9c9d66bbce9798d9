package com.jalmelin.kumpulansholawatterbaru;

/**
 * Callback that fills the audio activity's track info dialog once the
 * track info of the given track is available.
 */
final class TrackInfoReadyHandler implements TrackInfoCallback {
    /**
     * Controlling audio activity.
     */
    final Audio529775 m;
    /**
     * Track we want info on.
     */
    final AudioItem item;

    TrackInfoReadyHandler(Audio529775 main, AudioItem i) {
        m = main;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // update track info object and dialog UI
        m.removeDialog(3);
        m.infoTask = null;
        m.pendingItem = null;
        m.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year so no values from an earlier track
        // remain.
        if (ti != null) {
            m.trackInfoArtist = ti.artist;
            m.trackInfoAlbum = ti.album;
            m.trackInfoYear = ti.year;
        } else {
            m.trackInfoArtist = "";
            m.trackInfoAlbum = "";
            m.trackInfoYear = "";
        }
        // Always empty on this path.
        m.trackInfoShoutcast = "";
        m.trackInfoDescription = item.description;
        // Every field is set before the dialog is shown, at the top of its text.
        m.trackInfoScrollY = 0;

        m.showingTrackInfo = true;
        m.showDialog(2);
    }
}

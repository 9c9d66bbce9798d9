package com.jalmelin.kumpulansholawatterbaru;

/** Told the tags a track-info task read. */
interface TrackInfoCallback {

    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}

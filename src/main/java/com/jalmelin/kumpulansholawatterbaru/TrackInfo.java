package com.jalmelin.kumpulansholawatterbaru;

import android.media.MediaMetadataRetriever;

/** A track's tags; each is "" when the track has none. */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** The tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

package com.jalmelin.kumpulansholawatterbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by its path or URL. */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // With headers the retriever takes http and https URLs as well as paths.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // not media the system can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

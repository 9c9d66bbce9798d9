package com.jalmelin.kumpulansholawatterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags through the file descriptor the screen opened, and closes it. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo load(AssetFileDescriptor file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // not media the system can read
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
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

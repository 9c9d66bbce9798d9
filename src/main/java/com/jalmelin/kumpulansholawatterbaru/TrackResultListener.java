/*
 * Passes a ShoutcastInfo result for item to audio.showTrackInfo; on error it only keeps the
 * returned page in audio.lastBadHtml, for codes -3 and -1, and drops all others.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class TrackResultListener implements MetadataFetchTask.Listener {
    final Audio529780 audio;
    final AudioItem item;

    TrackResultListener(Audio529780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override public final void onError(String html, int responseCode) {
        // Only the -3 and -1 codes keep the returned page
        switch (responseCode) {
            default: break;
            case -3:
            case -1: audio.lastBadHtml = html; break;
        }
    }
}

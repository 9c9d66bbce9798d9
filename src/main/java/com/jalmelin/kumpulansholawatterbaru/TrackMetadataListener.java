/*
 * Passes MetadataFetchTask callbacks to Audio529792: a result goes to onTrackInfoReady together
 * with the item given at construction. An error with retry count -1 or -3 stores its HTML in
 * lastBadHtml, and any other count is ignored.
 */
package com.jalmelin.kumpulansholawatterbaru;

/**
 * Listener that hands fetched track metadata to {@link Audio529792}.
 */
final class TrackMetadataListener implements MetadataFetchTask.Listener {

    private final Audio529792 outer;
    private final AudioItem item;

    TrackMetadataListener(Audio529792 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        outer.onTrackInfoReady(item, info);
    }

    @Override
    public final void onError(String html, int retryCount) {
        switch (retryCount) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                return;
        }
    }
}

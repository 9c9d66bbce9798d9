package com.jalmelin.kumpulansholawatterbaru;

/**
 * Listener for the metadata fetch of a track. Hands the result on to
 * the audio activity.
 */
final class TrackLoadListener implements MetadataFetchTask.Listener {
    /**
     * Controlling audio activity.
     */
    final Audio529775 m;
    /**
     * Track to load.
     */
    final AudioItem item;

    TrackLoadListener(Audio529775 main, AudioItem i) {
        m = main;
        item = i;
    }

    @Override
    public final void onResult(ShoutcastInfo ti) {
        // The item is passed along so the activity knows which track the info belongs to.
        m.showTrackInfo(item, ti);
    } // onResult

    @Override
    public final void onError(String html, int httpErrorCode) {
        // Keep the returned page for these two error codes.
        if (httpErrorCode == -3 || httpErrorCode == -1) {
            // Only the page from the latest such error is kept. Other codes leave the previous
            // value in place.
            m.lastBadHtml = html;
        }
    } // onError
    
}

/*
 * Listener given to a metadata fetch for Audio529787. A successful ShoutcastInfo is forwarded with
 * the stored audio item to showTrackInfo. An error message is kept in lastPageHtml.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529787_MetadataListener implements MetadataFetchTask.Listener {

    final Audio529787 activity;
    final AudioItem currentAudioItem;

    Audio529787_MetadataListener(Audio529787 radioControl, AudioItem audioItem) {
        this.activity = radioControl;
        this.currentAudioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo updatedShoutcastInfoFile) {
        // The item is the one captured when this listener was built, not whatever the activity
        // shows now.
        this.activity.showTrackInfo(this.currentAudioItem, updatedShoutcastInfoFile);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 are remembered
        if (errorType != -3 && errorType != -1) {
            return;
        }
        // Any other type leaves lastPageHtml holding its earlier value.
        this.activity.lastPageHtml = errorMessage;
    }
}

/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to Audio529783. A result goes with the
 * item to showTrackInfo, and only errors with code -3 or -1 store their message in lastBadHtml.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529783_MetadataListener implements MetadataFetchTask.Listener {
    final Audio529783   audio;
    final AudioItem   item;

    Audio529783_MetadataListener(
        Audio529783 audio529783,
        AudioItem    audioItem
    ) {
         super();
        audio = audio529783;
        item = audioItem;
    }

    @Override
    public final void onResult(
        ShoutcastInfo    info
    ) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(
        String   message,
        int      code
    ) {
        // Any other error code is dropped and leaves lastBadHtml unchanged.
        if(code == -3 || code == -1) {
            audio.lastBadHtml = message;
        }
    }
}

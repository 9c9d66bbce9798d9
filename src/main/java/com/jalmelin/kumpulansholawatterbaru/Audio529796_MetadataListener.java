/*
 * Sends a live stream's status to the screen's showTrackInfo. It keeps the stream's uri in
 * lastBadHtml when MetadataFetchTask reports -3 (page without a status line) or -1 (error reply or
 * bad URL).
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529796_MetadataListener implements MetadataFetchTask.Listener {
    final Audio529796 activity;
    final AudioItem item;
    
    Audio529796_MetadataListener(final Audio529796 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }
}

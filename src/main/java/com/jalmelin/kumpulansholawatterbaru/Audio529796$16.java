package com.jalmelin.kumpulansholawatterbaru;

final class Audio529796$16 implements MetadataFetchTask.Listener {
    final Audio529796 this$0;
    final AudioItem val$item;
    
    Audio529796$16(final Audio529796 Audio529796, final AudioItem val$item) {
        super();
        this.this$0 = Audio529796;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the text. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo trackResult) {
        // Delegates the result to the activity together with the item captured for this request.
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
}

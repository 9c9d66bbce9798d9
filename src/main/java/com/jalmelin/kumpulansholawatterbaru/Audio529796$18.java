package com.jalmelin.kumpulansholawatterbaru;

final class Audio529796$18 implements Runnable {
    final Audio529796 this$0;
    final AudioItem val$item;
    
    Audio529796$18(final Audio529796 Audio529796, final AudioItem val$item) {
        super();
        this.this$0 = Audio529796;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        // A new info dialog opens scrolled to the top. Dialog 2 is shown last.
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

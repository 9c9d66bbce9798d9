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
        Audio529796.dismissProgressDialog(this.this$0);
        Audio529796.hideProgressDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields must be set before this call. Dialog 2 is shown last.
        Audio529796.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

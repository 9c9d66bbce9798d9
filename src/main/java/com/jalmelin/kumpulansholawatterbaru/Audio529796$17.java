package com.jalmelin.kumpulansholawatterbaru;

final class Audio529796$17 implements TrackInfoCallback {
    final Audio529796 this$0;
    final AudioItem val$item;
    
    Audio529796$17(final Audio529796 Audio529796, final AudioItem val$item) {
        super();
        this.this$0 = Audio529796;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from the previous item are never
        // shown.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        // A new info dialog opens scrolled to the top.
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

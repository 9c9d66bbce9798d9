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
        Audio529796.dismissProgressDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from the previous item are never
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The views are refreshed only after every field is set, because they read from these
        // fields.
        Audio529796.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio529796.hideProgressDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}

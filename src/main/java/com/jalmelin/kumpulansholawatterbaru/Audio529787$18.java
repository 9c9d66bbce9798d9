package com.jalmelin.kumpulansholawatterbaru;

/**
 * Shows dialog 2 with only the captured item's title and description, leaving every other track
 * info field blank.
 */
final class Audio529787$18 implements Runnable {

    final Audio529787 this$0;
    final AudioItem val$currentAudioItem;

    Audio529787$18(Audio529787 radioControl, AudioItem audioItem) {
        this.this$0 = radioControl;
        this.val$currentAudioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

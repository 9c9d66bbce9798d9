package com.jalmelin.kumpulansholawatterbaru;

final class Audio529782$18 implements Runnable {
  final Audio529782 this$0;
  
  final AudioItem val$item;
  
  Audio529782$18(Audio529782 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

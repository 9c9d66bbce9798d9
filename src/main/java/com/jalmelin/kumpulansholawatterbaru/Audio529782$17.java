package com.jalmelin.kumpulansholawatterbaru;

final class Audio529782$17 implements TrackInfoCallback {
  final Audio529782 this$0;
  
  final AudioItem val$item;
  
  Audio529782$17(Audio529782 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.val$item.title;
    if (info != null) {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackYear = info.year;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    } 
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

/*
 * Fallback for when tags cannot be read. It closes the progress dialog (id 3), drops the pending
 * lookup and opens the track info dialog (id 2) with only the item's title and description.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529782_TrackInfoDefaultsTask implements Runnable {
  final Audio529782 activity;
  
  final AudioItem item;
  
  Audio529782_TrackInfoDefaultsTask(Audio529782 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    // Empty strings are stored rather than null.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

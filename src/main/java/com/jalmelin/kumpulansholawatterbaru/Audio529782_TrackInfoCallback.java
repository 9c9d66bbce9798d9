/*
 * Receives the looked-up tags for one item. It closes the progress dialog (id 3), drops the
 * pending lookup, fills the activity's track fields and opens the track info dialog (id 2).
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529782_TrackInfoCallback implements TrackInfoCallback {
  final Audio529782 activity;
  
  final AudioItem item;
  
  Audio529782_TrackInfoCallback(Audio529782 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    // A null lookup result stores empty strings, never null, for artist, album and year.
    if (info != null) {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    } 
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // All fields are filled before showDialog, so the dialog opens with this item's values.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

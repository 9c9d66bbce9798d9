/*
 * Passes the outcome of a metadata fetch for one item to an Audio529782 activity. A result goes to
 * showTrackInfo together with the item given at construction. An error only records the failing
 * file name in lastBadHtml.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529782_MetadataListener implements MetadataFetchTask.Listener {
  final Audio529782 activity;
  
  final AudioItem item;
  
  Audio529782_MetadataListener(Audio529782 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String fileName, int code) {
    // Only codes -3 and -1 record the file name.
    if (code != -3 && code != -1)
      return; 
    this.activity.lastBadHtml = fileName;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result) {
    this.activity.showTrackInfo(this.item, result);
  }
}

package com.jalmelin.kumpulansholawatterbaru;

/**
 * Download callback bound to one item. The recorded file name goes to the activity, and track data
 * is shown against this item.
 */
final class Audio529782$16 implements MetadataFetchTask.Listener {
  final Audio529782 this$0;
  
  final AudioItem val$item;
  
  Audio529782$16(Audio529782 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onError(String fileName, int code) {
    // Only codes -3 and -1 record the file name.
    if (code != -3 && code != -1)
      return; 
    this.this$0.lastBadHtml = fileName;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result) {
    this.this$0.showTrackInfo(this.val$item, result);
  }
}

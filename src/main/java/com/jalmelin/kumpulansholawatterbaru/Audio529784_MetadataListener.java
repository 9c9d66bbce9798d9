/*
 * Passes a MetadataFetchTask result and its AudioItem to Audio529784.showTrackInfo. Only errors
 * with code -3 or -1 are kept, with their message stored in lastBadHtml.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529784_MetadataListener implements MetadataFetchTask.Listener {
   final Audio529784 mymp;
   final AudioItem item;

   Audio529784_MetadataListener(Audio529784 audio, AudioItem item) {
      this.mymp = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo shoutcastinfo) {
      this.mymp.showTrackInfo(this.item, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int i) {
      if (i == -3 || i == -1) {
         this.mymp.lastBadHtml = s;
      }

   }
}

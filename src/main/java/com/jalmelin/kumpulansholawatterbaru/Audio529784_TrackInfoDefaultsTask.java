/*
 * Runnable giving Audio529784 the same end state as its TrackInfoCallback with no TrackInfo. It
 * removes dialog 3, clears infoTask and pendingItem, takes title and description from the item,
 * empties the other fields, sets the scroll to 0 and then opens dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529784_TrackInfoDefaultsTask implements Runnable {
   final Audio529784 mymp;
   final AudioItem item;

   Audio529784_TrackInfoDefaultsTask(Audio529784 audio, AudioItem item) {
      this.mymp = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.mymp.removeDialog(3);
      this.mymp.infoTask = null;
      this.mymp.pendingItem = null;
      this.mymp.trackInfoTitle = this.item.title;
      this.mymp.trackInfoArtist = "";
      this.mymp.trackInfoAlbum = "";
      this.mymp.trackInfoYear = "";
      this.mymp.trackInfoShoutcast = "";
      this.mymp.trackInfoDescription = this.item.description;
      this.mymp.trackInfoScrollY = 0;
      this.mymp.showingTrackInfo = true;
      this.mymp.showDialog(2);
   }
}

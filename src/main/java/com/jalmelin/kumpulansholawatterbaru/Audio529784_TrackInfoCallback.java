/*
 * Applies the TrackInfo read for one AudioItem to Audio529784 and opens its dialog 2. Title and
 * description come from the item, and artist, album and year from the TrackInfo. The shoutcast
 * text is blanked, the scroll is reset to 0 and showingTrackInfo is set before the dialog opens.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529784_TrackInfoCallback implements TrackInfoCallback {
   final Audio529784 mymp;
   final AudioItem item;

   Audio529784_TrackInfoCallback(Audio529784 audio, AudioItem item) {
      this.mymp = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      // Dialog 3 is removed before dialog 2 is shown, and the finished fetch is cleared before the
      // fields are filled.
      this.mymp.removeDialog(3);
      this.mymp.infoTask = null;
      this.mymp.pendingItem = null;
      this.mymp.trackInfoTitle = this.item.title;
      // A null TrackInfo leaves these three fields empty instead of holding an earlier track's
      // values.
      if(trackinfo != null) {
         this.mymp.trackInfoArtist = trackinfo.artist;
         this.mymp.trackInfoAlbum = trackinfo.album;
         this.mymp.trackInfoYear = trackinfo.year;
      } else {
         this.mymp.trackInfoArtist = "";
         this.mymp.trackInfoAlbum = "";
         this.mymp.trackInfoYear = "";
      }

      this.mymp.trackInfoShoutcast = "";
      this.mymp.trackInfoDescription = this.item.description;
      this.mymp.trackInfoScrollY = 0;
      this.mymp.showingTrackInfo = true;
      this.mymp.showDialog(2);
   }
}

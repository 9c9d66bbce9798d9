/*
 * Removes dialog 3 from the given Audio529784 and shows a long toast saying track info could not
 * be fetched.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
   final Audio529784 mymp;

   TrackInfoFailure(Audio529784 audio) {
      this.mymp = audio;
   }

   @Override
   public final void run() {
      this.mymp.removeDialog(3);
      Toast.makeText(this.mymp, R.string.unable_to_get_track_info, 1).show();
   }
}

/*
 * Failure path for a track info lookup. It closes the progress dialog (id 3) and toasts an error,
 * leaving the pending fields untouched.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529782_TrackInfoErrorTask implements Runnable {
  final Audio529782 activity;
  
  Audio529782_TrackInfoErrorTask(Audio529782 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529782$19 implements Runnable {
  final Audio529782 this$0;
  
  Audio529782$19(Audio529782 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio529787$19 implements Runnable {

    final Audio529787 this$0;

    Audio529787$19(Audio529787 radioControl) {
        this.this$0 = radioControl;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

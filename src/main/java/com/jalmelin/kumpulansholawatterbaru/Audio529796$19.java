package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529796$19 implements Runnable {
    final Audio529796 this$0;
    
    Audio529796$19(final Audio529796 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

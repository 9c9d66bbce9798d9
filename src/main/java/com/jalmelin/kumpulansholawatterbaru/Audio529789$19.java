package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529789$19 implements Runnable
{

    final Audio529789 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio529789$19(Audio529789 audio529789)
    {
        this$0 = audio529789;
    }
}

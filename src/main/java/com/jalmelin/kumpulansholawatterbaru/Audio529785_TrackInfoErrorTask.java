/*
 * Closes dialog 3 on the owning activity, then shows a long toast saying track info could not be
 * retrieved.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529785_TrackInfoErrorTask implements Runnable
{
	/**
	 * Serves both as the dialog owner and as the toast's context.
	 */
	final Audio529785 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio529785_TrackInfoErrorTask(Audio529785 audio)
	{
		outer = audio;
	}
}

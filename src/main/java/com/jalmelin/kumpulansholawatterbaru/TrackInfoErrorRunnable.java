/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio529791 owner;

	TrackInfoErrorRunnable(final Audio529791 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

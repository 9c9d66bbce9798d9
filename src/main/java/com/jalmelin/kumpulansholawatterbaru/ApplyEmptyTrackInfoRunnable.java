package com.jalmelin.kumpulansholawatterbaru;

/**
 * Gives the same fields as TrackInfoResultCallback with a null info.
 */
final class ApplyEmptyTrackInfoRunnable implements Runnable {

	final Audio529773 audio;
	final AudioItem item;

	ApplyEmptyTrackInfoRunnable(Audio529773 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show track info with empty values
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// The chained assignment sets all four fields to the same empty string.
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

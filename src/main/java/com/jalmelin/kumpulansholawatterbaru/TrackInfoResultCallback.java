/*
 * When track info arrives, this closes dialog 3 and clears the pending fetch state. It then fills
 * the audio screen's track info fields from the item and the info, and shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio529773 audio;
	final AudioItem item;

	TrackInfoResultCallback(Audio529773 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		// Show track info
		audio.trackInfoTitle = item.title;
		// A null info gives empty strings, not nulls, for artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset so the newly shown info starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

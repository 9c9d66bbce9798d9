/*
 * Runnable that fills the activity's track info fields with the item's title and description and
 * with empty artist, album, year and shoutcast text. It clears the pending loader and item, then
 * swaps dialog 3 for dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529774_TrackInfoDefaultsTask implements Runnable {
	final Audio529774 audio;
	final AudioItem item;
	
	Audio529774_TrackInfoDefaultsTask (Audio529774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		audio.removeDialog (3);
		audio.metadataLoader = null; audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = ""; 
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog (2);
}
};

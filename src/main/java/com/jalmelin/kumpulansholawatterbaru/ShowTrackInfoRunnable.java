/*
 * Fills the owner's track-info fields from an AudioItem alone, with empty artist, album, year and
 * ShoutCast text. It clears the pending metadata task and item, removes dialog 3 and shows dialog
 * 2 scrolled to the top.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio529791 owner;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio529791 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}
}

/*
 * Takes track info for one AudioItem and stores it, with the item's title and description, in the
 * owner's track-info fields. It clears the pending metadata task and item, then replaces dialog 3
 * with dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class TrackInfoHandler implements TrackInfoCallback {
	final Audio529791 owner;

	final AudioItem item;
	
	TrackInfoHandler(final Audio529791 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty strings for artist, album and year rather
		// than nulls.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is set; dialog 2 opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}	
}

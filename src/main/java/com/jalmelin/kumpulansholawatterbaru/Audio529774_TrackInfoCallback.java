/*
 * Handles the result of a track info read for one item. It closes dialog 3, clears the activity's
 * pending loader and item, and copies the item's title and description into the activity along
 * with the result's artist, album and year. It then opens dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

			final class Audio529774_TrackInfoCallback implements TrackInfoCallback {
				final Audio529774 audio;
				final AudioItem item;
				
				Audio529774_TrackInfoCallback (Audio529774 audio, AudioItem item) {
					this.audio = audio;
					this.item = item;
				}
				
				@Override
				public final void onTrackInfo (TrackInfo info) {
			    	audio.removeDialog (3);
			    	audio.metadataLoader = null; audio.pendingTrackItem = null;
	    			audio.trackInfoTitle = item.title;
			    	// A null result still opens dialog 2, with artist, album and year set to empty
			    	// strings.
			    	if (info != null) {
			    		audio.trackInfoArtist = info.artist;
		    			audio.trackInfoAlbum = info.album;
		    			audio.trackInfoYear = info.year;
	    			} else {
	    				audio.trackInfoArtist = "";
		    			audio.trackInfoAlbum = "";
		    			audio.trackInfoYear = "";
	    			}
	    			audio.trackInfoShoutcast = "";
	    			audio.trackInfoDescription = item.description;
					audio.trackInfoScrollY = 0;
					// All fields are set before the dialog is shown, so it opens with
					// current values.
					audio.showingTrackInfo = true;
					audio.showDialog (2);
			    } 
			};

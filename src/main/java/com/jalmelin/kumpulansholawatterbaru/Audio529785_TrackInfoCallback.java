/*
 * Finishes a track-info lookup for Audio529785. It dismisses dialog 3 and clears the pending task
 * and item. It then copies the item's title and description and the lookup's artist, album and
 * year, and shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529785_TrackInfoCallback implements TrackInfoCallback
{
	final Audio529785 outer;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio529785_TrackInfoCallback(Audio529785 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
}

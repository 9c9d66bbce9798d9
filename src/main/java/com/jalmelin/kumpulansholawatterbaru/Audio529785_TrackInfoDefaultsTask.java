/*
 * Opens the track-info dialog for Audio529785 without lookup data. It dismisses dialog 3 and
 * clears pending state. It takes title and description from the item, blanks every other field,
 * then shows dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529785_TrackInfoDefaultsTask implements Runnable
{
	final Audio529785 outer;

	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio529785_TrackInfoDefaultsTask(Audio529785 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
}

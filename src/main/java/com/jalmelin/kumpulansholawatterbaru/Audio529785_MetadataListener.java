/*
 * Passes a metadata fetch's result to Audio529785. A ShoutcastInfo is shown for the stored item,
 * and error codes -3 and -1 save the url.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529785_MetadataListener implements MetadataFetchTask.Listener
{
	final Audio529785 outer;

	final AudioItem item;

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
		// Any other code leaves lastBadHtml unchanged.
		if (statusCode == -3 || statusCode == -1)
			outer.lastBadHtml = url;
	}

	Audio529785_MetadataListener(Audio529785 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
}

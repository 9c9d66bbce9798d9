/*
 * Passes a metadata fetch result for one item to the audio screen's showTrackInfo and records some
 * error text.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class MetadataFetchListener implements MetadataFetchTask.Listener {

	final Audio529773 audio;
	final AudioItem item;

	MetadataFetchListener(Audio529773 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String status, final int code) {
		// Only codes -1 and -3 store status in lastErrorHtml; any other code is ignored.
		switch (code) {
		case -1:
		case -3:
			audio.lastErrorHtml = status;
			break;
		}
	}
}

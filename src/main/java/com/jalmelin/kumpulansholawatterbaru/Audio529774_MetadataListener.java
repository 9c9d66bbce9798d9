/*
 * Relays the outcome of a metadata fetch for one item to Audio529774. A result goes to
 * onTrackInfoReady together with the item this listener was built for. Errors only ever touch
 * lastBadHtml.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529774_MetadataListener implements MetadataFetchTask.Listener {
	final Audio529774 audio;
	final AudioItem item;
	
	Audio529774_MetadataListener (Audio529774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult (ShoutcastInfo trackResult) {
    	audio.onTrackInfoReady(item, trackResult);
    }


    @Override
    public final void onError (String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (error == -3 || error == -1) {
                audio.lastBadHtml = html;
        }
    }
}

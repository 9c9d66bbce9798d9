/*
 * Forwards ShoutCast metadata for one AudioItem to its Audio529791 owner to show, and on error
 * keeps the returned HTML on the owner only for response codes -3 and -1.
 */
package com.jalmelin.kumpulansholawatterbaru;

/**
 * Listener for ShoutCast metadata.
 */
final class MetadataListener implements MetadataFetchTask.Listener {
	final Audio529791 owner;

	final AudioItem item;

	MetadataListener(final Audio529791 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		switch (responseCode) {
		case -3:
			/* FALL */;
		case -1:
			owner.lastBadHtml = html;
		}
	}
}

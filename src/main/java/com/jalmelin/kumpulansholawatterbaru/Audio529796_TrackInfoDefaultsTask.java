/*
 * Runnable that shows dialog 2 for the captured item with only its title and description: it
 * removes dialog 3, nulls infoTask and pendingItem, and blanks artist, album, year and shoutcast.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529796_TrackInfoDefaultsTask implements Runnable {
    final Audio529796 activity;
    final AudioItem item;
    
    Audio529796_TrackInfoDefaultsTask(final Audio529796 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        // A new info dialog opens scrolled to the top. Dialog 2 is shown last.
        this.activity.infoScrollY = 0;
        // Set before showDialog(2), like every field above.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

package com.jalmelin.kumpulansholawatterbaru;

/**
 * This is the fallback with no lookup data: only title and description come from the item, and
 * every other field is blank.
 */
final class Audio529783$18 implements Runnable {
    final Audio529783   audio;
    final AudioItem   item;

    Audio529783$18(
        Audio529783 audio529783,
        AudioItem    audioItem
    ) {
         super();
        audio = audio529783;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio529783.access$5300(audio);
        // access$5500 runs before the fields are set here, but after them in the callback version.
        Audio529783.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio529783.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

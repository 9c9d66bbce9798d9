package com.jalmelin.kumpulansholawatterbaru;

/**
 * Error text is stored only for codes -3 and -1. Successful loads go to showTrackInfo for
 * item.
 */
final class Audio529789_MetadataListener implements MetadataFetchTask.Listener
{

    final Audio529789 activity;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.lastMetadataHtml = s;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }

    Audio529789_MetadataListener(Audio529789 audio529789, AudioItem audioitem)
    {
        activity = audio529789;
        item = audioitem;
    }
}

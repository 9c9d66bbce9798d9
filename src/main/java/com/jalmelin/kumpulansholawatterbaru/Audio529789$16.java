package com.jalmelin.kumpulansholawatterbaru;

/**
 * Error text is stored only for codes -3 and -1. Successful loads go to showTrackInfo for
 * val$item.
 */
final class Audio529789$16 implements MetadataFetchTask.Listener
{

    final Audio529789 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastMetadataHtml = s;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    Audio529789$16(Audio529789 audio529789, AudioItem audioitem)
    {
        this$0 = audio529789;
        val$item = audioitem;
    }
}

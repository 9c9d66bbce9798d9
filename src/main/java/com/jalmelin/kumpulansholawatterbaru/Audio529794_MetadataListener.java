/*
 * Hands a live stream's status to the screen's showTrackInfo. On error codes -1 and -3 it keeps
 * the stream's uri in lastUrl.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529794_MetadataListener
    implements MetadataFetchTask.Listener
{

    final   Audio529794 outer;
    final AudioItem item;

    Audio529794_MetadataListener(Audio529794 audio529794, AudioItem audioitem)
    {
        outer = audio529794;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Code -2 (no server answer) is not recorded. MetadataFetchTask calls onResult with an
        // empty status after any error.
        if (i == -3 || i == -1)
        {
            outer.lastUrl = s;
            return;
        }
    }
}

/*
 * Forwards a metadata fetch result for one AudioItem to the Audio529795 owner's showTrackInfo. On
 * error codes -3 and -1 it keeps the returned HTML in owner.lastBadHtml and ignores any other
 * code.
 */
package com.jalmelin.kumpulansholawatterbaru;

final class Audio529795_MetadataListener implements MetadataFetchTask.Listener
{

    Audio529795_MetadataListener(Audio529795 audio529795, AudioItem audioItem)
    {
        owner = audio529795;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error)
    {
        switch(error)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            break;
        }
    }

    final Audio529795 owner;
    final AudioItem item;
}

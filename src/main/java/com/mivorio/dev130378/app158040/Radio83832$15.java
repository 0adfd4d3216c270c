/*
 * Listens for a stream-info download for one audio item: success shows that item's track info in
 * the activity, and only error codes -1 and -3 are recorded.
 */
package com.mivorio.dev130378.app158040;

    final class TrackStreamInfoListener
    implements StreamInfoDownloader.DownloadListener2
{
    final Radio83832 activity;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Codes -1 and -3 fall through their empty cases and store the message in lastBadHtml; any
        // other code returns and changes nothing.
        switch (code)
        {
        default:
            return;

        case -1:
        case -3:
        }
        activity.lastBadHtml = message;
    }

    TrackStreamInfoListener(Radio83832 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}

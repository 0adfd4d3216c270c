/*
 * Listener tied to one Radio5360 and one AudioItem. Received track info is passed to Radio5360
 * together with that item. On a failure with response code -3 or -1 the returned HTML is kept in
 * lastBadHtml, and any other failure is ignored.
 */
package com.mivorio.dev130378.app158040;

final class Radio5360$15 implements FileDownloader.PlaybackListener
{
    final Radio5360 radio;
    final AudioItem item;

    Radio5360$15(Radio5360 broadcaster, AudioItem audio)
    {
        radio = broadcaster;
        item = audio;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo)
    {
        Radio5360.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int responseCode)
    {
        if ( responseCode == -3 || responseCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}

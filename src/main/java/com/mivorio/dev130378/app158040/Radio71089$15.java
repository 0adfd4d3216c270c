/*
 * Passes track info for one AudioItem to Radio71089.access$3100, and keeps the error text on the
 * radio for error codes -1 and -3.
 */
package com.mivorio.dev130378.app158040;

final class Radio71089$15
    implements FileDownloader.PlaybackListener
{

    final Radio71089 radio;
    final AudioItem item;

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        Radio71089.access$3100(radio, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other code leaves lastBadHtml unchanged.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    Radio71089$15(Radio71089 radio71089, AudioItem audioitem)
    {
        radio = radio71089;
        item = audioitem;
    }
}

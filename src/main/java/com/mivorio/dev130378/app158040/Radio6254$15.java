/*
 * Relays one AudioItem's playback callbacks to its Radio6254: track info is passed on, and error
 * text is kept.
 */
package com.mivorio.dev130378.app158040;

final class Radio6254$15 implements FileDownloader.PlaybackListener {
    final Radio6254 radio;
    final AudioItem item;

    Radio6254$15(Radio6254 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Radio6254.access$3100(radio, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 replace lastBadHtml; any other code changes nothing.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}

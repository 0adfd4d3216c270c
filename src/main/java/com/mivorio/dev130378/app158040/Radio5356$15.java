/*
 * Forwards the stream info for one audio item to Radio5356.showTrackInfo, and on an error keeps
 * the response text only when the status is -3 or -1.
 */
package com.mivorio.dev130378.app158040;

final class Radio5356$15 implements StreamInfoTask.DownloadListener2 {
    final Radio5356 radio;
    final AudioItem item;

    Radio5356$15(Radio5356 theRadio, AudioItem theItem) {
        radio = theRadio;
        item = theItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio5356.showTrackInfo(radio, item, streamInfo);
    }

    @Override
    public final void onError(String response, int status) {
        if (status == -3 || status == -1) {
            radio.lastBadTrackInfoHtml = response;
        }
    }
}

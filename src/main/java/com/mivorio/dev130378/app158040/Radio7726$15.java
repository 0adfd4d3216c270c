/*
 * Links a stream-info download for one audio item back to the radio: success shows that item's
 * track info, and error codes -3 and -1 store the returned text on the radio. Other codes are
 * ignored.
 */
package com.mivorio.dev130378.app158040;

final class Radio7726$15 implements StreamInfoDownloader.DownloadListener2 {

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onStreamInfoError(String s, int i) {
        if ((i == -3) || (i == -1)) {
            // keep the returned text for these error codes
            radio.lastBadHtml = s;
        }
    }

    final Radio7726 radio;
    final AudioItem item;

    Radio7726$15(Radio7726 radio7726, AudioItem audioitem) {
        super();
        radio = radio7726;
        item = audioitem;
    }
}

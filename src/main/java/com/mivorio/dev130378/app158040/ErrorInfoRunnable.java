/*
 * Replaces dialog 3 on the given Radio243292 with dialog 2, the track info view, showing only the
 * item's title and description with the other fields blank. It then records an analytics event for
 * the error case.
 */
package com.mivorio.dev130378.app158040;

final class ErrorInfoRunnable implements Runnable {
    final Radio243292 radio;
    final AudioItem item;

    ErrorInfoRunnable(Radio243292 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissProgress();
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Fallback used when track info cannot come from an asset file descriptor. It removes dialog 3,
 * resets the radio's track-info fields, and fills only the title and description from the item,
 * leaving the rest blank. It then shows dialog 2 and logs this error case.
 */
package com.mivorio.dev130378.app158040;

final class Radio7726$17 implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // State is refreshed here before the fields are filled, while the metadata callback
        // refreshes after filling them.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio7726 radio;
    final AudioItem item;

    Radio7726$17(Radio7726 radio7726, AudioItem audioitem) {
        super();
        radio = radio7726;
        item = audioitem;
    }
}

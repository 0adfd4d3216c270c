/*
 * Shows the track info dialog with only the item's title and description, blanks artist, album,
 * year and Shoutcast, and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app158040;

final class Radio5356$17 implements Runnable {
    final Radio5356 radio;
    final AudioItem item;

    Radio5356$17(Radio5356 theRadio, AudioItem theItem) {
        radio = theRadio;
        item = theItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio5356.clearTrackInfoState(radio);
        // The refresh runs right after clearing, before the new fields are set.
        Radio5356.refreshTrackInfo(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio5356.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                                   "Error (AssetFileDescriptor)");
    }
}

/*
 * Shows the track-info dialog for one AudioItem without metadata: it closes the progress dialog,
 * stops the request service, sets only the item's title and description, leaves artist, album,
 * year and shoutcast blank, and logs the error case to analytics.
 */
package com.mivorio.dev130378.app158040;

final class Radio83830$17 implements Runnable {
    final Radio83830 radio;
    final AudioItem item;

    Radio83830$17(Radio83830 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: getting track info, dialog 2: track info
        radio.removeDialog(3);
        radio.stopRequestService();
        radio.findAlbumArt();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getTrackInfoPlayLink();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Shows an AudioItem's track info using only its title and description, with artist, album, year
 * and shoutcast blanked. It then replaces dialog 3 with dialog 2 and logs an analytics event for
 * the AssetFileDescriptor error case.
 */
package com.mivorio.dev130378.app158040;

// shows the track info without metadata
final class Radio71088$17 implements Runnable {
    private final Radio71088 radio;
    private final AudioItem item;

    Radio71088$17(Radio71088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearSelectedAudio();
        radio.updatePlayerButtons();
        // Unlike the metadata callback, this updates the player buttons before the fields are
        // filled.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Metadata callback for one AudioItem that fills the Radio71088 track-info fields from the
 * metadata and from the item's title and description, refreshes the player buttons, replaces
 * dialog 3 with dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

// listener that shows the track info from the media metadata
final class Radio71088$16 implements MetadataCallback {
    private final Radio71088 radio;
    private final AudioItem item;

    Radio71088$16(Radio71088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata mmd) {
        radio.removeDialog(3);
        radio.clearSelectedAudio();
        radio.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year blanked so they do not
        // keep a previous item's values.
        if (mmd != null) {
            radio.trackInfoArtist = mmd.artist;
            radio.trackInfoAlbum = mmd.album;
            radio.trackInfoYear = mmd.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.updatePlayerButtons();
        // Every field is set and updateTrackInfo has run before the dialog is shown.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Fills the track-info fields of Radio83830 from the media metadata of one AudioItem and then
 * shows the track-info dialog. The title and description always come from the item; artist, album
 * and year come from the metadata, or are blank when it is null. The request service is stopped
 * first and an analytics event is logged last.
 */
package com.mivorio.dev130378.app158040;

final class Radio83830$16 implements MetadataCallback {
    final Radio83830 radio;
    final AudioItem item;

    Radio83830$16(Radio83830 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // dialog 3: getting track info, dialog 2: track info
        radio.removeDialog(3);
        radio.stopRequestService();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getTrackInfoPlayLink();
        radio.trackInfoShowing = true;
        radio.findAlbumArt();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

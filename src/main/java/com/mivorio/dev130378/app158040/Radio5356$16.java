/*
 * Fills the track info fields of a Radio5356 from an audio item and its media metadata, then shows
 * the track info dialog. Title and description come from the item. Artist, album and year come
 * from the metadata, or are blank when it is null. The Shoutcast field is always blank.
 */
package com.mivorio.dev130378.app158040;

final class Radio5356$16 implements MetadataCallback {
    final Radio5356 radio;
    final AudioItem item;

    Radio5356$16(Radio5356 theRadio, AudioItem theItem) {
        radio = theRadio;
        item = theItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(3);
        Radio5356.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5356.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio5356.refreshTrackInfo(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

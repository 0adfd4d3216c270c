/*
 * Fills the radio's track-info fields when media metadata comes back for an item, then opens the
 * track-info dialog. It removes dialog 3 and resets the fields. It takes the title and description
 * from the item and the artist, album and year from the metadata. Then it prepares the dialog,
 * marks it showing, refreshes state, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio7726$16 implements MetadataCallback {
    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings instead of failing.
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
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio7726 radio;
    final AudioItem item;

    Radio7726$16(Radio7726 radio7726, AudioItem audioitem) {
        super();
        radio = radio7726;
        item = audioitem;
    }
}

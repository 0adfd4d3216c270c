package com.mivorio.dev130378.app158040;

final class MetadataCallback implements TrackMetadataListener {
    final Radio243292 radio;
    final AudioItem item;

    MetadataCallback(Radio243292 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // All trackInfo fields are set before finishTrackInfo and showDialog(2). Null metadata
        // clears artist, album and year, so values from an earlier track are not shown.
        radio.removeDialog(3);
        radio.dismissProgress();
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
        radio.finishTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

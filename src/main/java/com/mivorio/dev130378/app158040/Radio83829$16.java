package com.mivorio.dev130378.app158040;

final class Radio83829$16 implements MetadataCallback {
    Radio83829$16(Radio83829 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    final Radio83829 owner;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed and the fields reset before they are refilled for this item.
        owner.removeDialog(3);
        Radio83829.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Without metadata the artist, album and year are set blank rather than left unset.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path has no Shoutcast data, so that field is always blank.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields must be set before updateTrackInfoView and showDialog(2) use them.
        Radio83829.updateTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Radio83829.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

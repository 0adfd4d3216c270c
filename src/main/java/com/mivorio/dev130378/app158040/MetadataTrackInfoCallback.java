/*
 * Fills the owner's track-info fields from the item and from the fetched metadata, closes the
 * owner's other dialogs, sets showingTrackInfo and shows dialog 2, then logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class MetadataTrackInfoCallback implements MetadataCallback {
    final Radio25449 owner;
    final AudioItem item;

    MetadataTrackInfoCallback(final Radio25449 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata value) {
        owner.removeDialog(3);
        owner.dismissDialog3();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog; artist, album and year become empty strings, so
        // none of them keeps a value from an earlier track.
        if (value != null) {
            owner.trackInfoArtist = value.artist;
            owner.trackInfoAlbum = value.album;
            owner.trackInfoYear = value.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissDialog2();
        owner.showingTrackInfo = true;
        owner.dismissDialog1();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

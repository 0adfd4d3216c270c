/*
 * Fills the outer activity's track-info fields from loaded metadata and then shows the track info.
 * It closes dialog 3 and drops the old album-art file. It takes title and description from the
 * AudioItem and artist, album and year from the metadata, which are left blank when the metadata
 * is null. It then fetches album art, shows the floating widget and dialog 2, and logs an
 * analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio136601$16 implements MetadataCallback {
    final Radio136601 outer;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        outer.removeDialog(3);
        outer.deleteAlbumArtFile();

        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // MediaMetadata tracks won't return Shoutcast info
        outer.trackInfoShoutcast =  "";
        outer.trackInfoDescription = item.description;

        outer.getAlbumArt();

        outer.showingTrackInfo = true;
        outer.showPlaylistFloatingWidget();
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio136601$16(final Radio136601 outer$2, final AudioItem audioitem) {
        outer = outer$2;
        item = audioitem;
    }
}

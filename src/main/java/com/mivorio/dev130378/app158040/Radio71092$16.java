/*
 * Handles the metadata result for one AudioItem by filling the outer Radio71092's track-info
 * fields from the item and the metadata, then removing dialog 3, showing dialog 2 and logging an
 * analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio71092$16 implements MetadataCallback {
    final Radio71092 outer;
    final AudioItem val$item;

    Radio71092$16(Radio71092 radio7109, AudioItem audioItem) {
        outer = radio7109;
        val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        Radio71092.access$5200(outer);
        outer.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year blank while the title
        // and description come from the item.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Radio71092.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio71092.access$5400(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Fills Radio6254's track-info fields from one AudioItem and the metadata fetched for it, then
 * swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app158040;

final class Radio6254$16 implements MetadataCallback {
    final Radio6254 radio;
    final AudioItem item;

    Radio6254$16(Radio6254 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        radio.removeDialog(3);
        Radio6254.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than leaving values from an earlier
        // track.
        if(mediametadata != null)
        {
            radio.trackInfoArtist = mediametadata.artist;
            radio.trackInfoAlbum = mediametadata.album;
            radio.trackInfoYear = mediametadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path, and the description comes from the item
        // itself.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio6254.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio6254.access$5400(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

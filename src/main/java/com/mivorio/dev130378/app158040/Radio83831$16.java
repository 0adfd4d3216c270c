/*
 * Callback that fills this$0's track-info fields from the item and its MediaMetadata, then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio83831$16 implements MetadataCallback {
    final AudioItem val$item;
    final Radio83831 this$0;

    Radio83831$16(Radio83831 radio83831, AudioItem itemVal) {
        this.this$0 = radio83831;
        this.val$item = itemVal;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed and the fields cleared before new values are set.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata leaves artist, album and year as empty strings.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Runs after every field is set, so it sees the new title and metadata.
        this.this$0.constructWhatToFindString();
        this.this$0.showingTrackInfo = true;
        this.this$0.showTrackInfoButton();
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

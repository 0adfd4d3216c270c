/*
 * Runnable that fills this$0's track-info fields from the item alone, with empty artist, album and
 * year. It then shows dialog 2 and logs an event labelled as an error.
 */
package com.mivorio.dev130378.app158040;

final class Radio83831$17 implements Runnable {
    final AudioItem val$item;
    final Radio83831 this$0;

    Radio83831$17(Radio83831 radio83831, AudioItem itemVal) {
        this.this$0 = radio83831;
        this.val$item = itemVal;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the button is shown before the fields are set, unlike the metadata callback.
        this.this$0.showTrackInfoButton();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.constructWhatToFindString();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

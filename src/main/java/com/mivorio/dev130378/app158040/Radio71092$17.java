/*
 * Shows dialog 2 for one AudioItem after removing dialog 3, with only the item's title and
 * description filled in and the other track-info fields cleared, then logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app158040;

final class Radio71092$17 implements Runnable {
    final Radio71092 outer;
    final AudioItem val$item;

    Radio71092$17(Radio71092 radio7109, AudioItem audioItem) {
        outer = radio7109;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio71092.access$5200(outer);
        Radio71092.access$5400(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Radio71092.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

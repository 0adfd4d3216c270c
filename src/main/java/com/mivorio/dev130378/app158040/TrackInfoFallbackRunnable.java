/*
 * The fallback when track metadata can't be read: it fills the owner's title and description from
 * the item, clears the other fields, closes the other dialogs, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev130378.app158040;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio25449 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Radio25449 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissDialog3();
        owner.dismissDialog1();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissDialog2();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

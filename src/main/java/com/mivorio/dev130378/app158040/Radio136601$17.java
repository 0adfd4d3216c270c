/*
 * Shows track info without metadata. It closes dialog 3, deletes the album-art file and shows the
 * floating widget. It then takes title and description from the item, blanks artist, album, year
 * and Shoutcast info, fetches album art, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio136601$17 implements Runnable {
    final Radio136601 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.deleteAlbumArtFile();
        outer.showPlaylistFloatingWidget();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast =  "";
        outer.trackInfoDescription = item.description;

        outer.getAlbumArt();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio136601$17(final Radio136601 outer$2, final AudioItem audioitem) {
        outer = outer$2;
        item = audioitem;
    }
}

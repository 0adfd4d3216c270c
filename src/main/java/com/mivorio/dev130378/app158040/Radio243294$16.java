/*
 * Fills the Radio243294 track-info fields from one AudioItem and its MediaMetadata, marks track
 * info as showing, then removes dialog 3 and shows dialog 2. A null metadata still shows the
 * dialog, with artist, album and year set to empty strings.
 */
package com.mivorio.dev130378.app158040;

final class Radio243294$16 implements MetadataCallback {
   final Radio243294 radio;
   final AudioItem item;

   Radio243294$16(Radio243294 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata metadata) {
      this.radio.removeDialog(3);
      Radio243294.access$5200(this.radio);
      // Title and description always come from the item, never from the metadata, and the
      // Shoutcast field is always cleared.
      this.radio.trackInfoTitle = this.item.title;
      if (metadata == null) {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      } else {
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // access$5000 runs after every trackInfo field is set and before showingTrackInfo becomes
      // true.
      Radio243294.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio243294.access$5400(this.radio);
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}

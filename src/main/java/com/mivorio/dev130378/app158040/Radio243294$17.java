/*
 * Shows the track-info dialog for one AudioItem without metadata: only the title and description
 * are filled, the other fields are cleared, and the event is labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev130378.app158040;

final class Radio243294$17 implements Runnable {
   final Radio243294 radio;
   final AudioItem item;

   Radio243294$17(Radio243294 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio243294.access$5200(this.radio);
      // Here access$5400 runs before the fields are set, whereas in Radio243294$16 it runs after
      // showingTrackInfo is set.
      Radio243294.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio243294.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

/*
 * Shows the track-info dialog with only the AudioItem's title and description, blanks the other
 * fields, and logs the event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app158040;

final class Radio6254$17 implements Runnable {
    final Radio6254 radio;
    final AudioItem item;

    Radio6254$17(Radio6254 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio6254.access$5200(radio);
        Radio6254.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio6254.access$5000(radio);
        // The flag is set before showDialog(2), so it already reads true while the dialog is
        // created.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

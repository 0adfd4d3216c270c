/*
 * Shows track info for the bound item using only its title and description: removes dialog 3,
 * clears artist, album, year and the Shoutcast field, shows dialog 2, and logs the event under an
 * error label.
 */
package com.mivorio.dev130378.app158040;

final class Radio5360$17 implements Runnable
{
    final Radio5360 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio5360.access$5200(radio);
        Radio5360.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // These fields are cleared explicitly so that values left over from an earlier track do
        // not appear in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5360.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio5360$17(Radio5360 radio2, AudioItem audio)
    {
        radio = radio2;
        item = audio;
    }
}

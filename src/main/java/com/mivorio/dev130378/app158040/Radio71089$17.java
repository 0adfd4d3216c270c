package com.mivorio.dev130378.app158040;

final class Radio71089$17
    implements Runnable
{

    final Radio71089 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fallback when metadata can't be read. Only the item's title and description are shown,
        // and every other field is cleared.
        radio.removeDialog(3);
        Radio71089.access$5200(radio);
        Radio71089.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71089.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio71089$17(Radio71089 radio71089, AudioItem audioitem)
    {
        radio = radio71089;
        item = audioitem;
    }
}

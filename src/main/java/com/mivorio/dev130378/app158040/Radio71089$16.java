package com.mivorio.dev130378.app158040;

final class Radio71089$16
    implements MetadataCallback
{

    final Radio71089 radio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        Radio71089.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null metadata leaves artist, album and year as empty strings.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path. Every field is set before
        // showingTrackInfo and the dialog.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71089.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71089.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio71089$16(Radio71089 radio71089, AudioItem audioitem)
    {
        radio = radio71089;
        item = audioitem;
    }
}

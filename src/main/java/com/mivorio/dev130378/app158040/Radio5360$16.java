/*
 * Once metadata for the bound item arrives, removes dialog 3, fills Radio5360's track-info fields
 * from the item and the metadata, shows dialog 2 and logs an analytics event. The order is fixed:
 * the fields are set before showingTrackInfo is raised and before showDialog(2).
 */
package com.mivorio.dev130378.app158040;

final class Radio5360$16 implements MetadataCallback
{

    final Radio5360 radio;
    final AudioItem item;

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackInfo)
    {
        radio.removeDialog(3);
        Radio5360.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on both paths so that no Shoutcast value from an earlier display appears with
        // this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5360.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio5360.access$5400(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio5360$16(Radio5360 radio2, AudioItem audio)
    {
        radio = radio2;
        item = audio;
    }
}

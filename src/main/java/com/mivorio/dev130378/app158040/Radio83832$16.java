/*
 * Fills the activity's track-info fields from loaded media metadata and the audio item, then shows
 * the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

    final class TrackMetadataCallback
    implements MetadataCallback
{
    final Radio83832 activity;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with blank artist, album and year; the title and
        // description always come from the item.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.fillTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    TrackMetadataCallback(Radio83832 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}

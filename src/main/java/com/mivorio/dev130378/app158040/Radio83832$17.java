/*
 * Shows the track-info dialog with only the item's title and description, leaving the other fields
 * blank, and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app158040;

    final class TrackInfoFallbackRunnable
    implements Runnable
{
    final Radio83832 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the metadata callback, this prepares the dialog before the fields are filled, and
        // fillTrackInfo runs afterwards.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.fillTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoFallbackRunnable(Radio83832 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}

/*
 * Fallback that closes dialog 3 and fills the track-info fields with only the item's title and
 * description, blanking artist, album, year and shoutcast, then shows dialog 2; its analytics
 * label marks the AssetFileDescriptor error path.
 */
package com.mivorio.dev130378.app158040;

final class Radio31865$17 implements Runnable
{
    final Radio31865 outer;
    final AudioItem item;
    
    Radio31865$17(final Radio31865 activity, final AudioItem item)
    {
            outer = activity;
            this.item = item;
    }
    
    @Override
    public final void run()
    {
                    outer.removeDialog(3);
                    Radio31865.access$5200(outer);
                    Radio31865.access$5400(outer);

                    outer.trackInfoTitle = item.title;
                    // These fields persist on the activity, so clearing them keeps an earlier
                    // track's details out of the dialog.
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
                    outer.trackInfoShoutcast = "";
                    outer.trackInfoDescription = item.description;
                    Radio31865.access$5000(outer);
                    
                    outer.showingTrackInfo = true;
                    outer.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Metadata callback that closes dialog 3, fills the activity's track-info fields from the item and
 * any returned metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio31865$16 implements MetadataCallback
{
	final Radio31865 outer;
	final AudioItem item;
	
	Radio31865$16(final Radio31865 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final MediaMetadata info)
	{	
		outer.removeDialog(3);
		Radio31865.access$5200(outer);

		outer.trackInfoTitle = item.title;
		
		// With no metadata, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio31865.access$5000(outer);
		
    	outer.showingTrackInfo = true;
    	Radio31865.access$5400(outer);
    	outer.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}

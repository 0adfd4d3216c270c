/*
 * Callback that fills the activity's track-info fields once media metadata loads, taking title and
 * description from the audio item, then refreshes the views and shows dialog 2. When the metadata
 * is null, artist, album and year become empty strings instead.
 */
package com.mivorio.dev130378.app158040;

// Shows track information. If metadata is available its information
// is shown, otherwise empty values are displayed.
final class Radio136594$16 implements MetadataCallback
{
	final Radio136594 this$0;
	final AudioItem val$a;

	Radio136594$16(Radio136594 radio136594, AudioItem audioitem)
	{
		this$0 = radio136594;
		val$a = audioitem;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata mediametadata)
	{
		this$0.removeDialog(3);
		Radio136594.clearTrackInfoPending(this$0);

		this$0.trackInfoTitle = val$a.title;
		if (mediametadata != null)
		{
			this$0.trackInfoArtist = mediametadata.artist;
			this$0.trackInfoAlbum = mediametadata.album;
			this$0.trackInfoYear = mediametadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on both branches, so a shoutcast value set by an earlier lookup is never shown
		// here.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

		Radio136594.refreshTrackInfoViews(this$0);

		this$0.showingTrackInfo = true;
		Radio136594.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);

		EventTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

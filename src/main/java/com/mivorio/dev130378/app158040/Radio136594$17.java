/*
 * Runnable fallback that shows track info using only the audio item's title and description,
 * blanks the other fields, and logs an error event.
 */
package com.mivorio.dev130378.app158040;

final class Radio136594$17
	implements Runnable
{
	final Radio136594 this$0;
	final AudioItem val$a;

	Radio136594$17(Radio136594 radio136594, AudioItem audioitem)
	{
		this$0 = radio136594;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio136594.clearTrackInfoPending(this$0);
		// Unlike the metadata callback, the dialog is prepared before the fields are set.
		Radio136594.prepareTrackInfoDialog(this$0);

		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

		Radio136594.refreshTrackInfoViews(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);

		EventTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

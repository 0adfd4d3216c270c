/*
 * Fills the owner's track info from the item alone, with title and description set and artist,
 * album, year and shoutcast left blank. It swaps dialog 3 for dialog 2 and logs an analytics event
 * labelled as an error.
 */
package com.mivorio.dev130378.app158040;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Radio31736 owner;
	final AudioItem item;

	ShowTrackInfoErrorRunnable(Radio31736 aOwner, AudioItem anAudioItem)
	{
		owner = aOwner;
		item = anAudioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.prepareTrackInfoDialog();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

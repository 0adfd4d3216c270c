/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description, leaves artist, album, year and Shoutcast blank, and logs an analytics event tagged
 * as an error.
 */
package com.mivorio.dev130378.app158040;

final class Radio7317$17 implements Runnable
{
	final Radio7317 owner;
	final AudioItem item;

	Radio7317$17(Radio7317 radio7317, AudioItem audioitem)
	{
		owner = radio7317;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio7317.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio7317.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio7317.refreshTrackInfo(owner);
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

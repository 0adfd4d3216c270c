/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast blank. Here the background is refreshed before the fields are set, and the
 * analytics label names the AssetFileDescriptor error path.
 */
package com.mivorio.dev130378.app158040;

final class Radio199660$17 implements Runnable
{
	final Radio199660 radio;
	final AudioItem item;

	Radio199660$17(Radio199660 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.setRecentTrackInfo();
		radio.setDynamicBackgroundResources();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.copyRecentTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

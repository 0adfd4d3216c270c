package com.mivorio.dev130378.app158040;

final class Radio199662$17
	implements Runnable
{
	final Radio199662 radio;
	final AudioItem item;
	
	Radio199662$17(Radio199662 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback when reading metadata fails: shows the same dialog as the metadata path with
		// only the title and description, and logs the error event.
		radio.removeDialog(3);
		radio.resetTrackInfoCancelled();
		radio.resetProcessingShowTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.convertOutdatedTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

package com.mivorio.dev130378.app158040;

final class Radio199662$16
	implements MetadataCallback
{
	final Radio199662 radio;
	final AudioItem item;
	
	Radio199662$16(Radio199662 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Fills every field the track info dialog reads, then shows it. showingTrackInfo is set
		// before showDialog(2).
		radio.removeDialog(3);
		radio.resetTrackInfoCancelled();
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank instead of keeping values from a
		// previous track.
		if(metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.convertOutdatedTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetProcessingShowTrackInfo();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

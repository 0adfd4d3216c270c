/*
 * Once metadata arrives for one AudioItem, closes dialog 3 and fills the radio's track-info fields
 * from the item and the metadata. It then copies the recent info, sets showingTrackInfo, refreshes
 * the background, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio199660$16 implements MetadataCallback
{
	final Radio199660 radio;
	final AudioItem item;

	Radio199660$16(Radio199660 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		radio.removeDialog(3);
		radio.setRecentTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of leaving the previous track's
		// values in place.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.copyRecentTrackInfo();
		radio.showingTrackInfo = true;
		radio.setDynamicBackgroundResources();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

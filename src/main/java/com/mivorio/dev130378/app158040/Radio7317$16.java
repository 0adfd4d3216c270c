/*
 * Metadata callback that fills the owner's track-info fields for one AudioItem, shows dialog 2
 * after removing dialog 3, and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio7317$16 implements MetadataCallback
{
	final Radio7317 owner;
	final AudioItem item;

	Radio7317$16(Radio7317 radio7317, AudioItem audioitem)
	{
		owner = radio7317;
		item = audioitem;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata)
	{
		owner.removeDialog(3);
		Radio7317.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings; the title and
		// description always come from the item itself.
		if (mediametadata != null)
		{
			owner.trackInfoArtist = mediametadata.artist;
			owner.trackInfoAlbum = mediametadata.album;
			owner.trackInfoYear = mediametadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio7317.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio7317.refreshTrackInfo(owner);
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

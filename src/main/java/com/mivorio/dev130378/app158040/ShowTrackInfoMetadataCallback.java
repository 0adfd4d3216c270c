/*
 * Fills the owner's track info and then shows it. Title and description come from the item;
 * artist, album and year come from the metadata, or are left blank when it is null. It then
 * refreshes, prepares and shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class ShowTrackInfoMetadataCallback implements MetadataCallback
{
	final Radio31736 owner;
	final AudioItem item;

	ShowTrackInfoMetadataCallback(Radio31736 aOwner, AudioItem anAudioItem) {
		owner = aOwner;
		item = anAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata aMediaMetadata) {
		owner.removeDialog(3);

		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if (aMediaMetadata != null)
		{
			owner.trackArtist = aMediaMetadata.artist;
			owner.trackAlbum = aMediaMetadata.album;
			owner.trackYear = aMediaMetadata.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

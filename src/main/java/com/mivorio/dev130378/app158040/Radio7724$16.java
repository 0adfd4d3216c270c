/*
 * Callback that fills the owner's track info fields from one AudioItem and the retrieved metadata,
 * then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio7724$16 implements MetadataCallback {

	Radio7724$16(final Radio7724 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(final TrackMetadata metaData) {
		owner.removeDialog(3);
		Radio7724.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, the same values the Radio7724$17
		// fallback uses.
		if (metaData != null) {
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoYear = metaData.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio7724.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio7724.access$5400(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio7724 owner;
	final AudioItem item;
}

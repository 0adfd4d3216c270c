/*
 * Callback that shows track info for one AudioItem once metadata arrives. It closes dialog 3 and
 * fills the owner's trackInfo fields from the item and the metadata. It then shows dialog 2 and
 * records an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio5358$16 implements MetadataCallback {
	final Radio5358 owner;
	final AudioItem item;

	Radio5358$16(Radio5358 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata mm) {
		this.owner.removeDialog(3);

		Radio5358.access$5200(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		// A null metadata object leaves artist, album and year as empty strings rather than
		// keeping values from an earlier track.
		if (mm != null) {
			this.owner.trackInfoArtist = mm.artist;
			this.owner.trackInfoAlbum = mm.album;
			this.owner.trackInfoYear = mm.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Radio5358.access$5000(this.owner);

		this.owner.showingTrackInfo = true;
		Radio5358.access$5400(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

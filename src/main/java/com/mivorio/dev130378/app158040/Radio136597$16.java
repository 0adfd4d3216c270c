/*
 * Fills the radio's track-info fields for one item once media metadata is retrieved, then removes
 * dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app158040;

final class Radio136597$16 implements MetadataCallback {
	final Radio136597 radio;
	final AudioItem item;

	Radio136597$16(Radio136597 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataRetrieved(final MediaMetadata mediaMetadata) {
		this.radio.removeDialog(3);
		Radio136597.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (mediaMetadata != null) {
			this.radio.trackInfoArtist = mediaMetadata.artist;
			this.radio.trackInfoAlbum = mediaMetadata.album;
			this.radio.trackInfoYear = mediaMetadata.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Cleared on both branches.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio136597.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio136597.access$5400(this.radio);
		// Dialog 2 opens only after every track-info field and the flag are set.
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

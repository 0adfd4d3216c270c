/*
 * Shows track info for one audio item once its metadata arrives. It closes dialog 3, cancels the
 * pending request, fills the track info fields from the metadata, or blanks artist, album and year
 * when the metadata is null. It then refreshes the views and controls, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio71090$16 implements MetadataCallback {
	final AudioItem item;
	final Radio71090 radio;

	Radio71090$16(final Radio71090 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.refreshControls();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

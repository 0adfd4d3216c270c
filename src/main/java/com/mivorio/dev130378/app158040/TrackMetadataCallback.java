/*
 * Fills Radio90133's track info from one item's title and description plus the metadata's artist,
 * album and year. It then saves the info, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class TrackMetadataCallback implements MetadataCallback {
	TrackMetadataCallback(Radio90133 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.closeTrackInfoDataSource();
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year blank, so the dialog still opens.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.saveLastTrackInfo();
		this.radio.showingTrackInfo = true;
		// Runs after saveLastTrackInfo, whereas the error path clears the enclosure before filling
		// the fields.
		this.radio.clearDownloadEnclosure();
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio90133 radio;

	final AudioItem item;

}

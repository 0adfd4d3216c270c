/*
 * Callback for a media-metadata lookup on one audio item: it fills the activity's track-info
 * fields from the item and the metadata, shows the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio7722$16 implements MediaMetadataCallback {
	Radio7722$16(Radio7722 paramRadioPlayerActivity,
			AudioItem paramAudioItem) {
		radio = paramRadioPlayerActivity;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadataRetrieved(final MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of leaving values from an earlier
		// track.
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
		// The fields are assigned before refreshTrackInfo and updateTrackInfoUi, so both work from
		// the new values.
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoUi();

		radio.showDialog(2);
		// The "MediaMetadata" label tells this path apart from the error fallback, which logs a
		// different label.
		Analytics.trackEvent("Radio",
				"Show Track Info",
				"MediaMetadata");
	}

	private final AudioItem item;
	private final Radio7722 radio;
}

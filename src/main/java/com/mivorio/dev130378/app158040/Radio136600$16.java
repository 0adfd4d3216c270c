/*
 * Fills radio's track-info fields for one item from returned metadata, closes dialog 3 and the
 * loading dialog, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app158040;

final class Radio136600$16 implements TrackMetadataListener {
	final Radio136600 radio;
	final AudioItem item;
	Radio136600$16(Radio136600 param, AudioItem paramItem) {
		radio = param;
		item = paramItem;
	}
	@Override
	public final void onTrackMetadata(TrackMetadata info) {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so values from a previous track are not
		// shown.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
